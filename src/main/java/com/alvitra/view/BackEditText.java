/*
 * Overrides onKeyPreIme, which sees a key before the soft keyboard consumes it, so a back press
 * that only hides the keyboard still reaches the listener.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that tells a listener when the back key is pressed while it has the keyboard.
 */
public class BackEditText extends EditText {

    public interface BackListener {
        void back(TextView textView);
    }

    private BackListener mListener;

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackListener(BackListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Fires only on key-up, so there is one call per press, and the event still goes to the
        // superclass, so the keyboard's normal handling stays the same.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mListener != null) {
            mListener.back(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
