/*
 * Hosts a web page that can start a payment and share an article through a JavaScript bridge. For
 * payment, the page calls callPay, which stores the success URL and posts the charge data to the
 * server. The server's JSON reply goes to Pingpp.createPayment, and the result arrives in
 * onActivityResult, which loads the stored success URL on success. For sharing, a tap on the right
 * view sets isManualShare and isClickShare and runs the page's greenapple_share function. Any JSON
 * the page later passes to return_jsonstr decides whether the share panel opens and whether the
 * share button stays visible.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.activity.setmeal.SetmealListActivity;
import com.alvitra.config.Constant;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.pingplusplus.android.Pingpp;

import org.json.JSONObject;

public class BaseWebViewForPayActivity extends BaseWebViewActivity {

    /**
     * These three values are read from the launching intent and passed on unchanged when the page
     * asks for SetmealListActivity.
     */
    String mSourcePage;
    long mPatientPk;
    String mChatPk;
    /**
     * Set by a share tap and cleared at the end of each return_jsonstr call, so only the next JSON
     * reply after a tap counts as a manual share.
     */
    boolean isManualShare;
    /**
     * Keeps the share button visible through the one return_jsonstr run that follows a tap; that
     * run then resets it.
     */
    boolean isClickShare = false;
    /**
     * Read from the SINA_WEIBO_SHARE_IS_CLOSE_PACKAGE extra; when true, SinaWeibo is hidden in the
     * share panel.
     */
    private boolean isSinaShowShare = false;
    public static final String SINA_WEIBO_SHARE_IS_CLOSE_PACKAGE = "sina_is_show";

    public static final String USER_CARDS = "wap/vipcards/usercards/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras must be read before any link can open SetmealListActivity, because
        // those links forward these fields.
        checkParam();
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isManualShare = true;
                isClickShare = true;
                shareCall();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with this scheme go to the system as an ACTION_VIEW intent, and returning
                // true keeps the WebView from loading them.
                if (url != null && url.startsWith("uppay://")) {
                    view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    return true;
                }
                if (url != null && url.startsWith("kkh://ToMakePackagePage")) {
                    Intent intent = new Intent(BaseWebViewForPayActivity.this, SetmealListActivity.class);
                    intent.putExtra("source_4_commodity_recommend", mSourcePage);
                    intent.putExtra("patient_pk", mPatientPk);
                    intent.putExtra("chat_pk", mChatPk);
                    startActivity(intent);
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
        // Both JavaScript names map to separate JSInterface instances, so the page can call the
        // same methods under either name.
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        mWebView.loadUrl(url);
    }

    private void checkParam() {
        mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
        mPatientPk = getIntent().getLongExtra("patient_pk", 0);
        mChatPk = getIntent().getStringExtra("chat_pk");
        isSinaShowShare = getIntent().getBooleanExtra(SINA_WEIBO_SHARE_IS_CLOSE_PACKAGE, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.hideKeyboardByForce();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK, the pay_result extra is compared case-insensitively to decide whether to
        // load the success URL. The message mapping is case-sensitive, so "SUCCESS" loads the page
        // but shows the unknown-error text.
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if (result.equalsIgnoreCase("success")) {
                    mWebView.loadUrl(mSuccessUrl);
                }
                ToastUtil.showShort(convertPayResultString(result));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.showShort(R.string.user_canceled);
            }
        }
    }

    /**
     * Maps "success", "fail", "cancel" and "invalid" to their user messages; any other value,
     * including null, gets the default message.
     */
    private String convertPayResultString(String result) {
        String resultResult = "未知错误";
        if ("success".equals(result)) {
            resultResult = "支付成功";
        } else if ("fail".equals(result)) {
            resultResult = "支付失败";
        } else if ("cancel".equals(result)) {
            resultResult = "用户取消";
        } else if ("invalid".equals(result)) {
            resultResult = "未安装微信客户端";
        }
        return resultResult;
    }

    private void postChargeData(final String url, String chargeData) {
        KKHVolleyClient.newConnection(url).addParameter("charge_data", chargeData).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject jsonObject) {
                // The whole server response is passed to Pingpp as the charge string; the payment
                // result comes back through onActivityResult.
                Pingpp.createPayment(BaseWebViewForPayActivity.this, jsonObject.toString());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject errorDetail) {
                // Runs the base failure handling first, then also toasts the message meant for the
                // user.
                super.failure(isTimeout, errorCode, errorMsgToUser, errorDetail);
                ToastUtil.showShort(errorMsgToUser);
            }
        });
    }

    private void shareCall() {
        // Runs a function defined by the loaded page; nothing is shared until the page passes JSON
        // back through return_jsonstr.
        String call = "javascript:greenapple_share()";
        mWebView.loadUrl(call);
    }

    private void showShare(JsBridgeShare shareAttribute) {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        if (isSinaShowShare) {
            shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }
        share.setTitle(shareAttribute.getTitle());
        share.setTitleUrl(shareAttribute.getUrl());
        share.setUrl(shareAttribute.getUrl());
        share.setText(shareAttribute.getDescription());
        share.setUsp(shareAttribute.getUsp());
        // If a remote image URL is given, the app tries to load the bitmap synchronously; if that
        // load returns null, it falls back to sharing the URL itself. Without an image URL, the
        // bundled drawable is used.
        if (StringUtil.isNotBlank(shareAttribute.getImgUrl())) {
            Bitmap bitmap = ImageManager.loadImageSync(shareAttribute.getImgUrl());
            if (bitmap == null) {
                share.setImageUrl(shareAttribute.getImgUrl());
            } else {
                share.setBitmap(bitmap);
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        }
        SharedLog sharedLog = new SharedLog();
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }

    /**
     * Its methods are called by page JavaScript, off the UI thread, so any view changes are posted
     * through myHandler.
     */
    class JSInterface {

        @JavascriptInterface
        public void callPay(String url, String data, String successUrl) {
            // Must be stored before the charge request starts, because onActivityResult reads it
            // once the payment finishes.
            mSuccessUrl = successUrl;
            postChargeData(url, data);
        }


        @JavascriptInterface
        public void need_share() {
            // Shows the right view as the share button.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRightView.setText("分享");
                    mRightView.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void return_jsonstr(String jsonstr) {
            try {
                JSONObject json = new JSONObject(jsonstr);
                jsBridgeShare = new JsBridgeShare(json);
                // A tap always opens the panel; without a tap, it opens only if the JSON asks for
                // an automatic share.
                if (isManualShare) {
                    showShare(jsBridgeShare);
                } else if (jsBridgeShare.isNeedAutoShare()) {
                    showShare(jsBridgeShare);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleView.setText(jsBridgeShare.getArticleTitle());
                        // Without a preceding tap, the share button is hidden. After a tap it
                        // stays visible, and the flag is cleared so the next reply hides it.
                        if (!isClickShare) {
                            mRightView.setVisibility(View.INVISIBLE);
                        } else {
                            isClickShare = false;
                        }
                        // Only a non-blank article title is set as the Activity title, and only if
                        // the handler still holds an activity.
                        if (StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            Activity activity = myHandler.getActivity();
                            if (activity != null) {
                                activity.setTitle(jsBridgeShare.getArticleTitle());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
            }
            // Runs after a successful parse and after a failed one, so a bad reply still ends the
            // manual share request.
            isManualShare = false;
        }
    }

    /**
     * Written by callPay on the JavaScript thread and read in onActivityResult; it stays null
     * until the page calls callPay.
     */
    private String mSuccessUrl;

}
