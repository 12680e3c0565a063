/*
 * Shows one commodity package, identified by the "package_id" extra, and lets the doctor rename,
 * share or recommend it. onCreate reads the intent extras, builds the action bar and views, then
 * POSTs for the package. The parsed PackageDetail fills the adapter, the name and count header,
 * the total-money footer and the reward text, and it stays in mPackageDetail, which sharing and
 * the patient-chooser route need. When the screen is opened from the package list, delayed
 * runnables play a check-mark and slide-up animation and then hide that overlay. Recommending from
 * a conversation or group chat asks for confirmation and then posts the recommendation directly;
 * from any other source it opens a patient chooser.
 */
package com.alvitra.activity.setmeal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.CommodityChoosePatientActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.adapter.SetmealSuccessAdapter;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.event.UpdateCommodityCollectionEvent;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.repository.GroupMemberRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.model.setmeal.CommodityDetail;
import com.alvitra.model.setmeal.PackageDetail;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.drawcicle.DrawCheckMarkView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetmealSuccessActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTitleView;
	private TextView mRightView;

	private EditText mEditName;
	private TextView mTxtTotal;
	private TextView mTxtMoney;
	private TextView mTxtReward;

	private ListView mListView;
	private LinearLayout mAnimalLinear;
	private LinearLayout mLinearBack;
	private LinearLayout mLinearMemberLevel;
	private PackageDetail mPackageDetail;
	private SetmealSuccessAdapter mAdapter;
	/**
	 * Starts empty, and each successful load appends "namexquantity/" for every commodity, e.g.
	 * "Aspirinx2/".
	 */
	private String mContentName = "";

	private List<CommodityDetail> mListCommodity = new ArrayList<CommodityDetail>();

	/**
	 * Stays 0 when the intent has no "package_id" extra, and the request paths are still built
	 * with it.
	 */
	private int mPackageId;
	private String mPackageName;
	/**
	 * Compared only with the two constants below; any other value leaves the success overlay
	 * untouched.
	 */
	private int mFromType;
	public static int SETMEAL_LIST_PAGE = 0;
	public static int COLLECT_COMMONLIST_PAGE = 1;

	/**
	 * Confirmation overlay; onClick shows it only when the source is "conversition_page" or
	 * "groupchat_page".
	 */
	View mDialogLayout;
	TextView mTips4DialogView;

	/**
	 * Compared against the literals "conversition_page", "groupchat_page" and "commodity_page" to
	 * choose the recommend route, the patient list and whether the share toast appears.
	 */
	String mSourcePage;
	/**
	 * Defaults to 0 when the extra is absent, and the post-recommend navigation runs only when it
	 * is above 0.
	 */
	long mPatientPk;
	String mChatPk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_setmeal_success_detail);

		// Must run first, because initView branches on mFromType and getQPGAddPackage builds its
		// path from mPackageId.
		checkParam();
		initActionBar();
		initView();
		getQPGAddPackage();

	}

	private void checkParam() {
		mPackageId = getIntent().getIntExtra("package_id", 0);
		mFromType = getIntent().getIntExtra("from_type", 0);
		mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
		mPatientPk = getIntent().getLongExtra("patient_pk", 0L);
		mChatPk = getIntent().getStringExtra("chat_pk");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleView = (TextView) findViewById(R.id.title);
		mTitleView.setText("套餐详情");
		findViewById(R.id.left).setOnClickListener(this);
		mRightView = (TextView) findViewById(R.id.right);
		mRightView.setText(R.string.share);
		mRightView.setOnClickListener(this);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.setmeal_success_listview);
		findViewById(R.id.setmeal_success_recommond).setOnClickListener(this);
		mAnimalLinear = (LinearLayout) findViewById(R.id.success_to_animal);
		mLinearBack = (LinearLayout) findViewById(R.id.setmeal_success_listview_linear);
		mLinearMemberLevel = (LinearLayout) findViewById(R.id.recommend_price_layout);
		mTxtReward = (TextView) findViewById(R.id.commodity_reward_count_tv);
		
		mDialogLayout = findViewById(R.id.dialog_layout);
		mTips4DialogView = (TextView) findViewById(R.id.tips_4_dialog);
		mLiearDrawImg = (LinearLayout) findViewById(R.id.setmeal_success_linear_image_check);
		
		mDialogLayout.setOnClickListener(this);
		mTips4DialogView.setOnClickListener(this);
		findViewById(R.id.sure_btn_4_dialog).setOnClickListener(this);
		findViewById(R.id.cancel_btn_4_dialog).setOnClickListener(this);
		

		LayoutInflater.from(this).inflate(
				R.layout.item_4_setmeal_success_listvew_header1, null);
		View view2 = LayoutInflater.from(this).inflate(
				R.layout.item_4_setmeal_success_listvew_header2, null);
		View view3 = LayoutInflater.from(this).inflate(
				R.layout.item_4_setmeal_success_listvew_footer, null);
		mEditName = (EditText) view2.findViewById(R.id.setmeal_detail_edit);
		mTxtTotal = (TextView) view2.findViewById(R.id.setmeal_detail_numtotal);
		mTxtMoney = (TextView) view3.findViewById(R.id.setmeal_detail_moneyTotal);
		// Header and footer are attached before setAdapter, which older Android versions require
		// for ListView.
		mListView.addHeaderView(view2);
		mListView.addFooterView(view3);

		// The adapter starts empty and is filled only by refreshData after the package request
		// succeeds.
		mAdapter = new SetmealSuccessAdapter(this, new ArrayList<CommodityDetail>());
		mListView.setAdapter(mAdapter);
		mEditName.setSingleLine();
		mEditName.setImeOptions(EditorInfo.IME_ACTION_SEND);

		// Logs the rename event on every editor action. It renames only on SEND with non-empty
		// text, and it still returns true for an empty SEND so the key is consumed.
		mEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				MobclickAgent.onEvent(SetmealSuccessActivity.this,
						"Package_Detail_Rename");
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					final String eidtName = v.getText().toString();
					if (!"".equals(eidtName)) {
						editQPGPakcageName(eidtName);
						SystemServiceUtil.hideKeyBoard(mEditName.getWindowToken());
					}

					return true;
				}
				return false;
			}

		});

		// Timeline from creation: at 500 ms the check mark is drawn, at 4000 ms mLinearBack slides
		// up 180 dp over 500 ms, and at 4500 ms the overlay is hidden, just as the slide ends.
		if (mFromType == SETMEAL_LIST_PAGE) {
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Assigns the markView and params fields declared after initView; they are
					// built here, inside the delayed runnable.
					markView = new DrawCheckMarkView(SetmealSuccessActivity.this);
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					mLiearDrawImg.addView(markView, params);
				}
			};
			handler.postDelayed(runnable, 500);

			final Handler handler3 = new Handler();
			final Runnable runnable3 = new Runnable() {
				@Override
				public void run() {
					TranslateAnimation animation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.ABSOLUTE, 0 - DisplayUtil.dip2px(180));
					animation.setDuration(500);
					// With fill-after off, the view snaps back once the animation ends, and the
					// GONE at 4500 ms then removes the overlay.
					animation.setFillAfter(false);// True:图片停在动画结束位置
					mLinearBack.startAnimation(animation);
				}
			};
			handler3.postDelayed(runnable3, 4000);

			final Handler handler2 = new Handler();
			final Runnable runnable2 = new Runnable() {
				@Override
				public void run() {
					mAnimalLinear.setVisibility(View.GONE);
				}
			};
			handler2.postDelayed(runnable2, 4500);

		} else if (mFromType == COLLECT_COMMONLIST_PAGE) {
			mAnimalLinear.setVisibility(View.GONE);
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				}
		});

		// Price and reward figures are hidden for doctors with no membership level.
		if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance()
				.getMembershipLevel())) {
			mLinearMemberLevel.setVisibility(View.GONE);
		} else {
			mLinearMemberLevel.setVisibility(View.VISIBLE);
		}
	}

	LinearLayout mLiearDrawImg = null;
	DrawCheckMarkView markView = null;
	LinearLayout.LayoutParams params = null;

	/**
	 * Fills the name editor, the "包含商品 (n)" count, the money footer (cast to int and formatted to
	 * two decimals) and the reward count, and shortens the name to 4 characters with an ellipsis
	 * for the confirm tip.
	 */
	private void updateViewData(String name, int num, long money, long rewardcount) {
		mEditName.setText(name);
		mTxtTotal.setText("包含商品 (" + String.valueOf(num) + ")");
		mTxtMoney.setText("\u00a5 "
				+ MathUtil.keepTwoDecimals((int) money));
		mTxtReward.setText(String.valueOf(rewardcount)
				+ "\u4e2a)");
		
		mTips4DialogView.setText(String.format(ResUtil.getStringRes(R.string.sure_2_recommend_this_package_with_s), StringUtil.maxLengthWithEllipsis(name, 4)));
	}

	/**
	 * Called after a rename; the edit text already shows the new name, so only the dialog tip is
	 * refreshed.
	 */
	private void updateRecommondTxt(String packageName) {
		mTips4DialogView.setText(String.format(ResUtil.getStringRes(R.string.sure_2_recommend_this_package_with_s), StringUtil.maxLengthWithEllipsis(packageName, 4)));
	}

	private void updateTitle(String name) {
		mTitleView.setText(name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.right:
				MobclickAgent.onEvent(this, "Package_Detail_Share_Click");
				showShare();
				break;
			case R.id.setmeal_success_recommond:
				MobclickAgent.onEvent(this, "Package_Detail_Recommend_Click");
				// Recommendation is blocked only when the doctor has no membership and the stored
				// "is_entitled" flag is false; either one unlocks it.
				boolean isEntitled = Preference.getBoolean("is_entitled");
				if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile
						.getInstance().getMembershipLevel()) && !isEntitled){
					DialogUtil.showTipAlertDialog(this, "审核通过后才可推荐", "知道了");
				} else {
					// 从消息或群组入口进入,弹出确认
					if ("conversition_page".equals(mSourcePage) 
							|| "groupchat_page".equals(mSourcePage)) {
						mDialogLayout.setVisibility(View.VISIBLE);
					} else {
						// Before the package load finishes, a tap on recommend here does nothing.
						if (mPackageDetail != null) {
							Intent intents = new Intent(SetmealSuccessActivity.this,
									CommodityChoosePatientActivity.class)
									.putExtra("package_id",
											mPackageId);
							startActivity(intents);
						}
					}
				}
				break;
				
			case R.id.sure_btn_4_dialog:
				// The dialog is hidden before the request starts, so a second tap cannot post
				// twice from it.
				mDialogLayout.setVisibility(View.GONE);
				postDoctorRecommendCommodities();
				break;

			case R.id.cancel_btn_4_dialog:
				mDialogLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * Posts the package, the doctor, the patient list from getPatientPks and an empty tag list,
	 * behind a loading dialog. On success it leaves the screen only if the activity is still
	 * registered with the application and mPatientPk is above 0; with a pk of 0 the user stays
	 * here.
	 */
	private void postDoctorRecommendCommodities() {
		KKHVolleyClient.newConnection("qpgshop/recommendations/")
				.addParameter("package_pk", mPackageId)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.addParameter("patients_list", getPatientPks())
				.addParameter("tags_pk_list", new JSONArray())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						if (SetmealSuccessActivity.this != null
								&& MyApplication.getInstance().hasActivity(
										SetmealSuccessActivity.this)
								&& mPatientPk > 0) {
							// startActivities builds a back stack, MainActivity on tab 0 with the
							// patient's conversation ("pat_" + pk) on top, so Back from the chat
							// lands on the main screen.
							Intent[] intents = new Intent[2];
							intents[0] = new Intent(getApplicationContext(),
									MainActivity.class);
							intents[0].putExtra("TAG_CURRENT_TAB_ID", 0);

							intents[1] = new Intent(getApplicationContext(),
									ConversationDetailActivity.class);
							intents[1].putExtra("CHAT_ID", "pat_" + mPatientPk);

							startActivities(intents);
							finish();
						}
					}
				});
	}

	/**
	 * A conversation source yields a one-element array holding mPatientPk. Every other source
	 * yields the ids of mChatPk's group members except the doctor, or an empty array when the
	 * repository returns null or no members.
	 */
	private JSONArray getPatientPks() {
		JSONArray jsonArray = new JSONArray();
		if ("conversition_page".equals(mSourcePage)) {
			jsonArray.put(mPatientPk);
		} else {
			List<GroupMember> groupMembers = GroupMemberRepository.getAllMembersForChatIdExceptDoctor(mChatPk);
			if (groupMembers != null && groupMembers.size() > 0) {
				for (GroupMember groupMember : groupMembers) {
					jsonArray.put(groupMember.getId());
				}
			}
		}

		return jsonArray;
	}

	/**
	 * Loads the package by POSTing to a path with the id formatted in, e.g. "qpgshop/package/42/",
	 * as user type "DOC".
	 */
	private void getQPGAddPackage() {
		KKHVolleyClient
				.newConnection(String.format("qpgshop/package/%d/",
						mPackageId)).addParameter("user_id", DoctorProfile.getPK())
				.addParameter("user_type", "DOC")
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						json.optInt("package_id");
						mPackageDetail = GsonUtils.parseObject(json.toString(),
								PackageDetail.class);
						List<CommodityDetail> list = mPackageDetail.getCommodity_list();
						// addAll appends to mListCommodity, so a second successful load would keep
						// the earlier items.
						mListCommodity.addAll(list);
						mPackageName = mPackageDetail.getPackage_name();

						long amount = mPackageDetail.getAmount();

						// The displayed total is made non-negative, e.g. an amount of -2500 is
						// shown as 2500 formatted to two decimals.
						long allAmount = Math.abs(amount);
						int num = mPackageDetail.getTotal_quantity();
						long rewardcount = 0;
						// A quantity of 1 adds the amount, 2 or more adds quantity times amount (3
						// x 200 adds 600), and 0 or less adds nothing to rewardcount.
						for (CommodityDetail commodityDetail : list) {
							mContentName = mContentName + commodityDetail.getName()
									+ "x" + commodityDetail.getQuantity() + "/";
							if (commodityDetail.getQuantity() == 1) {
								rewardcount = rewardcount
										+ commodityDetail.getAmount();

							} else if (commodityDetail.getQuantity() >= 2) {
								rewardcount = rewardcount
										+ commodityDetail.getQuantity()
										* commodityDetail.getAmount();

							}
						}

						mAdapter.refreshData(list, mSourcePage, mPatientPk, mChatPk);
						long rewardCountServer = mPackageDetail.getReward_amount();
						// Long division truncates the server's reward amount before display, e.g.
						// 125 shows as 12.
						long rewardcountnew = rewardCountServer / 10;

						updateViewData(mPackageName, num, allAmount, rewardcountnew);

					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						// The agent's default failure handling runs first, then a short "定制套餐失败"
						// toast.
						Toast.makeText(SetmealSuccessActivity.this, "定制套餐失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Renames through a GET carrying the doctor id, the new name and the package id. On success
	 * the new name becomes mPackageName, so later shares and the confirm tip use it, and an
	 * UpdateCommodityCollectionEvent is posted on the event bus.
	 */
	private void editQPGPakcageName(final String eidtNme) {
		KKHVolleyClient.newConnection("qpgshop/package/name/")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.addParameter("package_name", eidtNme)
				.addParameter("package_id", mPackageId)
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						json.optInt("package_id");
						mPackageName = eidtNme;
						updateRecommondTxt(mPackageName);
						eventBus.post(new UpdateCommodityCollectionEvent());
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						Toast.makeText(SetmealSuccessActivity.this, "修改名称失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	private void showShare() {
		// 套餐详情尚未加载时无内容可分享
		if (mPackageDetail == null) {
			return;
		}
		ShareSDKManager sdkManager = new ShareSDKManager();
		Share share = new Share();
		
		//移除新浪微博分享入口
		sdkManager.addHiddenPlatform(SinaWeibo.NAME);
		
		// The title is mPackageName, which reflects any rename since the load, while the URLs and
		// text come from the loaded detail.
		share.setTitle(mPackageName);
		share.setTitleUrl(mPackageDetail.getUrl());
		share.setUrl(mPackageDetail.getUrl());
		share.setText(mPackageDetail.getDescription());
		if (StringUtil.isNotBlank(mPackageDetail.getThumb_pic())) {
			// The share manager loads the thumbnail off the UI thread and passes the URL on when
			// it fails to load, so the share SDK can fetch it itself.
			share.setImageUrl(mPackageDetail.getThumb_pic());
		} else {
			// A bundled image is used only when the thumbnail URL is blank.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
			share.setBitmap(bitmap);
		}
		// A new, empty SharedLog is attached to each share.
		SharedLog sharedLog = new SharedLog();
		share.setSharedLog(sharedLog);
		sdkManager.show(share);
	}
	
	/**
	 * 显示分享到患者的提示
	 * @param event
	 */
	public void onEvent(Toast4ShareCommodity2PatientEvent event) {
		// The toast appears only when the screen was opened from "commodity_page"; for other
		// sources the event is ignored.
		if ("commodity_page".equals(mSourcePage)) {
			ToastUtil.showMidShort(this, R.string.send_already);
		}
	}
}
