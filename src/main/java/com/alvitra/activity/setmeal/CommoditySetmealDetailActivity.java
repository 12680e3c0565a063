/*
 * Shows one commodity's web detail page inside a WebView and lets the user set how many of it go
 * into a custom set meal, capped so that the caller's running total plus this quantity stays
 * within 10. Intent extras read in checkParam build the page URL before initViews loads it, and
 * initViews needs mCommodity to be present. The page talks back through JSInterface: callPay
 * starts a server charge, whose result returns in onActivityResult, and return_jsonstr or
 * need_share drive the share button. The share button's flags (isManualShare, isClickShare) are
 * set in onClick and read by return_jsonstr. Other buttons handle favorites, recommending to
 * patients, and handing the chosen commodity back to the caller.
 */
package com.alvitra.activity.setmeal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.CommodityChoosePatientActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.config.Constant;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.HideBadgeDot4AddCommodityEvent;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.event.UpdateCommodityCollectionEvent;
import com.alvitra.event.UpdateCommodityDetailEvent;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.repository.GroupMemberRepository;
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
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommoditySetmealDetailActivity extends BaseActivity implements
		View.OnClickListener {

	WebView mWebView;
	String mUrl;

	TextView mTitleView;
	TextView mRightView;
	TextView mLeftTitle;
	TextView mSoldOutView, mCommodityRewardCountView, mCollectStateView,
			mTips4DialogView;
	ImageView mCollectStateImg;
	View mDialogLayout, mRecommendLayout;
	View mRecommendPriceLayout;

	Commodity mCommodity;
	String mSourcePage;
	long mPatientPk;
	String mChatPk;
	/**
	 * Set by tapping the share button and cleared after every return_jsonstr call, so only the
	 * first page reply after a tap counts as a manual share.
	 */
	boolean isManualShare;
	private boolean mIsEntitled;

	/**
	 * Page to load once payment succeeds; callPay stores it before the charge request, and
	 * onActivityResult reads it.
	 */
	private String mSuccessUrl;
	/**
	 * Quantity of this commodity in the set meal; it is written back to mCommodity on every change
	 * so the returned commodity carries it.
	 */
	private int mNumCount;
	/**
	 * Items already chosen for the set meal before this screen opened, supplied by the caller; the
	 * limit of 10 applies to this plus mNumCount.
	 */
	private int mSetmealSelectTotal;

	private LinearLayout mImgReduce;

	private TextView mTxtNumCount;

	ProgressBar progressBar;
	/**
	 * Tells return_jsonstr that the reply follows a share tap, so the share button stays visible
	 * once instead of being hidden.
	 */
	boolean isClickShare = false;
	JsBridgeShare jsBridgeShare = new JsBridgeShare();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_commodity_setmeal_detail);

		// checkParam must run before initViews, which loads mUrl and reads mCommodity.
		checkParam();
		initActionBar();

		initViews();
		bindData();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			Method pause;
			// WebView's own onPause is looked up and invoked reflectively; any lookup or
			// invocation failure is only printed and the activity pause still completes.
			pause = mWebView.getClass().getMethod("onPause");
			pause.invoke(mWebView, (Object[]) null);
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

		// Keyboard is forced closed each time the screen returns to the foreground, before the
		// WebView is resumed the same reflective way as in onPause.
		KeyboardHideManager.hideKeyboardByForce();
		try {
			Method resume;
			resume = mWebView.getClass().getMethod("onResume");
			resume.invoke(mWebView, (Object[]) null);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void checkParam() {
		mCommodity = (Commodity) getIntent().getParcelableExtra("commodity");
		mSetmealSelectTotal = getIntent().getIntExtra(
				"setmeal_selectnum_total", 0);
		if (mCommodity != null) {
			// URL combines the app's configured host and port with the commodity pk and the doctor
			// pk. If no commodity extra was passed, mUrl stays null.
			mUrl = String.format("https://%s:%s/wap/qpgshop/commoditys/%d/?doctor_id=%d", MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), mCommodity.getPk(), DoctorProfile.getPK());
		}
		// Missing extras fall back to null, 0 or false; mPatientPk stays 0 when the screen was not
		// opened from a single-patient chat.
		mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
		mPatientPk = getIntent().getLongExtra("patient_pk", 0);
		mChatPk = getIntent().getStringExtra("chat_pk");
		mIsEntitled = getIntent().getBooleanExtra("is_entitled", false);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back_setmeal_detail);
		mTitleView = (TextView) findViewById(R.id.title);
		mRightView = (TextView) findViewById(R.id.right);
		mLeftTitle = (TextView) findViewById(R.id.left_text);
		mTitleView.setText(R.string.commodity_detail);
		mRightView.setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
		mLeftTitle.setOnClickListener(this);
		// Only the text variant of the back control is shown; both close the screen, but left_text
		// also plays the slide-down exit animation.
		mLeftTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.left).setVisibility(View.GONE);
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

		// setmeal
		mImgReduce = (LinearLayout) findViewById(R.id.item_setmeal_detail_reduce);
		findViewById(R.id.item_setmeal_detail_reduce).setOnClickListener(this);
		findViewById(R.id.item_setmeal_detail_add).setOnClickListener(this);
		findViewById(R.id.setmeal_click_confirm).setOnClickListener(this);
		mTxtNumCount = (TextView) findViewById(R.id.txt_item_listpage_select_num);
		// A stored quantity of 0 is raised to 1 and written back, so a commodity confirmed here
		// always carries at least one item.
		mNumCount = mCommodity.getSelectNum();
		if (mNumCount == 0) {
			mNumCount = 1;
			mCommodity.setSelectNum(1);
		}
		// The reduce control is hidden at 1 so the user cannot lower the quantity below one from
		// the UI.
		if (mNumCount <= 1) {
			mImgReduce.setVisibility(View.INVISIBLE);
			mTxtNumCount.setVisibility(View.VISIBLE);
			mTxtNumCount.setText(String.valueOf(mNumCount));
		} else {
			mImgReduce.setVisibility(View.VISIBLE);
			mTxtNumCount.setVisibility(View.VISIBLE);
			mTxtNumCount.setText(String.valueOf(mNumCount));
		}

		mRecommendLayout.setOnClickListener(this);
		// Recommendation prices are hidden for doctors whose membership level is NON.
		if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance().getMembershipLevel())) {
			mRecommendPriceLayout.setVisibility(View.GONE);
		} else {
			mRecommendPriceLayout.setVisibility(View.VISIBLE);
		}

		// Progress bar is added straight to the window's decor view so it overlays the content
		// below the action bar rather than sitting in the layout.
		progressBar = new ProgressBar(CommoditySetmealDetailActivity.this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 32));
		progressBar.setProgress(10);
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		decorView.addView(progressBar);

		ViewTreeObserver observer = progressBar.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int actionBarHeight = 0;
				if (getSupportActionBar() != null) {
					actionBarHeight = getSupportActionBar().getHeight();
				}
				// Y is computed once after the first layout, then the listener removes itself. For
				// example, with an action bar 96 px tall and density 2.0: 96 + ceil(25 × 2.0) − 10
				// = 136 px.
				progressBar.setY(actionBarHeight + (float) Math.ceil(25 * getResources().getDisplayMetrics().density) - 10);
				ViewTreeObserver observer = progressBar.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
			}
		});

		// Cache is cleared before each load so the detail page is fetched fresh.
		mWebView.clearCache(true);
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setDatabaseEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setSaveFormData(false);
		webSetting.setAppCacheEnabled(true);
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSetting.setLoadWithOverviewMode(false);
		webSetting.setUseWideViewPort(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressBar.setProgress(newProgress);
				// Bar hides only at exactly 100 and reappears for any lower value, such as during
				// a navigation inside the page.
				if (100 == newProgress) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isUpPayUrl = false;
				if (url != null && url.startsWith("uppay://")) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					isUpPayUrl = true;
				}
				return isUpPayUrl;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The same bridge class is exposed under two names, each as its own instance, so page
		// scripts can call it as PINGPP_ANDROID_SDK or js_bridge.
		mWebView.addJavascriptInterface(new JSInterface(), "PINGPP_ANDROID_SDK");
		mWebView.addJavascriptInterface(new JSInterface(), "js_bridge");
		mWebView.loadUrl(mUrl);
	}

	private void bindData() {
		if (mCommodity != null) {
			if (mCommodity.isEnable()) {
				if (mCommodity.getInventory() > 0) {
					mRecommendLayout.setVisibility(View.VISIBLE);
					mSoldOutView.setVisibility(View.GONE);
					// Reward amount is divided by 10 with integer division, e.g. 25 shows as 2.
					mCommodityRewardCountView.setText(ResUtil.getStringRes(R.string.how_many_ge_, mCommodity.getRewardAmount() / 10));
				} else {
					// Enabled but with zero inventory shows sold_out; a disabled commodity shows
					// out_of_stock instead. Either way the recommend button is hidden.
					mSoldOutView.setVisibility(View.VISIBLE);
					mRecommendLayout.setVisibility(View.GONE);
					mSoldOutView.setText(R.string.sold_out);
				}
			} else {
				mSoldOutView.setVisibility(View.VISIBLE);
				mRecommendLayout.setVisibility(View.GONE);
				mSoldOutView.setText(R.string.out_of_stock);
			}
			if (mCommodity.isFavorite()) {
				mCollectStateView.setText(R.string.cancel_collect);
				mCollectStateImg.setImageResource(R.drawable.collected_icon);
			} else {
				mCollectStateView.setText(R.string.collect_this_commodity);
				mCollectStateImg.setImageResource(R.drawable.collect_icon);
			}
			// Confirm-dialog text uses the commodity name cut to at most 4 characters with an
			// ellipsis.
			mTips4DialogView.setText(String.format(ResUtil.getStringRes(R.string.sure_2_recommend_this_commodity_with_s), StringUtil.maxLengthWithEllipsis(mCommodity.getName(), 4)));
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key first walks the WebView's history and only falls through to the default
		// handling when there is no earlier page.
		if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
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
				// Payment result string comes back from the payment SDK's activity under
				// pay_result; only success also loads the stored success page, and every result is
				// shown as a toast.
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
	 * Maps the payment SDK's result codes to message resources; any unrecognised value falls back
	 * to unknown_error.
	 */
	private String convertPayResultString(String source) {
		int paidId;
		if ("success".equals(source)) {
			paidId = R.string.paid_succeeded;
		} else if ("fail".equals(source)) {
			paidId = R.string.paid_failed;
		} else if ("cancel".equals(source)) {
			paidId = R.string.user_canceled;
		} else if ("invalid".equals(source)) {
			paidId = R.string.not_install_wechat_client;
		} else {
			paidId = R.string.unknown_error;
		}
		return ResUtil.getStringRes(paidId);
	}

	private void postChargeData(String url, String chargeData) {
		// Server's JSON reply is passed whole to Pingpp.createPayment, which opens the payment
		// flow; its outcome arrives later in onActivityResult under REQUEST_CODE_PAYMENT.
		KKHVolleyClient.newConnection(url).addParameter("charge_data", chargeData).doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				Pingpp.createPayment(CommoditySetmealDetailActivity.this, json.toString());
			}

			@Override
			public void failure(boolean timeout, int errCode, String errMsg, JSONObject response) {
				super.failure(timeout, errCode, errMsg, response);
				ToastUtil.showShort(errMsg);
			}
		});
	}

	/**
	 * Accepts a bare relative path (no scheme and no authority) as an app-server URL; otherwise
	 * the host must equal the configured host, ignoring case. A null URL is rejected.
	 */
	private boolean isAppServerUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null && uri.getAuthority() == null) {
			return true;
		}
		String host = uri.getHost();
		return host != null && host.equalsIgnoreCase(String.valueOf(MyApplication.getInstance().getUrlhost()));
	}

	/**
	 * Shown when the set-meal total would go past 10; the OK button does nothing beyond
	 * dismissing, and the dialog cannot be cancelled otherwise.
	 */
	private void showLimitDialog() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage("定制套餐的数量不能超过10件");
		alert.setPositiveButtonText("好的");
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setSupportCancel(false);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(alert, "ALERT").commit();
	}

	class JSInterface {

		@JavascriptInterface
		public void callPay(String url, String charge_data, String success_url) {
			// Charge requests are only sent for URLs that isAppServerUrl accepts; any other URL is
			// ignored silently.
			if (!isAppServerUrl(url)) {
				return;
			}
			mSuccessUrl = success_url;
			postChargeData(url, charge_data);
		}

		/**
		 * Receives the share description as a JSON string. The share sheet opens when the user
		 * tapped share or when the page asks for an auto share. A parse failure is logged, and the
		 * title update is skipped.
		 */
		@JavascriptInterface
		public void return_jsonstr(String shareJsonString) {
			try {
				JSONObject jsonObject = new JSONObject(shareJsonString);
				jsBridgeShare = new JsBridgeShare(jsonObject);
				if (isManualShare) {
					showShare(jsBridgeShare);
				} else if (jsBridgeShare.isNeedAutoShare()) {
					showShare(jsBridgeShare);
				}
				myHandler.post(new Runnable() {
					@Override
					public void run() {

						mTitleView.setText(jsBridgeShare.getArticleTitle());
						// Share button is hidden after a page-initiated reply; after a tap it is
						// left as is and the tap flag is cleared for the next reply.
						if (!isClickShare) {
							mRightView.setVisibility(View.INVISIBLE);
						} else {
							isClickShare = false;
						}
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
			isManualShare = false;

		}

		/**
		 * Page calls this to reveal the share button in the action bar.
		 */
		@JavascriptInterface
		public void need_share() {
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					mRightView.setText(R.string.share);
					mRightView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		// Share tap does not share directly: it asks the page for share data through shareCall,
		// and any reply the page sends arrives in return_jsonstr.
		case R.id.right:
			MobclickAgent.onEvent(this, "Commodity_Detail_Share_Click");
			isManualShare = true;
			isClickShare = true;
			shareCall();
			break;
		case R.id.left_text:
			finish();
			overridePendingTransition(0, R.anim.setmeal_slide_bottom_out);
			break;
		case R.id.sure_btn_4_dialog:
			// 确定 推荐
			mDialogLayout.setVisibility(View.GONE);
			postDoctorRecommendCommodities();
			break;

		case R.id.cancel_btn_4_dialog:
			// 取消
			mDialogLayout.setVisibility(View.GONE);
			break;
		case R.id.collect_btn:
			if (mCommodity.isFavorite()) {
				MobclickAgent.onEvent(this, "Commodity_Detail_Favorite_Cancel_Click");
				postRemoveFavoriteCommodity();
			} else {
				MobclickAgent.onEvent(this, "Commodity_Detail_Favorite_Click");
				postAddFavoriteCommodity();
			}
			break;

		case R.id.setmeal_btn:
			Intent intent = new Intent(this, SetmealListActivity.class);
			startActivity(intent);
			break;

		case R.id.recommend_layout:
			MobclickAgent.onEvent(this, "Commodity_Detail_Recommend_Click");
			// Doctors at membership level NON can only recommend when the caller passed
			// is_entitled; otherwise a tip dialog is shown and nothing else happens.
			if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance().getMembershipLevel()) && !mIsEntitled) {
				DialogUtil.showTipAlertDialog(this, "审核通过后才可推荐", "知道了");
				return;
			}
			// From a single or group chat the in-page confirm overlay is shown and
			// sure_btn_4_dialog sends the recommendation; from anywhere else a patient chooser
			// screen opens with the commodity pk.
			if ("conversition_page".equals(mSourcePage) || "groupchat_page".equals(mSourcePage)) {
				mDialogLayout.setVisibility(View.VISIBLE);
			} else {
				Intent intents = new Intent(this, CommodityChoosePatientActivity.class).putExtra("commodity_pk", mCommodity.getPk());
				startActivity(intents);
			}
			break;
		case R.id.item_setmeal_detail_reduce:
			// The reduce control is hidden at 1 in initViews and here, so in practice the count
			// drops by one from 2 or more; hiding happens when it reaches 1.
			if (mNumCount > 0) {
				mNumCount--;
				if (mNumCount <= 1) {
					mImgReduce.setVisibility(View.INVISIBLE);
					mTxtNumCount.setVisibility(View.VISIBLE);
					mTxtNumCount.setText(String.valueOf(mNumCount));
				} else {
					mTxtNumCount.setText(String.valueOf(mNumCount));
				}
				mCommodity.setSelectNum(mNumCount);
			}
			break;

		case R.id.item_setmeal_detail_add:
			// Checked before incrementing, so the sum after adding never exceeds 10. For example,
			// total 7 and count 2 gives 9, so the count becomes 3; at 7 + 3 = 10 the next tap
			// shows the limit dialog.
			if (mSetmealSelectTotal + mNumCount >= 10) {
				showLimitDialog();
				break;
			}
			mNumCount++;
			if (mNumCount > 0) {
				mTxtNumCount.setVisibility(View.VISIBLE);
				mImgReduce.setVisibility(View.VISIBLE);
				mTxtNumCount.setText(String.valueOf(mNumCount));
				mCommodity.setSelectNum(mNumCount);
			}

			break;

		case R.id.setmeal_click_confirm:
			// Confirm rejects only sums above 10, which can still occur when the incoming quantity
			// plus the caller's total already exceeds it; otherwise the commodity is returned to
			// the caller with result code 1001.
			if ((mSetmealSelectTotal + mNumCount) > 10) {
				showLimitDialog();
			} else {
				Intent cIntent = new Intent();
				cIntent.putExtra("result", mCommodity);
				setResult(1001, cIntent);
				finish();
				overridePendingTransition(0, R.anim.setmeal_slide_bottom_out);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Conversation source gives just the one patient pk; any other source lists every member of
	 * mChatPk's group except the doctor, and a null or empty group yields an empty array.
	 */
	private JSONArray getPatientPks() {
		JSONArray array = new JSONArray();
		if ("conversition_page".equals(mSourcePage)) {
			array.put(mPatientPk);
		} else {
			List<GroupMember> groupMembers = GroupMemberRepository.getAllMembersForChatIdExceptDoctor(mChatPk);
			if (groupMembers != null && groupMembers.size() > 0) {
				for (GroupMember group : groupMembers) {
					array.put(group.getId());
				}
			}
		}
		return array;
	}

	private void postDoctorRecommendCommodities() {
		KKHVolleyClient.newConnection("qpgshop/recommendations/").addParameter("commodity_pk", mCommodity.getPk())
				.addParameter("doctor_pk", DoctorProfile.getPK()).addParameter("patients_list", getPatientPks())
				.addParameter("tags_pk_list", new JSONArray()).doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						// Follow-up navigation only runs while the activity is still registered
						// with the application and a single patient pk was given. It opens the
						// main screen on tab 0 with that patient's conversation stacked on top,
						// then closes this screen.
						if (CommoditySetmealDetailActivity.this != null && MyApplication.getInstance().hasActivity(CommoditySetmealDetailActivity.this)) {
							if (mPatientPk > 0) {
								Intent[] intents = new Intent[2];
								intents[0] = new Intent(getApplicationContext(), MainActivity.class);
								intents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
								intents[1] = new Intent(getApplicationContext(), ConversationDetailActivity.class);
								intents[1].putExtra("CHAT_ID", "pat_" + mPatientPk);
								startActivities(intents);
								finish();
							}
						}
					}
				});
	}

	private void goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Runs greenapple_share() inside the loaded page by loading it as a javascript: URL.
	 */
	private void shareCall() {
		String urlPrefix = "javascript:";
		String shareActionFunc = "greenapple_share()";
		String shareCallUrl;
		shareCallUrl = urlPrefix + shareActionFunc;
		mWebView.loadUrl(shareCallUrl);
	}

	/**
	 * System back follows the same rule as the back key: earlier web page first, otherwise close.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	private void postAddFavoriteCommodity() {
		String url = String.format("qpgshop/add_favorite/");
		KKHVolleyClient.newConnection(url).addParameter("doctor_pk", DoctorProfile.getPK()).addParameter("commodity_pk", mCommodity.getPk())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						// On success the detail and collection screens are notified through the
						// event bus and the add-commodity badge flag is cleared before the local
						// favorite state and button are updated.
						eventBus.post(new UpdateCommodityDetailEvent(mCommodity.getPk(), true));
						Preference.clearFlag("badge_dot_4_commodity");
						eventBus.post(new HideBadgeDot4AddCommodityEvent());
						eventBus.post(new UpdateCommodityCollectionEvent());
						ToastUtil.showMidShort(CommoditySetmealDetailActivity.this, ResUtil.getStringRes(R.string.collected));
						mCommodity.setFavorite(true);
						mCollectStateView.setText(R.string.cancel_collect);
						mCollectStateImg.setImageResource(R.drawable.collected_icon);
					}
				});
	}

	private void postRemoveFavoriteCommodity() {
		String url = String.format("qpgshop/remove_favorite/");
		KKHVolleyClient.newConnection(url).addParameter("doctor_pk", DoctorProfile.getPK()).addParameter("commodity_pk", mCommodity.getPk())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						// Mirrors the add path, but leaves the badge flag alone.
						eventBus.post(new UpdateCommodityDetailEvent(mCommodity.getPk(), false));
						eventBus.post(new UpdateCommodityCollectionEvent());
						ToastUtil.showMidShort(CommoditySetmealDetailActivity.this, ResUtil.getStringRes(R.string.canceled));
						mCommodity.setFavorite(false);
						mCollectStateView.setText(R.string.collect_this_commodity);
						mCollectStateImg.setImageResource(R.drawable.collect_icon);
					}
				});
	}

	/**
	 * Sina Weibo is hidden from the platform list. The share image is loaded synchronously on the
	 * calling bridge thread; if that yields no bitmap the image URL is passed on instead, and with
	 * no image URL at all a bundled drawable is used.
	 */
	private void showShare(JsBridgeShare jsBridgeShare) {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle(jsBridgeShare.getTitle());
		share.setTitleUrl(jsBridgeShare.getUrl());
		share.setUrl(jsBridgeShare.getUrl());
		share.setText(jsBridgeShare.getDescription());
		if (StringUtil.isNotBlank(jsBridgeShare.getImgUrl())) {
			Bitmap bitmap = ImageManager.loadImageSync(jsBridgeShare.getImgUrl());

			if (bitmap == null) {
				share.setImageUrl(jsBridgeShare.getImgUrl());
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
	 * Event-bus callback; the sent confirmation toast appears only when this screen was opened
	 * with source commodity_page.
	 */
	public void onEvent(Toast4ShareCommodity2PatientEvent event) {
		if ("commodity_page".equals(mSourcePage)) {
			ToastUtil.showMidShort(this, R.string.send_already);
		}
	}
}
