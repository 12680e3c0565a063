/*
 * On every layout pass it adds, measures and places a view for every adapter item, on screen or
 * not, offering last pass's view at the same index as convertView. mScrollX is the only scroll
 * state: drags change it through scrollTo, which just requests a layout, and onLayout clamps it
 * and shifts the children. Adapter changes arrive through the DataSetObserver registered in
 * setAdapter, and taps are matched against the laid-out children to find the item position.
 */
package com.alvitra.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrolling list: lays the adapter's views side by side, scrolls them with a drag
 * and reports a tap on one to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels scrolled from the left end; it may be out of range until the next onLayout clamps it.
     */
    private int mScrollX = 0;
    /**
     * Views from the last layout, indexed by adapter position and offered back as convertView.
     */
    private List<View> mItemViews = new ArrayList<View>();
    private GestureDetector mGesture;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change keeps the cached views for reuse and only lays out again.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops the cached views and resets the scroll, since old views and
            // positions may no longer match the data.
            mItemViews.clear();
            mScrollX = 0;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming onDown makes the detector follow the rest of the gesture; without it no
                // scroll or tap callbacks would fire.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps the parent from taking over the gesture for the rest of this drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value, raises mScrollX and moves the content left.
                scrollTo(mScrollX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // A child's index equals its adapter position because onLayout adds one
                        // child per item, in order, starting at 0.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Clears the cached views so another adapter's views are never offered as convertView.
        mItemViews.clear();
        mScrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // There is no selection here: no view is ever selected and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls so that x px of the strip lie left of the view, kept between the two ends.
     */
    public void scrollTo(int x) {
        mScrollX = x;
        // Neither clamps nor moves anything itself; both happen in the onLayout this triggers.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a fixed height the strip is as tall as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && mAdapter != null && mAdapter.getCount() > 0) {
            // Reuses the cached first view when there is one, so measuring doesn't create a new
            // view each time.
            View first = mAdapter.getView(0, mItemViews.isEmpty() ? null : mItemViews.get(0), this);
            if (first.getLayoutParams() == null) {
                first.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Unspecified specs give the item's natural height.
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // e.g. a 100 px item with 8 px top and bottom padding asks for 116 px; resolveSize
            // caps that at an AT_MOST limit.
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // All children are removed and re-added on every pass; their views survive in mItemViews
        // for reuse.
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        // Each child is measured at exactly this inner height, so all items are the same height.
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        List<View> views = new ArrayList<View>();
        int x = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View convertView = i < mItemViews.size() ? mItemViews.get(i) : null;
            View child = mAdapter.getView(i, convertView, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            // A positive pixel width is used exactly; WRAP_CONTENT, MATCH_PARENT or 0 lets the
            // child take its natural width.
            int widthSpec = params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            views.add(child);
            // After the loop x is the width of the whole strip.
            x += child.getMeasuredWidth();
        }
        mItemViews = views;

        int width = right - left - getPaddingLeft() - getPaddingRight();
        // e.g. five 100 px items in a 300 px inner width give a maxX of 200, so scrolling stops
        // when the last item meets the right padding; a strip narrower than the view gives 0, and
        // it cannot scroll.
        int maxX = Math.max(0, x - width);
        if (mScrollX > maxX) {
            mScrollX = maxX;
        }
        if (mScrollX < 0) {
            // A drag past the left end is pulled back to 0.
            mScrollX = 0;
        }
        // e.g. 10 px of left padding with a 150 px scroll places the first child at -140.
        int childLeft = getPaddingLeft() - mScrollX;
        for (View child : views) {
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first through super, then the detector sees every event too;
        // returning true when either handled it keeps the gesture coming to this view.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }
}
