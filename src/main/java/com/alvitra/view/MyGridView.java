/*
 * Lets a screen react to touches on empty grid space. onTouchEvent asks pointToPosition which item
 * lies under the finger and, when there is none, passes the masked action to the listener first.
 * Only if the listener returns true is the event kept from the normal GridView handling.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that reports touches landing outside every item (e.g. below the last row) to a
 * listener, which may consume them.
 */
public class MyGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * @param motionEvent the action of the touch event
         * @return true to consume the touch
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener mTouchInvalidPosListener;

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mTouchInvalidPosListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event of a gesture is tested on its own, so a drag that starts on an item and
        // moves into empty space reaches the listener from that point on.
        if (mTouchInvalidPosListener != null
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION
                && mTouchInvalidPosListener.onTouchInvalidPosition(event.getActionMasked())) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
