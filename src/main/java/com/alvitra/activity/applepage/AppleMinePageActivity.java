/*
 * Shows the signed-in doctor's apple reward screen: a ViewPager of monthly reward cards with dot
 * indicators, a grid of reward tiers with their claim state, lifetime and current totals, and
 * shortcuts to records, withdrawal settings and exchange lists. onCreate builds the views and
 * starts a two-step load. In it, postBannerList fills mListBanner, then postRuleList fills
 * mListRule and pushes both into the card adapter, the dots and the grid. Claiming an award reruns
 * that chain. onResume refreshes the shared DoctorProfile and the auto-withdraw status each time
 * the screen returns to the front, and page changes copy the selected month's tier states onto the
 * shared rule list before the grid redraws.
 */
package com.alvitra.activity.applepage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.CashMethodActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyAppleActivity;
import com.alvitra.activity.MyAppleRecordListActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.activity.applepage.adapter.CardPagerAdapter;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Income;
import com.alvitra.model.applemine.BannerMonthBean;
import com.alvitra.model.applemine.RewardRuleBean;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ViewHolder;
import com.alvitra.utility.json.FastJsonUtils;
import com.alvitra.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick handler serves the back arrow, the top-right withdraw button and the four shortcut
 * tiles, dispatched by view id.
 */
