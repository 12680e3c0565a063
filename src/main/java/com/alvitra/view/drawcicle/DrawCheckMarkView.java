/*
 * Draws a success mark as an animation driven from onDraw itself. Each draw paints the picture for
 * the current mProgress, then advances it and posts another redraw 16 ms later. The first 36 steps
 * sweep the circle and the next 20 draw the check mark, so the whole runs in 56 frames, roughly
 * 0.9 s at that delay. Nothing resets mProgress, so the mark plays once per view.
 */
package com.alvitra.view.drawcicle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Success mark: draws a circle and then a check mark inside it, stroke by stroke, as the view is
 * shown.
 */
public class DrawCheckMarkView extends View {

    // frames for the circle and for the check mark
    private static final int CIRCLE_STEPS = 36;
    private static final int CHECK_STEPS = 20;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mOval = new RectF();
    private int mProgress = 0;

    public DrawCheckMarkView(Context context) {
        super(context);
        mPaint.setColor(Color.rgb(0x4c, 0xd9, 0x64));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width is taken off twice so the stroke stays inside the view. If no size is
        // left, the method returns before advancing, so no further frame is scheduled.
        float size = Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth() * 2;
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size / 2;
        mOval.set(cx - r, cy - r, cx + r, cy + r);

        int circleStep = Math.min(mProgress, CIRCLE_STEPS);
        // Each step adds 10 degrees clockwise from the top; step 9 draws a quarter circle.
        canvas.drawArc(mOval, -90, 360f * circleStep / CIRCLE_STEPS, false, mPaint);

        if (mProgress > CIRCLE_STEPS) {
            float t = Math.min(1f, (float) (mProgress - CIRCLE_STEPS) / CHECK_STEPS);
            // the mark: a short stroke down to the bottom point, then a long one up to the right
            float x1 = cx - r / 2, y1 = cy;
            float x2 = cx - r / 8, y2 = cy + r / 3;
            float x3 = cx + r / 2, y3 = cy - r / 3;
            // The short stroke takes the first 40% of the check steps. Example: mProgress 46 gives
            // t = 0.5, so the short stroke is complete and the long one is drawn to k = 1/6.
            if (t <= 0.4f) {
                float k = t / 0.4f;
                canvas.drawLine(x1, y1, x1 + (x2 - x1) * k, y1 + (y2 - y1) * k, mPaint);
            } else {
                float k = (t - 0.4f) / 0.6f;
                canvas.drawLine(x1, y1, x2, y2, mPaint);
                canvas.drawLine(x2, y2, x2 + (x3 - x2) * k, y2 + (y3 - y2) * k, mPaint);
            }
        }

        if (mProgress < CIRCLE_STEPS + CHECK_STEPS) {
            mProgress++;
            postInvalidateDelayed(16);
        }
    }
}
