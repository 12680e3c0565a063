/*
 * Lets the user build a custom package from shop commodities and submit it to the server.
 * getQPGSpecialty loads the specialties into mSpecialtyList, then getQPGShopCommodities loads the
 * current specialty's commodities into mListDatas one page at a time. The plus and minus buttons
 * in both inner adapters change each Commodity's selectNum, the shared selection mSelectListDatas
 * and the running totals mRedDotTotal and mMoneyTotal, then push the totals to the footer through
 * upadateNumDot. The detail screen is started with request code 1000; a reply with result code
 * 1001 is merged into the same selection. Each add path shown checks a cap of 10 on the total
 * quantity.
 */
package com.alvitra.activity.setmeal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.adapter.CommodityHorizonGridAdapter;
import com.alvitra.adapter.CommodityRecyclerviewHorizonListAdapter;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateCommodityCollectionEvent;
import com.alvitra.event.setmeal.UpdateSetmeaItemEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Commodity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.SpecialtyType;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.json.GsonUtils;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.animator.FoodActionCallback;
import com.alvitra.view.animator.NXHooldeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FoodActionCallback so that SetmealListAdapter can hand the tapped add button back to
 * addAction, which plays the fly-to-counter animation.
 */
public class SetmealListActivity extends BaseActivity implements
		View.OnClickListener, FoodActionCallback {

	private RecyclerView mFirstHorizonRecyclerView;
	private GridView mSecondHorizonGridView;
	private TextView mTxtTotalMoney, mTxtRedDot;
	private RelativeLayout mFirstReHorizontal;
	private LinearLayout mSecondLinGrid;
	private ListView mFirstListView;
	private TextView mFirstTxtNodata;
	private LinearLayout mThridLinSelectGround;

	private ListView mThridSelectslistView;
	/**
	 * Next page to request. It is reset to 1 whenever the specialty changes and advanced only
	 * after a load that reports another page. Responses whose page_num differs from it are dropped
	 * as stale.
	 */
	int mPageNum = 1;
	private List<SpecialtyType> mSpecialtyList = new ArrayList<SpecialtyType>();
	private CommodityRecyclerviewHorizonListAdapter mHorizonListAdapter;
	private CommodityHorizonGridAdapter mHorizonGridAdapter;
	private SetmealListAdapter mStaggeredHomeAdapter;
	/**
	 * Index into mSpecialtyList of the selected specialty. It is shared by the strip, the grid and
	 * the scroll loader, so it must stay inside the list's bounds.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Commodities loaded so far for the current specialty. After refreshData the list adapter
	 * holds this same list object, so the adapter's in-place replacements show up here too.
	 */
	private List<Commodity> mListDatas = new ArrayList<Commodity>();
	/**
	 * Selected commodities, one entry per pk. Each entry carries its own quantity in selectNum,
	 * and entries are matched by getPk rather than by equals.
	 */
	private List<Commodity> mSelectListDatas = new ArrayList<Commodity>();
	private boolean mHasNextPage;
	private SetmealSelectAdapter mSelectAdapter;
	private Button mButConfirm;
	/**
	 * Running total of amount times selectNum over the selection. The buttons change it step by
	 * step, and onActivityResult recomputes it from scratch.
	 */
	private int mMoneyTotal = 0;
	/**
	 * Running total of selectNum over the selection. It is shown in the red dot and checked
	 * against the cap of 10.
	 */
	private int mRedDotTotal = 0;
	/**
	 * Taken from the meta of the last commodity page, then passed to the detail screen and saved
	 * in Preference.
	 */
	private boolean mIsEntitled;

	/**
	 * mPatientPk, mChatPk and mSourcePage come from the launching intent and are only forwarded to
	 * the success screen.
	 */
	long mPatientPk;
	String mChatPk;

	String mSourcePage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initView looks up views. getQPGSpecialty runs last because
		// its callback uses the adapters that initView creates.
		setContentView(R.layout.activity_setmeal_listpage2);
		checkParam();
		initActionBar();
		initView();
		getQPGSpecialty();
	}

	/**
	 * A missing extra leaves mSourcePage and mChatPk null and mPatientPk at 0, and
	 * getQPGAddPackage reads those values as "not provided".
	 */
	private void checkParam() {
		mSourcePage = getIntent().getStringExtra(
				"source_4_commodity_recommend");
		mPatientPk = getIntent()
				.getLongExtra(
						"patient_pk",
						0);
		mChatPk = getIntent().getStringExtra(
				"chat_pk");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("开始定制");
		findViewById(R.id.left).setOnClickListener(this);
	}
	private void initView() {

		mFirstHorizonRecyclerView = (RecyclerView) findViewById(R.id.horizontal_listView);
		findViewById(R.id.click_view_open).setOnClickListener(this);
		findViewById(R.id.click_view_close).setOnClickListener(this);
		mFirstReHorizontal = (RelativeLayout) findViewById(R.id.relative_horizontal);

		mSecondLinGrid = (LinearLayout) findViewById(R.id.view_horizontal_gridview);
		mSecondLinGrid.setOnClickListener(this);
		mSecondHorizonGridView = (GridView) findViewById(R.id.horizontal_gridview);

		mFirstListView = (ListView) findViewById(R.id.recyclerview_setmeal);
		mFirstTxtNodata = (TextView) findViewById(R.id.recyclerview_no_data);

		mThridSelectslistView = (ListView) findViewById(R.id.setmeal_listview_select);

		findViewById(R.id.click_but_setmeal).setOnClickListener(this);

		mButConfirm = (Button) findViewById(R.id.setmeal_click_confirm);
		mButConfirm.setOnClickListener(this);

		mThridLinSelectGround = (LinearLayout) findViewById(R.id.setmeal_select_background);
		mThridLinSelectGround.setOnClickListener(this);

		// The panel header is inflated on its own so that its close button can route to onClick.
		// It is added to the ListView before setAdapter, which older Android versions require.
		View headerSelect = LayoutInflater.from(this).inflate(
				R.layout.item_4_setmeal_listpage_select_header, null);
		headerSelect.findViewById(R.id.close_select_listview)
				.setOnClickListener(this);

		mTxtTotalMoney = (TextView) findViewById(R.id.setmeal_listpage_totoal_money);
		mTxtRedDot = (TextView) findViewById(R.id.setmeal_listpage_red_num);
		// The footer starts empty: count hidden, money shown as "-", confirm button disabled.
		resetNumDot(0);

		// A staggered grid with one span that scrolls horizontally lays the specialties out as a
		// single row.
		mFirstHorizonRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(
				1, StaggeredGridLayoutManager.HORIZONTAL));
		mFirstHorizonRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// All adapters start with empty lists; data arrives later through refreshData from the
		// network callbacks.
		mHorizonListAdapter = new CommodityRecyclerviewHorizonListAdapter(this,
				new ArrayList<SpecialtyType>(), mCurrentPosition);
		mFirstHorizonRecyclerView.setAdapter(mHorizonListAdapter);

		mHorizonGridAdapter = new CommodityHorizonGridAdapter(this,
				new ArrayList<SpecialtyType>(), mCurrentPosition);
		mSecondHorizonGridView.setAdapter(mHorizonGridAdapter);

		mStaggeredHomeAdapter = new SetmealListAdapter(this,
				new ArrayList<Commodity>(), this);
		mFirstListView.setAdapter(mStaggeredHomeAdapter);

		mThridSelectslistView.addHeaderView(headerSelect);
		mSelectAdapter = new SetmealSelectAdapter(this, new ArrayList<Commodity>());
		mThridSelectslistView.setAdapter(mSelectAdapter);
		
		mHorizonListAdapter
				.setOnItemClickLitener(new CommodityRecyclerviewHorizonListAdapter.OnItemClickLitener() {
					@Override
					public void onItemClick(View view, int position) {
						// Taps are ignored until specialties have loaded. Setting mPageNum to 1
						// before the fetch makes the response replace mListDatas instead of
						// appending to it.
						if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
							mCurrentPosition = position;
							mPageNum = 1;
							getQPGShopCommodities(mSpecialtyList.get(position)
									.getSpecialty_id());
							mHorizonListAdapter.refreshItem(mCurrentPosition);
						}
					}

					@Override
					public void onItemLongClick(View view, int position) {

					}
				});

		mSecondHorizonGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
							// The grid path also closes the grid, moves the highlight in both the
							// grid and the strip, and scrolls the strip so the chosen specialty is
							// visible.
							mCurrentPosition = position;
							mPageNum = 1;
							getQPGShopCommodities(mSpecialtyList.get(position)
									.getSpecialty_id());
							closeGridView();
							mHorizonGridAdapter.refreshItem(mCurrentPosition);
							mHorizonListAdapter.refreshItem(mCurrentPosition);
							mFirstHorizonRecyclerView
									.smoothScrollToPosition(mCurrentPosition);
						}
					}
				});

		mFirstListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This ListView has no header, so the row position indexes mListDatas and
						// the adapter's list directly.
						if (mListDatas == null
								|| mListDatas.get(position) == null) {
							return;
						}
						Map<String, String> params = new HashMap<>();
						params.put("title", mListDatas.get(position).getTitle());
						MobclickAgent.onEvent(SetmealListActivity.this,
								"Start_Package_Select");

						// The detail screen gets the commodity, the current total quantity and the
						// entitlement flag. It is started with request code 1000, which
						// onActivityResult matches.
						Commodity co = mStaggeredHomeAdapter.getItem(position);
						Intent intent = new Intent(SetmealListActivity.this,
								CommoditySetmealDetailActivity.class);
						intent.putExtra("commodity", co);
						intent.putExtra("setmeal_selectnum_total",
								mRedDotTotal);
						intent.putExtra("is_entitled", mIsEntitled);
						intent.putExtra("source_4_commodity_recommend",
								"commodity_page");
						startActivityForResult(intent, 1000);
						overridePendingTransition(R.anim.setmeal_slide_bottom_in,
								0);
					}

				});

		mFirstListView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {
			@Override
			public void onXScrolling(View view) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads the next page when the visible rows end one short of the last loaded row.
				// For example, with 10 rows loaded, a first visible row of 3 and 6 visible rows
				// give 3+6+1=10, which triggers a load. mHasNextPage stops loading after the final
				// page.
				if (firstVisibleItem + visibleItemCount + 1 == mListDatas
						.size() && mHasNextPage) {
					getQPGShopCommodities(mSpecialtyList
							.get(mCurrentPosition).getSpecialty_id());
				}
			}
		});
	}

	private void openGridView() {
		mSecondLinGrid.setVisibility(View.VISIBLE);
	}

	private void closeGridView() {
		mSecondLinGrid.setVisibility(View.GONE);
	}

	private void openSelectView() {
		mThridLinSelectGround.setVisibility(View.VISIBLE);
	}

	private void closeSelectView() {
		mThridLinSelectGround.setVisibility(View.GONE);
	}

	/**
	 * Only informs the user, so the positive button does nothing. Cancel is turned off, so the
	 * dialog closes only through its button.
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
		getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
	}
	/**
	 * The positive button serializes the selection and sends it only when it is non-empty;
	 * otherwise it shows a toast. A JSONException is only printed. The negative button records an
	 * analytics event.
	 */
	private void showConfirmDialog() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage("确定完成定制套餐吗？");
		alert.setPositiveButtonText("确定");
		alert.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					JSONArray array = toJsonArray(mSelectListDatas);
					Log.d("json", array.toString());
					if (array != null && array.length() > 0) {
						MobclickAgent.onEvent(SetmealListActivity.this, "Start_Package_Select_Finish_Second_Confirm_Do");
						getQPGAddPackage(array);
					}else {
						Toast.makeText(SetmealListActivity.this, "请选择商品",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButtonText("再想想");
		alert.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				MobclickAgent.onEvent(SetmealListActivity.this, "Start_Package_Select_Finish_Second_Confirm_Not");
			}
		});
		alert.setSupportCancel(false);
		getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
	}

	/**
	 * The confirm button turns on only for more than one item. For example, dot 1 leaves it grey
	 * and disabled, while dot 2 turns it green and enabled. At dot 0 the selection panel closes
	 * and the footer returns to its empty state.
	 */
	public void upadateNumDot(int dot, int money) {
		mTxtRedDot.setText(String.valueOf(dot));
		mTxtRedDot.setVisibility(View.VISIBLE);
		mTxtTotalMoney.setText("¥ " + MathUtil.keepTwoDecimals(money));
		if (dot > 1) {
			mButConfirm.setEnabled(true);
			mButConfirm.setBackgroundColor(Color.parseColor("#54BD00"));
		} else {
			mButConfirm.setEnabled(false);
			mButConfirm.setBackgroundColor(Color.parseColor("#AFAFAF"));
			if (dot == 0) {
				closeSelectView();
				resetNumDot(0);
				mTxtRedDot.setText(String.valueOf(0));
				mTxtRedDot.setVisibility(View.INVISIBLE);
				mTxtTotalMoney.setText("-");
			}
		}
	}

	/**
	 * The argument is ignored. The footer always returns to a hidden 0 count, "-" for money and a
	 * disabled confirm button.
	 */
	public void resetNumDot(int dot) {
		mTxtRedDot.setText(String.valueOf(0));
		mTxtRedDot.setVisibility(View.INVISIBLE);
		mTxtTotalMoney.setText("-");
		mButConfirm.setEnabled(false);
		mButConfirm.setBackgroundColor(Color.parseColor("#AFAFAF"));
	}

	/**
	 * Empties the selection, sets selectNum to 0 on every loaded row through resetListRefresh, and
	 * zeroes both totals. The success path of getQPGAddPackage calls it.
	 */
	public void clearSelectData() {
		mSelectListDatas.clear();
		mSelectAdapter.notifyDataSetChanged();
		closeSelectView();
		mStaggeredHomeAdapter.resetListRefresh();
		mRedDotTotal = 0;
		mMoneyTotal = 0;
		resetNumDot(mRedDotTotal);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		// Logs the current total quantity to analytics before asking for confirmation.
		case R.id.setmeal_click_confirm:
			Map<String, String> map = new HashMap<>();
			map.put("package_amount", String.valueOf(mRedDotTotal));
			MobclickAgent.onEvent(this, "Start_Package_Select_Finish", map);

			showConfirmDialog();

			break;
		// The grid's data is refreshed each time it opens, so its highlight matches
		// mCurrentPosition even after the strip was used.
		case R.id.click_view_open:
			openGridView();
			if (mSpecialtyList != null && mSpecialtyList.size() > 0) {
				mHorizonGridAdapter
						.refreshData(mSpecialtyList, mCurrentPosition);
			}
			break;
		case R.id.click_view_close:
			closeGridView();
			break;
		case R.id.view_horizontal_gridview:
			closeGridView();
			break;
		case R.id.setmeal_select_background:
			closeSelectView();
			break;
		case R.id.click_but_setmeal:

			// The panel toggles only when something is selected. Each time it opens, it is pointed
			// at mSelectListDatas.
			if (mSelectListDatas == null || mSelectListDatas.size() <= 0) {
				return;
			}
			if (mThridLinSelectGround.getVisibility() == View.GONE) {
				openSelectView();
				if (mSelectListDatas != null) {
					mSelectAdapter.refreshData(mSelectListDatas);
				}
			} else {
				closeSelectView();
			}
			break;
		case R.id.close_select_listview:
			closeSelectView();
			break;

		}
	}

	/**
	 * Each entry becomes {"commodity_id": pk, "quantity": selectNum}. For example, pk 5 with
	 * quantity 2 gives [{"commodity_id":5,"quantity":2}]. A null or empty list returns an empty
	 * array.
	 */
	private JSONArray toJsonArray(List<Commodity> list) throws JSONException {
		JSONArray array = new JSONArray();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("commodity_id", list.get(i).getPk());
				object.put("quantity", list.get(i).getSelectNum());
				array.put(object);
			}
		} else {
			Log.d("json", array.toString());
		}

		return array;
	}

 
	/**
	 * Sends the doctor id, a fixed package name and the serialized selection. On success it clears
	 * the selection, posts UpdateCommodityCollectionEvent, opens SetmealSuccessActivity and
	 * finishes. On failure it shows a toast after the base failure handling.
	 */
	private void getQPGAddPackage(final JSONArray array) {
		KKHVolleyClient
				.newConnection("qpgshop/package/add/")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.addParameter("package_name", "定制套餐1")
				.addParameter("commodity", array)
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// optInt yields 0 when the response has no package_id.
						int packageId = json.optInt("package_id");

						Toast.makeText(SetmealListActivity.this, "定制套餐成功",
								Toast.LENGTH_SHORT).show();
						clearSelectData();
						eventBus.post(new UpdateCommodityCollectionEvent());
						Intent intent = new Intent(SetmealListActivity.this,
								SetmealSuccessActivity.class);
						intent.putExtra("package_id", packageId);
						intent.putExtra("from_type",
								SetmealSuccessActivity.SETMEAL_LIST_PAGE);
						// The source defaults to "commodity_page". The patient and chat keys are
						// added only when the launching intent supplied them.
						if (mSourcePage != null) {
							intent.putExtra(
									"source_4_commodity_recommend",
									mSourcePage);
						} else {
							intent.putExtra(
									"source_4_commodity_recommend",
									"commodity_page");
						}
						if (mPatientPk != 0) {
							intent.putExtra(
									"patient_pk",
									mPatientPk);
						}
						if (mChatPk != null) {
							intent.putExtra(
									"chat_pk",
									mChatPk);
						}
						startActivity(intent);
						finish();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						Toast.makeText(SetmealListActivity.this, "定制套餐失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}



	/**
	 * Fetches the specialty list; on success it resets paging and loads the first commodity page
	 * of the current specialty.
	 */
	private void getQPGSpecialty() {
		KKHVolleyClient.newConnection("qpgshop/specialty/").doGet(
				new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {

						JSONArray array = json.optJSONArray("objects");

						List<SpecialtyType> list = GsonUtils.parseList(
								array.toString(), SpecialtyType.class);
						list.size();
						List<SpecialtyType> lists = new ArrayList<SpecialtyType>();

						// Each specialty is built field by field from the "objects" entries,
						// reading only specialty_id and name.
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								SpecialtyType sType = new SpecialtyType();
								JSONObject jo = array.optJSONObject(i);
								sType.setSpecialty_id(jo.optInt("specialty_id"));
								sType.setName(jo.optString("name"));
								lists.add(sType);
							}
						}
						mSpecialtyList.clear();
						mSpecialtyList.addAll(lists);
						mHorizonListAdapter.refreshData(mSpecialtyList,
								mCurrentPosition);

						mPageNum = 1;
						// mCurrentPosition must index into the new list; on the first load it is
						// 0.
						getQPGShopCommodities(mSpecialtyList
								.get(mCurrentPosition).getSpecialty_id());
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
	 * Requests a page of 10 commodities for one specialty, using mPageNum as the page. The
	 * CENTER_LOADING agent shows a loading indicator during the request.
	 */
	private void getQPGShopCommodities(final int spectialId) {
		KKHVolleyClient
				.newConnection("qpgshop/commodities/")
				.addParameter("user_type", "DOC")
				.addParameter("user_pk", DoctorProfile.getPK())
				.addParameter("page_num", mPageNum)
				.addParameter("page_size", 10)
				.addParameter("only_favorite", 0)
				.addParameter("specialty_id", spectialId)
				.doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						JSONObject meta = json.optJSONObject("meta");
						int pageNum = meta.optInt("page_num");
						// ignore responses for a page or specialty other than the one requested last
						if (pageNum != mPageNum
								|| spectialId != mSpecialtyList.get(mCurrentPosition)
										.getSpecialty_id()) {
							return;
						}
						// The entitlement flag is refreshed on every accepted page and saved to
						// Preference.
						mHasNextPage = meta.optBoolean("has_next_page");
						mIsEntitled = meta.optBoolean("is_entitled");
						Preference.putBoolean(
								"is_entitled",
								mIsEntitled);
						JSONArray array = json.optJSONArray("objects");
						List<Commodity> list = new ArrayList<Commodity>();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								Commodity commodity = new Commodity(
										array.optJSONObject(i));
									// Fresh rows carry no quantity, so each one copies selectNum
									// from the selection entry with the same pk. Counts therefore
									// still show after paging or after switching back to a
									// specialty.
									if (mSelectListDatas!= null&&mSelectListDatas.size()>0) {
									for (Commodity select: mSelectListDatas) {
										if (commodity.getPk()==select.getPk()) {
											int sNum=(select.getSelectNum());
											commodity.setSelectNum(sNum);
										}
									}
								}
								list.add(commodity);
							}
						}

						if (list.size() > 0) {
							mFirstListView.setVisibility(View.VISIBLE);
							mFirstTxtNodata.setVisibility(View.GONE);
							// Page 1 replaces the loaded rows and later pages append to them. For
							// example, page 1 returns 10 rows with has_next_page true, mPageNum
							// becomes 2, and the next scroll-triggered load appends the next rows.
							if (mPageNum == 1) {
								mListDatas.clear();
								mPageNum = 1;
							}
							if (mListDatas == null) {
								mListDatas = new ArrayList<Commodity>();
							}
							mListDatas.addAll(list);

							mStaggeredHomeAdapter.refreshData(mListDatas);
							if (mPageNum == 1) {
							}
						} else {
							// An empty page clears the adapter, hides the list and shows the
							// no-data text.
							mStaggeredHomeAdapter
									.refreshData(new ArrayList<Commodity>());
							mFirstListView.setVisibility(View.GONE);
							mFirstTxtNodata.setVisibility(View.VISIBLE);
						}
						// Advancing only when more pages exist keeps mPageNum equal to the next
						// page to request, which the staleness check above relies on.
						if (mHasNextPage) {
							mPageNum++;
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						Toast.makeText(SetmealListActivity.this, "数据返回错误",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Adds an NXHooldeView overlay to the window's decor view. It starts at the tapped view's
	 * window position and ends at the red dot's position, then startBeizerAnimation runs it.
	 */
	@Override
	public void addAction(View view) {

		NXHooldeView nxHooldeView = new NXHooldeView(this);
		int[] position = new int[2];
		view.getLocationInWindow(position);
		nxHooldeView.setStartPosition(new Point(position[0], position[1]));
		ViewGroup rootView = (ViewGroup) SetmealListActivity.this.getWindow()
				.getDecorView();
		rootView.addView(nxHooldeView);

		int[] endPosition = new int[2];
		mTxtRedDot.getLocationInWindow(endPosition);

		nxHooldeView.setEndPosition(new Point(endPosition[0], endPosition[1]));
		nxHooldeView.startBeizerAnimation();

	}

	public void onEventMainThread(UpdateSetmeaItemEvent event) {
		Commodity commodity = event.getCommodity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1001 from the detail screen carries the chosen commodity under "result". If the
		// selection already holds 10 or more items in total, the limit dialog is shown and the
		// result is dropped.
		if (requestCode == 1000 && resultCode == 1001) {
			Commodity commodity = data.getParcelableExtra("result");
			if (mSelectListDatas != null && mSelectListDatas.size() > 0) {
				int num = 0;
				for (Commodity select : mSelectListDatas) {
					num += select.getSelectNum();
				}
				if (num >= 10) {
					showLimitDialog();
					return;
				}
			}
			if (mStaggeredHomeAdapter == null) {
				mStaggeredHomeAdapter = new SetmealListAdapter(this,
						new ArrayList<Commodity>(), this);
			}
			// Updates the matching row in the main list, matched by pk, so that its count redraws.
			// A commodity that is not loaded there is ignored.
			mStaggeredHomeAdapter.addCommodityRefresh(commodity);

			// An existing entry is replaced at the same index to keep the panel order; a new one
			// is appended.
			if (isContain(commodity, mSelectListDatas)) {

				int pos = getPosition(commodity, mSelectListDatas);
				mSelectListDatas.remove(pos);
				mSelectListDatas.add(pos, commodity);

			} else {
				mSelectListDatas.add(commodity);
			}
			int mRedDotTotal = this.mRedDotTotal;
			int mMoneyTotal = this.mMoneyTotal;
			int num = 0;
			int moneyy = 0;
			// Recomputes both totals from the whole selection. For example, quantity 2 at amount
			// 150 plus quantity 1 at amount 300 gives num 3 and money 600.
			for (Commodity select : mSelectListDatas) {
				num += select.getSelectNum();
				if (select.getSelectNum() == 1) {
					moneyy += select.getAmount();
				} else if (select.getSelectNum() >= 2) {
					moneyy += (select.getAmount() * select.getSelectNum());
				}
			}
			this.mRedDotTotal = num;
			this.mMoneyTotal = moneyy;
			upadateNumDot(this.mRedDotTotal, this.mMoneyTotal);
		}
	}

	/**
	 * Matches by pk, so a different Commodity instance with the same pk counts as contained.
	 */
	private boolean isContain(Commodity commodity, List<Commodity> list) {
		boolean iscontain = false;
		for (Commodity select : list) {
			if (commodity.getPk() == select.getPk()) {
				iscontain = true;
				break;
			}
		}
		return iscontain;
	}

	/**
	 * Returns the index of the first pk match, or 0 when nothing matches, so callers check
	 * isContain first.
	 */
	private int getPosition(Commodity commodity, List<Commodity> list) {
		int position = 0;
		for (Commodity select : list) {
			if (commodity.getPk() == select.getPk()) {
				position = list.indexOf(select);
				break;
			}
		}
		return position;
	}

	/**
	 * Rows of the slide-up selection panel. Its plus and minus buttons change the same Commodity
	 * objects and the activity's totals, and after refreshData its mList is mSelectListDatas
	 * itself.
	 */
	public class SetmealSelectAdapter extends BaseAdapter {

		private Context mContext;
		private List<Commodity> mList;
		private int mSelection;

		public SetmealSelectAdapter(Context context, List<Commodity> list) {
			this.mContext = context;
			this.mList = list;
		}

		public void refreshData(List<Commodity> list) {
			this.mList = list;
			this.notifyDataSetChanged();
		}

		public void refreshItem(int selection) {
			mSelection = selection;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HolderView holder = null;
			// Inflates a row only when none can be reused and caches its views in a HolderView
			// tag.
			if (convertView == null) {
				holder = new HolderView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_4_setmeal_listpage_select, parent, false);
				holder.setmealTitle = (TextView) convertView
						.findViewById(R.id.txt_item_listpage_select_name);

				holder.txtNum = (TextView) convertView
						.findViewById(R.id.item_setmeal_listpage_txtnum);
				holder.imgReduce = (ImageView) convertView
						.findViewById(R.id.item_setmeal_listpage_reduce);
				holder.imgAdd = (ImageView) convertView
						.findViewById(R.id.item_setmeal_listpage_add);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			final Commodity commodity = mList.get(position);
			holder.setmealTitle.setText(commodity.getName());

			if (mSelection == position) {
			}
			final HolderView finalHolder = holder;

			// A quantity of 0 or less hides the minus button and the count; only the plus button
			// stays visible.
			if (commodity.getSelectNum() <= 0) {
				holder.imgReduce.setVisibility(View.INVISIBLE);

				holder.txtNum.setVisibility(View.INVISIBLE);
				holder.txtNum.setText("");
			} else {

				holder.imgReduce.setVisibility(View.VISIBLE);

				holder.txtNum.setVisibility(View.VISIBLE);
				holder.txtNum.setText(String.valueOf(commodity.getSelectNum()));
			}
			holder.imgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The total quantity is capped at 10. For example, at a total of 9 a tap
					// raises it to 10, and the next tap only shows the limit dialog. The totals
					// change before the item quantity does.
					if (mRedDotTotal >= 10) {
						showLimitDialog();
					} else {
						mRedDotTotal++;
						mMoneyTotal += commodity.getAmount();
						upadateNumDot(mRedDotTotal, mMoneyTotal);

						int selectNum = commodity.getSelectNum();
						if (++selectNum > 0) {
							finalHolder.txtNum.setVisibility(View.VISIBLE);
							finalHolder.imgReduce.setVisibility(View.VISIBLE);
							finalHolder.txtNum.setText(String
									.valueOf(selectNum));
							commodity.setSelectNum(selectNum);

							// Writes the commodity back into the selection and mirrors the new
							// count into the main list row through addCommodityRefresh.
							if (isContain(commodity, mSelectListDatas)) {
								getPosition(commodity, mSelectListDatas);
								mSelectListDatas.remove(position);
								mSelectListDatas.add(position, commodity);
								mStaggeredHomeAdapter
										.addCommodityRefresh(commodity);
							}
						}
					}
				}
			});
			holder.imgReduce.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lowers both totals and the item quantity. At 0 the entry leaves the
					// selection and the panel redraws; otherwise it goes back at the same index.
					// The main list row is updated either way.
					if (mRedDotTotal >= 0) {
						mRedDotTotal--;
						mMoneyTotal -= commodity.getAmount();
						upadateNumDot(mRedDotTotal, mMoneyTotal);

						int selectNum = commodity.getSelectNum();
						if (--selectNum <= 0) {
							finalHolder.txtNum.setVisibility(View.INVISIBLE);
							finalHolder.imgReduce.setVisibility(View.INVISIBLE);
						} else {
							finalHolder.txtNum.setText(String
									.valueOf(selectNum));
						}
						commodity.setSelectNum(selectNum);

						if (mSelectListDatas != null
								&& isContain(commodity, mSelectListDatas)) {
							int posi = getPosition(commodity, mSelectListDatas);
							mSelectListDatas.remove(posi);
							if (selectNum == 0) {
								notifyDataSetChanged();
							} else {
								mSelectListDatas.add(posi, commodity);
							}
							mStaggeredHomeAdapter.addCommodityRefresh(commodity);
						}
					}
				}
			});

			return convertView;
		}

		private boolean isContain(Commodity commodity, List<Commodity> list) {
			boolean iscontain = false;
			for (Commodity select : list) {
				if (commodity.getPk() == select.getPk()) {
					iscontain = true;
					break;
				}
			}
			return iscontain;
		}

		private int getPosition(Commodity commodity, List<Commodity> list) {
			int position = 0;
			for (Commodity select : list) {
				if (commodity.getPk() == select.getPk()) {
					position = list.indexOf(select);
					break;
				}
			}
			return position;
		}

		class HolderView {
			TextView setmealTitle;
			TextView txtNum;
			ImageView imgReduce;
			ImageView imgAdd;
		}

	}

	/**
	 * Rows of the main commodity list. The plus button also calls the FoodActionCallback so that
	 * the activity can animate the tap.
	 */
	public class SetmealListAdapter extends BaseAdapter {

		private Context mContext;
		private List<Commodity> mList;
		private FoodActionCallback callback;
		private int mSelection;

		public SetmealListAdapter(Context context, List<Commodity> list,
				FoodActionCallback callback) {
			this.mContext = context;
			this.mList = list;
			this.callback = callback;
		}

		public void refreshData(List<Commodity> list) {
			this.mList = list;
			this.notifyDataSetChanged();
		}

		/**
		 * Replaces the row that has the same pk and redraws. A commodity that is not in this list,
		 * for example one from another specialty, changes nothing.
		 */
		public void addCommodityRefresh(Commodity commodity) {
			if (isContain(commodity, mList)) {

				int position = getPosition(commodity, mList);
				mList.remove(position);
				mList.add(position, commodity);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Sets selectNum to 0 on every loaded row and redraws, so that no row still shows a count
		 * after the selection is cleared.
		 */
		public void resetListRefresh() {
			if (mList != null || mList.size() > 0) {
				for (Commodity commodity : mList) {
					commodity.setSelectNum(0);
				}
				this.notifyDataSetChanged();
			}
		}

		public void refreshItem(int selection) {
			mSelection = selection;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Commodity getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HolderView holder = null;
			if (convertView == null) {
				holder = new HolderView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_4_setmeal_listpage, parent, false);

				// 推荐商品
				holder.emptyLayout = convertView
						.findViewById(R.id.empty_layout);
				holder.qpgCommodityTitleLayout = convertView
						.findViewById(R.id.qpg_recommend_commodity_title_layout);
				holder.commodityLayout = convertView
						.findViewById(R.id.commodity_layout);
				holder.commodityPicImg = (ImageView) convertView
						.findViewById(R.id.commodity_pic_img);
				holder.commodityTitleView = (TextView) convertView
						.findViewById(R.id.commodity_title_tv);
				holder.commodityPriceView = (TextView) convertView
						.findViewById(R.id.commodity_price_tv);
				holder.commodityAwardView = (TextView) convertView
						.findViewById(R.id.commodity_recommend_award_tv);
				holder.couponView = (ImageView) convertView
						.findViewById(R.id.coupon_icon);
				holder.recommendLinear = (LinearLayout) convertView
						.findViewById(R.id.commodity_recommend_linear);
				holder.imgReduce = (LinearLayout) convertView
						.findViewById(R.id.item_setmeal_listpage_reduce);
				holder.imgAdd = (LinearLayout) convertView
						.findViewById(R.id.item_setmeal_listpage_add);
				holder.txtNum = (TextView) convertView
						.findViewById(R.id.item_setmeal_listpage_txtnum);

				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			final Commodity commodity = getItem(position);
			// Shows the first carousel picture, using the default drawable both as the placeholder
			// and when there are no pictures.
			if (commodity.getCarouselPicUrls().size() > 0) {
				ImageManager.imageLoaderNoUrlMap((String) commodity
						.getCarouselPicUrls().get(0),
						holder.commodityPicImg,
						R.drawable.default_points_mall);
			} else {
				holder.commodityPicImg
						.setImageResource(R.drawable.default_points_mall);
			}
			holder.commodityTitleView.setText(commodity.getName());
			holder.commodityPriceView.setText(ResUtil.getStringRes(
					R.string.platform_price_how_much_yuan,
					MathUtil.keepTwoDecimals(commodity.getAmount())));

			// The recommendation area is hidden when the doctor's membership level is NON.
			if (DoctorProfile.MembershipLavel.NON.equals(DoctorProfile.getInstance()
					.getMembershipLevel())) {
				holder.recommendLinear.setVisibility(View.GONE);
			} else {
				holder.recommendLinear.setVisibility(View.VISIBLE);
			}
			// The award text shows getRewardAmount() divided by 10.
			holder.commodityAwardView.setText(ResUtil.getStringRes(
					R.string.how_many_ge,
					(commodity.getRewardAmount() / 10)));
			final HolderView finalHolder = holder;

			if (commodity.getSelectNum() <= 0) {
				holder.imgReduce.setVisibility(View.INVISIBLE);

				holder.txtNum.setVisibility(View.INVISIBLE);
				holder.txtNum.setText("");
			} else {
				holder.imgReduce.setVisibility(View.VISIBLE);

				holder.txtNum.setVisibility(View.VISIBLE);
				holder.txtNum.setText(String.valueOf(commodity.getSelectNum()));
			}
			holder.imgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same cap and total updates as the panel's plus button, but a commodity not
					// yet selected is appended to the selection. The animation callback runs after
					// each add that passes the cap check.
					if (mRedDotTotal >= 10) {
						showLimitDialog();
					} else {
						mRedDotTotal++;
						mMoneyTotal += commodity.getAmount();
						upadateNumDot(mRedDotTotal, mMoneyTotal);

						int selectNum = commodity.getSelectNum();
						if (++selectNum > 0) {
							finalHolder.txtNum.setVisibility(View.VISIBLE);
							finalHolder.imgReduce.setVisibility(View.VISIBLE);
							finalHolder.txtNum.setText(String
									.valueOf(selectNum));
							commodity.setSelectNum(selectNum);

							// Putting the commodity back at its own index keeps the row order
							// unchanged.
							int pos = mList.indexOf(commodity);
							mList.remove(pos);
							mList.add(pos, commodity);

							if (isContain(commodity, mSelectListDatas)) {
								int positi = getPosition(commodity,
										mSelectListDatas);
								mSelectListDatas.remove(positi);

								mSelectListDatas.add(positi, commodity);
							} else {
								mSelectListDatas.add(commodity);
							}

						}
						if (callback != null) {
							callback.addAction(v);
						}
					}
				}
			});
			holder.imgReduce.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors the panel's minus button. The row keeps its place in mList, and the
					// selection entry is dropped only when the quantity reaches 0.
					if (mRedDotTotal >= 0) {
						mRedDotTotal--;
						mMoneyTotal -= commodity.getAmount();
						upadateNumDot(mRedDotTotal, mMoneyTotal);

						int selectNum = commodity.getSelectNum();
						if (--selectNum <= 0) {
							finalHolder.txtNum.setVisibility(View.INVISIBLE);
							finalHolder.imgReduce.setVisibility(View.INVISIBLE);
						} else {
							finalHolder.txtNum.setText(String
									.valueOf(selectNum));
						}
						commodity.setSelectNum(selectNum);
						int pos = mList.indexOf(commodity);
						mList.remove(pos);
						mList.add(pos, commodity);
						if (mSelectListDatas != null
								&& isContain(commodity, mSelectListDatas)) {
							int positi = getPosition(commodity,
									mSelectListDatas);
							mSelectListDatas.remove(positi);

							if (selectNum != 0) {//如果数量减少到0则不添加集合。
								mSelectListDatas.add(positi, commodity);
							}

						}
					}
				}
			});
			return convertView;
		}

		private boolean isContain(Commodity commodity, List<Commodity> list) {
			boolean iscontain = false;
			for (Commodity select : list) {
				if (commodity.getPk() == select.getPk()) {
					iscontain = true;
					break;
				}
			}
			return iscontain;
		}

		private int getPosition(Commodity commodity, List<Commodity> list) {
			int position = 0;
			for (Commodity select : list) {
				if (commodity.getPk() == select.getPk()) {
					position = list.indexOf(select);
					break;
				}
			}
			return position;
		}

		/**
		 * Caches the row's views so that a recycled row skips the findViewById lookups.
		 */
		class HolderView {

			// 推荐商品
			View emptyLayout;
			View qpgCommodityTitleLayout;
			View commodityLayout;
			ImageView commodityPicImg;
			TextView commodityTitleView;
			TextView commodityPriceView;
			TextView commodityAwardView;
			ImageView couponView;
			LinearLayout recommendLinear;
			TextView txtNum;
			LinearLayout imgReduce;
			LinearLayout imgAdd;
		}

	}

}