public class AppleMinePageActivity extends BaseActivity implements
		View.OnClickListener {

	PullToRefreshListView mCommodityListView;

	TextView mAppleCountView;

	View mExchangeListTitleLayout;

	int mPageNum = 1;

	/**
	 * Intent extra key carrying the launch source; checkParam reads it back into mFromType.
	 */
	private static final String FROMETYPE = "fromType";
	private static final int defaultType = 0;
	/**
	 * Launch source; onBackPressed compares it with the PROFILE tab ordinal to decide whether
	 * MainActivity is reopened.
	 */
	private int mFromType = defaultType;

	private GridView mGridView;
	private ViewPager mViewPager;
	private LinearLayout mPointGroup;
	TextView mTxtAppleNum;
	TextView mTxtApplePrice;
	TextView mAllAppleCountView;
	TextView mTxtTixianStatu;
	private PopupWindow mPopupWindow;
	private RelativeLayout mRelativeShouyi;
	private RelativeLayout mRelativeTixian;
	private RelativeLayout mRelativeJilu;
	private RelativeLayout mRelativeDuihuan;
	// 右上角提现点击
	private RelativeLayout rightTixianLinear;
	private float mMultiple;
	// 激励翻的倍数

	// 适配器
	private RewardAdapter mRewardAdapter;
	private CardPagerAdapter mCardAdapter;

	/**
	 * Uses the default source type 0.
	 */
	public static void startActivity(Context context) {
		startActivity(context, defaultType);
	}

	public static void startActivity(Context context, int fromType) {
		// Builds an intent for MyAppleActivity carrying fromType under the FROMETYPE key.
		Intent starter = new Intent(context, MyAppleActivity.class);
		starter.putExtra(FROMETYPE, fromType);
		context.startActivity(starter);
	}

	private void checkParam() {
		// A missing extra falls back to defaultType, 0.
		mFromType = getIntent().getIntExtra(FROMETYPE, defaultType);
	}

	private boolean mIsVerify = true;

	// 是否通过验证

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Status-bar colouring needs API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
		// setStatusBarColor to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.apple_green));
		}

		setContentView(R.layout.activity_4_apple_pagemine);
		// checkParam and initView must run before the network load, because the load's callbacks
		// write into the adapters and views that initView creates.
		checkParam();
		initView();
		postBannerList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both requests run on every resume, so coming back from the withdrawal or verification
		// screens refreshes the profile and the auto-withdraw switch.
		getDoctorProfile();
		postDoctorStatus();
	}

	@Override
	public void onBackPressed() {
		// Only when opened from the profile tab is MainActivity started with tab id 3 before this
		// activity finishes; otherwise back just finishes.
		if (mFromType == TabHostManager.TabHostType.PROFILE.ordinal()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("TAG_CURRENT_TAB_ID", 3);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	private void initActionBar() {
		ImageView leftBack = (ImageView) findViewById(R.id.title_mall_left_back);
		// Its visibility is later driven by refreshAutoCashView: shown while auto-withdraw is off,
		// hidden while it is on.
		rightTixianLinear = (RelativeLayout) findViewById(R.id.apple_mine_withdraw_btn);
		leftBack.setOnClickListener(this);
		rightTixianLinear.setOnClickListener(this);
	}

	private void initView() {
		initActionBar();
		mViewPager = (ViewPager) findViewById(R.id.apple_mine_viewpager);
		mGridView = (GridView) findViewById(R.id.apple_mine_gridview);
		mPointGroup = (LinearLayout) findViewById(R.id.apple_mine_point_group);

		mTxtAppleNum = (TextView) findViewById(R.id.apple_mine_apple_num);
		mTxtApplePrice = (TextView) findViewById(R.id.apple_mine_apple_price);
		mAllAppleCountView = (TextView) findViewById(R.id.page_mine_apple_totalnum);
		mTxtTixianStatu = (TextView) findViewById(R.id.page_mine_tixian_kaiguan_txt);

		mRelativeShouyi = (RelativeLayout) findViewById(R.id.page_mine_shouyi_relative);
		mRelativeTixian = (RelativeLayout) findViewById(R.id.page_mine_tixian_linear);
		mRelativeJilu = (RelativeLayout) findViewById(R.id.page_mine_jilu_relative);
		mRelativeDuihuan = (RelativeLayout) findViewById(R.id.page_mine_duihuan_relative);
		mRelativeShouyi.setOnClickListener(this);
		mRelativeTixian.setOnClickListener(this);
		mRelativeDuihuan.setOnClickListener(this);
		mRelativeJilu.setOnClickListener(this);

		initPager();
		initGridView();
		findViewById(R.id.title_mall_center_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
	}

	/**
	 * 初始化Pager
	 */
	private void initPager() {
		// Starts empty; refreshPagerData replaces the cards once both requests succeed.
		mCardAdapter = new CardPagerAdapter(this, new ArrayList<BannerMonthBean>());
		mViewPager.setAdapter(mCardAdapter);
		mCardAdapter
				.setOnRewardListenr(new CardPagerAdapter.RewardListener() {

					@Override
					public void onClickRewardListener(BannerMonthBean monthBean, boolean isCurrentMonth) {
						// The card button maps to the server's month code: 1 for the current
						// month, 2 for the previous one.
						if (isCurrentMonth){
							// 当月收益
							postReceiveAward(1);
						}else {
							// 上月收益
							postReceiveAward(2);
						}
					}

					@Override
					public void onClickRecommendListener() {
						// The recommend button jumps to MainActivity tab id 2 and closes this
						// screen.
						Intent intent = new Intent(AppleMinePageActivity.this, MainActivity.class);
						intent.putExtra("TAG_CURRENT_TAB_ID", 2);
						startActivity(intent);
						finish();
					}

					@Override
					public void onClickRuleListener(View v) {
						// Passes the field itself, so the popup lists whatever rules postRuleList
						// last stored.
						showPopupWindowRule(v, mListRule);
					}
				});

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Index of the highlighted dot; starts at 0 to match initPointLayout2, which selects
			// the first dot.
			int lastPosition = 0;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// With fewer than two banners initPointLayout2 adds no dots, so this guard also
				// keeps getChildAt off an empty group.
				if (mListBanner != null && mListBanner.size() > 1) {
					// Copies the selected month's tier states into mListRule and redraws the grid.
					dataModelAdjust(mListBanner.get(position));
					// Example: with two banners, selecting page 1 gives i = 1, which selects dot
					// 1, deselects dot 0 and stores 1 for the next change.
					int i = position % mListBanner.size();
					// 设置当前点的状态
					mPointGroup.getChildAt(i).setSelected(true);//focus小点状态
					mPointGroup.getChildAt(lastPosition).setSelected(false);
					lastPosition = i;
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

	}

	/**
	 * 初始化Gridview
	 */
	private void initGridView() {

		// Empty until postRuleList supplies the rules.
		mRewardAdapter = new RewardAdapter(this, new ArrayList<RewardRuleBean>());
		mGridView.setAdapter(mRewardAdapter);
	}

	private void initPointLayout2(List<BannerMonthBean> list) {
		// Old dots are removed first, so repeated refreshes, such as after claiming an award, do
		// not stack extra dots.
		mPointGroup.removeAllViews();
		// A single month needs no indicator, so null or fewer than two banners leaves the group
		// empty.
		if (list == null || list.size() < 2){
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			ImageView pointImage = new ImageView(this);
			pointImage.setImageResource(R.drawable.shape_point_selector);
			// 设置点的属性
			int PointSize = getResources().getDimensionPixelSize(
					R.dimen.point_size);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PointSize, PointSize);

			// 设置点的间距
			if (i > 0) {
				params.leftMargin = getResources().getDimensionPixelSize(
						R.dimen.point_margin);
				pointImage.setSelected(false);
			} else {
				pointImage.setSelected(true);
			}
			pointImage.setLayoutParams(params);
			mPointGroup.addView(pointImage);
		}
	}

	/**
	 * 绑定总激励
	 */
	private void bindData() {
		// Shows the lifetime total from the history_total income entry, multiplied by 10 and
		// truncated to int: an amount of 12.37 displays as 123.
		DoctorProfile doctor = DoctorProfile.getInstance();
		if (doctor != null && doctor != null) {
			Income income = doctor.getIncome();
			if (income != null) {
				Map<String, Income> map = income.getIncomeMap();
				// When the map itself is null the text keeps its previous value; only a missing
				// entry or a null income shows 0.
				if (map != null) {
					Income in = map.get("history_total");
					if (in != null) {
						mAllAppleCountView.setText(String.valueOf((int) (in
								.getAmount() * 10)));
					} else {
						mAllAppleCountView.setText("0");
					}
				}
			} else {
				mAllAppleCountView.setText("0");
			}
		}

	}

	/**
	 * 弹框展示（规则）
	 */
	private void showPopupWindowRule(View view, List<RewardRuleBean> list) {

		// A null list opens nothing; an empty list still opens a popup with no rows.
		if (list == null) {
			return;
		}
		// Works as a toggle: a tap while open dismisses it and drops the reference, so the next
		// tap builds a fresh popup.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		} else {
			final View contentView = LayoutInflater.from(this).inflate(
					R.layout.popup_4_applemine_rule, null);

			LinearLayout mLinearRule = (LinearLayout) contentView
					.findViewById(R.id.applemine_rule_linear);
			// Focusable and outside-touchable, so a tap outside or the back key also closes it.
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);
			initImageList(mLinearRule, list);

			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_4_group));
			// Anchored below the tapped view, shifted 75 dp left and 1 dp down.
			mPopupWindow.showAsDropDown(view, -DisplayUtil.dip2px(75), DisplayUtil.dip2px(1));

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window while the popup is up; the dismiss listener restores full
			// opacity for every way it closes, including toggle, outside tap and back key.
			lp.alpha = 0.7f;
			getWindow().setAttributes(lp);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					{
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						lp.alpha = 1f;
						getWindow().setAttributes(lp);
					}
				}
			});
		}
	}

	/**
	 * 弹框规则详细
	 */
	private void initImageList(LinearLayout mLinear,
	                           List<RewardRuleBean> layoutList) {
		// Each rule adds one inflated row showing its sale threshold through MathUtil.roundTen and
		// its reward amount, with the bean kept as the row's tag.
		for (RewardRuleBean productBean : layoutList) {
			View convertView = LayoutInflater.from(this).inflate(
					R.layout.popup_4_applemine_rule_item, null);
			TextView txtXiaoliang = ViewHolder.get(convertView,
					R.id.rule_xiaoliang);
			TextView txtJiangli = ViewHolder.get(convertView,
					R.id.rule_apple_num);
			txtXiaoliang.setText(MathUtil.roundTen(productBean.getSale())
					+ "");
			txtJiangli.setText(productBean.getAmount() + "");
			convertView.setTag(productBean);
			mLinear.addView(convertView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_mall_left_back:
				this.finish();
				break;
			case R.id.apple_mine_withdraw_btn:
				// 未通过验证先去验证然后再提现
				MobclickAgent.onEvent(myHandler.activity, "Profile_My_Payment_Methods");
				// Only SNR-level members go straight to the withdrawal method screen; others get a
				// dialog offering the verification upload.
				if (DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())){
					Intent intent = new Intent(this, CashMethodActivity.class);
					startActivity(intent);
				}else{
					final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
					alert.setMessage("这个功能需要高级验证后才可以享用。立刻完善验证资料？");
					alert.setNegativeButtonText("取消");
					alert.setNegativeButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alert.setPositiveButtonText("立刻完善");
					alert.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(AppleMinePageActivity.this, UploadVerifyDataActivity.class);
							startActivity(intent);
							// Finishing here means that coming back from verification does not
							// return to this screen.
							AppleMinePageActivity.this.finish();
						}
					});
					alert.setSupportCancel(true);
					// Shown through a fragment transaction under the tag ALERT; the negative
					// button and cancel just close it.
					getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
				}
				break;
			case R.id.page_mine_shouyi_relative:
				// 类似于流水
				Intent intent = new Intent(this, MyAppleRecordListActivity.class);
				startActivity(intent);
				break;
			case R.id.page_mine_tixian_linear:
				// 提现开关
				CashMethodAutoActivity.startActivity(this, mIsAutoOpen);
				break;
			case R.id.page_mine_jilu_relative:
				RecommendCommodityListActivity.startActivity(this);
				break;
			case R.id.page_mine_duihuan_relative:
				// 开启新activity
				ExchangeCommodityListActivity.startActivity(this);
				break;
			default:
				break;

		}
	}

	/**
	 * 刷新Pager数据
	 */
	private void refreshPagerData(List<BannerMonthBean> list, List<RewardRuleBean> ruleList) {
		// A null banner list leaves the cards, dots and totals untouched.
		if (list!= null) {
			mCardAdapter.refreashData(list, ruleList);
			initPointLayout2(list);
			bindViewData(list);
		}
	}

	/**
	 * Auto-withdraw switch as last reported by the server; it is read when CashMethodAutoActivity
	 * is opened.
	 */
	private boolean mIsAutoOpen = false;
	/**
	 * 刷新提现状态
	 */
	private void refreshAutoCashView(int statu) {
		// 0 means off: it shows 关闭 and reveals the top-right withdraw button. 1 means on: it shows
		// 开启 and hides the button. Any other value changes nothing, so mIsAutoOpen keeps its
		// previous value.
		if (statu == 0) {
			mTxtTixianStatu.setText("关闭");
			rightTixianLinear.setVisibility(View.VISIBLE);
			mIsAutoOpen = false;
		} else if (statu == 1) {
			mTxtTixianStatu.setText("开启");
			rightTixianLinear.setVisibility(View.GONE);
			mIsAutoOpen = true;
		}
	}

	/**
	 * 绑定数据
	 */
	private void bindViewData(List<BannerMonthBean> list) {
		if (list == null) {
			return;
		}

		// Index 0 is the current month when the server sent one, otherwise the previous month,
		// following the order in which postBannerList adds them; the price shown is
		// MathUtil.oneSitCount of the same total.
		if (list.size() > 0){
			mTxtAppleNum.setText(list.get(0).getTotal_amount() + "个");
			mTxtApplePrice.setText("(￥" + MathUtil.oneSitCount(list.get(0).getTotal_amount()) + ")");
		}

		// The lifetime total is rebound on every banner refresh from whatever DoctorProfile holds
		// at that moment.
		bindData();
	}

	/**
	 * 刷新Gridview数据
	 */
	private void refreshGridViewData( List<RewardRuleBean> list) {
		// A null list keeps the previous rows.
		if (list != null) {
			mRewardAdapter.refreashData(list);
		}

	}

	/**
	 * 获取全局Doctor
	 */
	private void getDoctorProfile() {
		// The reply goes into the shared DoctorProfile singleton and is not bound here; bindData
		// only reads it on the next banner refresh.
		long doctorId = DoctorProfile.getPK();
		KKHVolleyClient.newConnection(String.format("doctors/%d/", doctorId))
				.doGet(
						new KKHIOAgent(getFragmentManager(),
								LoadingDialog.class) {
                            @Override
                            public void success(JSONObject json) {
								DoctorProfile doctor = DoctorProfile.getInstance();
								doctor.set(json);
                            }
                        });
	}


	/**
	 * 第一步：获取奖励跟规则列表
	 */
	private void postBannerList() {

		// Step one of the load. postRuleList is started only from here, so the rules load only
		// after this call returns status 200.
		KKHVolleyClient.newConnection("doctor/point/award/")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						String s = json.toString();
						// Any other status ends the chain quietly, leaving the previous banners
						// and rules on screen.
						if (json.optInt("status") != 200) {
							return;
						}
						// Relies on data being present whenever status is 200.
						JSONObject jsonObject = json.optJSONObject("data");
						JSONObject json1 = jsonObject.optJSONObject("this_month");
						JSONObject json2 = jsonObject.optJSONObject("last_month");
						BannerMonthBean bannerMonthBean1 = null;
						BannerMonthBean bannerMonthBean2 = null;
						if (json1 != null){
							bannerMonthBean1 = FastJsonUtils.parseObject(json1.toString(), BannerMonthBean.class);
						}
						if (json2 != null){
							bannerMonthBean2 = FastJsonUtils.parseObject(json2.toString(), BannerMonthBean.class);
						}
						// Rebuilt from scratch with the current month first, then the last month;
						// either may be missing, so the list holds zero to two entries.
						mListBanner.clear();
						if (bannerMonthBean1 != null)
							mListBanner.add(bannerMonthBean1);
						if (bannerMonthBean2 != null)
							mListBanner.add(bannerMonthBean2);
						// Only the current-month bean is passed on, and it may be null;
						// postRuleList applies its states to the grid.
						postRuleList(bannerMonthBean1);
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					                    String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});

	}

	/**
	 * 数据模型调整
	 */
	private void dataModelAdjust(BannerMonthBean bannerBean) {

		// A null bean, meaning no current month, leaves the rule states as they were.
		if (bannerBean != null){
			// Requires the banner's status list to have at least one entry per rule, matched by
			// index: status i belongs to rule i.
			for (int i = 0 ; i < mListRule.size(); i++){
				mListRule.get(i).setStatus(bannerBean.getStatus().get(i));
			}
			refreshGridViewData(mListRule);
		}
	}

	// 激励规则
	private List<RewardRuleBean> mListRule = new ArrayList<>();
	/**
	 * Months shown as cards; postBannerList writes it, and refreshPagerData and the page-change
	 * listener read it.
	 */
	private List<BannerMonthBean> mListBanner = new ArrayList<>();

	/**
	 * 第二步：获取规则列表
	 */
	private void postRuleList(final BannerMonthBean bannerBean) {
		// Fetches the tier rules without a doctor id; the per-doctor claim states come from the
		// banners instead.
		KKHVolleyClient.newConnection("doctor/point/award_rules/")

				.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						String s = json.toString();
						if (json.optInt("status") != 200) {
							return;
						}
						JSONArray jsonArray = json.optJSONObject("data")
								.optJSONArray("rules");
						mListRule.clear();
						// mListRule is reassigned, not filled, so the list instance changes. The
						// popup rule callback reads the field on each click and the grid adapter
						// receives the new list below, so no one holds the old one.
						mListRule = FastJsonUtils.parseList(
								jsonArray.toString(), RewardRuleBean.class);
						// Order matters: the cards get banners and rules first, then the grid,
						// then the pager jumps to page 0 without animation, and the current
						// month's states are applied last so the grid matches the first card.
						refreshPagerData(mListBanner, mListRule);
						refreshGridViewData(mListRule);
						mViewPager.setCurrentItem(0, false);
						dataModelAdjust(bannerBean);
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					                    String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});

	}

	/**
	 * 获取自动提现状态
	 */
	private void postAutocash() {
		KKHVolleyClient.newConnection("doctor/point/autocash/")
				.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						String s = json.toString();
						if (json.optInt("status") != 200) {
							return;
						}
						JSONArray jsonArray = json.optJSONObject("data")
								.optJSONArray("rules");
						mListRule.clear();
						mListRule = FastJsonUtils.parseList(
								jsonArray.toString(), RewardRuleBean.class);

					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					                    String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});
	}

	/**
	 * 领取激励
	 */
	private void postReceiveAward(int month) {
		// month is 1 for the current month or 2 for the previous one, as chosen by the card
		// listener.
		KKHVolleyClient.newConnection("doctor/point/receive_award/")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.addParameter("month", month)
				.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						String s = json.toString();
						if (json.optInt("status") != 200) {
							return;
						}
						JSONObject jsonObject = json.optJSONObject("data");
						int award = jsonObject.optInt("award");
						// On success the whole two-step load reruns, so the cards, dots, totals
						// and grid show the claimed state.
						postBannerList();

					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					                    String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});
	}
	/**
	 * 开关刷新状态
	 */
	public void postDoctorStatus() {
		// Sends app, device and channel details with the announcement timestamp and the saved
		// phone number; only the auto-withdraw status is used from the reply.
		long mDoctorId = DoctorProfile.getPK();
		KKHVolleyClient
				.newConnection(String.format("doctors/%d/accountstatus/", mDoctorId))
				.addParameter("app_version",
						MyApplication.getInstance().version)
				.addParameter("device_type",
						MyApplication.getInstance().mobileType)
				.addParameter("device_id",
						MyApplication.getInstance().deviceid)
				.addParameter("os", "android")
				.addParameter("os_version",
						MyApplication.getInstance().osVersion)
				.addParameter("channel",
						MyApplication.getInstance().channelCode)
				.addParameter("announcement_ts",
						DoctorProfile.getAnnouncementsTs())
				.addParameter("phone_num",
						Preference.getString("phone_num", ""))
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						MLog.i("doctor accountstatus %s updated successfully.");
						if (json != null) {
							// Assumes account_status is present in any non-null reply.
							int autoCashStatu = json.optJSONObject("account_status").optInt("auto_cash_status");
							refreshAutoCashView(autoCashStatu);
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
					                    String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});
	}

	/**
	 * gridview适配器
	 *
	 */
	private class RewardAdapter extends BaseAdapter {

		/**
		 * refreashData replaces this list rather than copying it. postRuleList hands in the same
		 * object as mListRule, so statuses set by dataModelAdjust show after notifyDataSetChanged.
		 */
		private List<RewardRuleBean> mList;
		private Context mContext;

		public RewardAdapter(Context context, List<RewardRuleBean> list) {
			mList = list;
			mContext = context;

		}

		public void refreashData(List<RewardRuleBean> list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public RewardRuleBean getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new tile only when no recycled view is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.adapter_apple_mine_gridview, null);
			}
			RewardRuleBean ruleBean = getItem(position);

			TextView txtSale = ViewHolder.get(convertView,
					R.id.adapter_applemine_gridview_sale);
			TextView txtStatus = ViewHolder.get(convertView,
					R.id.adapter_applemine_gridview_sale_txt);
			ImageView imgStatus = ViewHolder.get(convertView,
					R.id.adapter_applemine_gridview_sale_img);
			ImageView imgJiantou = ViewHolder.get(convertView,
					R.id.adapter_applemine_gridview_sale_logo);
			txtSale.setText("￥" + MathUtil.roundTen(ruleBean.getSale()));
			// The arrow leads from each tier to the next, so the last tier hides it.
			if (position == mList.size() - 1) {
				imgJiantou.setVisibility(View.GONE);
			} else {
				imgJiantou.setVisibility(View.VISIBLE);

			}
			// Status codes: 2 is claimed, with a check image and green text; 1 is claimable; 0 is
			// pending, with a grey arrow. Any other value blanks the tile's texts and hides its
			// arrow.
			if (ruleBean.getStatus() == 2) {
				// 已领取
				imgStatus.setVisibility(View.VISIBLE);
				txtStatus.setText("已领取");
				txtSale.setTextColor(getResources().getColor(R.color.text_green));
				txtStatus.setTextColor(getResources().getColor(R.color.text_green));
			} else if (ruleBean.getStatus() == 1) {
				// 可领取
				imgStatus.setVisibility(View.GONE);
				txtStatus.setText("可领取");
				txtSale.setTextColor(getResources().getColor(R.color.text_999999));
				txtStatus.setTextColor(getResources().getColor(R.color.text_999999));
			} else if (ruleBean.getStatus() == 0) {
				// 待领取
				imgStatus.setVisibility(View.GONE);
				txtStatus.setText("待领取");
				imgJiantou
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.apple_mine_gridview_jiantou_gray));
				txtSale.setTextColor(getResources().getColor(R.color.text_999999));
				txtStatus.setTextColor(getResources().getColor(R.color.text_999999));
			} else {
				imgStatus.setVisibility(View.GONE);
				imgJiantou.setVisibility(View.GONE);
				txtStatus.setText("");
				txtSale.setText("");
			}
			return convertView;
		}

	}
}
