/*
 * Draws a two-state switch whose whole state is mChecked. Taps reach performClick, which flips the
 * state through setChecked. setChecked redraws and notifies only on a real change, while
 * setCheckedOnlyChangeView always sets and redraws without notifying. onMeasure asks for 50×30 dp
 * plus padding, and onDraw fits the track into whatever size is granted.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round knob. A tap flips it and tells the
 * listener; setChecked tells the listener when the state changes, setCheckedOnlyChangeView never.
 */
public class SwitchButtonView extends View {

    public interface OnChangeListener {
        public void onChange(SwitchButtonView sb, boolean state);
    }

    private static final int COLOR_ON = Color.rgb(0x4c, 0xd9, 0x64);
    private static final int COLOR_OFF = Color.rgb(0xdd, 0xdd, 0xdd);

    private boolean mChecked = false;
    private OnChangeListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mTrack = new RectF();
    private int mDefaultWidth;
    private int mDefaultHeight;

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mDefaultWidth = (int) (50 * density);
        mDefaultHeight = (int) (30 * density);
        // Makes the view clickable so taps are routed to performClick, which does the toggling.
        setClickable(true);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and fires no callback.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
            if (mListener != null) {
                mListener.onChange(this, mChecked);
            }
        }
    }

    public void setCheckedOnlyChangeView(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The toggle happens before super, so onChange sees the new state before any
        // OnClickListener runs.
        setChecked(!mChecked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the wanted size when unconstrained, the smaller of it and the limit
        // under AT_MOST, and the parent's size under EXACTLY.
        setMeasuredDimension(resolveSize(mDefaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mDefaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The switch keeps its own size, at the right end of a wider view and centred vertically.
        int availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track never grows past its default size but shrinks to fit a smaller view. E.g. at
        // density 2, in a 200×40 px view with no padding, it is 100×40 and runs from x=100 to 200.
        float width = Math.min(mDefaultWidth, availWidth);
        float height = Math.min(mDefaultHeight, availHeight);
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + (availHeight - height) / 2;
        mTrack.set(right - width, top, right, top + height);
        float radius = height / 2;

        mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        // The knob is slightly smaller than half the track's height, leaving a ring of track
        // colour around it. E.g. with a 60 px track the knob radius is 30 - 4 = 26.
        float knobRadius = radius - height / 15;
        // The knob's centre sits one radius in from the right end when on and from the left end
        // when off.
        float cx = mChecked ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, mTrack.centerY(), knobRadius, mPaint);
    }
}
