/*
 * Drives its footer from two flags: mIsOnBottomStyle, meaning the footer shows and more can load,
 * and mIsOnBottomLoading, meaning a load is running. onBottom is reached by tapping the footer or
 * by scrolling that comes to rest at the last position; it sets the loading flag and calls the
 * listener, and later triggers are ignored until onBottomComplete clears the flag. The view is its
 * own scroll listener and forwards every event to any listener the screen sets.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a "more" footer: scrolling to the end of the list (or tapping the footer) calls the
 * bottom listener once, until the screen calls onBottomComplete.
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

    private static final String HINT_MORE = "更多";
    private static final String HINT_LOADING = "加载中...";

    private LinearLayout mFooterLayout;
    private TextView mFooterButton;
    private ProgressBar mFooterProgressBar;
    private View.OnClickListener mOnBottomListener;
    private OnScrollListener mOnScrollListener;
    // whether the list loads more at its bottom
    private boolean mIsOnBottomStyle = true;
    private boolean mIsOnBottomLoading = false;

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // A 48 dp height in pixels, e.g. 144 px at density 3.
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        mFooterLayout = new LinearLayout(context);
        mFooterLayout.setOrientation(LinearLayout.HORIZONTAL);
        mFooterLayout.setGravity(Gravity.CENTER);
        mFooterLayout.setMinimumHeight(height);
        mFooterProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterProgressBar.setVisibility(View.GONE);
        mFooterLayout.addView(mFooterProgressBar);
        mFooterButton = new TextView(context);
        mFooterButton.setGravity(Gravity.CENTER);
        mFooterButton.setText(HINT_MORE);
        mFooterLayout.addView(mFooterButton);
        mFooterLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottom();
            }
        });
        // Held in a frame so that hiding the footer leaves no empty row.
        FrameLayout footerHolder = new FrameLayout(context);
        footerHolder.addView(mFooterLayout);
        // Added as a non-selectable footer, so a tap isn't reported as an item click; the layout's
        // own click listener handles taps instead.
        addFooterView(footerHolder, null, false);
        // Calls the superclass setter because this class's override only stores the listener for
        // forwarding.
        super.setOnScrollListener(this);
    }

    public void setOnBottomListener(View.OnClickListener onBottomListener) {
        mOnBottomListener = onBottomListener;
    }

    /**
     * Whether the list still has more to load at its bottom; the footer shows only while it does.
     */
    public void setOnBottomStyle(boolean isOnBottomStyle) {
        mIsOnBottomStyle = isOnBottomStyle;
        updateFooter();
    }

    /**
     * Starts loading at the bottom: the footer shows its progress and the bottom listener runs.
     */
    private void onBottom() {
        // Does nothing while a load runs, when loading is turned off or without a listener, so
        // repeated idle scroll states during a load start no second one.
        if (mIsOnBottomStyle && !mIsOnBottomLoading && mOnBottomListener != null) {
            mIsOnBottomLoading = true;
            updateFooter();
            // The listener receives the footer's text view as its View argument.
            mOnBottomListener.onClick(mFooterButton);
        }
    }

    /**
     * The screen has finished loading at the bottom.
     */
    public void onBottomComplete() {
        // Must be called after every load, whatever its outcome; until then the loading flag
        // blocks any further onBottom.
        mIsOnBottomLoading = false;
        updateFooter();
    }

    public void hideFooterLayout() {
        setOnBottomStyle(false);
    }

    private void updateFooter() {
        if (!mIsOnBottomStyle) {
            // Only the inner layout is hidden; the frame holder stays attached as the footer with
            // no content.
            mFooterLayout.setVisibility(View.GONE);
            return;
        }
        mFooterLayout.setVisibility(View.VISIBLE);
        mFooterProgressBar.setVisibility(mIsOnBottomLoading ? View.VISIBLE : View.GONE);
        mFooterButton.setText(mIsOnBottomLoading ? HINT_LOADING : HINT_MORE);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the listener for forwarding instead of replacing this view as the real scroll
        // listener.
        mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads when the user's scrolling comes to rest with the footer in view.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
                && getLastVisiblePosition() == getCount() - 1) {
            // getCount includes the footer row, so this condition holds once the footer itself is
            // the last visible position.
            onBottom();
        }
        if (mOnScrollListener != null) {
            // The screen's listener hears about the state change after the bottom check.
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
