/*
 * Feedback screen built on BasicTextEditorFragment. It relabels the button and hint and sets the
 * title, and onSave posts the text with user type "DOC" and the doctor's primary key. A success
 * toast is followed by returning to the previous screen; a failure toast keeps the screen.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.SystemServiceUtil;

import org.json.JSONObject;

public class FeedbackFragment extends BasicTextEditorFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// super must run first, because it inflates the view and assigns mButton and mEditor.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mButton.setText(R.string.send);
		mEditor.setHint(R.string.feedback_hint);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 
		getActivity().setTitle(R.string.about_suggest);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Hides the keyboard on teardown. Any exception is swallowed so it cannot interrupt
			// onDestroy.
			InputMethodManager im = SystemServiceUtil.getInputMethodManager();
			im.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
		}catch(Exception e){}
	}
	
	@Override
	protected void onSave() {
		FlurryAgent.logEvent("About_Us_Feedback_Send");
		KKHHttpClient.newConnection("feedbacks/add/")
		.addParameter("feedback", mEditor.getText().toString())
		.addParameter("user_type", "DOC")
		.addParameter("user_id", DoctorProfile.getPK())
		.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			
			@Override
			public void success(JSONObject json) {
				Toast.makeText(getActivity(), R.string.send_success, Toast.LENGTH_LONG).show();
				// Leaves the screen only after a successful send; on failure the typed text stays
				// so the user can try again.
				getFragmentManager().popBackStack();
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				Toast.makeText(getActivity(), R.string.send_fail, Toast.LENGTH_LONG).show();
			}
		});
	}
}
