/*
 * Ties each screen's lifetime to three shared registries: the default EventBus, the MyApplication
 * activity list and the static frontActivity pointer. onCreate joins all three and onDestroy
 * leaves them, while onResume and onPause switch the pause handler and the app-wide resumed flag.
 * GlobalEvents reach every registered screen, but only the one in front acts on them.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.alvitra.MyApplication;
import com.alvitra.event.GlobalEvent;
import com.alvitra.fragment.BaseFragmentV4.MyPauseHandler;
import com.alvitra.manager.GlobalEventManager;
import com.alvitra.manager.KeyboardHideManager;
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

    /**
     * Kept so that onDestroy unregisters from the same bus that onCreate registered with.
     */
    protected EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(this);
        // Set here as well as in onResume, so a GlobalEvent arriving between creation and the
        // first resume is already handled by the new screen.
        frontActivity = this;
        // Screens test hasActivity(this) to know they are still alive; addActivity keeps one entry
        // even when a subclass adds itself again.
        MyApplication.getInstance().addActivity(this);
        // Registration comes after the handler and the front pointer are set, so onEvent finds
        // both in place once it can be called.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        frontActivity = this;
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
        // Cleared only if this screen is still the front one. When A starts B, B's onCreate and
        // onResume run before A's onDestroy, so A must not wipe B's pointer.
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
}
