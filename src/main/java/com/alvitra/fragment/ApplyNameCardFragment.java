/*
 * Screen where the doctor applies for a personal name card. On creation it loads a card preview
 * page into a WebView, with a URL built from the app's host, port and doctor pk. It then fetches
 * the doctor's existing card applications. If one has the category "个人名片", the screen shows its
 * status and locks the input. Tapping apply posts the typed detail; on success the UI is locked
 * and launchMission either reports the APPLY_CARD mission or just shows a success toast. A nonzero
 * "taskId" argument switches on the tutorial-task behaviour: an animated hint image, a Flurry
 * event and a different toast.
 */
package com.alvitra.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNameCardFragment extends BaseFragment implements OnClickListener{

	TextView mDescText;
	Button mApplyBtn;
	EditText mCardEdit;
	ImageView  mImageView_apply_doc_card;
	/**
	 * Read from the "taskId" argument (0 when absent). Any nonzero value turns on the
	 * tutorial-task animation, the Flurry event and the task-complete toast.
	 */
	int mTaskId;

	/**
	 * Replaced on each successful getPendCardList response; its mList drives the button state.
	 */
	ApplyDocCard mApplyDocCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTaskId = getArguments().getInt("taskId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		View rootView = inflater.inflate(R.layout.frag_apply_doc_card, null);
		mDescText = (TextView) rootView.findViewById(R.id.desc);
		mApplyBtn = (Button) rootView.findViewById(R.id.bt_apply);
		mCardEdit = (EditText) rootView.findViewById(R.id.et_card);
		mApplyBtn.setOnClickListener(this);
		mImageView_apply_doc_card = (ImageView) rootView.findViewById(R.id.imageView_apply_doc_card);
		WebView webView = (WebView) rootView.findViewById(R.id.wv_card);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebSiteFragment.MyCustomWebViewClient());
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The string resource must be a format that takes host, port and doctor pk in that order.
		webView.loadUrl(String.format(ResUtil
				.getStringRes(R.string.doc_name_card_uri),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(), DoctorProfile
						.getPK()));
		ThemeUtil.applyTheme(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDescText.setText(R.string.doc_card);
		getActivity().setTitle("申请名片");
		TextView mLeftView = (TextView)getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ApplyNameCardFragment.this.getActivity();
				// The keyboard is hidden before popping so it does not stay open over the previous
				// screen.
				InputMethodManager imm = (InputMethodManager) SystemServiceUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCardEdit.getWindowToken(),0 );
				getFragmentManager().popBackStack();
			}
		});
		if (mTaskId != 0){
			mImageView_apply_doc_card.setVisibility(View.VISIBLE);
			// The cast needs the ImageView's drawable to be an AnimationDrawable; any other
			// drawable throws ClassCastException.
			AnimationDrawable frameAnimation = (AnimationDrawable) mImageView_apply_doc_card.getDrawable();
			frameAnimation.start();
		}
		// Sets the apply button's enabled state from the server, while the agent shows
		// LoadingDialog.
		getPendCardList();
	}

	/**
	 * 执行申请名片
	 */
	private void postDocCard() {
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/applycard/",
								DoctorProfile.getPK()))
				.addParameter("category", "个人名片")
				.addParameter("detail", mCardEdit.getText().toString())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Locking the button and the field on success stops a second application;
						// on failure both stay enabled, so the user can retry.
						mApplyBtn.setEnabled(false);
						mCardEdit.setEnabled(false);
						mApplyBtn.setText("待处理");
						mApplyBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
						mCardEdit.setText(mCardEdit.getText().toString());
						DoctorProfile.getInstance();
						launchMission();
					}
					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) { }
				});
	}

	/**
	 * Reloads the doctor profile singleton from the server, then runs launchMission; the dialog
	 * class is handed to the agent together with the fragment manager.
	 */
	void getDoctorProfile(final Class<? extends DialogFragment> dialogFragment){
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), dialogFragment) {

					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile.getInstance();
						doctor.set(json);
						launchMission();
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}
	private void launchMission() {
		DoctorProfile doctor = DoctorProfile.getInstance();
		// For example, if the completion list lacks "APPLY_CARD", the request sends mission_dict
		// {"APPLY_CARD":true} and the toast comes from postMissionCard's success; otherwise the
		// success toast is shown here and nothing is posted.
		if (!doctor.getMissionCompletionList().contains("APPLY_CARD")) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("APPLY_CARD", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			postMissionCard(obj.toString());
		} else {
			ToastUtil.showMidShortView(getActivity(),
					R.drawable.ovl_tick_success,
					"申请成功!");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_apply:
			// The Flurry event is logged before the request, so it counts taps whatever the server
			// returns.
			FlurryAgent.logEvent("Apply_Card_Confirm");
			postDocCard();
			break;

		default:
			break;
		}
	}

	/**
	 * 显示我的名片
	 */
	private void getPendCardList() {
		KKHHttpClient.newConnection(String.format("doctors/%d/applycard/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(),LoadingDialog.class)  {
					@Override
					public void success(JSONObject json) {
						mApplyDocCard = new ApplyDocCard(json);
						// The button stays enabled only if no entry has the personal-card
						// category. With an empty list it stays enabled.
						boolean isEnable = true;
						// The loop does not break, so if several entries match, the last one's
						// status text and detail are the ones shown.
						for(ApplyDocCard doc : mApplyDocCard.mList){
							if("个人名片".equals(doc.getCategory())){
								isEnable = false;
							    mApplyBtn.setText(doc.getStatusDesc());
								mApplyBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
								mCardEdit.setEnabled(false);
								mCardEdit.setText(doc.mDetail);
							}
						}
						mApplyBtn.setEnabled(isEnable);
					}
					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

					}
				});
	}

	public void postMissionCard(String mission_dict) {
		KKHHttpClient
				.newConnection(
						String.format(
								"doctors/%d/missioncompletion/update/",
								DoctorProfile.getPK()))
				.addParameter("mission_dict", mission_dict)
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// The hint image is hidden on success even when mTaskId is 0 and it was
						// never shown.
						mImageView_apply_doc_card.setVisibility(View.INVISIBLE);
						// A nonzero task id reports task "2" to Flurry and shows the animated
						// task-complete toast instead of the plain success toast.
						if(mTaskId != 0){
							Map<String, String> params = new HashMap<String, String>();
							params.put("task", "2");
							FlurryAgent.logEvent("Tutorial_Task_Complete ", params);
							ToastUtil.showMidShortAnimationView(
									getActivity(),
									R.drawable.animation_task_popup,
									"新手任务完成!");
						}else{
							ToastUtil.showMidShortView(getActivity(),
									R.drawable.ovl_tick_success, "申请成功!");
						}
						// An UpdateProfileEvent with an empty string is posted on eventBus after
						// either toast.
						eventBus.post(new UpdateProfileEvent(""));
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

					}
				});
	}

}
