/*
 * Turns navigation requests into messages on a PauseHandler. Each message has what set to
 * Constant.MSG_WHAT and the action code in arg1, so the handler carries out the fragment or
 * activity change on its own thread. Every method does nothing when the handler is null. Methods
 * taking PauseData send at once when getDelay() is 0 and otherwise after that many milliseconds.
 * The overloads without data create a new PauseData, and gotoActivity with a Class wraps the class
 * in one.
 */
package com.alvitra.utility;

import android.app.DialogFragment;
import android.app.Fragment;

import com.alvitra.model.Constant;
import com.alvitra.model.PauseData;
import com.alvitra.widget.PauseHandler;

/**
 * Posts messages to the activity's handler; what is the message code,
 * arg1 selects the action (800 pop back stack, 700 go to activity,
 * 702 finish activity, 600 show dialog, 500 go to fragment).
 */
public class MyHandlerManager {

    public static void fragmentPopBackStack(PauseHandler mHandler) {
        fragmentPopBackStack(mHandler, new PauseData());
    }

    public static void fragmentPopBackStack(PauseHandler mHandler, PauseData data) {
        if (null != mHandler) {
            // data must be non-null, because getDelay() is read before anything is sent. A delay
            // of 500, for example, posts the message half a second later.
            if (0 == data.getDelay()) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        Constant.MSG_WHAT, Constant.MSG_FRAGMENT_POP_BACK_STACK, 0, data));
            } else {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(Constant.MSG_WHAT, Constant.MSG_FRAGMENT_POP_BACK_STACK, 0, data),
                        data.getDelay());
            }
        }
    }

    public static void gotoActivity(PauseHandler mHandler, PauseData data) {
        if (null != mHandler) {
            if (0 == data.getDelay()) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        Constant.MSG_WHAT, Constant.MSG_NEXT_ACTIVITY, 0, data));
            } else {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(Constant.MSG_WHAT,
                                Constant.MSG_NEXT_ACTIVITY, 0, data),
                        data.getDelay());
            }
        }
    }

    /**
     * The class travels as the PauseData class name, with whatever delay a new PauseData holds.
     */
    public static void gotoActivity(PauseHandler mHandler, Class cls) {
        if (null != mHandler) {
            PauseData data = new PauseData();
            data.setClassName(cls);
            gotoActivity(mHandler, data);
        }
    }

    public static void finishActivity(PauseHandler mHandler) {
        finishActivity(mHandler, new PauseData());
    }

    public static void finishActivity(PauseHandler mHandler, PauseData data) {
        if (null != mHandler) {
            if (0 == data.getDelay()) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        Constant.MSG_WHAT, Constant.MSG_FINISH_ACTIVITY, 0, data));
            } else {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(Constant.MSG_WHAT,
                                Constant.MSG_FINISH_ACTIVITY, 0, data),
                        data.getDelay());
            }
        }
    }

    public static void finishActivityReturnResult(PauseHandler mHandler) {
        PauseData pauseData = new PauseData();
        // Sends the same finish message, with the return-result flag set in its data.
        pauseData.setReturnResult(true);
        finishActivity(mHandler,pauseData);
    }

    public static void showDialog(PauseHandler mHandler, DialogFragment dialog) {
        if (null != mHandler) {
            // Always sent at once: the dialog itself is the message object and arg2 is 1.
            mHandler.sendMessage(mHandler.obtainMessage(
                    Constant.MSG_WHAT, Constant.MSG_SHOW_DIALOG, 1, dialog));
        }
    }

    public static void gotoFragment(PauseHandler mHandler, int target, Fragment fragment) {
        if (null != mHandler) {
            // target goes in arg2 and the fragment is the message object; this path has no delay
            // option.
            mHandler.sendMessage(mHandler.obtainMessage(
                    Constant.MSG_WHAT, Constant.MSG_NEXT_FRAGMENT, target, fragment));
        }
    }

}
