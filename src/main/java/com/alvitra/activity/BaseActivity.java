package com.alvitra.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.alvitra.MyApplication;
import com.alvitra.event.GlobalEvent;
import com.alvitra.manager.GlobalEventManager;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.PauseData;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.PauseHandler;
import com.anthonycr.grant.PermissionsManager;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: registered with the default EventBus and listed in MyApplication
 * from onCreate to onDestroy, routes UI work through a handler that holds messages while paused,
 * and hands GlobalEvents to GlobalEventManager from the activity in front.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The activity created or resumed last. Every live activity receives a GlobalEvent, only this
     * one hands it on, so a pop-up is shown once.
     */
    private static BaseActivity frontActivity;

    /**
     * Messages posted here wait while the activity is paused and run on resume.
     */
    public MyPauseHandler myHandler = new MyPauseHandler();

    protected EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(this);
        frontActivity = this;
        // Screens test hasActivity(this) to know they are still alive; addActivity keeps one entry
        // even when a subclass adds itself again.
        MyApplication.getInstance().addActivity(this);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        frontActivity = this;
        myHandler.setActivity(this);
        myHandler.resume();
        // Read by the push handlers to decide whether a notification gets a tap action.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        myHandler.pause();
        MyApplication.activityPaused();
    }

    /**
     * Android's answer to a permission request reaches the requests made through PermissionsManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        MyApplication.getInstance().removeActivity(this);
        // Later messages are dropped instead of touching a destroyed activity.
        myHandler.setActivity(null);
        if (frontActivity == this) {
            frontActivity = null;
        }
    }

    /**
     * Lets KeyboardHideManager hide the soft keyboard for the screen registered with it; a touch
     * that hid the keyboard goes no further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (KeyboardHideManager.dispatchKeyboardHideEvent(this, ev) == KeyboardHideManager.TRUE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * GlobalEvents are posted without an activity; the activity in front fills it in so the
     * manager's dialogs go through its handler.
     */
    public void onEvent(GlobalEvent event) {
        if (frontActivity == this) {
            event.setActivity(this);
            GlobalEventManager.getInstance().handleEvent(event);
        }
    }


    public static class MyPauseHandler extends PauseHandler {

        public Activity activity;

        public final void setActivity(Activity activity) {
            this.activity = activity;
        }

        public Activity getActivity() {
            return activity;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            // Every message is kept while paused, none are dropped.
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            Activity activity = this.activity;
            // Messages are discarded when no activity is attached.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Only this what value is handled; arg1 picks the action (see MyHandlerManager).
                case 4276803:
                    switch (msg.arg1) {
                        case 500:
                            // replace the fragment in container arg2 and add it to the back stack
                            activity.getFragmentManager().beginTransaction().replace(msg.arg2, (Fragment) msg.obj).addToBackStack(null).commit();
                            break;
                        case 600:
                            // show dialog
                            activity.getFragmentManager().beginTransaction().add((DialogFragment) msg.obj, "ALERT").commit();
                            break;
                        case 700:
                            PauseData nextActivityHandlerData = (PauseData) msg.obj;
                            Intent intent = new Intent(activity, nextActivityHandlerData.getClassName());
                            if (nextActivityHandlerData.getBundle() != null) {
                                intent.putExtras(nextActivityHandlerData.getBundle());
                            }
                            activity.startActivity(intent);
                            if (nextActivityHandlerData.isFinish()) {
                                activity.finish();
                            }
                            break;
                        case 702:
                            PauseData finishActivityHandlerData = (PauseData) msg.obj;
                            if (finishActivityHandlerData.isReturnResult()) {
                                Intent data = new Intent();
                                if (finishActivityHandlerData.getBundle() != null) {
                                    data.putExtras(finishActivityHandlerData.getBundle());
                                }
                                activity.setResult(Activity.RESULT_OK, data);
                            }
                            activity.finish();
                            break;
                        case 800:
                            PauseData fragmentPopBackHandlerData = (PauseData) msg.obj;
                            // A blank name pops just the top entry; otherwise pops up to and
                            // including the named entry.
                            if (StringUtil.isBlank(fragmentPopBackHandlerData.getFragmentPopBackStackName())) {
                                activity.getFragmentManager().popBackStack();
                            } else {
                                activity.getFragmentManager().popBackStack(fragmentPopBackHandlerData.getFragmentPopBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
