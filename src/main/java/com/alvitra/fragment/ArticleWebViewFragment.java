/*
 * Shows an article page in a web view and lets the page's script drive the host activity's title
 * and right-hand button through an object registered as js_bridge. return_jsonstr parses a JSON
 * payload into jsBridgeShare, which can set the title or hide the button. need_share shows the
 * button, with the label from the last payload if that payload had one. Bridge calls arrive off
 * the main thread, so every view change is posted to myHandler.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class ArticleWebViewFragment extends WebViewWithProgressBarFragment {
    /**
     * Starts as an empty share object, so need_share can read it safely before any payload has
     * arrived.
     */
    JsBridgeShare jsBridgeShare;
    TextView rightView;
    TextView titleView;
    public ArticleWebViewFragment() {
        jsBridgeShare = new JsBridgeShare();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and right-hand views belong to the host activity, so they are looked up there
        // before the superclass inflates the web view.
        rightView = (TextView)getActivity().findViewById(R.id.right);
        titleView = (TextView)getActivity().findViewById(R.id.title);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered after the superclass has set up mWebView in its own onActivityCreated.
        mWebView.addJavascriptInterface(new JsInterface(), "js_bridge");
    }

    public class JsInterface {
        @JavascriptInterface
        public void return_jsonstr(String jsonString) {
            // A payload that fails to parse is logged and leaves the previous jsBridgeShare and
            // the views unchanged, because the field is assigned only after parsing succeeds.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                jsBridgeShare = new JsBridgeShare(jsonObject);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            titleView.setText(jsBridgeShare.getArticleTitle());
                        }
                        // Hiding applies only to this payload; if need_share runs later, it shows
                        // the button again, since that path checks only the label.
                        if (jsBridgeShare.isHideButton()) {
                            rightView.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
            }
        }

        @JavascriptInterface
        public void need_share() {// Button will be showed only when this callback is called.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (jsBridgeShare != null && StringUtil.isNotBlank(jsBridgeShare.getRightItemTitle())) {
                        rightView.setText(jsBridgeShare.getRightItemTitle());
                    }
                    rightView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
