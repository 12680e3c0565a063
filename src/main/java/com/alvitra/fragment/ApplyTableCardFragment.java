/*
 * Shows a table-card application screen. A web view renders a preview page built from the server
 * host, port and doctor primary key, and a text field with a button submits the request. On
 * activity creation it fetches the doctor's existing applications and locks the form if one of the
 * fixed category already exists. Submitting posts the request, reloads the cached profile first
 * when it has no name, and then runs launchMission, which reports the APPLY_CARD mission at most
 * once and shows either a tutorial toast or a success toast. mTaskId, read from the arguments,
 * decides whether the tutorial animation plays and which completion toast appears.
 */
package com.alvitra.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.ApplyDocCard;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyTableCardFragment extends BaseFragment implements View.OnClickListener{
	
	TextView mDescText;
	Button mApplyBtn;
	EditText mCardEdit;
	TextView mTextView;
	ImageView mImageView_apply_doc_card;
	ApplyDocCard mApplyDocCard;
	/**
	 * Read from the "taskId" argument. A non-zero value means the screen was opened as a tutorial
	 * task: the animation starts, and on mission completion the tutorial toast is shown instead of
	 * the plain one.
	 */
	int mTaskId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The fragment must be given an arguments bundle. If the "taskId" key is absent, getInt
		// returns 0, which is treated as "not a tutorial".
		mTaskId = bundle.getInt("taskId");
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ADJUST_RESIZE makes the window shrink when the soft keyboard opens, rather than letting
		// the keyboard cover the lower part of the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View view = inflater.inflate(R.layout.frag_apply_doc_card, null);
		mDescText = (TextView)view.findViewById(R.id.desc);
		mApplyBtn = (Button)view.findViewById(R.id.bt_apply);
		mCardEdit = (EditText)view.findViewById(R.id.et_card);
		mTextView = (TextView)view.findViewById(R.id.textView);
		mApplyBtn.setOnClickListener(this);
		mImageView_apply_doc_card = (ImageView)view.findViewById(R.id.imageView_apply_doc_card);
		RelativeLayout.LayoutParams params_imageview = (RelativeLayout.LayoutParams)mImageView_apply_doc_card.getLayoutParams();
		// Places the tutorial animation 480 dp from the top, converted to pixels for this device's
		// density.
		params_imageview.topMargin = DisplayUtil.dip2px(getActivity(), 480);
		WebView mWebview = (WebView)view.findViewById(R.id.wv_card);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mWebview.getLayoutParams();
		// Gives the preview web view a fixed 230 dp height instead of its layout height.
		params.height = DisplayUtil.dip2px(getActivity(), 230);
		mWebview.setLayoutParams(params);
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);

	    mWebview.setWebViewClient(new WebSiteFragment.MyCustomWebViewClient());
	    mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
	    // The doc_table_card_uri format string is filled with host, port and doctor primary key in
	    // that order, so its placeholders must match that count and order.
	    mWebview.loadUrl(String.format(ResUtil.getStringRes(R.string.doc_table_card_uri), MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(),DoctorProfile.getPK()));
	    
		ThemeUtil.applyTheme(view);
		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);			
		mDescText.setText(R.string.doc_deskcard);
		this.getActivity().setTitle("申请台卡");
		TextView mLeftView = (TextView)getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//hide keyboard before going back
				getActivity();
				InputMethodManager inputManager = (InputMethodManager)SystemServiceUtil.getSystemService (Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mCardEdit.getWindowToken(), 0);
				getFragmentManager().popBackStack();			
			}
		});
		//播放新手动画
		if (mTaskId!=0){
			// Runs only for tutorial launches. The image's drawable must be an AnimationDrawable,
			// or the cast throws.
			mImageView_apply_doc_card.setVisibility(View.VISIBLE);
			AnimationDrawable anim_desk_card = (AnimationDrawable) mImageView_apply_doc_card.getDrawable();
			anim_desk_card.start();
		}
		
		getPendCardList();
	}
	
	/**
	 * Posts the typed detail under the same fixed category that getPendCardList looks for. On
	 * success the form is frozen and the button shows a pending label, then the mission flow
	 * continues. Failures are ignored, so the form stays editable.
	 */
	private void postDocCard() {
		KKHHttpClient.newConnection(String.format("doctors/%d/applycard/", DoctorProfile.getPK())).addParameter("category", "可折台卡").addParameter("detail", mCardEdit.getText().toString())
		.doPost(new KKHIOAgent() {			
			@Override
			public void success(JSONObject result) {
				mApplyBtn.setEnabled(false);
				mCardEdit.setEnabled(false);
				mApplyBtn.setText("待处理");				
				mApplyBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
				mCardEdit.setText(mCardEdit.getText().toString());
				DoctorProfile currentProfile = DoctorProfile.getInstance();
				// A null name is taken to mean the cached profile is not loaded yet.
				// getDoctorProfile refreshes it and then calls launchMission, so the mission list
				// is checked against server data.
				if (currentProfile.getName() == null) {
					getDoctorProfile(null);
				} else {
					launchMission();
				}
			}
			
			@Override
			public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_apply:
			FlurryAgent.logEvent("Apply_Desk_Card_Confirm");
			postDocCard();
			break;
		}
	}
	
	/**
	 * Uses a GET to the same endpoint that postDocCard posts to, and ApplyDocCard parses the
	 * response into mList. Any entry with the fixed category fills the field with its detail,
	 * locks it, and sets the button text to that entry's status. The button stays enabled only
	 * when no entry matches. A LoadingDialog is shown during the request.
	 */
	private void getPendCardList(){

		KKHHttpClient.newConnection(String.format("doctors/%d/applycard/", DoctorProfile.getPK()))
		.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				mApplyDocCard = new ApplyDocCard(json);
				boolean isEnable = true;
				for(ApplyDocCard applyDocCard: mApplyDocCard.mList){
					if("可折台卡".equals(applyDocCard.getCategory())){
						isEnable = false;
						mApplyBtn.setText(applyDocCard.getStatusDesc());
						mApplyBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
						mCardEdit.setEnabled(false);
						mCardEdit.setText(applyDocCard.mDetail);
					}					
				}				
				mApplyBtn.setEnabled(isEnable);
			}
			
			@Override
			public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
			}
		});
	}

	/**
	 * Sends completed missions as a JSON string, for example {"APPLY_CARD":true}. On success it
	 * hides the animation. If mTaskId is non-zero it logs tutorial task "2" and shows the tutorial
	 * toast; otherwise it shows the plain success toast. It then posts an UpdateProfileEvent for
	 * listeners to refresh.
	 */
	public void postMissionCard(String mission_dict) {		
		KKHHttpClient.newConnection(String.format("doctors/%d/missioncompletion/update/", DoctorProfile.getPK()))
			.addParameter("mission_dict", mission_dict)
			.doPost(new KKHIOAgent() {
				
				@Override
				public void success(JSONObject json) {
					mImageView_apply_doc_card.setVisibility(View.INVISIBLE);
					//这里是发送完任务提示任务完成
					if(mTaskId!=0){
						Map<String, String> scHomeParams = new HashMap<String, String>();
						scHomeParams.put("task", "2");
						FlurryAgent.logEvent("Tutorial_Task_Complete ", scHomeParams);
						ToastUtil.showMidShortAnimationView(getActivity(), R.drawable.animation_task_popup, "新手任务完成!");
					}else{
						ToastUtil.showMidShortView(getActivity(), R.drawable.ovl_tick_success, "申请成功!");
					}
					eventBus.post(new UpdateProfileEvent(""));
				}
				
				@Override
				public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					
				}
			});		
		
	}
	
	/**
	 * Reports the mission only if "APPLY_CARD" is not yet in the profile's completion list, so
	 * applying again does not re-post it. In that case it only shows the success toast.
	 */
	private void launchMission() {
		DoctorProfile currentProfile = DoctorProfile.getInstance();
		if (!currentProfile.getMissionCompletionList().contains("APPLY_CARD")) {
			JSONObject missionDict = new JSONObject();
			try {
				missionDict.put("APPLY_CARD", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			postMissionCard(missionDict.toString());
		} else {
			ToastUtil.showMidShortView(getActivity(), R.drawable.ovl_tick_success, "申请成功!");
		}
	}
	
	/**
	 * 获取医生信息
	 * @param fragmentClass loading dialog shown during the request, or null
	 */
	void getDoctorProfile(Class<? extends DialogFragment> fragmentClass) {
		// Overwrites the shared DoctorProfile instance with the server response and then continues
		// into launchMission. On failure nothing happens, so no toast is shown.
		KKHHttpClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(
				new KKHIOAgent(getFragmentManager(), fragmentClass) {

					@Override
					public void success(JSONObject json) {
						DoctorProfile currentProfile = DoctorProfile.getInstance();
						currentProfile.set(json);
						launchMission();
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}
	
}
