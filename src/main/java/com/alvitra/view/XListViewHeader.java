/*
 * Builds a list header in code: an outer vertical strip holds a container, and the container holds
 * a fixed-height row with an arrow image, a small spinner and a hint text. The caller sets the
 * container's height through setVisiableHeight as the user pulls. setState switches which of these
 * show and which hint is displayed. getContentHeight gives the height at which the full row is
 * revealed. The container starts at height zero, so the header takes no space until the list grows
 * it.
 */
package com.alvitra.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.R;

/**
 * Pull-to-refresh header: a strip whose visible height follows the pull, showing a hint for its
 * state (pull, release, refreshing).
 */
public class XListViewHeader extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;

    private static final String HINT_NORMAL = "下拉刷新";
    private static final String HINT_READY = "松开刷新数据";
    private static final String HINT_LOADING = "正在加载...";

    private LinearLayout mContainer;
    private ImageView mArrowImageView;
    private ProgressBar mProgressBar;
    private TextView mHintTextView;
    /**
     * Starts at -1, which matches no state constant, so the repeat check does not skip the first
     * setState call in initView.
     */
    private int mState = -1;
    private int mContentHeight;

    public XListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        // This is 60 dp in pixels, truncated; with density 2.0 it is 120.
        mContentHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        // The container starts with no height; the list grows it while the user pulls.
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(HORIZONTAL);
        // Bottom gravity keeps the row against the container's lower edge, so while the container
        // is shorter than the row, the row is clipped from the top.
        mContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        mContainer.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, mContentHeight));

        mArrowImageView = new ImageView(context);
        mArrowImageView.setId(R.id.xlistview_header_arrow);
        content.addView(mArrowImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(GONE);
        content.addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHintTextView = new TextView(context);
        mHintTextView.setId(R.id.xlistview_header_hint_textview);
        mHintTextView.setGravity(Gravity.CENTER);
        content.addView(mHintTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        // A call with the current state changes nothing.
        if (state == mState) {
            return;
        }
        if (state == STATE_REFRESHING) {
            mProgressBar.setVisibility(VISIBLE);
            mHintTextView.setText(HINT_LOADING);
        } else {
            // A finished refresh clears whatever result image the screen put on the arrow.
            mArrowImageView.setImageDrawable(null);
            mProgressBar.setVisibility(GONE);
            mHintTextView.setText(state == STATE_READY ? HINT_READY : HINT_NORMAL);
        }
        mState = state;
    }

    public void setVisiableHeight(int height) {
        // A negative request such as -15 becomes 0, so the layout never gets a negative size.
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
        lp.height = height;
        mContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Reads the height last requested through the layout params, not the measured size, so it
        // already reflects a setVisiableHeight call before the next layout pass.
        return mContainer.getLayoutParams().height;
    }

    /**
     * Height of the hint content; pulled further than this, a release starts a refresh.
     */
    public int getContentHeight() {
        return mContentHeight;
    }
}
