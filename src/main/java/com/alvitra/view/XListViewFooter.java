/*
 * Builds a footer whose content row holds a small progress spinner and a hint text. It maps three
 * integer states onto them: loading shows the spinner and a loading text, ready shows a release
 * hint, and any other value shows the normal hint. The list drives both the state and the content
 * row's bottom margin, which grows during a pull-up.
 */
package com.alvitra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.R;

/**
 * Load-more footer: shows a "more" hint (tap or pull up to load), a release hint, or a progress
 * while loading. The bottom margin grows while the list is pulled up.
 */
public class XListViewFooter extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    private static final String HINT_READY = "松开载入更多";
    private static final String HINT_LOADING = "正在加载...";

    private LinearLayout mContentView;
    private ProgressBar mProgressBar;
    private TextView mHintView;
    private CharSequence mNormalHint;
    /**
     * Remembered so setHintViewText knows whether to replace the visible text now.
     */
    private int mState = STATE_NORMAL;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        // The content row is 50 dp tall, e.g. 100 px at density 2. Its bottom margin is added
        // below it, so the footer grows beyond this height while pulled.
        int height = (int) (50 * context.getResources().getDisplayMetrics().density);

        mContentView = new LinearLayout(context);
        mContentView.setOrientation(HORIZONTAL);
        mContentView.setGravity(Gravity.CENTER);
        // show and hide toggle only this inner row, so the outer layout stays in the list.
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        // Hidden until the loading state is set.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(GONE);
        mContentView.addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHintView = new TextView(context);
        mHintView.setGravity(Gravity.CENTER);
        mContentView.addView(mHintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mNormalHint = context.getText(R.string.xlistview_footer_hint_more);
        mHintView.setText(mNormalHint);
    }

    /**
     * Text shown in the normal (not loading) state.
     */
    public void setHintViewText(int resId) {
        mNormalHint = getContext().getText(resId);
        // In the ready or loading state, the new text appears once setState returns to normal.
        if (mState == STATE_NORMAL) {
            mHintView.setText(mNormalHint);
        }
    }

    public void setState(int state) {
        mState = state;
        if (state == STATE_LOADING) {
            mProgressBar.setVisibility(VISIBLE);
            mHintView.setText(HINT_LOADING);
        } else {
            mProgressBar.setVisibility(GONE);
            // Any value other than LOADING or READY falls back to the normal hint.
            mHintView.setText(state == STATE_READY ? HINT_READY : mNormalHint);
        }
    }

    public void setBottomMargin(int height) {
        // Negative heights are clamped to 0, so dragging back down past the start leaves the
        // margin closed.
        if (height < 0) {
            height = 0;
        }
        // The row's existing params are changed and set back, which requests a new layout with the
        // new margin.
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = height;
        mContentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
    }

    public void show() {
        mContentView.setVisibility(VISIBLE);
    }

    public void hide() {
        mContentView.setVisibility(GONE);
    }
}
