// Stand-in for the HighLight guide library (zhy.com.highlight), which no Maven repository serves.
package zhy.com.highlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.HighLight;

/**
 * The guide's overlay: dims everything under it except the lit shapes, and holds the tip views.
 */
public class HightLightView extends FrameLayout {

    private static final int MASK_COLOR = 0xCC000000;

    private final List<RectF> mRects = new ArrayList<>();
    private final List<HighLight.LightShape> mShapes = new ArrayList<>();
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HightLightView(Context context) {
        super(context);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * Lights shape around rect, given in this view's coordinates.
     */
    public void addLight(RectF rect, HighLight.LightShape shape) {
        mRects.add(rect);
        mShapes.add(shape);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(MASK_COLOR);
        for (int i = 0; i < mRects.size(); i++) {
            mShapes.get(i).shape(canvas, mRects.get(i), mClearPaint);
        }
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }
}
