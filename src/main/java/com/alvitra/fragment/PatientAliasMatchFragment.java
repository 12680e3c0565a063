/*
 * Edits a patient's alias in the text editor supplied by BasicTextEditorMatchFragment. The
 * existing alias and the patient's pk come from the arguments. onSave posts the new alias to the
 * server, and only on success updates the local Patient record and pops back through the handler.
 * The save button is enabled from the start and stays enabled after edits.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Patient;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;

import org.json.JSONObject;

public class PatientAliasMatchFragment extends BasicTextEditorMatchFragment {

	String mAlias;
	int mPk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlias = getArguments().getString("alias");
		mPk = getArguments().getInt("patient_pk");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// mButton and mEditor are created by the superclass's onCreateView, so they must be styled
		// after that call.
		mButton.setText(R.string.save);
		mEditor.setHint(R.string.patient_alias_hint);
		mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
		mEditor.setSelection(mEditor.getText().length());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEditor
				.getLayoutParams();
		// Setting weight 0 stops the editor from stretching, and a fixed height of 130 pixels
		// gives it a single-field look.
		params.weight = 0;
		params.height = 130;
		mEditor.setLayoutParams(params);
		mEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The alias is filled in here, after view creation. The cursor is placed at its end so
		// typing appends.
		mEditor.setText(mAlias);
		mEditor.setSelection(mAlias.length());
		mEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit re-enables the button, including one that leaves the text unchanged.
				mButton.setEnabled(true);
			}
		});
		mButton.setEnabled(true);
	}

	private void initActionBar() {
		Activity activity = getActivity();
		activity.setTitle(R.string.title_modify_alias);
		TextView mLeftView = (TextView) activity.findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		TextView mRightView = (TextView) activity.findViewById(R.id.right);
		// The right-hand action bar view is hidden because saving happens through mButton.
		mRightView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The keyboard is hidden as the fragment is destroyed. Any exception, for example from a
		// missing window token, is swallowed so teardown continues.
		try {
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
					mEditor.getWindowToken(), 0);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onSave() {
		FlurryAgent.logEvent("Patient_Detail_Alias_Save");
		// The text is captured before the request so the same value is sent and then stored
		// locally on success.
		final String alias = mEditor.getText().toString();
		KKHHttpClient.newConnection(String.format(
				"doctors/%d/followers/%d/patientalias/", DoctorProfile.getPK(), mPk))
				.addParameter("patient_alias", alias)
				.doPost(new KKHIOAgent(getFragmentManager(),
				LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				Patient.updateAlias(mPk, alias);
				// The pop is routed through the handler rather than called directly from the
				// response callback.
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				
			}
		});
	}

}
