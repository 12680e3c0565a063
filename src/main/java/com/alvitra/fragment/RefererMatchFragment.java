/*
 * Lets a doctor view and change the referer. The editor inherited from
 * BasicTextEditorMatchFragment is restyled into a fixed-height box. Once the activity exists, the
 * current referer is fetched into it, and saving posts the editor's text and pops the back stack
 * on success. The left action-bar view also pops the fragment back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RefererMatchFragment extends BasicTextEditorMatchFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mButton.setText(R.string.save);
		mEditor.setHint(R.string.setting_referer);
		mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
		// Weight 0 stops the editor from stretching inside its LinearLayout, so the height of 130
		// takes effect; LayoutParams heights are in pixels.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEditor.getLayoutParams();
		params.weight = 0;
		params.height = 130;
		mEditor.setLayoutParams(params);
		mEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.setting_referer);
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// ADJUST_RESIZE shrinks the window when the soft keyboard opens, rather than panning it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getCurrentReferer();
	}

	void getCurrentReferer() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/referer/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						// If the reply lacks a doctor_referer object, getJSONObject throws and the
						// editor keeps its text; a missing referer inside it gives "" through
						// optString. The cursor is then moved to the end of the loaded text.
						try {
							String existingReferer = json
									.getJSONObject("doctor_referer").optString(
											"referer");
							mEditor.setText(existingReferer);
							mEditor.setSelection(mEditor.getText().length());
						} catch (JSONException e) {
						}
					}
				});
	}

	/**
	 * The text is posted as typed, without trimming; on success a long toast is shown and the back
	 * stack is popped through myHandler.
	 */
	@Override
	protected void onSave() {
		super.onSave();
		MobclickAgent.onEvent(myHandler.activity, "Settings_Invite_Referer_Send");
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/referer/", DoctorProfile.getPK()))
				.addParameter("referer",
						mEditor.getText().toString())
				.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						ToastUtil.showLong(getActivity(), R.string.send_success);
						MyHandlerManager.fragmentPopBackStack(myHandler);
					}
				});
	}
}
