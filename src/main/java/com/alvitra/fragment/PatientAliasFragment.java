package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.alvitra.utility.SystemServiceUtil;

import org.json.JSONObject;

public class PatientAliasFragment extends BasicTextEditorFragment {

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
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mButton.setText(R.string.save);
		mEditor.setHint(R.string.patient_alias_hint);
		mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
		mEditor.setSelection(mEditor.getText().length());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEditor
				.getLayoutParams();
		params.weight = 0;
		params.height = 130;
		mEditor.setLayoutParams(params);
		mEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return view;
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mEditor.setText(mAlias);
        mEditor.setSelection(mAlias.length());
		mEditor.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
					mButton.setEnabled(true);
			}
		});
		mButton.setEnabled(true);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.title_modify_alias);
		TextView mLeftView = (TextView) getActivity()
				.findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		TextView mRightView = (TextView) getActivity().findViewById(
				R.id.right);
		mRightView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			SystemServiceUtil.getInputMethodManager()
					.hideSoftInputFromWindow(mEditor.getWindowToken(),
							0);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSave() {
		FlurryAgent.logEvent("Patient_Detail_Alias_Save");
		final String alias = mEditor.getText().toString();
		KKHHttpClient
				.newConnection(
						String.format(
								"doctors/%d/followers/%d/patientalias/",
								DoctorProfile.getPK(), mPk))
				.addParameter("patient_alias", alias)
				.doPost(
						new KKHIOAgent(getFragmentManager(),
								LoadingDialog.class) {
							@Override
							public void success(JSONObject json) {
								Patient.updateAlias(mPk, alias);
								getFragmentManager().popBackStack();
							}

							@Override
							public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
							}
						});
	}
}
