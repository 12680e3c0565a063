/*
 * Edits the doctor's bio. The editor is prefilled from the cached DoctorProfile. Saving posts the
 * text to the server, and on success it updates the cached profile, shows a toast and pops back to
 * the previous fragment.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class MyProfile_UpdateBio extends BasicTextEditorMatchFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mEditor.setHint(R.string.bio_hint);
		mButton.setText(R.string.save);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.update_bio);
		DoctorProfile profile = DoctorProfile.getInstance();
		mEditor.setText(profile.getBio());
		// Puts the cursor after the last character. This needs getBio() to be non-null, since
		// length() is called on it.
		mEditor.setSelection(profile.getBio().length());
	}

	@Override
	protected void onSave() {
		super.onSave();
		// POSTs with a loading dialog. The cached profile changes only on success, so a failed
		// request leaves the local bio unchanged.
		KKHVolleyClient
		        .newConnection(
		                String.format("doctors/%d/updatebio/", DoctorProfile.getPK()))
		        .addParameter("bio", mEditor.getText().toString())
		        .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

			        @Override
			        public void success(JSONObject json) {
				        // Stores the editor text as it reads at response time, not a copy taken
				        // when the request was sent.
				        DoctorProfile.getInstance().setBio(
				                MyProfile_UpdateBio.this.mEditor.getText().toString());
				        ToastUtil.showLong(getActivity(), R.string.save_success);
				        MyHandlerManager.fragmentPopBackStack(myHandler);
			        }

		        });
	}
}
