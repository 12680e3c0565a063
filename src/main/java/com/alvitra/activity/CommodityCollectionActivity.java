/*
 * Shows the doctor's collected commodities and packages in one list, followed by recommended
 * commodities that are not already collected, and lets the doctor open, delete or recommend each
 * entry. Loading is chained: the favorite request fills mListCommon with packages and then
 * commodities, and records their PKs in mFavoritePkSet. It then starts the recommend request,
 * which appends a title row and the remaining recommendations. CollectCommoSetmealAdapter renders
 * that shared list directly, so each reload clears the set and the list first and reuses the
 * adapter when isRefresh is true. Recommending goes through an in-page confirm dialog when opened
 * from a conversation, or otherwise to a patient picker; the post requests take their patient PKs
 * from getPatientPks.
 */
package com.alvitra.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.setmeal.SetmealSuccessActivity;
import com.alvitra.event.Toast4ShareCommodity2PatientEvent;
import com.alvitra.event.UpdateCommodityCollectionEvent;
import com.alvitra.event.UpdateCommodityDetailEvent;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.repository.GroupMemberRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.setmeal.CommonCollect;
import com.alvitra.model.setmeal.PackageCollect;
import com.alvitra.utility.DialogUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.json.GsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the action bar, the header QR button and the dialog
 * buttons, and as the listener for the context-menu delete entries.
 */
public class CommodityCollectionActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener {
	/**
	 * Patient PK from the intent, 0 when the extra is absent; a value above 0 is what makes a
	 * successful recommendation jump to that patient's conversation.
	 */
	long mPatientPk;
	/**
	 * Set from the recommend response's meta; until that arrives it is false, so a NON-level
	 * doctor only sees the review tip on recommend clicks.
	 */
	private boolean mIsEntitled;
	String mChatPk;
	/**
	 * Screen that opened this one; it decides action-bar button visibility, whether recommending
	 * uses the in-page dialog, how patients are looked up and whether the send toast shows.
	 */
	String mSourcePage;
	/**
	 * Entry that was long-pressed, kept here because the menu item callback receives only the
	 * MenuItem and not the row.
	 */
	PackageCollect mCurrentSelectPackage;
	Commodity mCurrentSelectCommodity;

	ListView mListView;
	/**
	 * Overlay confirm dialog inside this layout; tapping its background or cancel hides it, and
	 * sure hides it and then sends the recommendation.
	 */
	View mDialogLayout;
	TextView mTips4DialogView;
	View mQrCodeBtn;
	/**
	 * Kind of entry the confirm dialog refers to, TYPE_COMMECT or TYPE_PACKAGE; the recommend
	 * click sets it just before showing the dialog, and the sure button reads it together with
	 * mCurrentCommodityPk or mCurrentPackageId.
	 */
	int COMMON_COLLECT_TYPE = 0;
	long mCurrentCommodityPk;
	long mCurrentPackageId;
	public static int TYPE_COMMECT = 0;
	public static int TYPE_PACKAGE = 1;
	/**
	 * PKs of favorited commodities from the latest favorite fetch, used to skip them in the
	 * recommend section; it is cleared before each refetch so that removed favorites show up again
	 * as recommendations.
	 */
	HashSet<Long> mFavoritePkSet = new HashSet();
	/**
	 * When true and an adapter exists, the next favorite load notifies the existing adapter
	 * instead of building a new one; the load resets it to false after using it.
	 */
	boolean isRefresh = false;

