/*
 * Reuses the MyRegisterFragment form to display a failed registration. It retitles the screen and
 * turns the submit button into an always-enabled contact action that places a phone call. When
 * loading finishes with mLoadedCount at zero, it fills the name and referral fields from the
 * stored DoctorProfile and locks them. Hospital update events are forwarded to updateData.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;

public class MyRegisterFailFragment extends MyRegisterFragment  {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ThemeUtil.applyTheme(view);
		return view;
	}   
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(ResUtil.getStringRes(R.string.failure_reason));
		btnSubmit.setText(R.string.failure_contact);
		// The base submit handler is replaced, so the button no longer submits the form.
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(IntentUtil.createIntentPhoneCall("4000000000"));
			}
		});
		btnSubmit.setEnabled(true);
	}


	@Override
	public void onResume() {
		super.onResume();
        // Registration is repeated on every resume; the selectors and the button are added as
        // clickable views for the keyboard-hide handling.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), KeyboardHideManager.SLIDE_OUT);
        KeyboardHideManager.addClickableView(mSelectHospitalAndDepartment, true);
        KeyboardHideManager.addClickableView(mSelectTitleView, true);
        KeyboardHideManager.addClickableView(btnSubmit, true);
	}   
	
	
	@Override
	public void dismissLoadingDialog() {
		super.dismissLoadingDialog();
		// The profile values are copied in and the fields disabled only if mLoadedCount is zero at
		// the moment the loading dialog closes.
		if (mLoadedCount == 0) {
			DoctorProfile doctor = DoctorProfile.getInstance();        	
			mNameEditText.setText(doctor.getName());
			mNameEditText.setEnabled(false);
			mReferEditText.setText(doctor.getRefer());
			mReferEditText.setEnabled(false);
		}
	}
	
	
	@Override
	public void onEvent(UpdateHospitalEvent event) {
		// The event's parameters go straight to the inherited updateData.
		updateData(event.mParams);
	}
}
