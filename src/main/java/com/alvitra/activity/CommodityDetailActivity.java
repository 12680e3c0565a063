/*
 * Shows one commodity's detail page in a WebView loaded from the app's own host, with a native bar
 * below it for favorites, set meals and recommending the item to patients. checkParam builds the
 * page URL from the intent extras and fetches the commodity from the server; the fetch result
 * replaces mCommodity and bindData then drives the native bar. The page reaches native code
 * through JSInterface: callPay posts charge data, hands the server reply to Pingpp, and
 * onActivityResult loads the page's success URL when payment succeeds. Sharing runs in a chain:
 * tapping share calls postProductShare, then shareCall runs the page's share function, the page
 * answers through return_jsonstr, and showShare opens the share sheet.
 */
package com.alvitra.activity;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.setmeal.SetmealListActivity;
import com.alvitra.config.Constant;
import com.alvitra.event.HideBadgeDot4AddCommodityEvent;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.event.UpdateCommodityCollectionEvent;
import com.alvitra.event.UpdateCommodityDetailEvent;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.repository.GroupMemberRepository;
import com.alvitra.http.HttpUrlType;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.JsBridgeShare;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.model.applemine.ShareArticleBean;
import com.alvitra.model.setmeal.CommodityDetail;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.json.FastJsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityDetailActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Set on each share tap; the next return_jsonstr uses it to leave the share button visible
     * once and then clears it.
     */
    boolean isClickShare = false;
    TextView mTitleView;
    TextView mRightView;
    WebView mWebView;
    ProgressBar progressBar;
    /**
     * Page address built in checkParam; it stays null unless exactly one of the two "commodity"
     * extras is present.
     */
    String mUrl;
    View mRecommendLayout;
    View mDialogLayout;
    TextView mTips4DialogView;
    Commodity mCommodity;
    View mRecommendPriceLayout;
    ImageView mCollectStateImg;
    TextView mCollectStateView;
    TextView mSoldOutView;
    TextView mCommodityRewardCountView;
    long mPatientPk;
    /**
     * Group chat id, used by getPatientPks to list the group's patients as recipients.
     */
    String mChatPk;
    /**
     * Compared against "conversition_page", "groupchat_page" and "commodity_page" to choose the
     * recommend flow and the send toast.
     */
    String mSourcePage;
    /**
     * Supplied by the page in callPay and loaded in the WebView only after the payment result is
     * "success".
     */
    private String mSuccessUrl;
    /**
     * Written on the UI thread in onPageStarted and read on the JavaScript bridge thread in
     * callPay, so it is volatile.
     */
    private volatile String mPageUrl;
    /**
     * True from a share tap until the next return_jsonstr, which then shows the share sheet at
     * once; return_jsonstr resets it at the end whatever happens.
     */
    boolean isManualShare;
    /**
     * 套餐
     */
    private CommodityDetail mCommodityDetail;

    /**
     * Filled by postProductShare; showShare reads its image and mini program path, so it must be
     * set before showShare runs.
     */
    private ShareArticleBean mShareArticleBean;
    /**
     * Id of whichever extra was used in checkParam, sent to the share endpoint; it stays 0 when
     * neither branch runs.
     */
    private long mCommodityPkkid;

    /**
     * Replaced by each return_jsonstr and read later on the UI thread for the title.
     */
    JsBridgeShare jsBridgeShare = new JsBridgeShare();

    /**
     * Starts from the "is_entitled" extra and is reloaded from Preference on each recommend tap.
     */
    private boolean mIsEntitled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_4_commodity_detail);
        // Must come before initViews, which loads mUrl into the WebView.
        checkParam();
        initActionBar();
        initViews();

    }

    /**
     * Calls the WebView's public onPause by reflection; any failure is only printed, so the
     * activity still pauses.
     */
    public void onPause() {
        super.onPause();
        try {
            mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


    public void onResume() {
        super.onResume();
        // Hides any open keyboard when the page comes back, then resumes the WebView the same
        // reflective way as onPause.
        KeyboardHideManager.hideKeyboardByForce();
        try {
            mWebView.getClass().getMethod("onResume").invoke(mWebView, (Object[])
                    null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both extras are read under the same "commodity" key, once as Parcelable and once as
     * Serializable; only the branch whose object is non-null, with the other null, sets mUrl and
     * mCommodityPkkid.
     */
    private void checkParam() {
        mCommodity = getIntent().getParcelableExtra("commodity");
        mCommodityDetail = (CommodityDetail) getIntent().getSerializableExtra("commodity");
        mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
        mPatientPk = getIntent().getLongExtra("patient_pk", 0);
        mChatPk = getIntent().getStringExtra("chat_pk");
        mIsEntitled = getIntent().getBooleanExtra("is_entitled", false);

        if (mCommodity != null && mCommodityDetail == null) {
            mUrl = String.format("https://%s:%s/wap/qpgshop/commoditys/%d/?doctor_id=%d", MyApplication.getInstance().getUrlhost(),
                    MyApplication.getInstance().getUrlPort(),
                    mCommodity.getPk(), DoctorProfile.getPK());

            // The server reply replaces mCommodity, so favorite and stock state in the bar come
            // from the server, not from the extra.
            getQPGShopFavoriteCommodities(mCommodity.getPk());
            this.mCommodityPkkid = mCommodity.getPk();
        } else if (mCommodityDetail != null && mCommodity == null) {
            mUrl = String.format("https://%s:%s/wap/qpgshop/commoditys/%d/?doctor_id=%d", MyApplication.getInstance().getUrlhost(),
                    MyApplication.getInstance().getUrlPort(),
                    mCommodityDetail.getId(), DoctorProfile.getPK());

            // A set meal detail starts the same fetch by its id, and that fetch creates
            // mCommodity, which the click handlers rely on.
            getQPGShopFavoriteCommodities(mCommodityDetail.getId());
            this.mCommodityPkkid = mCommodityDetail.getId();
        }
    }

    private void initActionBar() {
        // Puts in the back-style action bar whose left view closes the page and whose right view
        // becomes the share button.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        mTitleView.setText(R.string.commodity_detail);
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {

        mRecommendPriceLayout = findViewById(R.id.recommend_price_layout);
        mWebView = (WebView) findViewById(R.id.web_view);
        mCollectStateImg = (ImageView) findViewById(R.id.collect_state_img);
        mCollectStateView = (TextView) findViewById(R.id.collect_state_tv);
        mCommodityRewardCountView = (TextView) findViewById(R.id.commodity_reward_count_tv);
        mSoldOutView = (TextView) findViewById(R.id.sold_out_tv);
        mRecommendLayout = findViewById(R.id.recommend_layout);
        mDialogLayout = findViewById(R.id.dialog_layout);
        mTips4DialogView = (TextView) findViewById(R.id.tips_4_dialog);

        mDialogLayout.setOnClickListener(this);
        mTips4DialogView.setOnClickListener(this);
        findViewById(R.id.sure_btn_4_dialog).setOnClickListener(this);
        findViewById(R.id.cancel_btn_4_dialog).setOnClickListener(this);
        findViewById(R.id.collect_btn).setOnClickListener(this);
        findViewById(R.id.setmeal_btn).setOnClickListener(this);
        mRecommendLayout.setOnClickListener(this);

        // Doctors with membership level NON do not see the recommend price area.
        if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance().getMembershipLevel())) {
            mRecommendPriceLayout.setVisibility(View.GONE);
        } else {
            mRecommendPriceLayout.setVisibility(View.VISIBLE);
        }


        // A horizontal progress bar 32 pixels tall, added straight to the decor view so it floats
        // over the content.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new android.app.ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 32));

        progressBar.setProgress(10);

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(progressBar);
        ViewTreeObserver observer = progressBar.getViewTreeObserver();
        // Runs once, after the first layout: it sets y to action bar height + ceil(25 × density) −
        // 10; with a bar height of 112 and density 2 that is 112 + 50 − 10 = 152 pixels. It then
        // removes itself.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int actionbarHeight = 0;
                if (getSupportActionBar() != null)
                    actionbarHeight = getSupportActionBar().getHeight();
                progressBar.setY(actionbarHeight + (float) Math.ceil(25 * getResources().getDisplayMetrics().density) - 10);
                ViewTreeObserver obs = progressBar.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        // Drops the WebView cache, including disk files, before every load of this page.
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

        // On Lollipop and later, mixed content is handled in compatibility mode rather than the
        // platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Follows the page's load progress and hides the bar only when it reaches exactly
                // 100.
                progressBar.setProgress(newProgress);
                if (100 == newProgress) {
                    progressBar
                            .setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so such a page does not display.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isConsumed = false;
                if (url != null && url.startsWith("uppay://")) {
                    // 银联跳转
                    view.getContext().startActivity(
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(url)));
                    isConsumed = true;
                }
                return isConsumed;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the address of each page that starts loading, so callPay can check where
                // a call came from.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String webUrl) {
            }
        });

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // 实现js接口
        mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");

        mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
        // Seeds mPageUrl before loading so that callPay can be checked before the first
        // onPageStarted.
        mPageUrl = mUrl;
        mWebView.loadUrl(mUrl);
    }

    /**
     * Status for the bar: a disabled item shows out_of_stock, an enabled item with inventory of 0
     * or less shows sold_out, and only an enabled item in stock shows the recommend area with the
     * reward amount divided by ten. Does nothing while mCommodity is null.
     */
    private void bindData() {
        if (mCommodity != null) {
            if (mCommodity.isEnable()) {
                if (mCommodity.getInventory() > 0) {
                    mRecommendLayout.setVisibility(View.VISIBLE);
                    mSoldOutView.setVisibility(View.GONE);
                    mCommodityRewardCountView.setText(ResUtil.getStringRes(R.string.how_many_ge_,
                            mCommodity.getRewardAmount() / 10));
                } else {
                    mSoldOutView.setVisibility(View.VISIBLE);
                    mRecommendLayout.setVisibility(View.GONE);
                    mSoldOutView.setText(R.string.sold_out);
                }
            } else {
                mSoldOutView.setVisibility(View.VISIBLE);
                mRecommendLayout.setVisibility(View.GONE);
                mSoldOutView.setText(R.string.out_of_stock);
            }

            // The label and icon follow the server's favorite flag, so a later tap on collect_btn
            // toggles the correct way.
            if (mCommodity.isFavorite()) {
                mCollectStateView.setText(R.string.cancel_collect);
                mCollectStateImg.setImageResource(R.drawable.collected_icon);
            } else {
                mCollectStateView.setText("收藏");
                mCollectStateImg.setImageResource(R.drawable.collect_icon);

            }

            // The confirm dialog names the item, cut by StringUtil.maxLengthWithEllipsis with a
            // limit of 4.
            mTips4DialogView
                    .setText(String.format(
                            ResUtil.getStringRes(R.string.sure_2_recommend_this_commodity_with_s),
                            StringUtil.maxLengthWithEllipsis(mCommodity.getName(), 4)));
        }

    }

    // 支持屏幕的返回功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and reaches the default handling only when
        // there is no page to go back to.
        if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果历史列表中有页面，返回上一条页面
            mWebView.goBack();
            return true;
        } else {
            // 系统调用默认的事件
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Reads the payment result that Pingpp returns under REQUEST_CODE_PAYMENT; only "success"
     * loads mSuccessUrl, and every RESULT_OK outcome gets a toast.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if (result.equalsIgnoreCase("success")) {
                    // 支付成功后，通知服务端
                    mWebView.loadUrl(mSuccessUrl);
                }
                // pay_result: success fail cancel invalid
                ToastUtil.showShort(convertPayResultString(result));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtil.showShort(R.string.user_canceled);
            }
        }
    }

    /**
     * Maps the four known result words to messages, with "invalid" shown as the message about the
     * WeChat client not being installed; any other word, such as "", gives unknown_error.
     */
    private String convertPayResultString(String payResult) {
        int paidId;
        if ("success".equals(payResult)) {
            paidId = R.string.paid_succeeded;
        } else if ("fail".equals(payResult)) {
            paidId = R.string.paid_failed;
        } else if ("cancel".equals(payResult)) {
            paidId = R.string.user_canceled;
        } else if ("invalid".equals(payResult)) {
            paidId = R.string.not_install_wechat_client;
        } else {
            paidId = R.string.unknown_error;
        }
        return ResUtil.getStringRes(paidId);
    }

    /**
     * Posts the page's charge data to the URL the page gave; on success the whole reply JSON goes
     * to Pingpp.createPayment as a string, and on failure the server's error text is shown.
     */
    private void postChargeData(String chargeUrl, String chargeData) {
        KKHVolleyClient
                .newConnection(chargeUrl)
                .addParameter("charge_data", chargeData)
                .doPost(
                        new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                            public void success(JSONObject json) {
                                Pingpp.createPayment(CommodityDetailActivity.this
                                        , json.toString());
                            }


                            @Override
                            public void failure(boolean isTimeOutResult, int status, String errString, JSONObject jsonData) {
                                super.failure(isTimeOutResult, status, errString, jsonData);
                                ToastUtil.showShort(errString);
                            }
                        });
    }

    class JSInterface {

        @JavascriptInterface
        public void callPay(String chargeUrl, String chargeData, String successUrl) {
            String pageUrl = mPageUrl;
            Uri pageUri = pageUrl == null ? null : Uri.parse(pageUrl);
            if (pageUri == null || !"https".equals(pageUri.getScheme())
                    || !String.valueOf(MyApplication.getInstance().getUrlhost()).equals(pageUri.getHost())) {
                return;
            }
            mSuccessUrl = successUrl;
            postChargeData(chargeUrl, chargeData);
        }

        @JavascriptInterface
        public void need_share() {
            // Switches to the UI thread to show the right view as the share button.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRightView.setText(R.string.share);
                    mRightView.setVisibility(View.VISIBLE);
                }
            });

        }

        @JavascriptInterface
        public void return_jsonstr(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                jsBridgeShare = new JsBridgeShare(jsonObject);

                // A manual tap has already fetched mShareArticleBean, because shareCall runs only
                // after that fetch succeeds.
                if (isManualShare) {
                    showShare(jsBridgeShare);
                } else if (jsBridgeShare.isNeedAutoShare()) {
                    if (mShareArticleBean != null) {
                        showShare(jsBridgeShare);
                    } else {
                        // No share details fetched yet: they come first, and shareCall then asks the page again
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                postProductShare(mCommodityPkkid);
                            }
                        });
                    }
                }
                // Posted after the share branches, so it runs on the UI thread with whichever
                // jsBridgeShare was last parsed.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTitleView.setText(jsBridgeShare.getArticleTitle());
                        // After a share tap, the first reply keeps the button visible and clears
                        // the flag; any other reply hides it.
                        if (!isClickShare) {
                            mRightView.setVisibility(View.INVISIBLE);//收到消息时，未点击分享则隐藏分享按钮
                        } else {
                            isClickShare = false;
                        }
                        if (StringUtil.isNotBlank(jsBridgeShare.getArticleTitle())) {
                            // The title is also set on the activity through myHandler's activity,
                            // and only when that activity still exists and the title is not blank.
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
            // Runs even when parsing fails, so a failed reply does not leave the next automatic
            // reply treated as a manual share.
            isManualShare = false;
        }
    }

    /**
     * Handles every button and the dialog views wired in initActionBar and initViews.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                MobclickAgent.onEvent(this, "Commodity_Detail_Share_Click");
                // Both flags are set before the request so that the reply reaching return_jsonstr
                // after shareCall opens the sheet and keeps the button.
                isManualShare = true;
                isClickShare = true;
                postProductShare(this.mCommodityPkkid);
                break;
            case R.id.dialog_layout:
            // Tapping the dim background or cancel closes the confirm dialog without sending.
            case R.id.cancel_btn_4_dialog:
                mDialogLayout.setVisibility(View.GONE);
                break;
            case R.id.sure_btn_4_dialog:
                mDialogLayout.setVisibility(View.GONE);

                // Confirming sends the recommendation to the chat's patients through
                // postDoctorRecommendCommodities.
                postDoctorRecommendCommodities();
                break;
            case R.id.collect_btn:
                // Uses mCommodity's favorite flag, which the two favorite requests keep in step
                // with the server.
                if (mCommodity.isFavorite()) {
                    MobclickAgent.onEvent(this, "Commodity_Detail_Favorite_Cancel_Click");
                    postRemoveFavoriteCommodity();
                } else {
                    MobclickAgent.onEvent(this, "Commodity_Detail_Favorite_Click");
                    postAddFavoriteCommodity();
                }
                break;
            case R.id.setmeal_btn:
                MobclickAgent.onEvent(this, "Commodity_Detail_Package_Click");
                // Passes on only the context extras that are set, so the set meal list can
                // continue the same recommend flow.
                Intent intent = new Intent(this, SetmealListActivity.class);
                if (mSourcePage != null)
                    intent.putExtra("source_4_commodity_recommend", mSourcePage);
                if (mPatientPk != 0)
                    intent.putExtra("patient_pk", mPatientPk);
                if (mChatPk != null)
                    intent.putExtra("chat_pk", mChatPk);
                startActivity(intent);
                break;
            case R.id.recommend_layout:
                MobclickAgent.onEvent(this, "Commodity_Detail_Recommend_Click");
                // Entitlement is reloaded from preferences on each tap; a NON member without it
                // gets only a tip dialog.
                this.mIsEntitled = Preference.getBoolean("is_entitled");
                if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance().getMembershipLevel()) && !mIsEntitled) {
                    DialogUtil.showTipAlertDialog(this, "审核通过后才可推荐", "知道了");
                    return;
                }
                // From a one-to-one or group chat the recipients are already known, so only the
                // confirm dialog is shown; from anywhere else a patient chooser opens with the
                // commodity pk.
                if ("conversition_page".equals(mSourcePage)
                        || "groupchat_page".equals(mSourcePage)) {
                    mDialogLayout.setVisibility(View.VISIBLE);
                } else {
                    Intent intents = new Intent(this, CommodityChoosePatientActivity.class)
                            .putExtra("commodity_pk", mCommodity.getPk());
                    startActivity(intents);
                }

                break;

            default:
                break;
        }
    }

    /**
     * From a one-to-one chat the array holds just mPatientPk; otherwise it holds the id of each
     * group member for mChatPk except the doctor. It is empty when there are none.
     */
    private JSONArray getPatientPks() {
        JSONArray array = new JSONArray();
        if ("conversition_page".equals(mSourcePage)) {
            array.put(mPatientPk);
        } else {
            List<GroupMember> groupMembers = GroupMemberRepository.getAllMembersForChatIdExceptDoctor(mChatPk);
            if (groupMembers != null && groupMembers.size() > 0) {
                for (GroupMember member : groupMembers) {
                    array.put(member.getId());
                }
            }
        }
        return array;
    }

    /**
     * Posts the commodity, doctor and recipient list with an empty tag list. On success, while the
     * activity is still registered and mPatientPk is above 0, it rebuilds the stack as main screen
     * tab 0 under the conversation "pat_<pk>", for example "pat_42", then finishes. A group send
     * has mPatientPk 0 and stays on this page.
     */
    private void postDoctorRecommendCommodities() {
        KKHVolleyClient.newConnection("qpgshop/recommendations/")
                .addParameter("commodity_pk", mCommodity.getPk())
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("patients_list", getPatientPks())
                .addParameter("tags_pk_list", new JSONArray())
                .doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
                    public void success(JSONObject json) {
                        if (CommodityDetailActivity.this != null && MyApplication.getInstance().hasActivity(CommodityDetailActivity.this)) {
                            //发送成功，自动跳转到聊天界面
                            if (mPatientPk > 0) {
                                Intent[] intents = new Intent[]{
                                        new Intent(getApplicationContext(), MainActivity.class),
                                        new Intent(getApplicationContext(), ConversationDetailActivity.class)};
                                intents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
                                intents[1].putExtra("CHAT_ID",
                                        "pat_" + mPatientPk);
                                startActivities(intents);
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Shared by the back button: step back in the web history, or close the page when there is
     * none.
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Runs the page's share function; the page is expected to reply with its share JSON through
     * js_bridge.return_jsonstr.
     */
    private void shareCall() {
        String call = "javascript:greenapple_share()";
        mWebView.loadUrl(call);
    }


    @Override
    public void onBackPressed() {
        goBack();
    }


    /**
     * On success it updates the detail and collection lists through the event bus, clears the
     * badge flag and hides the badge, then marks the local commodity as a favorite so the next tap
     * removes it.
     */
    private void postAddFavoriteCommodity() {
        KKHVolleyClient
                .newConnection(String.format("qpgshop/add_favorite/"))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("commodity_pk", mCommodity.getPk())
                .doPost(
                        new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
                            public void success(JSONObject json) {
                                CommodityDetailActivity.this.eventBus.post(new UpdateCommodityDetailEvent(
                                        mCommodity.getPk(), true));
                                Preference.clearFlag("badge_dot_4_commodity");
                                CommodityDetailActivity.this.eventBus.post(new HideBadgeDot4AddCommodityEvent());
                                CommodityDetailActivity.this.eventBus.post(new UpdateCommodityCollectionEvent());
                                ToastUtil.showMidShort(CommodityDetailActivity.this, ResUtil.getStringRes(R.string.collected));

                                mCommodity.setFavorite(true);
                                mCollectStateView.setText(R.string.cancel_collect);
                                mCollectStateImg.setImageResource(R.drawable.collected_icon);
                            }

                        });
    }

    /**
     * Mirror of postAddFavoriteCommodity: on success it posts the update events and sets the local
     * state back to not favorite; the badge is left alone.
     */
    private void postRemoveFavoriteCommodity() {
        KKHVolleyClient
                .newConnection(String.format("qpgshop/remove_favorite/"))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .addParameter("commodity_pk", mCommodity.getPk())
                .doPost(
                        new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
                            public void success(JSONObject json) {
                                CommodityDetailActivity.this.eventBus.post(new UpdateCommodityDetailEvent(
                                        mCommodity.getPk(), false));
                                CommodityDetailActivity.this.eventBus.post(new UpdateCommodityCollectionEvent());
                                ToastUtil.showMidShort(CommodityDetailActivity.this, ResUtil.getStringRes(R.string.canceled));
                                mCommodity.setFavorite(false);
                                mCollectStateView.setText("收藏");
                                mCollectStateImg.setImageResource(R.drawable.collect_icon);

                            }

                        });
    }

    /**
     * Builds the share content from the page's JSON: title, URL, text and usp come from the page.
     * The moments image comes from mShareArticleBean, or the bundled invite bitmap if it has none.
     * A page image URL, when present, is set as the main image.
     */
    private void showShare(JsBridgeShare jsBridgeShare) {

        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        share.setTitle(jsBridgeShare.getTitle());
        share.setTitleUrl(jsBridgeShare.getUrl());
        share.setUrl(jsBridgeShare.getUrl());
        share.setText(jsBridgeShare.getDescription());
        share.setUsp(jsBridgeShare.getUsp());
        share.setNeedShareWeibo(true);

        if (!share.isNeedShareWeibo()) {//是否需要显示微博
            shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }
        if (StringUtil.isNotBlank(mShareArticleBean.getShare_img())) {
            share.setImageUrlMomnet(mShareArticleBean.getShare_img());
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        }

        if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
            share.setImageUrl(jsBridgeShare.getImgUrl());
        }

        SharedLog sharedLog = new SharedLog();
        share.setSharedLog(sharedLog);

        // Opens the share sheet as a mini program share with the server's path; the listener
        // callbacks are left empty, so nothing follows a share.
        shareSDKManager.showMinProgram(share, mShareArticleBean.getMp_path(), new ShareSDKManager.ShareListener() {
            @Override
            public void OnClickDefinePlant() {

            }

            @Override
            public void onSuccesss() {


            }

            @Override
            public void OnSharePlantform(String name) {


            }


        });
    }

    /**
     * Event bus callback: the "already sent" toast shows only when this page was opened with
     * source commodity_page.
     */
    public void onEvent(Toast4ShareCommodity2PatientEvent event) {
        if ("commodity_page".equals(mSourcePage))
            ToastUtil.showMidShort(this, R.string.send_already);
    }

    /**
     * Fetches the commodity as seen by this doctor (user_type DOC); on success mCommodity is
     * rebuilt from the reply and the bar is redrawn through bindData.
     */
    private void getQPGShopFavoriteCommodities(long commodityId) {
        KKHVolleyClient
                .newConnection(String.format("qpgshop/commodities/%d/", commodityId))
                .addParameter("user_type", "DOC")
                .addParameter("user_pk", DoctorProfile.getPK())
                .doGet(
                        new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
                            public void success(JSONObject json) {

                                mCommodity = new Commodity(json);
                                bindData();
                            }

                            @Override
                            public void failure(boolean isTimeOut, int status,
                                                String errStr, JSONObject err) {
                                super.failure(isTimeOut, status, errStr, err);
                            }

                        });
    }

    /**
     * Asks the shop host for this item's share details. Only a reply whose own status field is 200
     * and has a data object stores mShareArticleBean and then calls shareCall; any other
     * successful reply does nothing. A request failure shows a toast.
     */
    private void postProductShare(long pKkid) {
        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_SHOP, "product/share")
                .addParameter("os", "android")
                .addParameter("p_kkid", pKkid)
                .addParameter("doctor_id", DoctorProfile.getPK())
                .doPost(
                        HttpUrlType.URL_HOST_SHOP,
                        new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                            public void success(JSONObject json) {
                                if (json.optInt("status") == 200) {
                                    JSONObject object = json.optJSONObject("data");
                                    if (object != null) {
                                        mShareArticleBean = FastJsonUtils.parseObject(object.toString(), ShareArticleBean.class);
                                        shareCall();
                                    }
                                }
                            }

                            @Override
                            public void failure(boolean isTimeOut, int status,
                                                String errStr, JSONObject err) {
                                super.failure(isTimeOut, status, errStr, err);
                                Toast.makeText(CommodityDetailActivity.this, "获取分享失败", Toast.LENGTH_SHORT).show();
                            }

                        });
    }


}