	private CollectCommoSetmealAdapter mCSadapter = null;
	/**
	 * Single backing list, and the adapter holds this same reference; the order is packages,
	 * favorite commodities, then an optional TITLE row with recommended commodities, or one EMPTY
	 * placeholder when nothing is collected.
	 */
	private List<CommonCollect> mListCommon = new ArrayList<CommonCollect>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_commodity_collection);
		// checkParam runs first because initActionBar reads mSourcePage, and initViews runs before
		// the fetch because the fetch callbacks use mQrCodeBtn and mListView.
		checkParam();
		initActionBar();
		initViews();
		mFavoritePkSet.clear(); // 清除旧数据
		getQPGShopFavoriteCommodities();
	}

	private void checkParam() {
		// A missing extra leaves the string fields null and the patient PK at 0.
		mSourcePage = getIntent().getStringExtra("source_4_commodity_recommend");
		mPatientPk = getIntent().getLongExtra("patient_pk", 0);
		mChatPk = getIntent().getStringExtra("chat_pk");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView rightView = (TextView) findViewById(R.id.right);
		titleView.setText(R.string.collected_commodity);
		rightView.setText(R.string.commodity_library);
		// The commodity library link is only offered when the page was opened from a single or
		// group conversation.
		if ("conversition_page".equals(mSourcePage) || "groupchat_page".equals(mSourcePage)) {
			rightView.setVisibility(View.VISIBLE);
		} else {
			rightView.setVisibility(View.GONE);
		}
		rightView.setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);
		mDialogLayout = findViewById(R.id.dialog_layout);
		mTips4DialogView = (TextView) findViewById(R.id.tips_4_dialog);
		View header = LayoutInflater.from(this).inflate(R.layout.header_4_commodity_collection, null);
		mQrCodeBtn = header.findViewById(R.id.qr_code_btn);
		mQrCodeBtn.setOnClickListener(this);
		// The header takes list position 0, so each list position maps to mListCommon index
		// position - 1.
		mListView.addHeaderView(header);
		mDialogLayout.setOnClickListener(this);
		mTips4DialogView.setOnClickListener(this);
		findViewById(R.id.sure_btn_4_dialog).setOnClickListener(this);
		findViewById(R.id.cancel_btn_4_dialog).setOnClickListener(this);

		// Long-presses on rows are handled by onCreateContextMenu.
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header and is ignored; for example, tapping position 3 opens
				// mListCommon entry 2.
				if (position != 0) {
					CommonCollect commonitem = mListCommon.get(position - 1);
					if (commonitem instanceof PackageCollect) {
						PackageCollect coPackage = (PackageCollect) commonitem;
						// Package
						String source = "pkg";
						Map<String, String> params = new HashMap<String,String>();
						params.put("source", source);
						MobclickAgent.onEvent(myHandler.activity ,"Commodity_Favorite_Select",params);
						Intent intent;
						intent = new Intent(CommodityCollectionActivity.this,
								SetmealSuccessActivity.class);
						// 标记来源- 收藏 列表界面
						intent.putExtra("package_id", coPackage.getId());
						intent.putExtra("from_type",
								SetmealSuccessActivity.COLLECT_COMMONLIST_PAGE);
						intent.putExtra("source_4_commodity_recommend", mSourcePage);
						intent.putExtra("patient_pk", mPatientPk);
						intent.putExtra("chat_pk", mChatPk);

						startActivity(intent);
					} else if (commonitem instanceof Commodity) {
						Commodity commodity = (Commodity) commonitem;

						if (commodity == null
								|| commodity.getType() != Commodity.CommodityType.COMMODITY) {
							return;
						}
						String source;
						Map<String, String> params = new HashMap<String,String>();
						// "fav" marks a collected commodity and "cmd" a recommended one, so the
						// analytics event tells the two sections apart.
						if (commodity.isFavorite()) {
							source = "fav";
						} else {
							source = "cmd";
						}
						params.put("source", source);
						MobclickAgent.onEvent(myHandler.activity ,"Commodity_Favorite_Select",params);
						// mIsEntitled is passed on so the detail page has the entitlement that was
						// fetched here.
						Intent intent = new Intent(CommodityCollectionActivity.this,
								CommodityDetailActivity.class)
								.putExtra("commodity", commodity)
								.putExtra("is_entitled", mIsEntitled)
								.putExtra("source_4_commodity_recommend", mSourcePage)
								.putExtra("chat_pk", mChatPk)
								.putExtra("patient_pk", mPatientPk);
						startActivity(intent);
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.right:
				Intent intent = new Intent(this, CommodityActivity.class)
						.putExtra("source_4_commodity_recommend", mSourcePage)
						.putExtra("chat_pk", mChatPk)
						.putExtra("patient_pk", mPatientPk);
				startActivity(intent);
				break;
			// Tapping the dim background works the same as cancel.
			case R.id.dialog_layout:
			case R.id.cancel_btn_4_dialog:
				mDialogLayout.setVisibility(View.GONE);
				break;
			case R.id.sure_btn_4_dialog:
				mDialogLayout.setVisibility(View.GONE);
				// Recommends the entry stored when the dialog was opened; the stored type picks
				// the commodity request or the package request.
				if (COMMON_COLLECT_TYPE == TYPE_COMMECT) {
					postDoctorRecommendCommodities(mCurrentCommodityPk);
				} else if (COMMON_COLLECT_TYPE == TYPE_PACKAGE) {
					postDoctorRecommendPackage(mCurrentPackageId);
				}
				break;
			case R.id.qr_code_btn:
				Intent qrIntent = new Intent(this, CommodityCollectionQrCodeShareActivity.class);
				// Builds the doctor's collection page address from the app host, the port and this
				// doctor's PK, and opens it for QR sharing.
				qrIntent.putExtra("arg_url", String.format("https://%s:%s/wap/focus/doctor_collections/index/?doctor_id=%d",
						MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK()));
				qrIntent.putExtra("arg_title", "专属二维码");
				startActivity(qrIntent);
				break;

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Shifts by one to skip the header; a long-press on the header gives -1 and gets no menu.
		int position = info.position - 1;
		if (position >= 0) {
			CommonCollect commonitem = mListCommon.get(position);
			// Any package can be deleted; menu item id 2 routes to postRemoveFavoritePackage.
			if (commonitem instanceof PackageCollect) {
				mCurrentSelectPackage = (PackageCollect) commonitem;
				menu.add(0, 2, 1, R.string.delete)
						.setOnMenuItemClickListener(this);
			} else if (commonitem instanceof Commodity) {
				Commodity commodity = (Commodity) commonitem;
				if (commodity == null
						|| commodity.getType() != Commodity.CommodityType.COMMODITY) {
					// title or empty placeholder item
					return;
				}
				// Only favorited commodities get the delete entry (id 1); recommended commodities
				// get no menu items.
				if (commodity.isFavorite()) {
					mCurrentSelectCommodity = commodity;
					menu.add(0, 1, 1, R.string.delete)
							.setOnMenuItemClickListener(this);
				}
			}
		}
	}



	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// These ids match the ones given in onCreateContextMenu: 1 is a commodity, 2 is a package.
		switch (item.getItemId()) {
			case 1:
				postRemoveFavoriteCommodity(mCurrentSelectCommodity);
				break;
			case 2:
				postRemoveFavoritePackage(mCurrentSelectPackage);
				break;
		}
		// Returning false lets normal menu handling continue after the removal request has been
		// started.
		return false;
	}

	// 从群发送过来的情况下，查找该群中的病人
	private JSONArray getPatientPks() {
		// From a single conversation the array holds just mPatientPk; otherwise it holds every
		// member of chat mChatPk except the doctor, and it stays empty if there are none.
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

	private void getQPGShopFavoriteCommodities() {
		// Asks for favorites only (only_favorite = 1) for this doctor; the response carries
		// commodities under "objects" and packages under "package".
		KKHVolleyClient.newConnection("qpgshop/commodities/")
				.addParameter("user_type", "DOC")
				.addParameter("user_pk", DoctorProfile.getPK())
				.addParameter("only_favorite", (byte) 1)
				.doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						//刷新数据
						mListCommon.clear();
						JSONArray array = json.optJSONArray("objects");
						List<Commodity> list = new ArrayList<Commodity>();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								Commodity commodity = new Commodity(array.optJSONObject(i));
								// Recorded so the recommend request can skip commodities that are
								// already shown as favorites.
								mFavoritePkSet.add(commodity.getPk());
								list.add(commodity);
							}
						}
						//套餐数据 PackageCollect
						JSONArray arraypackage = json.optJSONArray("package");
						List<PackageCollect> plist = GsonUtils.parseToArrayList(arraypackage.toString(), PackageCollect.class);
						// Packages are added before commodities, so they appear first in the list.
						mListCommon.addAll(plist);
						mListCommon.addAll(list);
						// The QR button is shown only when something is collected; otherwise an
						// EMPTY placeholder row is added so the adapter draws the empty layout.
						if (mListCommon.size() > 0) {
							mQrCodeBtn.setVisibility(View.VISIBLE);
						} else {
							mQrCodeBtn.setVisibility(View.GONE);
							mListCommon.add(new Commodity(Commodity.CommodityType.EMPTY));
						}

						// A first load, or any load with isRefresh false, creates a new adapter
						// over mListCommon; reloads after deletions or events only notify the
						// existing adapter.
						if (isRefresh && mCSadapter != null) {
							isRefresh = false;
							mCSadapter.notifyDataSetChanged();
						} else {
							mCSadapter = new CollectCommoSetmealAdapter(CommodityCollectionActivity.this, mListCommon);
							mListView.setAdapter(mCSadapter);
						}

						// Recommendations are fetched only after favorites, so mFavoritePkSet is
						// complete and the adapter exists for the notify at the end.
						getQPGShopRecommendCommodities();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					}
				});
	}


	/**
	 * 获取推荐的商品，已收藏的商品不再重复显示；没有可显示的推荐商品时去掉标题项。
	 */
	private void getQPGShopRecommendCommodities() {
		KKHVolleyClient.newConnection("qpgshop/commodities/")
				.addParameter("user_type", "DOC")
				.addParameter("user_pk", DoctorProfile.getPK())
				.addParameter("only_favorite", (byte) 0)
				.addParameter("only_recommend", (byte) 1)
				.doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						JSONObject meta = json.optJSONObject("meta");
						// Entitlement comes from this response's meta and decides whether
						// NON-level doctors may recommend.
						mIsEntitled = meta.optBoolean("is_entitled");
						//刷新数据
						JSONArray array = json.optJSONArray("objects");
						List<Commodity> list = new ArrayList<Commodity>();
						if (array != null && array.length() > 0) {
							// The TITLE row is added up front and removed again below if every
							// returned recommendation turns out to be a favorite.
							list.add(new Commodity(Commodity.CommodityType.TITLE));
							int count = 0;
							for (int i = 0; i < array.length(); i++) {
								Commodity commodity = new Commodity(array.optJSONObject(i));
								// Skips recommendations already in the favorites section, and
								// count tracks how many are kept; for example, 3 returned with 2
								// favorited gives count 1.
								if (mFavoritePkSet.contains(commodity.getPk())) {
									continue;
								} else {
									count++;
								}
								list.add(commodity);
							}
							mListCommon.addAll(list);
							// With count 0 only the TITLE was appended, and it is the last
							// element, so removing the last index drops it.
							if (count == 0) {
								// just the title, no recommendation
								mListCommon.remove(mListCommon.size() - 1);
							}
						}
						// mCSadapter was set by the favorite callback that started this request.
						mCSadapter.notifyDataSetChanged();
					}
				});
	}

	private void postDoctorRecommendCommodities(long commodity_pk) {
		// Recommends one commodity to the patients returned by getPatientPks, with an empty tag
		// list.
		KKHVolleyClient.newConnection("qpgshop/recommendations/")
				.addParameter("commodity_pk", commodity_pk)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.addParameter("patients_list", getPatientPks())
				.addParameter("tags_pk_list", new JSONArray())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {

						// Navigates only while this activity is still registered with the
						// application and a single patient is known; with a patient PK of 0, as in
						// a group chat, the page stays open.
						if (CommodityCollectionActivity.this != null &&
								MyApplication.getInstance().hasActivity(CommodityCollectionActivity.this)
								&& mPatientPk > 0) {
							// Starts MainActivity on tab 0 with the patient conversation on top of
							// it, so going back from the conversation lands on the main screen,
							// and then closes this page.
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
	 * Same request and navigation as postDoctorRecommendCommodities, but it sends package_pk in
	 * place of commodity_pk.
	 */
	private void postDoctorRecommendPackage(long package_id) {
		KKHVolleyClient.newConnection("qpgshop/recommendations/")
				.addParameter("package_pk", package_id)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.addParameter("patients_list", getPatientPks())
				.addParameter("tags_pk_list", new JSONArray())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						if (CommodityCollectionActivity.this != null &&
								MyApplication.getInstance().hasActivity(CommodityCollectionActivity.this)
								&& mPatientPk > 0) {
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

	private void postRemoveFavoritePackage(final PackageCollect packageCollect) {
		// A package is deleted with a GET request that carries types=del.
		KKHVolleyClient.newConnection(String.format("qpgshop/package/edit/"))
				.addParameter("doctor_id", DoctorProfile.getPK())
				.addParameter("package_id", packageCollect.getId())
				.addParameter("types", "del")
				.doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						// Tells other screens that this id is no longer favorited, then reloads
						// the whole list in refresh mode with a cleared PK set.
						eventBus.post(new UpdateCommodityDetailEvent(packageCollect.getId(), false));
						// 清除旧数据
						mFavoritePkSet.clear();
						isRefresh = true;
						// 刷新列表
						getQPGShopFavoriteCommodities();
					}
				});
	}

	/**
	 * Same sequence as package removal, but it uses the remove-favorite POST and is keyed by the
	 * commodity PK.
	 */
	private void postRemoveFavoriteCommodity(final Commodity commodity) {
		KKHVolleyClient.newConnection(String.format("qpgshop/remove_favorite/"))
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.addParameter("commodity_pk", commodity.getPk())
				.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						eventBus.post(new UpdateCommodityDetailEvent(commodity.getPk(), false));

						// 清除旧数据
						mFavoritePkSet.clear();
						isRefresh = true;
						// 刷新列表
						getQPGShopFavoriteCommodities();
					}
				});
	}

	/**
	 * Another screen changed the favorites, so the list reloads in refresh mode and the existing
	 * adapter is reused.
	 */
	public void onEvent(UpdateCommodityCollectionEvent event) {
		// 清除旧数据
		mFavoritePkSet.clear();
		isRefresh = true;
		// 刷新列表
		getQPGShopFavoriteCommodities();
	}

	/**
	 * The "already sent" toast shows only when this page was opened from the commodity page.
	 */
	public void onEvent(Toast4ShareCommodity2PatientEvent event) {
		if ("commodity_page".equals(mSourcePage)) {
			ToastUtil.showMidShort(this, R.string.send_already);
		}
	}

	/**
	 * Renders the mixed rows with two layouts: packages use the setmeal layout, and commodities,
	 * including the TITLE and EMPTY placeholders, use the commodity layout.
	 */
	public class CollectCommoSetmealAdapter extends BaseAdapter {
		private Context mContext;
		private List<CommonCollect> mTotalList = new ArrayList<CommonCollect>();
		private static final int TYPE_A = 0;

		private static final int TYPE_B = 1;

		/**
		 * Keeps the caller's list reference, so changes the activity makes to mListCommon show
		 * after notifyDataSetChanged.
		 */
		public CollectCommoSetmealAdapter(Context context, List<CommonCollect> list) {
			mContext = context;
			mTotalList = list;
		}

		/**
		 * Fills a private list instead, with packages before commodities, in the same order the
		 * activity uses.
		 */
		public CollectCommoSetmealAdapter(Context context, List<Commodity> list
				, List<PackageCollect> packlist) {
			mContext = context;
			mTotalList.addAll(packlist);
			mTotalList.addAll(list);
		}

		@Override
		public int getItemViewType(int position) {
			// Any other CommonCollect subtype falls back to 0, which is the package layout.
			int result = 0;
			if (mTotalList.get(position) instanceof PackageCollect) {
				result = TYPE_A;
			} else if (mTotalList.get(position) instanceof Commodity) {
				result = TYPE_B;
			}
			return result;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return mTotalList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTotalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, so ids change whenever rows move after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			HolderView2 holder2 = null;
			final int type = getItemViewType(position);

			// Both holders are created, but only the one for this row's type is filled and stored
			// on the view.
			if (convertView == null) {
				holder1 = new ViewHolder1();
				holder2 = new HolderView2();
				switch (type) {
					case TYPE_A:
						convertView = LayoutInflater.from(mContext).inflate(
								R.layout.item_4_commodity_collection_setmeal, parent, false);
						holder1.commodityPicImg = (ImageView) convertView
								.findViewById(R.id.commodity_pic_img);
						holder1.commodityTitleView = (TextView) convertView
								.findViewById(R.id.commodity_title_tv);
						holder1.commodityContentView = (TextView) convertView
								.findViewById(R.id.commodity_content_tv);
						holder1.commodityPriceView = (TextView) convertView
								.findViewById(R.id.commodity_price_tv);
						holder1.commodityAwardView = (TextView) convertView
								.findViewById(R.id.commodity_recommend_award_tv);

						holder1.couponViewTxt = (TextView) convertView
								.findViewById(R.id.coupon_icon);
						holder1.recommendBtn = (TextView) convertView
								.findViewById(R.id.recommend_btn);
						holder1.recommendLinear = (LinearLayout) convertView
								.findViewById(R.id.commodity_recommend_linear);
						// Each type keeps its holder under its own tag key, and the recycled-view
						// branch below reads it back with the same key.
						convertView.setTag(R.id.tag_first, holder1);
						break;
					case TYPE_B:
						convertView = LayoutInflater.from(mContext).inflate(
								R.layout.item_4_commodity_collection, parent, false);
						holder2.emptyLayout = convertView
								.findViewById(R.id.empty_layout);
						holder2.qpgCommodityTitleLayout = convertView
								.findViewById(R.id.qpg_recommend_commodity_title_layout);
						holder2.commodityLayout = convertView
								.findViewById(R.id.commodity_layout);
						holder2.commodityPicImg = (ImageView) convertView
								.findViewById(R.id.commodity_pic_img);
						holder2.commodityTitleView = (TextView) convertView
								.findViewById(R.id.commodity_title_tv);
						holder2.commodityPriceView = (TextView) convertView
								.findViewById(R.id.commodity_price_tv);
						holder2.commodityAwardView = (TextView) convertView
								.findViewById(R.id.commodity_recommend_award_tv);
						holder2.recommendBtn = (TextView) convertView
								.findViewById(R.id.recommend_btn);
						holder2.couponView = (ImageView) convertView.findViewById(R.id.coupon_icon);
						holder2.recommendLinear = (LinearLayout) convertView
								.findViewById(R.id.commodity_recommend_linear);
						convertView.setTag(R.id.tag_second, holder2);
						break;
				}
			} else {
				switch (type) {
					case TYPE_A:
						holder1 = (ViewHolder1) convertView
								.getTag(R.id.tag_first);
						break;
					case TYPE_B:
						holder2 = (HolderView2) convertView
								.getTag(R.id.tag_second);
						break;
				}
			}
			final CommonCollect commonitem = mTotalList.get(position);
			switch (type) {
				case TYPE_A:
					final PackageCollect packag = (PackageCollect) commonitem;
					holder1.couponViewTxt.setBackgroundColor(Color.parseColor("#991D1E1C"));
					holder1.commodityTitleView.setText(packag.getName());
					holder1.commodityContentView.setText(packag
							.getCommodity());
					// The reward is divided by 10 before it is formatted; for example, 50 shows as
					// 5.
					holder1.commodityAwardView.setText(ResUtil.getStringRes(R.string.how_many_ge,
							packag.getReward_amount() / 10));
					holder1.commodityPriceView.setText(ResUtil.getStringRes(R.string.platform_price_total_much_yuan
							, MathUtil.keepTwoDecimals((int) packag
									.getAmount())));
					// A package without a picture gets the default drawable, which also replaces
					// any image left on a recycled view.
					if (packag.getPic() != null) {
						ImageManager.imageLoaderNoUrlMap(
								packag.getPic(),
								holder1.commodityPicImg,
								R.drawable.default_points_mall);
					} else {
						holder1.commodityPicImg
								.setImageResource(R.drawable.default_points_mall);
					}
					// NON-level membership hides the reward and recommend area on this row.
					if (DoctorProfile.MembershipLavel.NON
							.equals(DoctorProfile.getInstance()
									.getMembershipLevel())) {
						holder1.recommendLinear
								.setVisibility(View.GONE);
					} else {
						holder1.recommendLinear
								.setVisibility(View.VISIBLE);
					}
					holder1.recommendBtn
							.setText(R.string.recommend);
					// Package buttons are always enabled, unlike commodity buttons, which depend
					// on availability and stock.
					holder1.recommendBtn.setEnabled(true);
					final ViewHolder1 finalHolder1 = holder1;
					holder1.recommendBtn
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MobclickAgent.onEvent(CommodityCollectionActivity.this,
											"Commodity_Favorite_Recommend_Click");
									// A NON-level doctor without entitlement only gets a tip
									// dialog saying that recommending is possible after the review
									// is approved.
									if (DoctorProfile.MembershipLavel
											.NON.equals(DoctorProfile
											.getInstance()
											.getMembershipLevel())
											&& !mIsEntitled) {
										String alertContent = "审核通过后才可推荐";
										DialogUtil
												.showTipAlertDialog(
														CommodityCollectionActivity.this,
														alertContent,
														"知道了");
									} else {
										if (finalHolder1.recommendBtn.isEnabled()) {
											// From a single conversation the patient is already
											// known, so the in-page dialog stores the package id
											// and asks for confirmation; other sources open the
											// patient picker with the package id.
											if ("conversition_page"
													.equals(mSourcePage)) {
												mCurrentPackageId = packag
														.getId();
												COMMON_COLLECT_TYPE = TYPE_PACKAGE;
												mDialogLayout
														.setVisibility(View.VISIBLE);
												mTips4DialogView
														.setText(String
																.format(ResUtil
																				.getStringRes(R.string.sure_2_recommend_this_package_with_s),
																		StringUtil
																				.maxLengthWithEllipsis(
																						packag.getName(),
																						4)));
											} else {
												Intent intent = new Intent(CommodityCollectionActivity.this,
														CommodityChoosePatientActivity.class)
														.putExtra("chat_pk", mChatPk)
														.putExtra("package_id", packag.getId())
														.putExtra("patient_pk", mPatientPk)
														.putExtra("source_4_commodity_recommend", mSourcePage);
												startActivity(intent);
											}
										}
									}
								}
							});
					break;
				case TYPE_B:
					final Commodity commodity = (Commodity) commonitem;
					// All three sublayouts are hidden first because a recycled view may still show
					// a different one from its previous row.
					holder2.emptyLayout.setVisibility(View.GONE);
					holder2.qpgCommodityTitleLayout.setVisibility(View.GONE);
					holder2.commodityLayout.setVisibility(View.GONE);
					switch (commodity.getType()) {
						case EMPTY:
							holder2.emptyLayout.setVisibility(View.VISIBLE);
							break;
						case TITLE:
							holder2.qpgCommodityTitleLayout
									.setVisibility(View.VISIBLE);
							break;
						case COMMODITY:
							holder2.commodityLayout
									.setVisibility(View.VISIBLE);
							// Uses the first carousel picture, or the default drawable when the
							// commodity has none.
							if (commodity.getCarouselPicUrls().size() > 0) {
								ImageManager.imageLoaderNoUrlMap(
										commodity.getCarouselPicUrls().get(
												0), holder2.commodityPicImg,
										R.drawable.default_points_mall);
							} else {
								holder2.commodityPicImg
										.setImageResource(R.drawable.default_points_mall);
							}
							holder2.commodityTitleView.setText(commodity.getName());

							// Enabled with inventory above 0 gives "recommend"; enabled with
							// inventory 0 gives sold_out; not enabled gives out_of_stock. The last
							// two disable the button, and the click handler checks isEnabled
							// before acting.
							if (commodity.isEnable()) {
								if (commodity.getInventory() > 0) {
									holder2.recommendBtn
											.setText(R.string.recommend);
									holder2.recommendBtn.setEnabled(true);
								} else {
									holder2.recommendBtn
											.setText(R.string.sold_out);
									holder2.recommendBtn.setEnabled(false);
								}
							} else {
								holder2.recommendBtn
										.setText(R.string.out_of_stock);
								holder2.recommendBtn.setEnabled(false);
							}
							final HolderView2 finalHolder = holder2;
							holder2.recommendBtn
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											MobclickAgent.onEvent(CommodityCollectionActivity.this,
													"Commodity_Favorite_Recommend_Click");
											if (DoctorProfile.MembershipLavel
													.NON.equals(DoctorProfile
													.getInstance()
													.getMembershipLevel())
													&& !mIsEntitled) {
												String alertContent = "审核通过后才可推荐";
												DialogUtil
														.showTipAlertDialog(
																CommodityCollectionActivity.this,
																alertContent,
																"知道了");
											} else {
												if (finalHolder.recommendBtn.isEnabled()) {
													// From a single conversation the confirm dialog
													// stores the commodity PK and sets TYPE_COMMECT;
													// other sources open the patient picker with the
													// commodity PK.
													if ("conversition_page"
															.equals(mSourcePage)) {
														mCurrentCommodityPk = commodity
																.getPk();
														COMMON_COLLECT_TYPE = TYPE_COMMECT;
														mDialogLayout
																.setVisibility(View.VISIBLE);
														mTips4DialogView
																.setText(String
																		.format(ResUtil
																						.getStringRes(R.string.sure_2_recommend_this_commodity_with_s),
																				StringUtil
																						.maxLengthWithEllipsis(
																								commodity.getName(),
																								4)));
													} else {
														Intent intent = new Intent(CommodityCollectionActivity.this,
																CommodityChoosePatientActivity.class)
																.putExtra("chat_pk", mChatPk)
																.putExtra("commodity_pk", commodity.getPk())
																.putExtra("patient_pk", mPatientPk)
																.putExtra("source_4_commodity_recommend", mSourcePage);
														startActivity(intent);
													}
												}
											}
										}
									});

							holder2.commodityPriceView.setText(ResUtil.getStringRes(R.string.platform_price_how_much_yuan,
									MathUtil.keepTwoDecimals(commodity
											.getAmount())));
							if (DoctorProfile.MembershipLavel.NON
									.equals(DoctorProfile.getInstance()
											.getMembershipLevel())) {
								holder2.recommendLinear
										.setVisibility(View.GONE);
							} else {
								holder2.recommendLinear
										.setVisibility(View.VISIBLE);
							}
							// As with packages, the reward is divided by 10 before it is
							// formatted.
							holder2.commodityAwardView.setText(ResUtil.getStringRes(R.string.how_many_ge,
									commodity.getRewardAmount() / 10));

							// The coupon icon shows only for doctor-type coupons, and is hidden
							// otherwise so a recycled row does not keep it.
							if (commodity.getCouponType() == Commodity.CouponType.DOC) {
								holder2.couponView.setVisibility(View.VISIBLE);
								holder2.couponView.setImageResource(R.drawable.shop_benefit_icon_right);
							} else {
								holder2.couponView.setVisibility(View.GONE);
							}
							break;
					}
					break;
			}
			return convertView;
		}

		/**
		 * Cached views for commodity-layout rows; that one layout holds the empty, title and
		 * commodity sublayouts, which are switched by visibility.
		 */
		class HolderView2 {
			View emptyLayout;
			View qpgCommodityTitleLayout;
			View commodityLayout;
			ImageView commodityPicImg;
			TextView commodityTitleView;
			TextView commodityPriceView;
			TextView commodityAwardView;
			ImageView couponView;
			TextView recommendBtn;
			LinearLayout recommendLinear;
		}

		/**
		 * Cached views for package rows; getView assigns only some of these fields.
		 */
		class ViewHolder1 {
			View commodityLayout;
			ImageView commodityPicImg;
			TextView commodityTitleView;
			TextView commodityContentView;
			TextView commodityPriceView;
			TextView commodityAwardView;
			TextView couponViewTxt;
			TextView recommendBtn;
			LinearLayout recommendLinear;
			View emptyLayout;
			View qpgCommodityTitleLayout;
		}
	}

}
