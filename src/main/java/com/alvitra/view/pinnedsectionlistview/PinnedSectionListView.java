/*
 * Draws a copy of the current section's header over the top of the list after the rows are drawn.
 * Each dispatchDraw walks back from the first visible position to the nearest pinned view type and
 * builds that row once through the adapter into mPinnedView. It then draws the copy at the top
 * padding, shifted up when the next header row is close enough to push it. Adapter changes and new
 * adapters reset mPinnedPosition, so the copy is rebuilt with fresh data.
 */
package com.alvitra.view.pinnedsectionlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section being scrolled through pinned at its top;
 * the next header pushes it up as it arrives. Which view types are headers, the adapter says.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Whether rows of this view type are section headers that get pinned.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    private int mPinnedPosition = -1;

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Forces the next draw to fetch the header view again.
            mPinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moving the observer from the old adapter to the new one leaves only the current adapter
        // able to reset the pin.
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(mDataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mPinnedPosition = -1;
        mPinnedView = null;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // Only called after dispatchDraw has checked the adapter type, so the cast holds there.
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        // the header of the section the first visible row belongs to
        int section = -1;
        // Example: with headers at positions 0 and 5 and first visible position 7, the walk stops
        // at 5. With no header at or before the first visible position, nothing is pinned.
        for (int i = first; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        if (section < 0) {
            return;
        }
        // a header already at the top needs no copy
        if (section == first && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        if (section != mPinnedPosition || mPinnedView == null) {
            // mPinnedView is passed as the convert view so the adapter may reuse it. The
            // unspecified height below lets the header take its natural height at the list's inner
            // width.
            mPinnedView = adapter.getView(section, mPinnedView, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY);
            mPinnedView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }

        // the next header, if visible, pushes the pinned one up
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                int nextTop = getChildAt(i).getTop() - getPaddingTop();
                if (nextTop < mPinnedView.getHeight()) {
                    // Example: a 40 px pinned header and the next header's top 25 px below the
                    // padding give an offset of -15, drawing the copy 15 px higher. Only the first
                    // following header counts.
                    offset = nextTop - mPinnedView.getHeight();
                }
                break;
            }
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedView.draw(canvas);
        canvas.restore();
    }
}
