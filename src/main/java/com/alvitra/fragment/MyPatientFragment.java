/*
 * Shows a doctor's patient list, grouped into titled sections from the local follower store, with
 * an optional summary row for virtual patients at the top. mArray holds JSON objects keyed by
 * "pk", taken either from the local repository (no tag filter) or from the server's tag filter
 * endpoint. bindData turns mArray into the adapter rows and sets the activity title with the
 * count. Typing in the search box skips mArray and lists keyword matches from the repository
 * directly. In "mdt" mode the right-hand action opens an add-patient screen and a patient tap
 * returns that patient by event; otherwise the action opens a tag-filter popup and a tap opens
 * patient details.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AddPatient4MDTActivity;
import com.alvitra.activity.MyPatientTagsActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.GetNewPatientEvent;
import com.alvitra.event.SelectedPatientNameEvent;
import com.alvitra.event.UpdatePatientListEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.PatientIOAgent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Tag;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPatientFragment extends BaseListFragment implements
		MenuItem.OnMenuItemClickListener {

	/**
	 * Passed with the tags JSON to the Tag constructor in getTags.
	 */
	public static final String MY_PATIENT_FRAGMENT = "MY_PATIENT_FRAGMENT";

	/**
	 * Objects carrying a "pk" field; replaced by getAllMyFans or getFansByTagPk and reduced in
	 * bindData to entries with a non-zero pk.
	 */
	JSONArray mArray;

	/**
	 * Rows of the main list: section titles, patient rows and the virtual summary row, all rebuilt
	 * by bindData or the search watcher.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	/**
	 * Rows of the tag popup, filled by bindTagFilterData once the tag request succeeds.
	 */
	ComplexListItemCollection<GenericListItem> mTagsItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mTagsAdapter = new GenericListAdapter(mTagsItems);

	/**
	 * Set in onCreateContextMenu and read in onMenuItemClick, so the delete acts on the row that
	 * was long-pressed.
	 */
	Follower mCurrentFollower;
	int mCurrentPosition;
	String mFromType;
	/**
	 * Set by UpdatePatientListEvent so the next bindData only notifies the existing adapter;
	 * bindData clears it again.
	 */
	boolean isPartialRefresh;
	/**
	 * A filter pk of 0 means all patients; mTagFilterList holds the tag list parsed from the
	 * server.
	 */
	Tag mTagFilter, mTagFilterList;
	TextView mRightTextView;

	PopupWindow mPop;
	ListView tagListView;
	View view;
	EditText mSearchEdit;
	ImageView mSearchClear;
	View emptyView;

	/**
	 * Section key to followers, as grouped by the repository; each key's title comes from
	 * getTitleByKey and insertion order sets the section order.
	 */
	LinkedHashMap<Integer, List<Follower>> patientsLinkedHashMap = new LinkedHashMap<Integer, List<Follower>>();

	/**
	 * The pks bound by the last bindData; handed to the virtual patient screen through the
	 * application session.
	 */
	ArrayList<Long> patientPks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set by the caller; the value "mdt" switches the title, the right
		// button, the tap action and the context menu.
		mFromType = getArguments().getString("from_type", "");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fans_grid_layout, null);
		emptyView = view.findViewById(android.R.id.empty);
		// The right button belongs to the hosting activity's layout, not to this fragment's view.
		mRightTextView = (TextView) getActivity().findViewById(R.id.right);
		mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
		mSearchClear = (ImageView) view.findViewById(R.id.search_clear);
		ThemeUtil.applyTheme(view);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setEmptyView(emptyView);
		initActionBar();
		// getMyFans and bindData read mTagFilter.getPk(), so a default Tag is ensured before any
		// binding.
		if (mTagFilter == null) {
			mTagFilter = new Tag();
		}
		mSearchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchEdit.setText("");
				bindData();
			}
		});
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String keywords = s.toString();
				// Search results include virtual patients and carry no section titles; clearing
				// the text rebinds from the last mArray instead of querying again.
				if (StringUtil.isNotBlank(keywords)) {
					mSearchClear.setVisibility(View.VISIBLE);
					List<Follower> patientList = FollowerRepository
							.getPatientsByKeywordVirtualIncluded(keywords);

					mItems.clear();
					for (Follower follower : patientList) {
						mItems.addItem(new PatientListItem(follower));
					}
					getListView().setAdapter(mAdapter);
				} else {
					mSearchClear.setVisibility(View.GONE);
					bindData();
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mRightTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ("mdt".equals(mFromType)) {
					Intent intent = new Intent(getActivity(),
							AddPatient4MDTActivity.class);
					startActivity(intent);
				} else {
					// A second tap on the button while the popup is open only closes it.
					if (mPop != null && mPop.isShowing()) {
						mPop.dismiss();
						return;
					}
					View layout = SystemServiceUtil.getLayoutInflater()
							.inflate(R.layout.pop_tag_list, null);
					tagListView = (ListView) layout
							.findViewById(R.id.tag_list_view);
					View footView = SystemServiceUtil.getLayoutInflater()
							.inflate(R.layout.pop_tag_list_foot, null);
					tagListView.addFooterView(footView);
					tagListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> adapterView,
										View view, final int position, long l) {
									// the footer row sits right after the tags and opens tag editing
									if (position == mTagsItems.count()) {
										mPop.dismiss();
										MobclickAgent.onEvent(myHandler.activity,
												"My_Patient_Filter_Edit");
										Intent intent = new Intent(
												getActivity(),
												MyPatientTagsActivity.class);
										startActivityForResult(intent, 100);
									} else {
										// Every other row is a tag; selecting it reloads the list
										// for that tag, and the first row is logged as "all".
										mTagFilter = (Tag) mTagsItems.getItem(
												position).getData();
										getMyFans();
										mPop.dismiss();

										Map<String, String> logParams = new HashMap<String, String>();
										if (position == 0) {
											logParams.put("tag", "all");
										} else {
											logParams.put("tag",
													mTagFilter.getName());
										}
										MobclickAgent.onEvent(myHandler.activity,
												"My_Patient_Filter_Choose",
												logParams);

									}
								}
							});
					// tagListView must be assigned before this request, because its success
					// callback sets the adapter on it; the popup is shown right away and fills in
					// when the tags arrive.
					getTags();

					mPop = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT, true);
					// Older platform versions only dismiss a PopupWindow on outside touch or back
					// when it has a background drawable.
					mPop.setBackgroundDrawable(new ColorDrawable());
					mPop.setOutsideTouchable(false);
					mPop.setAnimationStyle(R.style.pop_right);
					mPop.showAsDropDown(mRightTextView, 0, 0);
				}
			}
		});
		registerForContextMenu(getListView());
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The local list is bound first, then initData asks the server for followers and rebinds
		// only if any come back.
		getMyFans();
		initData();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mRightTextView, true);
		KeyboardHideManager.addClickableView(mSearchClear, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the soft keyboard opened by the search box, using the search field's window
		// token.
		SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
	}

	private void getTags() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%s/tags/",
								DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					public void success(JSONObject json) {
						mTagFilterList = new Tag(json,
								MyPatientFragment.MY_PATIENT_FRAGMENT);
						bindTagFilterData();
					};
				});
	}

	/**
	 * On success the follower and its "pat_" conversation are removed locally, then the row at the
	 * captured position is dropped from the list.
	 */
	private void deletePatient(final long patientPk, final int position) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/followers/%d/delete/",
								DoctorProfile.getPK(), patientPk))
				.doPost(new KKHIOAgent() {
					public void success(JSONObject json) {
						FollowerRepository.deleteFollowerWithId(patientPk);
						ConversationRepository.deleteConversationWithChatId("pat_"
								+ patientPk, false);
						// The position was captured at long-press time, so it matches only while
						// mItems has not been rebuilt in the meantime.
						mItems.removeItem(position);
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Uses tagListView, which exists only after the popup has been opened; UpdatePatientListEvent
	 * calls getTags only while the popup is showing.
	 */
	private void bindTagFilterData() {
		mTagsItems.clear();
		for (Tag tag : mTagFilterList.getList()) {
			mTagsItems.addItem(new TagItem(tag));
		}
		tagListView.setAdapter(mTagsAdapter);
	}

	private void loadFollowerList() {
		PatientIOAgent agent = new PatientIOAgent(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				// Rebinds from the local store only when the server returned at least one
				// follower.
				if (json.optJSONArray("follower_list")
						.length() > 0) {
					getMyFans();
				}
			}
		});
		agent.get();
	}

	private void initData() {
		loadFollowerList();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MobclickAgent.onEvent(myHandler.activity, "My_Patient_List_Select");
		// Rows carrying String data are not patients and ignore taps.
		if (mItems.getItem(position).getData() instanceof String)
			return;
		Follower patient = (Follower) mItems.getItem(position).getData();
		// A null id marks the virtual summary row built in bindData; it opens the virtual patient
		// list with the current pks and the virtual count.
		if (patient.getId() == null) {
			SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
			MyVirtualPatientFragment fragment = new MyVirtualPatientFragment();
			Bundle args = new Bundle();
			MyApplication.getInstance().session.put("patient_pks", patientPks);
			args.putInt("virtual_count", patient.getVirtualCount());
			args.putString("from_type", mFromType);
			fragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.replace(R.id.main, fragment).addToBackStack(null).commit();
		} else {
			// In "mdt" mode the chosen patient is sent back as an event and the picking activity
			// closes.
			if ("mdt".equals(mFromType)) {
				eventBus.post(new SelectedPatientNameEvent(patient.getId(),
						patient.getName()));
				getActivity().finish();
			} else {
				Intent intent = new Intent(getActivity(),
						PatientDetailActivity.class);
				intent.putExtra("PATIENT_PK", patient.getId());
				startActivity(intent);
			}
		}
	}

	private void initActionBar() {
		if ("mdt".equals(mFromType)) {
			getActivity().setTitle("选择患者");
		} else {
			getActivity().setTitle(R.string.patients);
		}
		ImageView leftText = (ImageView) getActivity().findViewById(R.id.left);
		leftText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
				getActivity().finish();
			}
		});
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setEnabled(true);
		if ("mdt".equals(mFromType)) {
			mRightTextView.setText("添加患者");
		} else {
			mRightTextView.setText(R.string.tag_filter);
		}
		mRightTextView.setTextColor(ResUtil.getResources().getColor(
				R.color.apple_green));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		if (mItems.getItem(position).getData() instanceof String)
			return;
		Follower patient = (Follower) mItems.getItem(position).getData();
		// No delete option in "mdt" mode, for the virtual summary row, or for id 0.
		if ("mdt".equals(mFromType)
				|| patient.getId() == null
				|| patient.getId() == 0)
			return;
		mCurrentPosition = position;
		mCurrentFollower = patient;
		addMenuItem(menu, ResUtil.getStringRes(R.string.menu_delete), 0);
	}

	private void addMenuItem(ContextMenu menu, final String itemName,
			final int itemPosition) {
		// The menu id is itemPosition + 1, so the delete item added with position 0 has id 1,
		// which onMenuItemClick handles.
		menu.add(0, itemPosition + 1, itemPosition + 1, itemName)
				.setOnMenuItemClickListener(this);
	}

	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			deletePatient(mCurrentFollower.getId(), mCurrentPosition);
			break;
		default:
			break;
		}
		// Returning false lets the normal menu dispatch continue after the delete is started.
		return false;
	}

	/**
	 * With no tag selected the list is built synchronously from the local store; a tag filter goes
	 * through the server and binds in the callback.
	 */
	private void getMyFans() {
		if (mTagFilter == null) {
			mTagFilter = new Tag();
		}
		if (mTagFilter.getPk() == 0) {
			getAllMyFans();
		} else {
			getFansByTagPk(mTagFilter.getPk());
		}
	}

	private void getAllMyFans() {
		mArray = FollowerRepository.getAllPatientsPK();
		bindData();
	}

	private void bindData() {

		// Callbacks can arrive after the fragment is detached; with no activity from either source
		// nothing is bound.
		Activity activity = myHandler.activity;
		if (activity == null) {
			activity = getActivity();
		}
		if (activity == null) {
			return;
		}

		if (mArray == null) {
			mArray = new JSONArray();
		}

		// optLong returns 0 for a missing pk, so such entries are dropped too; [{pk:5},{pk:0},{}]
		// becomes [{pk:5}] and the title shows a count of 1.
		JSONArray tmpArray = new JSONArray();
		for (int i = 0; i < mArray.length(); i++) {
			if (mArray.optJSONObject(i).optLong("pk") != 0) {
				tmpArray.put(mArray.optJSONObject(i));
			}
		}
		mArray = tmpArray;

		int allPatientCount = mArray.length();
		// The title shows the count, for example the patients string followed by "(3)", or the tag
		// name with its count when filtered.
		if (0 == mTagFilter.getPk()) {
			activity.setTitle(ResUtil.getStringRes(R.string.patients) + "("
					+ allPatientCount + ")");
		} else {
			activity.setTitle(mTagFilter.getName() + "(" + allPatientCount
					+ ")");
		}

		patientPks = new ArrayList<Long>();
		for (int i = 0; i < allPatientCount; i++) {
			JSONObject obj = mArray.optJSONObject(i);
			patientPks.add(obj.optLong("pk"));

		}

		// With no pks the list is emptied and the empty view appears.
		if (patientPks.isEmpty()) {
			mItems.clear();
			setListAdapter(mAdapter);
		} else {
			mItems.clear();
			List<Follower> patientList = FollowerRepository
					.getPatientsByVirtual(false, patientPks);
			patientsLinkedHashMap = FollowerRepository
					.getPatientLinkedHashMap(patientList);

			Follower mPatient = new Follower();
			mPatient.setAlias(ResUtil.getStringRes(R.string.virtual_patient));
			// Pks with no non-virtual record are counted as virtual: 10 pks with 7 followers
			// returned gives a summary row for 3.
			int mVirtualCount = allPatientCount - patientList.size();
			mPatient.setVirtualCount(mVirtualCount);

			if(mVirtualCount != 0) {
				mItems.addItem(new PatientListItem(mPatient));
			}

			// Each section contributes a title row followed by its followers.
			for (int key : patientsLinkedHashMap.keySet()) {
				String title = FollowerRepository.getTitleByKey(key);
				List<Follower> objInKey = patientsLinkedHashMap.get(key);
				mItems.addItem(new TagAddPatientFragment.DateItem(title));
				for (Follower p : objInKey) {
					mItems.addItem(new PatientListItem(p));
				}
			}

			// A partial refresh keeps the current adapter and scroll position; otherwise the
			// adapter is set again.
			if (isPartialRefresh) {
				mAdapter.notifyDataSetChanged();
				isPartialRefresh = false;
			} else {
				setListAdapter(mAdapter);
			}
		}
	}

	/**
	 * The list's toString is sent as the parameter, so pk 12 goes out as "[12]".
	 */
	private void getFansByTagPk(long pk) {
		List<Long> tagList = new ArrayList<Long>();
		tagList.add(pk);
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/tags/filter_patients/",
								DoctorProfile.getPK()))
				.addParameter("tags_pk_list", tagList.toString())
				.doGet(new KKHIOAgent() {
					public void success(JSONObject json) {
						mArray = json.optJSONArray("objects");
						bindData();
					};
				});
	}

	/**
	 * A row for one follower, or for the virtual summary row when the follower has no id, in which
	 * case it shows the alias with the virtual count and a chevron.
	 */
	public static class PatientListItem extends GenericListItem<Follower> {

		static final int LAYOUT = R.layout.fans_list_cell;

		public PatientListItem(Follower patientDetail) {
			super(patientDetail, R.layout.fans_list_cell, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Follower patientDetail = getData();

			TextView nameText = (TextView) view
					.findViewById(R.id.patient_name);
			TextView regionText = (TextView) view
					.findViewById(R.id.region_show);
			ImageView badgeView = (ImageView) view.findViewById(R.id.badge_img);

			// Layouts without the name or region views are left as they are.
			if (nameText == null || regionText == null)
				return;
			regionText.setVisibility(View.GONE);
			if (StringUtil.isNotBlank(patientDetail.getRegion())) {
				regionText.setVisibility(View.VISIBLE);
				regionText.setText(patientDetail.getRegion());
			}

			ImageView imageView = (ImageView) view
					.findViewById(R.id.patient_avatar);
			// The fee badge appears only for charged patients; a charge amount of 0 selects the
			// free badge.
			if (patientDetail.getIsCharge() != null && patientDetail.getIsCharge()) {
				badgeView.setVisibility(View.VISIBLE);

				if (patientDetail.getChargeAmount() == 0) {
					badgeView.setImageResource(R.drawable.badge_fee_free);
				} else {
					badgeView.setImageResource(R.drawable.badge_fee_special);
				}
			}

			if (patientDetail.getId() == null) {
				view.findViewById(R.id.next_show).setVisibility(View.VISIBLE);
				nameText.setText(String.format("%s（%d人）",
						patientDetail.getAlias(), patientDetail.getVirtualCount()));
				ImageManager.imageLoader(patientDetail.getPicUrl(), imageView, R.drawable.strange_pt);
			} else {
				view.findViewById(R.id.next_show).setVisibility(View.GONE);
				nameText.setText(patientDetail.getAlias());
				ImageManager.imageLoader(patientDetail.getPicUrl(), imageView,
						BitmapUtil.createCircularImageByName(patientDetail.getAlias(), imageView));
			}
		}
	}

	/**
	 * A popup row for one tag; the tag matching the current filter is drawn in green and the
	 * others in white.
	 */
	private class TagItem extends GenericListItem<Tag> {

		static final int LAYOUT = R.layout.tag_filter_item;

		public TagItem(Tag tag) {
			super(tag, R.layout.tag_filter_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		public void prepareView(View view) {
			super.prepareView(view);

			Tag tag = (Tag) getData();

			TextView nameView = (TextView) view.findViewById(R.id.name);
			if (mTagFilter.getPk() == tag.getPk()) {
				nameView.setTextColor(ResUtil.getResources().getColor(
						R.color.apple_green));
			} else {
				nameView.setTextColor(Color.WHITE);
			}

			String name;
			// Names longer than five characters are cut to four plus "...", so a seven-character
			// name shows four characters and "...", and a five-character name is kept whole.
			if (tag.getName() != null && tag.getName().length() > 5) {
				name = tag.getName().substring(0, 4) + "...";
			} else {
				name = tag.getName();
			}

			// Only tags with a non-zero pk show a patient count; the pk 0 tag shows its full name
			// alone.
			if (getData().getPk() != 0) {
				nameView.setText(String.format(
						ResUtil.getStringRes(R.string.tag_name_and_count),
						name, tag.getPatientsCount()));
			} else {
				nameView.setText(tag.getName());
			}
		}
	}

	/**
	 * While the popup is open only the tag counts are refreshed; otherwise the list is reloaded
	 * and bound in place.
	 */
	public void onEvent(UpdatePatientListEvent event) {
		if (mPop != null && mPop.isShowing()) {
			getTags();
		} else {
			isPartialRefresh = true;
			getMyFans();
		}
	}

	public void onEvent(GetNewPatientEvent event) {
		getNewPatient();
	}

	/**
	 * Unlike loadFollowerList, the list is rebound after every successful fetch, whether or not it
	 * returned followers.
	 */
	private void getNewPatient() {
		PatientIOAgent agent = new PatientIOAgent(new KKHIOAgent(){
			@Override
			public void success(JSONObject json) {
				getMyFans();
			}
		});
		agent.get();

	}

	/**
	 * Runs loadFollowerList on a thread from its own cached pool when run is called; onPostExecute
	 * adds nothing.
	 */
	private class LoadFollowerListTask extends AsyncTask<Void, Void, Void> {

		ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
		@Override
		protected Void doInBackground(Void... params) {
			loadFollowerList();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}

		public void run() {
			executeOnExecutor(FULL_TASK_EXECUTOR);
		}
	}

}
