/*
 * Lets the doctor apply to be bound to a master doctor by name, or cancel an existing binding. On
 * start it fetches the binding from the server and caches status and name in the DoctorProfile
 * singleton. initView then picks one of three layouts from that status: "INP" for pending, "BND"
 * for bound, and anything else for unbound. The save button acts on the same cached status. With
 * "BND" it asks for confirmation and unbinds, which logs the doctor off and goes to the login
 * screen. Otherwise it posts an apply request and switches the view to the pending layout.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyProfile_BindMaster extends BasicTextEditorCustomFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.title_bind_account);
		// Here the left action-bar view is cast to TextView and becomes a back button that pops
		// the fragment back stack.
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// The views are filled only after this response arrives. Until then they keep whatever the
		// base class set up.
		getMasterStatus();
	}

	@Override
	protected void onSave() {
		super.onSave();
		// Decides from the status cached by getMasterStatus or postDoctorsApplyAssist, not from a
		// fresh server read.
		if ("BND".equals(DoctorProfile.getInstance().getMasterStatus())) {
			MobclickAgent.onEvent(myHandler.activity, "Profile_Bind_Master_Cancel");
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			alert.setMessage("取消绑定账号后，将会返回到登录页面, 您将无法看到主任医师的患者和咨询。");
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					postDoctorsUnbind();
				}
			});
			alert.setSupportCancel(true);
			// The unbind request is sent only from the positive button. Cancelling the dialog
			// leaves the binding unchanged.
			getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
		} else {
			MobclickAgent.onEvent(myHandler.activity, "Profile_Bind_Master_Confirm");
			postDoctorsApplyAssist();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Hides the keyboard as the fragment is destroyed. Any exception is logged and
			// swallowed so teardown continues.
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
			        mEditor.getWindowToken(), 0);
		} catch (Exception e) {
			MLog.e(e);
		}
	}

	private void postDoctorsUnbind() {
		KKHVolleyClient
		        .newConnection(
		                String.format("doctors/%d/unbind/", DoctorProfile.getPK()))
		        .doPost(new KKHIOAgent() {

			        @Override
			        public void success(JSONObject json) {
				        // Logs off before navigating. The PauseData asks MyHandlerManager to
				        // finish the current screen and open the login activity.
				        MyApplication.getInstance().logoff();
				        PauseData pauseData = new PauseData();
				        pauseData.setFinish(true);
				        pauseData.setClassName(MyLoginActivity.class);
				        MyHandlerManager.gotoActivity(myHandler, pauseData);
			        }

		        });
	}

	private void postDoctorsApplyAssist() {
		KKHVolleyClient
		        .newConnection(
		                String.format("doctors/%d/applyassist/", DoctorProfile.getPK()))
		        .addParameter("master_name", mEditor.getText().toString())
		        .doPost(new KKHIOAgent() {
			        @Override
			        public void success(JSONObject json) {
				        DoctorProfile doctor = DoctorProfile.getInstance();
				        // Sets the pending state locally to match what initView shows for "INP".
				        // The editor is disabled and the button hidden, so the request can't be
				        // sent again from this view.
				        doctor.setMasterStatus("INP");
				        doctor.setMasterName(mEditor.getText().toString());
				        mTextTop.setText(R.string.bind_text_top1);
				        mEditor.setEnabled(false);
				        mButton.setVisibility(View.GONE);
				        mTextBottom.setText(R.string.bind_success);
				        mTextBottom.setVisibility(View.VISIBLE);
			        }

		        });
	}

	private void getMasterStatus() {
		KKHVolleyClient.newConnection(
		        String.format("doctors/%d/master/", DoctorProfile.getPK())).doGet(
		        new KKHIOAgent() {

			        @Override
			        public void success(JSONObject json) {
				        // A missing "master_doctor" object means unbound. Status and name are set
				        // to empty strings, which initView treats as the unbound case.
				        JSONObject masterObj = json.optJSONObject("master_doctor");
				        DoctorProfile doctor = DoctorProfile.getInstance();
				        if (masterObj != null) {
					        doctor.setMasterStatus(masterObj.optString("status"));
					        doctor.setMasterName(masterObj.optString("name"));
				        } else {
					        doctor.setMasterStatus("");
					        doctor.setMasterName("");
				        }
				        initView();
			        }

		        });
	}

	/**
	 * Every call makes the edit area visible. The branches differ in the texts, the editor content
	 * and how the button is set up.
	 */
	private void initView() {
		DoctorProfile doctor = DoctorProfile.getInstance();
		if ("INP".equals(doctor.getMasterStatus())) {
			mTextTop.setText(R.string.bind_text_top1);
			mTextTitle.setText(R.string.bind_doctor_name);
			mEditor.setText(doctor.getMasterName());
			mEditLayout.setVisibility(View.VISIBLE);
			mTextBottom.setText(R.string.bind_success);
			mTextBottom.setVisibility(View.VISIBLE);
		} else if ("BND".equals(doctor.getMasterStatus())) {
			mTextTop.setText(R.string.bind_text_top1);
			mTextTitle.setText(R.string.bound_doctor);
			if (DoctorProfile.getPK() != DoctorProfile.getPK()) {
				mEditor.setText(doctor.getMasterName());
			}
			mEditLayout.setVisibility(View.VISIBLE);
			mButton.setText(R.string.cancel_bind);
			mButton.setBackgroundResource(R.drawable.background_button_corners_red);
			mButton.setVisibility(View.VISIBLE);
			mButton.setEnabled(true);
		} else {
			mTextTop.setText(R.string.bind_text_top);
			mTextTitle.setText(R.string.bind_doctor_name);
			mEditor.setHint(R.string.doctor_name);
			mEditLayout.setVisibility(View.VISIBLE);
			mButton.setText(R.string.apply_bind);
			mButton.setVisibility(View.VISIBLE);
		}
	}
}
