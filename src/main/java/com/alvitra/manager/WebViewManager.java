/*
 * Defines string key constants and a WebViewClient that loads every requested link inside the same
 * WebView.
 */
package com.alvitra.manager;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewManager {
    public static final String WEB_VIEW_ACTION_BAR_TITLE = "WEB_VIEW_ACTION_BAR_TITLE";
    public static final String WEB_VIEW_URL = "WEB_VIEW_URL";
    public static final String LAYER_TYPE_NONE = "LAYER_TYPE_NONE";

    public static class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true tells the WebView that the client has handled the navigation itself.
            return true;
        }
    }

}
