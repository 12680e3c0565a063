/*
 * Runs one step of doctor registration: a form for name, hospital and department, job title and a
 * referral code, whose submit button turns on only when checkFilled passes. Hospital and
 * department come from one of two places. One is a list of matched doctors fetched from the server
 * while the name is typed. The other is a hospital search activity. Either choice comes back
 * through the onEvent handlers into the two updateData overloads. Form values are kept across
 * recreation: saveData stores them in a map, onCreate reads it back and onActivityCreated applies
 * it before initData fills the views. Submitting posts the form and opens the verification-upload
 * activity.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.BackToBasicInformationEvent;
import com.alvitra.event.SelectMatchedDoctorEvent;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorProfile.AccountStatus;
import com.alvitra.model.JobTitle;
import com.alvitra.model.MatchedDoctor;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRegisterFragment extends BaseFragment {
	View mRegisterForm;
	TextView mHospitalAndDepartmentText;
	EditText mNameEditText;
	TextView mJobTitle;
	EditText mReferEditText;
	TextView mReferDoctorNameShow;
	Button btnSubmit;
	TextView leftView;
	/**
	 * Zero means no hospital record is known. updateDoctor then sends hospital and department
	 * names instead of primary keys, and saveData leaves both ids out.
	 */
	long mHospitalId;
	long mDepartmentId;
	String mHospitalName;
	String mDepartmentName;
	String mJobTitleName;
	String mJobTitleValue;
	ListView mJobTitleListView;
	ImageView mIndicatorImage;
	/**
	 * Read in onCreate and held until onActivityCreated, where setSavedData applies it once and
	 * sets it back to null.
	 */
	HashMap<String,Object> savedMap;
	/**
	 * Shared by mAdapter and rebuilt by bindJobTitleData each time the title popup opens. Popup
	 * positions index straight into it.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	public static final String MY_REGISTER_FRAGMENT = "MY_REGISTER_FRAGMENT";
	int mLoadedCount = 0;
	/**
	 * Name text as it was after the last change. It starts empty so the first real edit counts as
	 * a change.
	 */
	String temptName = "";
	/**
	 * Set when a hospital comes from either source and cleared by any real change to the name.
	 * While false and matches exist, tapping the hospital row opens the matched list instead of
	 * the search.
	 */
	boolean isHospitalAndDepartmentFilled;
	View mSelectHospitalAndDepartment;
	View mSelectTitleView;
	/**
	 * Starts empty, so taps go to the hospital search until an automatching request succeeds and
	 * replaces it.
	 */
	MatchedDoctor matchedDoctorList = new MatchedDoctor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key "map" and the HashMap type match what saveData writes.
		if(null != savedInstanceState)
			savedMap=(HashMap<String,Object>) savedInstanceState.getSerializable("map");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.frag_register, null);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mRegisterForm = mView.findViewById(R.id.register_form);

		mNameEditText = (EditText) mView.findViewById(R.id.name_edit);
		mJobTitle = (TextView) mView.findViewById(R.id.job_title_show);
		mHospitalAndDepartmentText = (TextView) mView.findViewById(R.id.hospital_and_department_show);
		mIndicatorImage = (ImageView)mView.findViewById(R.id.indicator);
		mReferEditText = (EditText) mView.findViewById(R.id.refer_edit);
		mReferDoctorNameShow = (TextView) mView
				.findViewById(R.id.refer_doctor_name_show);

		btnSubmit = (Button) mView.findViewById(R.id.next_btn);
		// Stays off until checkFilled finds a name, a hospital name and a job title pk.
		btnSubmit.setEnabled(false);
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateDoctor();
			}
		});
		mSelectHospitalAndDepartment = mView.findViewById(R.id.select_hospital_and_department_ll);
		mSelectHospitalAndDepartment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Register_Input_Hospital");
				// Matches are offered only while no hospital has been picked for the current name.
				// Once one is picked, or if nothing matched, the full hospital search opens
				// instead.
				if(!isHospitalAndDepartmentFilled&&!matchedDoctorList.getMatchedDoctorList().isEmpty()){
					gotoSelectMatchedDoctor();
				}else{
					gotoSearchHospital();
				}
			}
		});
		mSelectTitleView = mView.findViewById(R.id.select_title_ll);
		mSelectTitleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoSelectTitle();
			}
		});
		ThemeUtil.applyTheme(mView);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
		KeyboardHideManager.addClickableView(mSelectHospitalAndDepartment, true);
		KeyboardHideManager.addClickableView(mSelectTitleView, true);
		KeyboardHideManager.addClickableView(btnSubmit, true);
	}
	
	/**
	 * Sends the current matches under "MATCHED_DOCTORS". The doctor picked there is applied by
	 * updateData(MatchedDoctor) when a SelectMatchedDoctorEvent reaches onEvent.
	 */
	private void gotoSelectMatchedDoctor(){
		SelectMatchedDoctorFragment matchedDoctor = new SelectMatchedDoctorFragment();
		Bundle args = new Bundle();
		args.putParcelable("MATCHED_DOCTORS", matchedDoctorList);
		matchedDoctor.setArguments(args);
		MyHandlerManager.gotoFragment(myHandler, R.id.main, matchedDoctor);
	}
	
	/**
	 * Swaps the row arrow for a spinning loader while the GET to doctors/{pk}/automatching/ runs
	 * with a doctor_name parameter. Success and failure both restore the arrow, but only success
	 * replaces matchedDoctorList.
	 */
	private void getMatchedDoctorList(String name){
		mIndicatorImage.setImageResource(R.drawable.loading_sm_outer_black);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);  
		mIndicatorImage.startAnimation(animation);
		
		
		KKHVolleyClient.newConnection(String.format("doctors/%d/automatching/", Long.valueOf(DoctorProfile.getPK())))
			.addParameter("doctor_name", name).doGet(new KKHIOAgent(){
				@Override
				public void success(JSONObject json) {
					mIndicatorImage.clearAnimation();
					mIndicatorImage.setImageResource(R.drawable.arrow_2_right_gray_width);
					JSONArray array  = json.optJSONArray("objects");
					matchedDoctorList  = new MatchedDoctor(array);
				}
				@Override
				public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
						JSONObject jsonObject) {
					super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					mIndicatorImage.clearAnimation();
					mIndicatorImage.setImageResource(R.drawable.arrow_2_right_gray_width);
				}
		});
	}
	/**
	 * Builds a fresh popup each time, filled with the loaded titles. Choosing a row stores the
	 * display name (shown and saved) and the pk (sent by updateDoctor), rechecks the submit button
	 * and closes the popup.
	 */
	private void gotoSelectTitle() {  
	    View view = SystemServiceUtil.getLayoutInflater().inflate( R.layout.pop_job_title, null); 
	    mJobTitleListView = (ListView)view.findViewById(R.id.job_title_list_view);
	    bindJobTitleData();
	    final PopupWindow pop = new PopupWindow(view, 
	            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
	    pop.setBackgroundDrawable(new ColorDrawable());
	    pop.setOutsideTouchable(false);
	    pop.setAnimationStyle(R.style.pop_bottom); 
	    pop.showAtLocation(btnSubmit, Gravity.BOTTOM, 0, 0);
	    mJobTitleListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				// The position maps straight to mItems because bindJobTitleData added the rows in
				// JobTitle.getList() order.
				JobTitleItem jobTitleItem = (JobTitleItem) mItems.getItem(position);
				JobTitle jobTitle = (JobTitle) jobTitleItem.getData();
				mJobTitle.setText(jobTitle.getName());
				mJobTitleName = jobTitle.getName();
				mJobTitleValue = jobTitle.getPk();
				checkFilled();
				pop.dismiss();
			}
	    	
	    });
	} 
	private void bindJobTitleData(){
		// Cleared first so that opening the popup again does not add the titles twice. If
		// getJobTitles has not filled JobTitle yet, the popup shows no rows.
		mItems.clear();
		for(int i =0;i<JobTitle.getList().size();i++){
			mItems.addItem(new JobTitleItem(JobTitle.getList().get(i)));
		}
		mJobTitleListView.setAdapter(mAdapter); 
	}
	private void gotoSearchHospital() {
		Intent intent = new Intent(getActivity(),
				FindDoctorByHospitalActivity.class);
		// The hospital picked in that activity is applied by updateData(Map) when an
		// UpdateHospitalEvent reaches onEvent.
		intent.putExtra("SOURCE", MY_REGISTER_FRAGMENT);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		MyApplication.getInstance().session.put("REGISTER_CURRENT_STEP", 1);
		
		// Saved values must be in the fields before initData, which builds the hospital and title
		// labels from them. The watchers initData attaches are not yet in place while setSavedData
		// sets the text.
		if(savedMap!=null)
			setSavedData();
		
		initData();
		getJobTitles();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		saveData(outState);
	}
	/**
	 * Stores only non-blank values, with the name and referral trimmed. The hospital and
	 * department ids are stored as a pair only when the hospital id is non-zero. The names are
	 * stored as a pair when the hospital name is non-blank, even if the department name is blank.
	 * Neither the filled flag nor the matches are saved.
	 */
	private void saveData(final Bundle outState) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		String tempStr;
		if(StringUtil.isNotBlank(mNameEditText.getText().toString())){
			tempStr = mNameEditText.getText().toString().trim();
			map.put("name", tempStr);
		}
		if(mHospitalId!=0L){
			map.put("hospital_id", mHospitalId);
			map.put("department_id", mDepartmentId);
		}
		if(StringUtil.isNotBlank(mHospitalName)){
			map.put("hospital_name", mHospitalName);
			map.put("department_name", mDepartmentName);
		}
		if(StringUtil.isNotBlank(mJobTitleValue)){
			map.put("job_title", mJobTitleValue);
		}
		if(StringUtil.isNotBlank(mJobTitleName)){
			map.put("job_title_name", mJobTitleName);	
		}
		if(StringUtil.isNotBlank(mReferEditText.getText().toString())){
			tempStr = mReferEditText.getText().toString().trim();
			map.put("refer", tempStr);
		}
		outState.putSerializable("map", map);
	}
	private void setSavedData() {
		if(StringUtil.isNotBlank(savedMap.get("name")))
			mNameEditText.setText((String)savedMap.get("name"));
		if(savedMap.get("hospital_id")!=null){
			// The Long casts hold because saveData boxed these long fields into the map.
			mHospitalId=(Long) savedMap.get("hospital_id");
			mDepartmentId=(Long) savedMap.get("department_id");
		}
		if(StringUtil.isNotBlank(savedMap.get("hospital_name"))){
			mHospitalName=(String) savedMap.get("hospital_name");
			mDepartmentName=(String) savedMap.get("department_name");
		}
		if(StringUtil.isNotBlank(savedMap.get("job_title"))){
			mJobTitleValue=(String) savedMap.get("job_title");
		}
		if(StringUtil.isNotBlank(savedMap.get("job_title_name"))){
			mJobTitleName=(String) savedMap.get("job_title_name");
		}
		if(StringUtil.isNotBlank(savedMap.get("refer")))
			mReferEditText.setText((String)savedMap.get("refer"));
		savedMap=null;
	}
	private void initActionBar() {
		getActivity().setTitle(ResUtil.getStringRes(R.string.complete_basic_information));
		leftView = (TextView) getActivity().findViewById(R.id.left_back);
		TextView RightView;
		if (leftView != null) {
			leftView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					backToBasicInformation();
				}
			});
			RightView = (TextView) getActivity().findViewById(R.id.right_txt);
			RightView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Names start as "" and ids fall back to 0 when a key is blank, so an earlier choice does not
	 * survive. For example, a map with only hospitalName "A" leaves mHospitalId at 0, and
	 * updateDoctor then sends "A" by name. The label always shows "hospital | department", even
	 * when one side is empty.
	 */
	public void updateData(Map<String, Object> params) {
		if (params != null) {
			isHospitalAndDepartmentFilled = true;
			mHospitalName = "";
			mDepartmentName = "";
			if (StringUtil.isNotBlank(params.get("hospitalName")))
				mHospitalName = params.get("hospitalName").toString();
			if (StringUtil.isNotBlank(params.get("departmentName")))
				mDepartmentName = params.get("departmentName").toString();
			// The cast expects the caller to put a Long under "hospitalId"; "departmentId" below
			// works the same way.
			if (StringUtil.isNotBlank(params.get("hospitalId")))
				mHospitalId = (Long) params.get("hospitalId");
			else
				mHospitalId = 0L;
			if (StringUtil.isNotBlank(params.get("departmentId")))
				mDepartmentId = (Long) params.get("departmentId");
			else
				mDepartmentId = 0L;
			mHospitalAndDepartmentText.setText(mHospitalName + " | "
					+ mDepartmentName);
			checkFilled();
		}
	}

	private void initData() {
		// Picks the label from whichever names are set. Hospital "A" with department "B" shows "A
		// | B"; hospital "A" alone shows "A".
		if (StringUtil.isNotBlank(mHospitalName)
				|| StringUtil.isNotBlank(mDepartmentName)) {
			if (StringUtil.isNotBlank(mHospitalName)
					&& StringUtil.isNotBlank(mDepartmentName))
				mHospitalAndDepartmentText.setText(mHospitalName + " | " + mDepartmentName);
			else if (StringUtil.isNotBlank(mHospitalName))
				mHospitalAndDepartmentText.setText(mHospitalName);
			else if (StringUtil.isNotBlank(mDepartmentName))
				mHospitalAndDepartmentText.setText(mDepartmentName);
		}
		if (StringUtil.isNotBlank(mJobTitleName)) {
			mJobTitle.setText(mJobTitleName);
		}
		// Read once here and captured by the name watcher. While the status is DCL, neither name
		// edits nor this method's closing call run checkFilled.
		final DoctorProfile doctor = DoctorProfile.getInstance();
		mReferEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Register_Input_Referer");
			}
		});
		mReferEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							SystemServiceUtil.hideKeyBoard(v.getWindowToken());
							handled = true;
						}
						return handled;
					}
				});
		// Uses the larger text size once typing starts in an empty field and goes back to the
		// smaller one when the field is cleared.
		mReferEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0)
					mReferEditText.setTextSize(18);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0) {
					mReferEditText.setTextSize(23);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Codes of up to three characters clear the shown name. Longer text sends a lookup
				// on every change, so typing "ABCDE" looks up "ABCD" and then "ABCDE".
				if (s.toString().length() <= 3) {
					mReferDoctorNameShow.setText("");
				} else if (s.length() > 3) {
					GetReferDoctorNameByInviteCode(s.toString());
				}
			}
		});
		mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							mReferEditText.requestFocus();
							handled = true;
						}
						return handled;
					}
				});
		mNameEditText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(myHandler.activity, "Register_Input_Name");
					}
				});
		mNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Setting the same text again does not count as a change, so the picked hospital
				// stays valid. Any different name clears the flag, and the hospital row goes back
				// to offering matches.
				if(!temptName.equals(s.toString()))
					isHospitalAndDepartmentFilled = false;
				
				// Each non-blank edit after that starts a new automatching request for the trimmed
				// name.
				if(!isHospitalAndDepartmentFilled&&StringUtil.isNotBlank(s.toString())){
					getMatchedDoctorList(s.toString().trim());
				}
				if (s.length() == 0)
					mNameEditText.setTextSize(19);
				// Updated last so the comparison above always sees the previous text.
				temptName = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0) {
					mNameEditText.setTextSize(19);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(doctor.mStatus!=AccountStatus.DCL)
					checkFilled();
			}
		});
		if(doctor.mStatus!=AccountStatus.DCL)
			checkFilled();
	}

	/**
	 * Puts the code unescaped into the path invitation_code/{code}/. On success it shows the
	 * response's "name", or empty text if that field is absent. On failure it shows the
	 * not-matched message after the agent's default handling.
	 */
	private void GetReferDoctorNameByInviteCode(String inviteCode) {
		KKHVolleyClient.newConnection(String.format("invitation_code/%s/", inviteCode))
		.doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				mReferDoctorNameShow.setText(json.optString("name"));
			}

			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				mReferDoctorNameShow.setText(R.string.invite_code_not_match);
			}

		});
	}

	/**
	 * Lowers mLoadedCount by one; it is called from getJobTitles once that request finishes.
	 */
	public void dismissLoadingDialog() {
		mLoadedCount--;
	}

	/**
	 * Fills the shared JobTitle store that bindJobTitleData reads. The agent is given
	 * LoadingDialog.class and the fragment manager for this request.
	 */
	private void getJobTitles() {
		KKHVolleyClient.newConnection(String.format("availablemedtitles/"))
		.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

			@Override
			public void success(JSONObject json) {
				JobTitle.putAll(json);
			}
			@Override
			public void onPostExecute(){
				super.onPostExecute();
				dismissLoadingDialog();
			}

		});
	}

	/**
	 * Sends the title pk, the untrimmed name and referral text, and an empty master_name. A
	 * hospital id of 0 sends the hospital and department by name; any other id sends hospital_pk
	 * and department_pk.
	 */
	private void updateDoctor() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/update/", Long.valueOf(DoctorProfile.getPK())));

		client.addParameter("title_pk", mJobTitleValue);
		client.addParameter("name", mNameEditText.getText().toString());
		client.addParameter("referer", mReferEditText.getText().toString());
		client.addParameter("master_name", "");

		if (0 == mHospitalId) {
			client.addParameter("hospital_name", mHospitalName);
			client.addParameter("department_name", mDepartmentName);
		} else {
			client.addParameter("hospital_pk", mHospitalId);
			client.addParameter("department_pk", mDepartmentId);
		}
		
	
		client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

			@Override
			public void success(JSONObject json) {
				Preference.setFlag("PREFERENCE_DOCTOR_UNAPPROVED");
				Preference.setFlag("new_user");
				Preference.setFlag("just_register");
				Intent intent = new Intent(getActivity(), UploadVerifyDataActivity.class);
				startActivity(intent);
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
					JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// Only a 400 response also shows the server's message as a toast. Other errors get
				// just the agent's default handling.
				if(400 == errorCode){
					ToastUtil.showShort(getActivity(), errorMsgToUser);
				}
			}
		});
	}
	
	/**
	 * Takes the hospital and department from the matched doctor, and its title only when the user
	 * has not chosen one yet. This label joins the two names with no separator.
	 */
	private void updateData(final MatchedDoctor doctor){
		isHospitalAndDepartmentFilled = true;
		mHospitalId = doctor.getHospital_pk();
		mHospitalName = doctor.getHospital_name();
		mDepartmentId = doctor.getDepartment_pk();
		mDepartmentName = doctor.getDepartment_name();
		if(StringUtil.isBlank(mJobTitleValue)){
			mJobTitleValue = doctor.getTitle_pk();
			// Kept for initData too: the matched list was popped off the back stack, so this
			// form's views are built again and read the label from here.
			mJobTitleName = doctor.getTitle_name();
			// Posted to the view's queue so the label is set on the UI thread after the current
			// work on that queue.
			mJobTitle.post(new Runnable(){
				public void run(){
					mJobTitle.setText(doctor.getTitle_name());
				}
				
			});
		}
		mHospitalAndDepartmentText.setText(doctor.getHospital_name() + doctor.getDepartment_name());
	}

	/**
	 * Marks step 1 in the session, as onActivityCreated does, then leaves through the activity's
	 * normal back handling.
	 */
	private void backToBasicInformation() {
		MyApplication.getInstance().session.put("REGISTER_CURRENT_STEP", 1);
		getActivity().onBackPressed();
	}

	/**
	 * Department and referral code are not needed. For example, name "Li" with hospital "A" and
	 * title pk "3" turns the button on. Clearing the name turns it off again.
	 */
	private void checkFilled() {
		if (StringUtil.isNotBlank(mNameEditText.getText().toString())
				&& StringUtil.isNotBlank(mHospitalName)
				&& StringUtil.isNotBlank(mJobTitleValue)) {
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setEnabled(false);
		}
	}

	/**
	 * Each handler forwards to the same path a direct tap or choice would take.
	 */
	public void onEvent(BackToBasicInformationEvent event) {
		backToBasicInformation();
	}

	public void onEvent(UpdateHospitalEvent event) {
		updateData(event.mParams);
	}
	
	public void onEvent(SelectMatchedDoctorEvent event) {
		updateData(event.getDoctor());
	}
	
	/**
	 * One popup row wrapping a JobTitle. prepareView writes the title name into the row's
	 * job_title_show view, and isInteractive reports false.
	 */
	private static class JobTitleItem extends GenericListItem {
		static final int LAYOUT = R.layout.job_title_item;

		public JobTitleItem(JobTitle jobTitle) {
			super(jobTitle, R.layout.job_title_item, true);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			JobTitle jobTitle = (JobTitle) getData();
			TextView nameView = (TextView) view.findViewById(R.id.job_title_show);
			nameView.setText(jobTitle.getName());
		}
	}

}
