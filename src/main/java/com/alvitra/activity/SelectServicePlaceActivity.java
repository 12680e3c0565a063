/*
 * Shows a doctor's service places, loaded from the server, so one can be chosen for a time slot or
 * several deleted. The place whose pk is 0 goes into a fixed header row, the others into mItems,
 * and an entry built from a default ServicePlace is appended at the end. In normal mode, tapping a
 * place posts an UpdateTimesLotEvent for it and closes the screen. The right action-bar button
 * toggles mIsEditMode, which both the click handler and PlaceItem.prepareView read to decide
 * whether rows select for return or toggle for deletion.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.DeleteServicePlaceEvent;
import com.alvitra.event.UpdateServicePlaceEvent;
import com.alvitra.event.UpdateTimesLotEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ServicePlace;
import com.alvitra.model.TimesLot;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 医生选择执业点页面 */
public class SelectServicePlaceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra holding the pk of the place already chosen. When it is absent, the default 0
	 * makes the header row carry the tick.
	 */
	public static final String ARG_PLACE_PK = "arg_place_pk";

	/** 界面相关 */
	// 是否为编辑模式
	boolean mIsEditMode = false;

	// 右上角
	TextView mRightView;

	// 第一项
	TextView mFirstAddressView;
	View mFirstTickImg;
	View mTopLayout;

	// 列表
	ListView mListView;
	/**
	 * Backs mAdapter. After each load, its last entry is the appended placeholder, so its count is
	 * one more than the real places.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/** 数据相关 */

	// 用来拼TimesLot的数据
	String mTimeLotDesc;
	String mCategoryDesc;
	/**
	 * Compared against each row's pk in prepareView to decide which normal-mode row shows the
	 * tick.
	 */
	long mCurrentPlacePk;

	// 第一项ServicePlace
	ServicePlace mFirstPlace;

	PlaceItem mCurrentPlaceItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_select_service_place);
		// initData must run before initViews, because initViews reads mCurrentPlacePk to set the
		// header tick. The views must exist before the request, whose callback writes to
		// mRightView and mListView.
		initData();
		initActionBar();
		initViews();
		getDoctorServicePlaces();
	}

	private void initData() {
		mTimeLotDesc = getIntent().getStringExtra("timesLot_desc");
		mCategoryDesc = getIntent().getStringExtra("category_desc");
		mCurrentPlacePk = getIntent().getLongExtra(ARG_PLACE_PK, 0);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("执业点");
		mRightView = (TextView) findViewById(R.id.right);
		mRightView.setText("编辑");
		mRightView.setVisibility(View.GONE);
		mRightView.setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.list);
		View header = getLayoutInflater().inflate(R.layout.header_4_select_service_address, null);
		header.findViewById(R.id.first_item_ll).setOnClickListener(this);
		mFirstAddressView = (TextView) header.findViewById(R.id.address_tv);
		mFirstTickImg = header.findViewById(R.id.tick_img);
		mTopLayout = header.findViewById(R.id.top_layout);
		// 已选中执业点PK
		if (mCurrentPlacePk == 0) {
			mFirstTickImg.setVisibility(View.VISIBLE);
		} else {
			mFirstTickImg.setVisibility(View.GONE);
		}
		mListView.addHeaderView(header);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the header, so list positions are shifted by one against mItems;
				// for example, pos 3 reads mItems item 2.
				if (pos > 0) {
					ServicePlace place = (ServicePlace) mItems.getItem(pos - 1).getData();
					// 要新增执业点
					if ("ADD".equals(place.getType())) {
						Intent intent = new Intent(SelectServicePlaceActivity.this, AddServicePlaceActivity.class);
						startActivity(intent);
					} else {
						// 非编辑模式，选中执业点返回
						if (!mIsEditMode) {
							// Builds the slot from the place's pk and names plus the descriptions
							// passed in the intent; the same construction is used for the header
							// row in onClick.
							TimesLot timesLot = new TimesLot(place.getPk(), mTimeLotDesc, true, mCategoryDesc,
									place.getHospitalName(), place.getDepartmentName());
							eventBus.post(new UpdateTimesLotEvent(timesLot));
							SelectServicePlaceActivity.this.finish();
						}
						// 编辑模式 点击执业点编辑
						else {
							// Only flips the flag; nothing is deleted until the right button is
							// pressed again and the dialog is confirmed.
							place.setSelect(place.isSelect() ? false : true);
							checkRight();
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

		});
	}

	/**
	 * Labels the right button "删除" as soon as any entry is selected, otherwise "取消". Pressing it
	 * while it shows "取消" just leaves edit mode through delete().
	 */
	private void checkRight() {
		for (int i = 0; i < mItems.count(); i++) {
			ServicePlace place = (ServicePlace) mItems.getItem(i).getData();
			if (place.isSelect()) {
				mRightView.setText("删除");
				return;
			}
		}
		mRightView.setText("取消");
	}

	/** 删除逻辑 */
	private void delete() {
		ArrayList<PlaceItem> deletes = new ArrayList<PlaceItem>();
		for (int i = 0; i < mItems.count(); i++) {
			ServicePlace place = (ServicePlace) mItems.getItem(i).getData();
			if (place.isSelect()) {
				deletes.add((PlaceItem) mItems.getItem(i));
			}
		}
		// With nothing selected, edit mode ends without a dialog: the header is shown again and
		// the button is reset.
		if (deletes.size() > 0) {
			showAlertDialog(deletes);
		} else {
			mTopLayout.setVisibility(View.VISIBLE);
			mRightView.setText("编辑");
			if (mItems.count() > 0) {
				mRightView.setVisibility(View.VISIBLE);
			} else {
				mRightView.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// Entering edit mode hides the header, so only list rows can be toggled. Leaving it
			// always goes through delete(), which either asks for confirmation or restores the
			// normal layout.
			mIsEditMode = mIsEditMode ? false : true;
			if (mIsEditMode) {
				mTopLayout.setVisibility(View.GONE);
				mRightView.setText("取消");
				mAdapter.notifyDataSetChanged();
			} else {
				delete();
			}
			break;
		case R.id.first_item_ll:
			// Stays null until a load returns a place with pk 0, so header taps before then do
			// nothing.
			if (mFirstPlace == null) {
				break;
			}
			TimesLot timesLot = new TimesLot(mFirstPlace.getPk(), mTimeLotDesc, true, mCategoryDesc,
					mFirstPlace.getHospitalName(), mFirstPlace.getDepartmentName());
			eventBus.post(new UpdateTimesLotEvent(timesLot));
			finish();
			break;
		}
	}

	/** 弹出是否删除执业点的alert */
	private void showAlertDialog(final ArrayList<PlaceItem> deletes) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage("该执业点可能已设置加号时间，是否继续删除");
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each item is removed from the list at once and one delete request is sent per
				// place. The list is updated without waiting for any server reply.
				for (int i = 0; i < deletes.size(); i++) {
					mItems.removeItem(deletes.get(i));
					postDoctorDeleteServicePlace(deletes.get(i).getData().getPk());
				}
				mTopLayout.setVisibility(View.VISIBLE);
				mRightView.setText("编辑");
				if (mItems.count() > 0) {
					mRightView.setVisibility(View.VISIBLE);
				} else {
					mRightView.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
		alert.setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	/** 获取执业点列表的网络请求 */
	private void getDoctorServicePlaces() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/services/appointment/places/",
				DoctorProfile.getPK()));
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject rspJson) {
				// Missing or empty "objects" leaves only the placeholder. Every pk-0 entry
				// overwrites mFirstPlace, so the last one wins. For pks 0, 5, 7 the header shows
				// place 0 and the list shows 5, 7 and the placeholder.
				JSONArray array = rspJson.optJSONArray("objects");
				mItems.clear();
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						ServicePlace place = new ServicePlace(array.optJSONObject(i));
						if (place.getPk() != 0) {
							mItems.addItem(new PlaceItem(place));
						} else {
							mFirstPlace = place;
							mFirstAddressView.setText(place.getHospitalName() + " " + place.getDepartmentName());
						}
					}
				}
				// Checked before the placeholder is appended, so the button appears only when at
				// least one real place exists.
				if (mItems.count() > 0) {
					mRightView.setVisibility(View.VISIBLE);
				} else {
					mRightView.setVisibility(View.GONE);
				}
				// 最后新增执业点
				mItems.addItem(new PlaceItem(new ServicePlace()));
				// Reattached on every load, so a reload triggered by an event rebinds the list
				// from scratch.
				mListView.setAdapter(mAdapter);
			}
		});
	}

	/** 删除执业点的网络请求 */
	private void postDoctorDeleteServicePlace(long pk) {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/services/appointment/places/%d/delete/", DoctorProfile.getPK(), pk));
		client.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject rspJson) {
				// Runs once for each successful delete request, so deleting several places posts
				// several events.
				eventBus.post(new DeleteServicePlaceEvent());
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/** 数据对象 */
	public class PlaceItem extends GenericListItem<ServicePlace> {

		/**
		 * Used for both real places and the placeholder; prepareView picks which sub-layout is
		 * visible.
		 */
		static final int LAYOUT = R.layout.item_4_service_place;

		public PlaceItem(ServicePlace serPlace) {
			super(serPlace, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View v) {
			super.prepareView(v);
			ServicePlace place = this.getData();
			ViewHolder holder = null;
			if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) v.getTag();
			} else {
				holder = new ViewHolder(v);
			}

			// Both sub-layouts are hidden first, because a recycled view may still show the other
			// row type.
			holder.itemLayout.setVisibility(View.GONE);
			holder.addLayout.setVisibility(View.GONE);

			// The add row is hidden in edit mode. In normal mode, only the place matching
			// mCurrentPlacePk gets the tick_options image. In edit mode, every real row shows a
			// state_ok or radio_btn image according to its selection.
			if ("ADD".equals(place.getType())) {
				if (!mIsEditMode)
					holder.addLayout.setVisibility(View.VISIBLE);
			} else {
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.placeView.setText(place.getHospitalName() + " " + place.getDepartmentName());
				if (mIsEditMode) {
					holder.tickView.setVisibility(View.VISIBLE);
					if (place.isSelect()) {
						holder.tickView.setImageResource(R.drawable.state_ok);
					} else {
						holder.tickView.setImageResource(R.drawable.radio_btn);
					}
				} else {
					if (mCurrentPlacePk == place.getPk()) {
						holder.tickView.setVisibility(View.VISIBLE);
						holder.tickView.setImageResource(R.drawable.tick_options);
					} else {
						holder.tickView.setVisibility(View.GONE);
					}
				}
			}

		}

		class ViewHolder {

			View itemLayout;
			View addLayout;
			TextView placeView;
			ImageView tickView;

			/**
			 * Stores itself as the view's tag, so later prepareView calls on the same recycled
			 * view reuse these lookups.
			 */
			public ViewHolder(View v) {
				itemLayout = v.findViewById(R.id.item_layout);
				addLayout = v.findViewById(R.id.add_layout);
				placeView = (TextView) v.findViewById(R.id.place_tv);
				tickView = (ImageView) v.findViewById(R.id.tick_img);
				v.setTag(this);
			}
		}
	}

	/** 处理event */
	public void onEvent(UpdateServicePlaceEvent event) {
		// Reloads the whole list, which clears mItems, re-reads the header place and appends a new
		// placeholder.
		getDoctorServicePlaces();
	}
}
