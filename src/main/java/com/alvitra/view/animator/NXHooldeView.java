/*
 * Animates a red dot of 8 dp radius along a quadratic Bezier curve. The caller sets both points,
 * adds the view to a parent and calls startBeizerAnimation. A ValueAnimator drives t from 0 to 1
 * over 800 ms; each update computes the point on the curve into mCurrentPosition and invalidates,
 * and onDraw paints the circle there. When the animation ends, the view removes itself from
 * whatever parent it has.
 */
package com.alvitra.view.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * A red dot that flies along a curve (quadratic Bezier, bending upwards) from a start point to an
 * end point, both in its parent's coordinates, and then removes itself from its parent.
 */
public class NXHooldeView extends View implements ValueAnimator.AnimatorUpdateListener {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point mStartPosition;
    private Point mEndPosition;
    private Point mCurrentPosition = new Point();
    private float mRadius;

    public NXHooldeView(Context context) {
        super(context);
        mPaint.setColor(Color.RED);
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setStartPosition(Point startPosition) {
        mStartPosition = startPosition;
        // Copies the coordinates so the dot is drawn at the start even before the animation runs.
        mCurrentPosition.set(startPosition.x, startPosition.y);
    }

    public void setEndPosition(Point endPosition) {
        mEndPosition = endPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCurrentPosition.x, mCurrentPosition.y, mRadius, mPaint);
    }

    public void startBeizerAnimation() {
        // Without both points there is no curve, so the call returns without starting, and nothing
        // removes the view.
        if (mStartPosition == null || mEndPosition == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(this);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(NXHooldeView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float t = (Float) animation.getAnimatedValue();
        // control point: halfway across, above the higher of the two points
        float controlX = (mStartPosition.x + mEndPosition.x) / 2f;
        // The control point sits 200 pixels above the higher point, not scaled by density.
        // Example: start (100,500) and end (300,200) give control (200,0); at t = 0.5 the dot is
        // at (200,175).
        float controlY = Math.min(mStartPosition.y, mEndPosition.y) - 200;
        float u = 1 - t;
        // The casts truncate, so the dot moves in whole pixels.
        mCurrentPosition.x = (int) (u * u * mStartPosition.x + 2 * t * u * controlX + t * t * mEndPosition.x);
        mCurrentPosition.y = (int) (u * u * mStartPosition.y + 2 * t * u * controlY + t * t * mEndPosition.y);
        invalidate();
    }
}
