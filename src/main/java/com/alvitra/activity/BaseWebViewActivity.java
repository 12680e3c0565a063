/*
 * Builds its content in code: a full-size WebView with a centred spinner over it. It then installs
 * the back action bar and loads the URL from the intent. The web view client toggles the spinner
 * as pages load, and a tap on the left action bar view finishes the screen.
 */
package com.alvitra.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.WebViewManager;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.utility.StringUtil;

/**
 * A web page under the back action bar. Extras: "arg_url" (the page, loaded in onCreate),
 * "arg_title" (the title) and "arg_layer_type_none" (keeps the web view off the software layer
 * used otherwise). The right action bar view starts hidden for subclasses to use.
 */
public class BaseWebViewActivity extends BaseActivity implements View.OnClickListener {

    protected WebView mWebView;
    protected TextView mTitleView;
    protected TextView mRightView;
    protected View mLoadingLayout;
    protected String url;
    protected JsBridgeShare jsBridgeShare = new JsBridgeShare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("arg_url");

        FrameLayout contentView = new FrameLayout(this);
        mWebView = new WebView(this);
        contentView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the web view, so the FrameLayout draws it on top. It starts GONE until the
        // first page begins loading.
        mLoadingLayout = new ProgressBar(this);
        mLoadingLayout.setVisibility(View.GONE);
        contentView.addView(mLoadingLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(contentView);

        // The title, right and left lookups come after setActionBar, which installs the layout
        // those views live in.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        // A missing "arg_title" extra passes null, which the TextView shows as empty text.
        mTitleView.setText(getIntent().getStringExtra("arg_title"));
        mRightView = (TextView) findViewById(R.id.right);
        // INVISIBLE rather than GONE, so the view keeps its space in the action bar layout.
        mRightView.setVisibility(View.INVISIBLE);
        findViewById(R.id.left).setOnClickListener(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setLayerType(getIntent().getBooleanExtra("arg_layer_type_none", false)
                ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
        // Each override calls super first, so WebViewManager's client keeps its own handling. The
        // spinner shows when a page starts and hides when it finishes.
        mWebView.setWebViewClient(new WebViewManager.MyCustomWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
        // A null or blank URL leaves the web view empty beneath the action bar.
        if (StringUtil.isNotBlank(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left) {
            finish();
        }
    }
}
