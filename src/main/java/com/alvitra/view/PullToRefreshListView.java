/*
 * Turns vertical drags into header and footer growth and hands refresh and load-more requests to
 * the listener. onTouchEvent measures each move's raw-Y delta. At the top of the list it grows the
 * header, and at the bottom it grows the footer's bottom margin, each divided by OFFSET_RADIO. On
 * release, a header taller than its content starts a refresh, and a footer margin beyond
 * mPullLoadMoreDelta starts a load-more; both then spring back. mPullRefreshing and mPullLoading
 * stay set until stopRefresh or stopLoadMore, and while set they block new pulls of the same kind.
 */
package com.alvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * ListView with a pull-down-to-refresh header (list position 0) and a load-more footer (tap it, or
 * pull up at the end of the list). The screen is told through IXListViewListener and ends each
 * action with stopRefresh / stopLoadMore.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Receives the refresh and load-more requests.
     */
    public interface IXListViewListener {
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * Scroll listener that is also told while the header or footer is being pulled.
     */
    public interface OnXScrollListener extends OnScrollListener {
        public void onXScrolling(View view);
    }

    // the finger moves this many times further than the header grows
    private final static float OFFSET_RADIO = 1.8f;

    /**
     * -1 means no tracked position. The end of each gesture resets it, and the next event takes
     * its raw Y as the starting point.
     */
    private float mLastY = -1;
    private OnScrollListener mScrollListener;
    private IXListViewListener mListViewListener;

    private FrameLayout mHeaderHolder;
    private FrameLayout mFooterHolder;
    private XListViewHeader mHeaderView;
    private XListViewFooter mFooterView;

    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;
    /**
     * Pull-up distance in px that the footer margin must pass to count as ready: 50 dp, e.g. 100
     * px at density 2.
     */
    private int mPullLoadMoreDelta;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        // Calls the super setter because this class overrides setOnScrollListener to store the
        // screen's listener instead; the list's own callbacks then forward to it.
        super.setOnScrollListener(this);
        mPullLoadMoreDelta = (int) (50 * context.getResources().getDisplayMetrics().density);

        // The holders keep the header first and the footer last, whenever the screen swaps them.
        mHeaderHolder = new FrameLayout(context);
        // Not selectable, so taps on the holder fire no item click. The header holder is list
        // position 0, which the pull-down test checks with getFirstVisiblePosition.
        addHeaderView(mHeaderHolder, null, false);
        mFooterHolder = new FrameLayout(context);
        addFooterView(mFooterHolder, null, false);

        // Both holders must exist before these calls, because the setters replace the holders'
        // children.
        setHeaderView(new XListViewHeader(context));
        setFooterView(new XListViewFooter(context));
    }

    public void setHeaderView(XListViewHeader headerView) {
        mHeaderView = headerView;
        mHeaderHolder.removeAllViews();
        mHeaderHolder.addView(headerView);
        // Applies the current refresh state to the new header: open at its full content height
        // during a refresh, closed otherwise.
        resetHeaderHeight();
    }

    public void setFooterView(XListViewFooter footerView) {
        mFooterView = footerView;
        mFooterHolder.removeAllViews();
        mFooterHolder.addView(footerView);
        // A tap loads more only when load-more is on and none is running, so taps made while
        // loading do nothing.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnablePullLoad && !mPullLoading) {
                    startLoadMore();
                }
            }
        });
        // Brings the new footer in line with the current flags, so swapping it during a load keeps
        // the loading state showing.
        if (mEnablePullLoad) {
            footerView.show();
            footerView.setState(mPullLoading ? XListViewFooter.STATE_LOADING : XListViewFooter.STATE_NORMAL);
        } else {
            footerView.hide();
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public boolean getPullRefreshEnable() {
        return mEnablePullRefresh;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!mEnablePullLoad) {
            mFooterView.hide();
        } else {
            // Enabling also clears mPullLoading, so the footer reads normal even if a load was
            // still running.
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * Ends a refresh: the header closes.
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        resetHeaderHeight();
    }

    /**
     * Ends a load-more: the footer shows its "more" hint again.
     */
    public void stopLoadMore() {
        // Without a running load this call has no effect, so repeated calls change nothing.
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than passed to super: the list stays its own scroll listener, forwards the
        // callbacks, and also calls onXScrolling during pulls.
        mScrollListener = l;
    }

    private void invokeOnScrolling() {
        if (mScrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) mScrollListener).onXScrolling(this);
        }
    }

    private void updateHeaderHeight(float delta) {
        // delta has already been divided by OFFSET_RADIO, and negative values shrink the header.
        // The header shows ready once its visible height passes its content height, the same test
        // the release uses.
        mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
        if (!mPullRefreshing) {
            mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderView.getContentHeight()
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keeps the list pinned to the top while the header changes, so the drag stretches the
        // header instead of scrolling the rows.
        setSelection(0);
        invokeOnScrolling();
    }

    private void resetHeaderHeight() {
        // During a refresh the header stays open at its content height; otherwise it closes and
        // its state returns to normal.
        if (mPullRefreshing) {
            mHeaderView.setVisiableHeight(mHeaderView.getContentHeight());
        } else {
            mHeaderView.setVisiableHeight(0);
            mHeaderView.setState(XListViewHeader.STATE_NORMAL);
        }
    }

    private void updateFooterHeight(float delta) {
        // The footer grows by its bottom margin. A finger moving up gives a positive delta here
        // because the caller negates it, and setBottomMargin clamps values below zero.
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (!mPullLoading) {
            // E.g. at density 2 the threshold is 100 px, so a margin of 101 shows ready and 100 is
            // still normal.
            mFooterView.setState(height > mPullLoadMoreDelta
                    ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
        }
        mFooterView.setBottomMargin(height);
        invokeOnScrolling();
    }

    private void resetFooterHeight() {
        mFooterView.setBottomMargin(0);
        if (!mPullLoading) {
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    private void startRefresh() {
        mPullRefreshing = true;
        mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose DOWN was not seen here, so the first delta is not measured from
        // -1.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y is used, so the delta is unaffected by the list moving under the
                // finger.
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes priority. It follows a pull down at the top, or any move while
                // it is already open, so dragging back up shrinks it. E.g. a 90 px drag grows it
                // by 50 px.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
                        && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Reached only when the header did not take the move, the last row is visible,
                    // and the finger is pulling up or the margin is already open. The delta is
                    // negated so that pulling up grows the margin.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Any other action, such as UP or CANCEL, ends the gesture, so the next event
                // starts measuring afresh.
                mLastY = -1;
                // The header is checked first, so a release with the header open cannot also start
                // a load-more.
                if (getFirstVisiblePosition() == 0 && mHeaderView.getVisiableHeight() > 0) {
                    if (mEnablePullRefresh && !mPullRefreshing
                            && mHeaderView.getVisiableHeight() > mHeaderView.getContentHeight()) {
                        // The refresh starts before the reset, so resetHeaderHeight sees
                        // mPullRefreshing and keeps the header open at content height instead of
                        // closing it.
                        startRefresh();
                    }
                    resetHeaderHeight();
                } else if (mFooterView.getBottomMargin() > 0) {
                    if (mEnablePullLoad && !mPullLoading
                            && mFooterView.getBottomMargin() > mPullLoadMoreDelta) {
                        // As with the header, load-more starts before the reset, so the footer
                        // keeps its loading state while its margin returns to 0.
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The list still receives every event, so normal scrolling and clicks run alongside the
        // pull handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The screen's listener is optional; with none set the callbacks are dropped.
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
