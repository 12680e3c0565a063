/*
 * Draws and handles its own letter index instead of the platform fast scroller;
 * setFastScrollEnabled only toggles mIndexEnabled. Sections come from the adapter as a
 * SectionIndexer, unwrapped when header or footer views have wrapped it. dispatchDraw paints one
 * letter per equal slice of the height in a 24 dp strip at the right. A down in that strip is
 * intercepted, starts indexing and jumps to the section under the finger. Moves keep jumping
 * wherever they go, and up or cancel ends indexing.
 */
package com.alvitra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a letter index along its right edge (shown once fast scroll is enabled): touching
 * or sliding over a letter scrolls the list to that section of its SectionIndexer adapter.
 */
public class IndexableListView extends ListView {

    // no initialiser: the ListView constructor may already have set it from the layout
    private boolean mIndexEnabled;
    private boolean mIndexing;
    private Paint mPaint;
    private float mDensity;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * mDensity);
    }

    /**
     * Shows the letter index instead of the platform fast scroller.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        // super is not called, so the platform fast scroller stays off.
        mIndexEnabled = enabled;
        invalidate();
    }

    private SectionIndexer getIndexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            // Once header or footer views are added, getAdapter returns this wrapper rather than
            // the adapter that holds the sections.
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer indexer = getIndexer();
        return indexer == null ? null : indexer.getSections();
    }

    private float getIndexBarWidth() {
        return 24 * mDensity;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = getSections();
        if (!mIndexEnabled || sections == null || sections.length == 0) {
            return;
        }
        // Example: a 520 px view with 26 sections gives 20 px slices.
        float sectionHeight = (float) getHeight() / sections.length;
        float x = getWidth() - getIndexBarWidth() / 2;
        for (int i = 0; i < sections.length; i++) {
            // ascent is negative, so this centres each letter's glyph box in its slice: slice top
            // + (h - ascent - descent) / 2.
            float y = sectionHeight * i + (sectionHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), x, y, mPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isOnIndexBar(ev)) {
            // Intercepting the down keeps rows under the strip from handling it.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnIndexBar(ev)) {
                    mIndexing = true;
                    scrollToSectionAt(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing) {
                    scrollToSectionAt(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexing) {
                    mIndexing = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnIndexBar(MotionEvent ev) {
        Object[] sections = getSections();
        return mIndexEnabled && isEnabled() && sections != null && sections.length > 0
                && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getX() >= getWidth() - getIndexBarWidth();
    }

    private void scrollToSectionAt(float y) {
        SectionIndexer indexer = getIndexer();
        Object[] sections = indexer.getSections();
        // Example: y = 250 in a 520 px view with 26 sections gives section 12. A move above the
        // view gives a negative value and one below gives 26 or more; both are clamped.
        int section = (int) (y * sections.length / getHeight());
        if (section < 0) {
            section = 0;
        } else if (section >= sections.length) {
            section = sections.length - 1;
        }
        // The indexer's positions count adapter rows only, and header views come before them in
        // the list.
        setSelection(indexer.getPositionForSection(section) + getHeaderViewsCount());
    }
}
