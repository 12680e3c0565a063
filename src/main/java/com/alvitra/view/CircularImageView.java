/*
 * Clips the canvas to a circle before each draw of the image, so any drawable shows as a round
 * picture.
 */
package com.alvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to the largest circle centred in the view.
 */
public class CircularImageView extends ImageView {

    private Path mClipPath = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClipPath.reset();
        // The radius comes from the shorter side, so a non-square view shows a centred circle; it
        // is rebuilt on every draw, so it follows size changes.
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore confine the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
