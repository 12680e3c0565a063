/*
 * Shows one exchange commodity's detail page in a WebView and lets the doctor exchange it with
 * gift balance or pay the shortfall. onCreate runs checkParam, initActionBar, initViews and
 * bindData in that order; the extras must be read first, because initViews loads the URL that
 * checkParam builds and bindData reads the commodity it stores. The page calls back through a
 * JavaScript bridge that can start a Pingpp charge, whose outcome arrives in onActivityResult, and
 * that supplies share data for the share sheet and the title bar. The bottom exchange button
 * either confirms and posts an order followed by an apple checkout, opens a detail screen, or
 * offers a paid top-up when the balance is short.
 */
package com.alvitra.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.config.Constant;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.ExchangeCommoditySuccessEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ExchangeCommodity;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class ExchangeCommodityDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the screen this activity was opened from; goBack compares the value
     * read under it with the PROFILE tab ordinal.
     */
    private static final String FROMETYPE = "fromType";
    WebView mWebView;
    TextView mTitleView;
    View mExchangeBtn;
    TextView mRightView;
    TextView mAppleCountView;
    ImageView mAppleCountLogo;
    ExchangeCommodity mCommodity;
    String mUrl;
    ProgressBar progressBar;
    /**
     * Set by a tap on the share text; the next return_jsonstr reply clears it instead of
     * re-showing the share text.
     */
    boolean isClickShare = false;
    /**
     * Set by a tap on the share text so the next return_jsonstr reply opens the share sheet even
     * when the page does not ask for auto share; every return_jsonstr call clears it.
     */
    boolean isManualShare;
    /**
     * Holds the last share data parsed from the page; it starts empty and is replaced on each
     * return_jsonstr call.
     */
    JsBridgeShare jsBridgeShare = new JsBridgeShare();
    /**
     * A nonzero value makes the shortfall in onClick go through MathUtil.multiple015Count instead
     * of keepOneDecimals, and it is passed on to the payment screen.
     */
    private float mMultiple;
    private int mExchangeInventory;
    private int mExchangeAmount;
    private long mExchangePkId;
    /**
     * Page URL given by callPay and loaded once the payment result is "success".
     */
    private String mSuccessUrl;
    /**
     * Volatile because onPageStarted writes it while the JavaScript bridge methods read it on the
     * WebView's bridge thread.
     */
    private volatile String mPageUrl;

    /**
     * When false, the exchange button only shows a tip dialog; the extra also defaults to true
     * when absent.
     */
    private boolean mIsVerify = true;
    private static final int defaultType = 0;
    private int mFromType = defaultType;

    /**
     * Omits the fromType extra, so mFromType stays defaultType and goBack only finishes.
     */
    public static void startActivity(Context context, boolean isverify, ExchangeCommodity data) {
        Intent intent = new Intent(context, ExchangeCommodityDetailActivity.class);
        intent.putExtra("isverify", isverify);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    /**
     * Same as the other launcher but records the origin, so returning from a PROFILE launch
     * reopens MainActivity on tab 3.
     */
    public static void startActivity(Context context, boolean isverify, ExchangeCommodity data, int fromType) {
        Intent intent = new Intent(context, ExchangeCommodityDetailActivity.class);
        intent.putExtra("isverify", isverify);
        intent.putExtra("data", data);
        intent.putExtra(FROMETYPE, fromType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_exchange_commodity_detail);
        checkParam();
        initActionBar();
        initViews();
        bindData();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView's onPause is invoked by reflection; any failure is only printed, so the
            // activity still pauses.
            mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any soft keyboard left open before the page resumes.
        KeyboardHideManager.hideKeyboardByForce();
        try {
            // Same reflective call as in onPause; errors are printed and ignored.
            mWebView.getClass().getMethod("onResume").invoke(mWebView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void checkParam() {
        mCommodity = getIntent().getParcelableExtra("data");
        mIsVerify = getIntent().getBooleanExtra("isverify", true);
        mFromType = getIntent().getIntExtra(FROMETYPE, defaultType);
        if (mCommodity != null) {
            mUrl = String.format("https://%s:%s/wap/qpgshop/commoditys/%d/?doctor_id=%d&exchange=exchange",
                    MyApplication.getInstance().getUrlhost(),
                    MyApplication.getInstance().getUrlPort(),
                    mCommodity.getPk(),
                    DoctorProfile.getPK());
        }
        // Neither startActivity helper here puts this extra, so launches through them leave
        // mMultiple at 0.
        mMultiple = getIntent().getFloatExtra("multiple_0p15", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        mTitleView.setText(R.string.commodity_detail);
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }


    private void initViews() {
        mWebView = (WebView) findViewById(R.id.web_view);
        mAppleCountView = (TextView) findViewById(R.id.exchange_apple_count_tv);
        mAppleCountLogo = (ImageView) findViewById(R.id.exchagne_apple_image_logo);
        mExchangeBtn = findViewById(R.id.exchange_btn);
        mExchangeBtn.setOnClickListener(this);
        progressBar = new ProgressBar(ExchangeCommodityDetailActivity.this, null,android.R.attr.progressBarStyleHorizontal);
        // The height of 32 is in pixels, since LayoutParams take pixel sizes.
        progressBar.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 32));
        progressBar.setProgress(10);
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        // Added straight to the window's decor view so the bar floats above the layout rather than
        // taking space in it.
        decorView.addView(progressBar);
        final ViewTreeObserver observer = progressBar.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The action bar height is only known after layout, which is why the bar is
                // positioned here instead of right after addView.
                int actionbar_top = 0;
                if(getSupportActionBar() != null) {
                    actionbar_top = getSupportActionBar().getHeight();
                }
                // For an action bar 112 px high and density 2.0 this gives 112 + ceil(50) - 10 =
                // 152 px from the top.
                progressBar.setY(actionbar_top + (float) Math.ceil(25.0F * getResources().getDisplayMetrics().density) - 10);
                final ViewTreeObserver observerTem = progressBar.getViewTreeObserver();
                // Removed after the first layout, so the position is computed once and not on
                // every later layout pass.
                observerTem.removeGlobalOnLayoutListener(this);
            }
        });
        // Clearing the cache first makes each opening fetch the commodity page fresh.
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only API 21+ has this setting; it lets the page load some http resources inside an
            // https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides only at exactly 100 and reappears for any lower value, such as
                // when a new page starts.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of continuing.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean hasLoad = false;
                if (url != null && url.startsWith("uppay://")) {
                    view.getContext().startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse(url)));
                    hasLoad = true;
                } else if (url != null && url.startsWith("kkh://") && url.contains("ToExchangeListPage")) {
                    MyAppleActivity.startActivity(view.getContext(), 3);
                    finish();
                    hasLoad = true;
                }
                // True tells the WebView the URL was handled here; false lets it load the URL
                // itself.
                return hasLoad;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded at every page start so callPay can check which page is showing when the
                // bridge is called.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The same interface class is exposed under two names; each name gets its own instance,
        // and both expose callPay, need_share and return_jsonstr.
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        mWebView.loadUrl(mUrl);
    }

    class JSInterface{
        @JavascriptInterface
        public void callPay(String chargeUrl, String chargeData, String successUrl) {
            // Charge requests are ignored unless the current page is https on the app's own host.
            if (!isAppPage(mPageUrl)) {
                return;
            }
            // Stored before the charge starts because onActivityResult loads it after a successful
            // payment.
            mSuccessUrl = successUrl;
            postChargeData(chargeUrl, chargeData);
        }

        @JavascriptInterface
        public void need_share() {

        }

        @JavascriptInterface
        public void return_jsonstr(String message) {
            try {
                // Any failure here, such as a message that is not a JSON object, is logged, and
                // the share sheet and title are left unchanged.
                JSONObject jsonObject = new JSONObject(message);
                jsBridgeShare = new JsBridgeShare(jsonObject);
                // Opens the share sheet when the user tapped share, or when the page's data itself
                // asks for an automatic share.
                if (isManualShare) {//主动拉起分享界面
                    showShare(jsBridgeShare);
                } else if (jsBridgeShare.isNeedAutoShare()) {//后台需求决定的自动分享
                    showShare(jsBridgeShare);
                }
                // Bridge calls arrive off the UI thread, so view changes are posted to myHandler.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleView.setText(jsBridgeShare.getArticleTitle());
                        if(jsBridgeShare.isHideButton()) {
                            // When isClickShare is false, the branch below makes the share text
                            // visible again right after this.
                            mRightView.setVisibility(View.INVISIBLE);
                        }
                        // After a page reply not triggered by a tap, the share text is shown;
                        // after a tapped share it keeps its state and the flag is cleared.
                        if(isClickShare == false) {
                            mRightView.setVisibility(View.VISIBLE);
                            mRightView.setText("分享");
                        } else {
                            isClickShare = false;
                        }
                        // A blank article title leaves the activity title as it was.
                        if(StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            Activity activity = (Activity) myHandler.getActivity();
                            if(activity != null) {
                                activity.setTitle(jsBridgeShare.getArticleTitle());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
            }
            // Runs after the try block even when parsing failed, so a tap on share affects only
            // one reply.
            isManualShare = false;
        }
    }

    /**
     * Returns true only for an https URL whose host matches the app's host ignoring case; a null
     * URL, a different scheme or a host-less URL gives false.
     */
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // String.valueOf turns a null host setting into "null", so the comparison never throws.
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && host.equalsIgnoreCase(String.valueOf(MyApplication.getInstance().getUrlhost()));
    }

    /**
     * Sets the button for one of three states: online with stock, online but sold out, or offline;
     * with no commodity the views are left as laid out.
     */
    private void bindData() {
        if (mCommodity != null) {
            if (mCommodity.isEnable()) {
                if (mCommodity.getInventory() > 0) {
                    // The amount is divided by 10 with integer division, so an amount of 125 shows
                    // 12个兑换.
                    mAppleCountView.setText(mCommodity.getExchangeAmount()/10 + "个兑换");
                    mExchangeBtn.setBackgroundResource(R.drawable.background_panel_green_corners);
                    mAppleCountLogo.setVisibility(View.VISIBLE);
                    mExchangeBtn.setEnabled(true);
                } else {
                    mAppleCountView.setText("已兑完");
                    mExchangeBtn.setBackgroundResource(R.drawable.background_panel_corners_light_gray);
                    mAppleCountLogo.setVisibility(View.GONE);
                    mExchangeBtn.setEnabled(false);
                }
            } else {
                // An offline commodity shows 已下线 and disables the button whatever its inventory.
                mAppleCountView.setText("已下线");
                mExchangeBtn.setBackgroundResource(R.drawable.background_panel_corners_light_green);
                mAppleCountLogo.setVisibility(View.GONE);
                mExchangeBtn.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through the page history first; only with no history left does
        // the default key handling run.
        if(mWebView.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The pay result string is read from the returned intent's pay_result extra.
                String result = data.getExtras().getString("pay_result");
                // Only "success" in any letter case reloads the page to mSuccessUrl; every result
                // is still shown as a toast.
                if(result.equalsIgnoreCase("success")) {
                    mWebView.loadUrl(mSuccessUrl);
                }
                /**
                 * 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 * "invalid" - 支付插件未安装（一般是微信客户端未安装的情况）
                 */
                ToastUtil.showShort(convertPayResultString(result));
            } else if(resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.showShort(R.string.user_canceled);
            }
        }
    }

    /**
     * Maps "success", "fail", "cancel" and "invalid" to their messages with exact, case-sensitive
     * matches; any other value, null included, gives unknown_error.
     */
    private String convertPayResultString(String result) {
        int resId = 0;
        if("success".equals(result)) {
            resId = R.string.paid_succeeded;
        } else if("fail".equals(result)) {
            resId = R.string.paid_failed;
        } else if("cancel".equals(result)) {
            resId = R.string.user_canceled;
        } else if("invalid".equals(result)) {
            resId = R.string.not_install_wechat_client;
        } else {
            resId = R.string.unknown_error;
        }
        return ResUtil.getStringRes(resId);
    }

    private void postChargeData(String url, String chargeData) {
        // The charge URL and data come from the page; the request posts charge_data to that URL.
        KKHVolleyClient.newConnection(url)
                .addParameter("charge_data", chargeData)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // The server's JSON reply is passed whole, as a string, to Pingpp to start
                        // the payment.
                        Pingpp.createPayment(ExchangeCommodityDetailActivity.this,
                                jsonObject.toString());
                    }

                    @Override
                    public void failure(boolean networkError, int statusCode,
                                        String errorMessage, JSONObject detailStatusObject) {
                        // The base handling runs first, then the server's error message is shown
                        // as a toast.
                        super.failure(networkError, statusCode, errorMessage, detailStatusObject);
                        ToastUtil.showShort(errorMessage);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                onBackPressed();
                break;
            // A tap on share marks the next page reply as manual and asks the page for share data.
            case R.id.right:
                MobclickAgent.onEvent(this, "Exchange_Commodity_Detail");
                isManualShare = true;
                isClickShare = true;
                shareCall();
                break;
            case R.id.exchange_btn:
                // Unverified users get a tip dialog and nothing else happens.
                if (!mIsVerify) {
                    DialogUtil.showTipAlertDialog(this, "审核通过后才可以兑换～", "知道了");
                    return;
                }
                // Only the IDE and ART types are handled; any other type makes the button do
                // nothing.
                if ("IDE".equals(mCommodity.getType())) {
                    // Balance is compared with a tenth of the amount, integer divided: an amount
                    // of 125 needs a balance of at least 12.
                    if (DoctorProfile.getInstance().getGiftBalance() >= mCommodity.getExchangeAmount()/10) {
                        KKHAlertDialogFragment kkhAlertDialogFragment = new KKHAlertDialogFragment();
                        kkhAlertDialogFragment.setMessage("确定兑换吗？");
                        kkhAlertDialogFragment.setPositiveButtonText("兑换");
                        kkhAlertDialogFragment
                                .setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Confirming starts the two-step chain, order first, then
                                        // the apple checkout.
                                        postExchangeOrder();
                                    }
                                });
                        kkhAlertDialogFragment.setNegativeButtonText("暂时不换");
                        kkhAlertDialogFragment
                                .setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        kkhAlertDialogFragment.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, kkhAlertDialogFragment);
                    } else {
                        // The shortfall is the amount minus ten times the balance: an amount of
                        // 125 and a balance of 10 leave 25, which is formatted and shown before
                        // 元即可兑换.
                        String reMoney;
                        if(mMultiple != 0) {
                            int exchangeAmountRemainder = mCommodity.getExchangeAmount()-DoctorProfile.getInstance().getGiftBalance()*10;
                            reMoney =  MathUtil.multiple015Count(exchangeAmountRemainder,mMultiple);
                        } else {
                            reMoney = MathUtil.keepOneDecimals(mCommodity.getExchangeAmount()-DoctorProfile.getInstance()
                                .getGiftBalance()*10);
                        }
                        KKHAlertDialogFragment kkhAlertDialogFragment = new KKHAlertDialogFragment();
                        kkhAlertDialogFragment.setMessage(getString(R.string.exchange_dialog_title)
                                + reMoney + "元即可兑换");
                        kkhAlertDialogFragment.setPositiveButtonText("继续兑换");
                        kkhAlertDialogFragment
                                .setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Continuing opens the payment screen with the commodity
                                        // and mMultiple.
                                        ExchangeCommodityPaymentActivity.startActivity(ExchangeCommodityDetailActivity.this, mCommodity, mMultiple);
                                    }
                                });
                        kkhAlertDialogFragment.setNegativeButtonText("暂时不换");
                        kkhAlertDialogFragment
                                .setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        kkhAlertDialogFragment.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, kkhAlertDialogFragment);
                    }
                } else if ("ART".equals(mCommodity.getType())) {
                    // Same balance test as the IDE branch; with enough balance the ART item opens
                    // ExchangeDetailActivity with the commodity instead of a confirmation dialog.
                    if (DoctorProfile.getInstance().getGiftBalance() >= mCommodity.getExchangeAmount()/10) {
                        Intent intent = new Intent(this, ExchangeDetailActivity.class);
                        intent.putExtra("data", mCommodity);
                        startActivity(intent);
                    } else {
                        // Same shortfall as the IDE branch: the amount minus ten times the
                        // balance, formatted with mMultiple when nonzero.
                        String reMoney;
                        if(mMultiple != 0) {
                            int exchangeAmountRemainder = mCommodity.getExchangeAmount()-DoctorProfile.getInstance().getGiftBalance()*10;
                            reMoney =  MathUtil.multiple015Count(exchangeAmountRemainder,mMultiple);
                        } else {
                            reMoney = MathUtil.keepOneDecimals(mCommodity.getExchangeAmount()-DoctorProfile.getInstance()
                                .getGiftBalance()*10);
                        }
                        KKHAlertDialogFragment kkhAlertDialogFragment = new KKHAlertDialogFragment();
                        kkhAlertDialogFragment.setMessage(getString(R.string.exchange_dialog_title)
                                + reMoney + "元即可兑换");
                        kkhAlertDialogFragment.setPositiveButtonText("继续兑换");
                        kkhAlertDialogFragment
                                .setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ExchangeCommodityPaymentActivity.startActivity(ExchangeCommodityDetailActivity.this, mCommodity, mMultiple);
                                    }
                                });
                        kkhAlertDialogFragment.setNegativeButtonText("暂时不换");
                        kkhAlertDialogFragment
                                .setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        kkhAlertDialogFragment.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, kkhAlertDialogFragment);
                    }
                }
                break;
        }
    }

    private void postExchangeOrder() {
        // Creates an order for one unit of this commodity; the checkout step runs only on success.
        String path = String.format("exchange/order/%d/", mCommodity.getPk());
        KKHVolleyClient.newConnection(path).addParameter("doctor_id", DoctorProfile.getPK())
                .addParameter("quantity", 1)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // optLong gives 0 when order_num is missing or not a number, and that 0 is
                        // still sent on to checkout.
                        final long orderPk = jsonObject.optLong("order_num");
                        postExchangeCommodityPaymentByApple(orderPk);
                    }
                });
    }

    private void postExchangeCommodityPaymentByApple(final long orderPk) {
        // Pays the order from the previous step with apples, and on success opens
        // ExchangeSuccessActivity with the order and commodity.
        String path = String.format("exchange/commodity/%d/checkout/apple/", orderPk);
        KKHVolleyClient.newConnection(path).addParameter("doctor_id", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        ExchangeSuccessActivity.startActivity(ExchangeCommodityDetailActivity.this, orderPk, mCommodity, false);
                    }
                });
    }

    private void shareCall() {
        // Runs the page's greenapple_share function; the isManualShare flag set before this call
        // makes the next return_jsonstr open the share sheet.
        String jsCallback = "javascript:greenapple_share()";
        mWebView.loadUrl(jsCallback);
    }


    @Override
    public void onBackPressed() {
        goBack();
    }


    /**
     * Web history is used up first; only then does the activity close, reopening MainActivity on
     * tab 3 when it was launched from the PROFILE tab.
     */
    private void goBack() {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (mFromType == TabHostManager.TabHostType.PROFILE.ordinal()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("TAG_CURRENT_TAB_ID", 3);
                startActivity(intent);
            }
            finish();
        }

    }

    /**
     * Builds a share with the page's title, URL and description and shows it with Sina Weibo
     * hidden from the platforms.
     */
    private void showShare(JsBridgeShare jsBridgeShare) {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle(jsBridgeShare.getTitle());
        share.setTitleUrl(jsBridgeShare.getUrl());
        share.setUrl(jsBridgeShare.getUrl());
        share.setText(jsBridgeShare.getDescription());
        if(StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
            // A page image that loads gives a bitmap; if loading returns null, the share falls
            // back to the image URL.
            Bitmap bitmap = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());
            if (bitmap == null) {
                share.setImageUrl(jsBridgeShare.getImgUrl());
            } else {
                share.setBitmap(bitmap);
            }
        } else {
            // Without a page image, the bundled wechat_invite picture is used.
            Bitmap bmp= BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bmp);
        }
        // Each share gets a new SharedLog attached to it.
        SharedLog sharedLog = new SharedLog();
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }

    public void onEvent(ExchangeCommoditySuccessEvent event) {
    }

}
