/*
 * Creates a bare WebView as the whole view and configures it once the activity exists. The setup
 * turns on JavaScript and DOM storage, installs a WebViewManager client, picks the layer type from
 * the arguments and loads an optional first URL. Subclasses reach the view through mWebView after
 * onCreateView.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvitra.manager.WebViewManager;
import com.alvitra.utility.StringUtil;

/**
 * A fragment that is one WebView. Arguments: WebViewManager.WEB_VIEW_URL, the page loaded once the
 * activity exists (subclasses without it load their own), and WebViewManager.LAYER_TYPE_NONE, which
 * keeps the view off the software layer used otherwise.
 */
public class BaseWebViewFragment extends BaseFragment {

    public WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code from the activity context, not inflated; each onCreateView replaces
        // mWebView with a new view.
        mWebView = new WebView(getActivity());
        return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links open inside this web view.
        mWebView.setWebViewClient(new WebViewManager.MyCustomWebViewClient());

        Bundle args = getArguments();
        // Missing arguments and a missing key both give false, so the software layer is the
        // default.
        boolean layerTypeNone = args != null && args.getBoolean(WebViewManager.LAYER_TYPE_NONE);
        mWebView.setLayerType(layerTypeNone ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
        String url = args == null ? null : args.getString(WebViewManager.WEB_VIEW_URL);
        // A null or blank URL loads nothing and leaves the page to the subclass.
        if (StringUtil.isNotBlank(url)) {
            mWebView.loadUrl(url);
        }
    }
}
