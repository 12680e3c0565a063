/*
 * Support-library fragment base that registers each fragment on the default EventBus from onCreate
 * until onDestroy and owns a MyPauseHandler for work that touches the activity. The handler is
 * told which activity is current on attach and resume, is paused in onPause, and has its activity
 * cleared on destroy. Messages with what equal to Constant.MSG_WHAT name an action in arg1:
 * replace a fragment, show a dialog, start or finish an activity, or pop the back stack. The
 * fragment manager used is the framework one, not the support one.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.alvitra.event.NoEvent;
import com.alvitra.model.Constant;
import com.alvitra.model.PauseData;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.PauseHandler;

import de.greenrobot.event.EventBus;

public class BaseFragmentV4 extends Fragment {
    /**
     * Read and written only through isCreate and setIsCreate; no lifecycle method here changes it.
     */
    private boolean isCreate;


    /**
     * Shared with subclasses, which post messages to it for fragment, dialog and activity changes.
     */
    public MyPauseHandler myHandler = new MyPauseHandler();

    protected EventBus eventBus;

    public BaseFragmentV4() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The handler needs the activity before any message is processed, so it is set as soon as
        // the fragment is attached.
        myHandler.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        // Clearing the activity makes any message processed after destruction a no-op, because
        // processMessage checks for null.
        myHandler.setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current activity is set again before resume, so messages handled on resume act on
        // the activity that now hosts the fragment.
        myHandler.setActivity(getActivity());
        myHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        myHandler.pause();
    }

    /**
     * Gives EventBus a subscriber method to find; this EventBus rejects registering a class that
     * has no onEvent method.
     */
    public void onEvent(NoEvent noEvent) {
    }

    public boolean isCreate() {
        return isCreate;
    }

    public void setIsCreate(boolean isCreate) {
        this.isCreate = isCreate;
    }


    public static class MyPauseHandler extends PauseHandler {

        public Activity activity;

        public final void setActivity(Activity contextAc) {
            this.activity = contextAc;
        }

        public Activity getActivity() {
            return activity;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            // Returns true for every message, so none is discarded by this filter.
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // Copied to a local once, so the null check and the calls that follow all see the same
            // activity.
            Activity activity = this.activity;
            if (activity != null) {
                switch (msg.what) {
                    case Constant.MSG_WHAT:
                        switch (msg.arg1) {
                            case Constant.MSG_NEXT_FRAGMENT:
                                // main replace fragment
                                activity.getFragmentManager().beginTransaction().replace(msg.arg2, (android.app.Fragment) msg.obj).addToBackStack(null).commit();
                                break;
                            case Constant.MSG_SHOW_DIALOG:
                                // show dialog
                                activity.getFragmentManager().beginTransaction().add((DialogFragment) msg.obj, "ALERT").commit();
                                break;
                            case Constant.MSG_NEXT_ACTIVITY:
                                PauseData nextActivityHandlerData = (PauseData) msg.obj;
                                // PauseData supplies the target class, an optional bundle of
                                // extras, and whether the current activity should finish after
                                // starting it.
                                Intent intent = new Intent(activity, nextActivityHandlerData.getClassName());
                                if (nextActivityHandlerData.getBundle() != null) {
                                    intent.putExtras(nextActivityHandlerData.getBundle());
                                }
                                activity.startActivity(intent);
                                if (nextActivityHandlerData.isFinish()) {
                                    activity.finish();
                                }

                                break;
                            case Constant.MSG_FINISH_ACTIVITY:
                                PauseData finishActivityHandlerData = (PauseData) msg.obj;
                                // A result is set only when it is asked for, and then always as
                                // RESULT_OK with any bundle as extras; otherwise the activity
                                // finishes without setting one.
                                if (finishActivityHandlerData.isReturnResult()) {
                                    Intent data = new Intent();
                                    if (finishActivityHandlerData.getBundle() != null) {
                                        data.putExtras(finishActivityHandlerData.getBundle());
                                    }
                                    activity.setResult(Activity.RESULT_OK, data);
                                }
                                activity.finish();
                                break;
                            case Constant.MSG_FRAGMENT_POP_BACK_STACK:
                                PauseData fragmentPopBackHandlerData = (PauseData) msg.obj;
                                // With a blank name the top entry is popped; with a name, every
                                // entry down to and including the named one is popped.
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
}
