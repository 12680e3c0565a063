/*
 * Lets the user pick patients to add to a tag, then posts the chosen patient ids to the server.
 * The main list shows an import entry first, then patients grouped under date headers. Typing in
 * the search box swaps the main list for a keyword-filtered list. The selection is held in two
 * parallel lists, ids and Follower objects, mirrored by a horizontal preview strip, so each add or
 * remove touches all three at the same index. The selection passes to and from the virtual-patient
 * import screen through the application session map; onDestroy clears those session entries, and
 * the confirm button posts the ids.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.HorizontalListView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TagAddPatientFragment extends BaseListFragment {

	TextView mRightTextView;
	EditText mSearchEdit;
	HorizontalListView mPatientPreviewListView;
	ListView mSearchListView;
	
	GenericListAdapter mAdapter;
	/**
	 * Main list entries; index 0 is always the VirtualPatientItem added first in initData, which
	 * onListItemClick relies on to treat position 0 as the import entry.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mPreviewAdapter;
	ComplexListItemCollection<GenericListItem> mPreviewItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mSearchAdapter;
	ComplexListItemCollection<GenericListItem> mSearchItems = new ComplexListItemCollection<GenericListItem>();

	long mTagId;
	/**
	 * Ids already on the tag, read from the session in onCreate; rows with these ids get a
	 * distinct icon and ignore clicks, so the list must be in the session before this fragment is
	 * created.
	 */
	ArrayList<Long> mPatientIdsAlreadyExisting;
	/**
	 * Parallel to mPatients and mPreviewItems: index i in each refers to the same patient, because
	 * all three are appended and removed together.
	 */
	List<Long> mPatientIds;
	List<Follower> mPatients;
	
	/**
	 * Upper bound in pixels for the preview strip width: screen width minus 80dp, e.g. a 1080px
	 * screen at density 3 gives 1080 - 240 = 840.
	 */
	int maxWidth;
	LinearLayout.LayoutParams mLayoutParams;

	public TagAddPatientFragment() {
		super();
		// Adapters wrap the collections once, so later code only clears or edits the collections
		// and calls notifyDataSetChanged.
		mAdapter = new GenericListAdapter(mItems);
		mPreviewAdapter = new GenericListAdapter(mPreviewItems);
		mSearchAdapter = new GenericListAdapter(mSearchItems);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply arguments carrying the tag id used in the post URL.
		mTagId = getArguments().getLong("TAG_ID");
		mPatientIdsAlreadyExisting = (ArrayList<Long>) MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ALREADY_EXISTING");
		maxWidth = SystemServiceUtil.getWidth() - DisplayUtil.dip2px(80);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_tag_add_patient, null);
		mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
		mPatientPreviewListView = (HorizontalListView) view.findViewById(R.id.patient_preview_list);
		mSearchListView = (ListView) view.findViewById(R.id.search_list);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		// mRightTextView is already set here, because onActivityCreated runs initActionBar before
		// onResume.
		KeyboardHideManager.addClickableView(mRightTextView, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initActionBar sets mRightTextView, which setRightText in initData needs,
		// and initView caches mLayoutParams, which initPatientPreview uses.
		initActionBar();
		initView();
		initData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The returning screen may have stored an updated selection; initPatientPreview then
			// reads the same session keys again and rebuilds the preview from them.
			if(MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA") != null) {
				mPatientIds = (List<Long>) MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA");
			}
			if(MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA") != null) {
				mPatients = (List<Follower>) MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA");
			}
			initPatientPreview();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// put the TAG_PATIENTS_ADD_DATA to null, if don't add patient when you jump the activity,
		// this value will be init to empty
		MyApplication.getInstance().session.put("TAG_PATIENTS_ADD_DATA", null);
		MyApplication.getInstance().session.put("TAG_PATIENT_IDS_ADD_DATA", null);
		SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
	}

	private void initView() {
		// The same params object is mutated later to resize the strip as patients are added or
		// removed.
		mLayoutParams = (LinearLayout.LayoutParams) mPatientPreviewListView.getLayoutParams();
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String keywords = s.toString();
				
				// A non-blank query rebuilds the search list from the repository on every
				// keystroke. A blank one shows the main list again and refreshes it, so check
				// marks changed while searching are redrawn.
				if(StringUtil.isNotBlank(keywords)) {
					Map<String,String> params = new HashMap<String,String>();
					params.put("name", keywords);
					MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Search", params);
					List<Follower> patients = FollowerRepository.getPatientByKeywords(false, keywords);
					mSearchItems.clear();
					
					for (Follower patient : patients)
						mSearchItems.addItem(new PatientsItem(patient));
					
					mSearchListView.setAdapter(mSearchAdapter);
					getListView().setVisibility(View.GONE);
					mSearchListView.setVisibility(View.VISIBLE);
				} else {
					getListView().setVisibility(View.VISIBLE);
					mSearchListView.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mPatientPreviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Preview_Click");
				// The preview position is also the index in both parallel lists, since all three
				// were appended together.
				mPatientIds.remove(position);
				mPatients.remove(position);
				mPreviewItems.removeItem(mPreviewItems.getItem(position));
				initPatientPreviewLayoutParams();
				// Refreshes the main list so the removed patient's row goes back to the unchecked
				// icon.
				mAdapter.notifyDataSetChanged();
				setRightText();
			}
		});
		
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSearchItems.getItem(position).getData() instanceof Follower){
					ImageView checkBox = (ImageView) view.findViewById(R.id.check_box);
					Follower patient = (Follower) mSearchItems.getItem(position).getData();
					// Patients already on the tag cannot be toggled; the click does nothing.
					if(!mPatientIdsAlreadyExisting.contains(patient.getId())) {
						MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Choose_Click");
						if (mPatientIds.contains(patient.getId())) {
							checkBox.setBackgroundResource(R.drawable.radio_btn);
							// The id's index in mPatientIds locates the matching entries in
							// mPatients and the preview strip.
							int horizontalListViewPosition = mPatientIds.indexOf(patient.getId());
							mPatientIds.remove(horizontalListViewPosition);
							mPatients.remove(horizontalListViewPosition);
							mPreviewItems.removeItem(mPreviewItems.getItem(horizontalListViewPosition));
							mPreviewAdapter.notifyDataSetChanged();
						} else {
							checkBox.setBackgroundResource(R.drawable.approved_icon);
							mPatientIds.add(patient.getId());
							mPatients.add(patient);
							mPreviewItems.addItem(new PatientPreviewItem(patient));
							// Strip width is 50dp per preview item, capped at maxWidth; e.g. 3
							// items give dip2px(150), while 20 items at density 3 give 3000px,
							// which is capped to 840.
							mLayoutParams.width = DisplayUtil.dip2px(mPreviewItems.count() * 50);
							if(mLayoutParams.width > maxWidth) {
								mLayoutParams.width = maxWidth;
							}
							mPatientPreviewListView.setLayoutParams(mLayoutParams);
							mPreviewAdapter.notifyDataSetChanged();
						}
						setRightText();
					}
				}
			}
		});
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.title_add_patient);
		ImageView leftText = (ImageView) getActivity().findViewById(R.id.left);
		mRightTextView = (TextView) getActivity().findViewById(R.id.right);
		leftText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Cancel");
				SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
				getFragmentManager().popBackStack();
			}
		});
		
		mRightTextView.setText(R.string.sure);
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Confirm");
				postTagPatientsAdd();
			}
		});
		// Stays disabled until at least one patient is selected; setRightText keeps it in sync
		// with mPatientIds.
		mRightTextView.setEnabled(false);
	}

	private void postTagPatientsAdd() {
		// The path embeds the doctor pk and tag id; the id list is sent as List.toString, e.g.
		// "[12, 34]".
		KKHVolleyClient.newConnection(String.format("doctors/%d/tags/%d/patients/add/", DoctorProfile.getPK(), mTagId))
					   .addParameter("patients_pk_list", mPatientIds.toString())
					   .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			
			@Override
			public void success(JSONObject json) {
				// On success the screen pops itself through the handler rather than directly.
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}
		});
	}

	private void initData() {
		long virtualCount = FollowerRepository.getVirtualPatientsCount();
		mItems.clear();
		// The import entry's label embeds the count of virtual patients.
		mItems.addItem(new VirtualPatientItem(String.format("从陌生患者导入（%d）", virtualCount)));
		List<Follower> patients = FollowerRepository.getPatientsByVirtual(false);
		// Patients are grouped by key and then emitted in the order given by getTagList. A key
		// with no group gets no header, so empty dates never appear.
		Map<String, List<Follower>> patientsMap = FollowerRepository.sortPatients(patients);
		List<String> dates = FollowerRepository.getTagList();
		for (String date : dates) {
			List<Follower> patientList = patientsMap.get(date);
			if (patientList != null) {
				mItems.addItem(new DateItem(date));
				for (Follower patient : patientList)
					mItems.addItem(new PatientsItem(patient));
			}
		}
		setListAdapter(mAdapter);
		// initPatientPreview fills mPreviewItems after this adapter is attached, and
		// initPatientPreviewLayoutParams notifies it.
		mPatientPreviewListView.setAdapter(mPreviewAdapter);
		initPatientPreview();
		setRightText();
	}

	/**
	 * Adopts the session selection when present, otherwise starts empty lists, then rebuilds the
	 * preview strip from mPatients so the strip and the lists match by index.
	 */
	private void initPatientPreview() {
		if(MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA") != null) {
			mPatientIds = (List<Long>) MyApplication.getInstance().session.get("TAG_PATIENT_IDS_ADD_DATA");
		} else {
			mPatientIds = new ArrayList<Long>();
		}
		if(MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA") != null) {
			mPatients = (List<Follower>) MyApplication.getInstance().session.get("TAG_PATIENTS_ADD_DATA");
		} else {
			mPatients = new ArrayList<Follower>();
		}
		mPreviewItems.clear();
		for (Follower patient : mPatients) {
			mPreviewItems.addItem(new PatientPreviewItem(patient));
		}
		initPatientPreviewLayoutParams();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	
		// Position 0 is the import entry, not a patient row.
		if(position == 0) {

			SystemServiceUtil.hideKeyBoard(mSearchEdit.getWindowToken());
			MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Web_Patient_List");
			Fragment fragment = new TagAddPatientFromVirtualFragment();
			Bundle args = new Bundle();
			args.putLong("TAG_ID", mTagId);
			// The current selection is put into the session so the import screen can extend it;
			// when this fragment comes back, initPatientPreview reads those keys again.
			MyApplication.getInstance().session.put("TAG_PATIENTS_ADD_DATA", mPatients);
			MyApplication.getInstance().session.put("TAG_PATIENT_IDS_ADD_DATA", mPatientIds);
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
		} else {

			// Date header rows hold String data, so clicks on them fall through this check and do
			// nothing.
			if (mItems.getItem(position).getData() instanceof Follower){
				ImageView checkBox = (ImageView) v.findViewById(R.id.check_box);
				Follower patient = (Follower) mItems.getItem(position).getData();
				if(!mPatientIdsAlreadyExisting.contains(patient.getId())) {
					MobclickAgent.onEvent(myHandler.activity, "Add_Patient_To_Tag_Choose_Click");
					if (mPatientIds.contains(patient.getId())) {
						checkBox.setBackgroundResource(R.drawable.radio_btn);
						int horizontalListViewPosition = mPatientIds.indexOf(patient.getId());
						mPatientIds.remove(horizontalListViewPosition);
						mPatients.remove(horizontalListViewPosition);
						mPreviewItems.removeItem(mPreviewItems.getItem(horizontalListViewPosition));
						initPatientPreviewLayoutParams();
					} else {
						checkBox.setBackgroundResource(R.drawable.approved_icon);
						mPatientIds.add(patient.getId());
						mPatients.add(patient);
						mPreviewItems.addItem(new PatientPreviewItem(patient));
						initPatientPreviewLayoutParams();
					}
					setRightText();
				}
			}
		}
	}
	
	/**
	 * Same width rule as the search click handler: 50dp per preview item, capped at maxWidth. The
	 * strip's scrollTo is given Integer.MAX_VALUE as its target before the new width is applied.
	 */
	private void initPatientPreviewLayoutParams() {
		mLayoutParams.width = DisplayUtil.dip2px(mPreviewItems.count() * 50);
		if(mLayoutParams.width > maxWidth) {
			mLayoutParams.width = maxWidth;
		}
		mPatientPreviewListView.scrollTo(Integer.MAX_VALUE);
		mPatientPreviewListView.setLayoutParams(mLayoutParams);
		mPreviewAdapter.notifyDataSetChanged();
	}
	
	private void setRightText() {
		int size = mPatientIds.size();
		// With no selection the button shows the plain label and is disabled; otherwise the label
		// carries the count, e.g. 3 selected gives "确定(3)".
		if(size == 0) {
			mRightTextView.setText(R.string.sure);
			mRightTextView.setEnabled(false);
		} else {
			mRightTextView.setText(String.format("确定(%d)", size));
			mRightTextView.setEnabled(true);
		}
	}

	/**
	 * Non-static so prepareView can read the fragment's current selection when rows are rebound.
	 */
	private class PatientsItem extends GenericListItem<Follower> {

		static final int LAYOUT = R.layout.tag_add_patient_item;

		public PatientsItem(Follower patient) {
			super(patient, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Follower patient = (Follower) getData();
			ImageView checkBox = (ImageView) view.findViewById(R.id.check_box);
			ImageView patientAvatarImage = (ImageView) view.findViewById(R.id.patient_avatar);
			TextView patientNameText = (TextView) view.findViewById(R.id.patient_name);
			// The icon is recomputed on every bind, so recycled views show the current state
			// rather than a stale one.
			if (mPatientIds.contains(patient.getId())) {
				checkBox.setBackgroundResource(R.drawable.approved_icon);
			} else {
				checkBox.setBackgroundResource(R.drawable.radio_btn);
			}
			// Set after the toggle icon, so for patients already on the tag this icon always wins.
			if(mPatientIdsAlreadyExisting.contains(patient.getId())) {
				checkBox.setBackgroundResource(R.drawable.selected);
			}
			// Loads the avatar from its URL and passes a circular image generated from the alias
			// to the loader as well.
			ImageManager.imageLoader(patient.getPicUrl(), patientAvatarImage, BitmapUtil.createCircularImageByName(patient.getAlias(), patientAvatarImage));
			patientNameText.setText(patient.getAlias());
		}
	}

	/**
	 * Non-interactive header row carrying a date string; its String data lets click handlers skip
	 * it.
	 */
	static public class DateItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.tag_add_patient_date_item;

		public DateItem(String date) {
			super(date, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			ViewHolder holder;
			// Creates a holder only when the view has none, so a recycled view reuses its cached
			// TextView lookup.
			if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder.textView != null) {
				holder.textView.setText(getData());
			}
		}

		class ViewHolder {

			TextView textView;

			ViewHolder(View view) {
				textView = (TextView) view.findViewById(R.id.text_show);
				// Storing the holder in the view's tag is what lets later binds of the same view
				// skip findViewById.
				view.setTag(this);
			}
		}
	}

	/**
	 * Import entry shown at index 0 of the main list; its text comes from initData.
	 */
	private static class VirtualPatientItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.tag_add_patient_virtual_item;

		public VirtualPatientItem(String str) {
			super(str, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text_show);
			textView.setText(getData());
		}
	}

	/**
	 * Avatar-only item for the horizontal strip; its position matches the index in mPatientIds and
	 * mPatients.
	 */
	private static class PatientPreviewItem extends GenericListItem<Follower> {

		static final int LAYOUT = R.layout.tag_add_patient_preview_item;

		public PatientPreviewItem(Follower patient) {
			super(patient, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Follower patient = getData();
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			ImageManager.imageLoader(patient.getPicUrl(), imageView, BitmapUtil.createCircularImageByName(patient.getAlias(), imageView));
		}
	}
}
