/*
 * Builds a guide overlay in steps. anchor sets the view that everything is measured against and
 * that later hosts the overlay. Each addHighLight records a view's rectangle relative to the
 * anchor and asks the caller where its tip layout goes. show inflates the tips into a full-size
 * overlay added to the anchor. The overlay darkens everything except the recorded rectangles and
 * lays the tips out from the stored margins; a click on it removes it and runs the dismiss
 * callback.
 */
package com.alvitra.view.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide overlay: dims the anchor view, leaves the highlighted views clear and shows a tip layout
 * next to each. A tap anywhere removes it and calls the dismiss callback.
 */
public class HighLight {

    /**
     * Where the tip goes, in the anchor's coordinates: its left edge at leftMargin; its bottom
     * edge at bottomMargin when that is set, otherwise its top edge at topMargin.
     */
    public static class MarginInfo {
        public float leftMargin;
        public float topMargin;
        public float bottomMargin;
    }

    public interface OnPosCallback {
        /**
         * @param rightMargin  distance from the highlighted view's right edge to the anchor's
         * @param bottomMargin distance from the highlighted view's bottom edge to the anchor's
         * @param rectF        the highlighted view in the anchor's coordinates
         * @param marginInfo   to be filled with the tip's place
         */
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    public interface OnDismissCallBack {
        void onCallBack();
    }

    private static class ViewPosInfo {
        int layoutId;
        RectF rectF;
        MarginInfo marginInfo;
    }

    private Context mContext;
    private View mAnchor;
    private List<ViewPosInfo> mViewRects = new ArrayList<ViewPosInfo>();
    private OnDismissCallBack mOnDismissCallBack;
    private HightLightView mHightLightView;

    public HighLight(Context context) {
        mContext = context;
    }

    public HighLight anchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback) {
        // anchor must be called first; an id not found under the anchor adds nothing.
        View view = mAnchor.findViewById(viewId);
        if (view == null) {
            return this;
        }
        int[] anchorLocation = new int[2];
        // Both positions are read now, so the views must already be laid out. Example: an anchor
        // at window (0,100) and a view at (20,300) sized 100 by 50 give rect (20,200,120,250);
        // with a 400 by 800 anchor, the callback gets 280 and 550.
        mAnchor.getLocationInWindow(anchorLocation);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float left = location[0] - anchorLocation[0];
        float top = location[1] - anchorLocation[1];

        ViewPosInfo info = new ViewPosInfo();
        info.layoutId = decorLayoutId;
        info.rectF = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
        info.marginInfo = new MarginInfo();
        onPosCallback.getPos(mAnchor.getWidth() - info.rectF.right,
                mAnchor.getHeight() - info.rectF.bottom, info.rectF, info.marginInfo);
        mViewRects.add(info);
        return this;
    }

    public HighLight addDismissCallBack(OnDismissCallBack onDismissCallBack) {
        mOnDismissCallBack = onDismissCallBack;
        return this;
    }

    public HighLight show() {
        // A second show while the overlay is up does nothing.
        if (mHightLightView != null) {
            return this;
        }
        mHightLightView = new HightLightView(mContext);
        for (ViewPosInfo info : mViewRects) {
            // Inflated against the overlay without attaching, so the overlay's layout params type
            // applies. Tips are added in mViewRects order, which onLayout relies on to pair each
            // child with its margins.
            View tip = LayoutInflater.from(mContext).inflate(info.layoutId, mHightLightView, false);
            mHightLightView.addView(tip);
        }
        mHightLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        ((ViewGroup) mAnchor).addView(mHightLightView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    private void remove() {
        if (mHightLightView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mHightLightView.getParent();
        if (parent != null) {
            parent.removeView(mHightLightView);
        }
        // Cleared so a later show builds a new overlay; the recorded rectangles are kept and shown
        // again.
        mHightLightView = null;
        if (mOnDismissCallBack != null) {
            mOnDismissCallBack.onCallBack();
        }
    }

    private class HightLightView extends FrameLayout {
        private Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HightLightView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; without this line the dimming would never be
            // painted.
            setWillNotDraw(false);
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // the children are the tips, in the order of mViewRects
            for (int i = 0; i < getChildCount(); i++) {
                View tip = getChildAt(i);
                MarginInfo marginInfo = mViewRects.get(i).marginInfo;
                int tipLeft = (int) marginInfo.leftMargin;
                // A bottomMargin of exactly 0 falls back to topMargin. Otherwise the tip's bottom
                // edge sits at bottomMargin; for example, 550 with a 60 px tip gives a top of 490.
                int tipTop = marginInfo.bottomMargin != 0
                        ? (int) marginInfo.bottomMargin - tip.getMeasuredHeight()
                        : (int) marginInfo.topMargin;
                tip.layout(tipLeft, tipTop, tipLeft + tip.getMeasuredWidth(), tipTop + tip.getMeasuredHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing into an offscreen layer lets the CLEAR paint punch fully transparent holes
            // in the dim colour, instead of erasing what lies beneath the overlay.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(Color.argb(0xcc, 0, 0, 0));
            for (ViewPosInfo info : mViewRects) {
                canvas.drawRect(info.rectF, mClearPaint);
            }
            canvas.restoreToCount(layer);
        }
    }
}
