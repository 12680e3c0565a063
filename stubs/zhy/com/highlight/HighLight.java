// Stand-in for the HighLight guide library (zhy.com.highlight), which no Maven repository serves.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.view.HightLightView;

/**
 * A guide over an activity: show adds an overlay to the window's decor view that dims the
 * screen, lights the views added with addHighLight and shows a tip layout next to each. A tap on
 * the overlay removes it when autoRemove is on, then calls the click callback.
 */
public class HighLight {

    /**
     * Where a tip goes, in pixels from the anchor's edges. A tip is placed from the right edge when
     * only rightMargin is set, from the bottom edge when only bottomMargin is set, otherwise from
     * the left and top edges.
     */
    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    /**
     * Places a tip: rightMargin and bottomMargin are the lit view's distances from the anchor's
     * right and bottom edges, rectF its bounds in the anchor; the callback fills marginInfo.
     */
    public interface OnPosCallback {
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    /**
     * Draws the lit area around a view's bounds with paint, which clears the dimming.
     */
    public interface LightShape {
        void shape(Canvas canvas, RectF rectF, Paint paint);
    }

    private static class Light {
        View view;
        int decorLayoutId;
        OnPosCallback onPosCallback;
        LightShape lightShape;
    }

    private final Activity mActivity;
    private final List<Light> mLights = new ArrayList<>();
    private View mAnchor;
    private boolean mAutoRemove = true;
    private HighLightInterface.OnClickCallback mClickCallback;
    private HightLightView mHightLightView;

    public HighLight(Context context) {
        mActivity = (Activity) context;
        mAnchor = mActivity.getWindow().getDecorView();
    }

    /**
     * The view the lit views are looked up in and the margins are measured from; the decor view
     * by default.
     */
    public HighLight anchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    public HighLight autoRemove(boolean autoRemove) {
        mAutoRemove = autoRemove;
        return this;
    }

    /**
     * Lights the anchor's view viewId with lightShape and shows the layout decorLayoutId where
     * onPosCallback puts it. A view the anchor does not hold is skipped.
     */
    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback, LightShape lightShape) {
        View view = mAnchor.findViewById(viewId);
        if (view != null) {
            Light light = new Light();
            light.view = view;
            light.decorLayoutId = decorLayoutId;
            light.onPosCallback = onPosCallback;
            light.lightShape = lightShape;
            mLights.add(light);
        }
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback clickCallback) {
        mClickCallback = clickCallback;
        return this;
    }

    /**
     * The overlay while it is shown, else null.
     */
    public HightLightView getHightLightView() {
        return mHightLightView;
    }

    public HighLight show() {
        if (mHightLightView != null) {
            return this;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        HightLightView hightLightView = new HightLightView(mActivity);
        int[] decorLocation = new int[2];
        int[] anchorLocation = new int[2];
        int[] viewLocation = new int[2];
        decor.getLocationInWindow(decorLocation);
        mAnchor.getLocationInWindow(anchorLocation);
        float anchorLeft = anchorLocation[0] - decorLocation[0];
        float anchorTop = anchorLocation[1] - decorLocation[1];
        float anchorRightGap = decor.getWidth() - anchorLeft - mAnchor.getWidth();
        float anchorBottomGap = decor.getHeight() - anchorTop - mAnchor.getHeight();
        for (Light light : mLights) {
            light.view.getLocationInWindow(viewLocation);
            float left = viewLocation[0] - anchorLocation[0];
            float top = viewLocation[1] - anchorLocation[1];
            RectF rect = new RectF(left, top, left + light.view.getWidth(), top + light.view.getHeight());
            MarginInfo marginInfo = new MarginInfo();
            light.onPosCallback.getPos(mAnchor.getWidth() - rect.right, mAnchor.getHeight() - rect.bottom,
                    new RectF(rect), marginInfo);
            rect.offset(anchorLeft, anchorTop);
            hightLightView.addLight(rect, light.lightShape);

            View tip = LayoutInflater.from(mActivity).inflate(light.decorLayoutId, hightLightView, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (marginInfo.leftMargin == 0 && marginInfo.rightMargin != 0) {
                params.gravity = Gravity.RIGHT;
                params.rightMargin = (int) (anchorRightGap + marginInfo.rightMargin);
            } else {
                params.gravity = Gravity.LEFT;
                params.leftMargin = (int) (anchorLeft + marginInfo.leftMargin);
            }
            if (marginInfo.topMargin == 0 && marginInfo.bottomMargin != 0) {
                params.gravity |= Gravity.BOTTOM;
                params.bottomMargin = (int) (anchorBottomGap + marginInfo.bottomMargin);
            } else {
                params.gravity |= Gravity.TOP;
                params.topMargin = (int) (anchorTop + marginInfo.topMargin);
            }
            hightLightView.addView(tip, params);
        }
        hightLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAutoRemove) {
                    remove();
                }
                if (mClickCallback != null) {
                    mClickCallback.onClick();
                }
            }
        });
        decor.addView(hightLightView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mHightLightView = hightLightView;
        return this;
    }

    /**
     * Takes the overlay off the screen; nothing happens when it is not shown.
     */
    public HighLight remove() {
        if (mHightLightView != null) {
            ViewGroup parent = (ViewGroup) mHightLightView.getParent();
            if (parent != null) {
                parent.removeView(mHightLightView);
            }
            mHightLightView = null;
        }
        return this;
    }
}
