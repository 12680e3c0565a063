/*
 * Screen for adding or changing a payment phone number, built on BasicTextEditorFragment.
 * onCreateView restyles the inherited mEditor and mButton into a short, fixed-height phone field.
 * onSave, after the base class's own handling, posts the typed text to one of two server paths,
 * chosen by the "payment_id" argument. A successful post pops the back stack. A failed post does
 * nothing, so the screen and the typed text stay.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.alvitra.R;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;

import org.json.JSONObject;

public class AddMobileFragment extends BasicTextEditorFragment {

	/**
	 * Comes from the "payment_id" argument. Bundle.getInt gives 0 when the key is absent, and 0
	 * selects the add path; getArguments() must not be null here.
	 */
	int mPaymentId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPaymentId = getArguments().getInt("payment_id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		mButton.setText(R.string.save);
		mEditor.setHint(R.string.phone_num);
		mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mEditor
				.getLayoutParams();
		// Weight 0 with a fixed height of 130 stops the editor from stretching to fill the layout;
		// the height is in raw pixels, not dp.
		lp.weight = 0;
		lp.height = 130;
		mEditor.setLayoutParams(lp);
		mEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.phone_num_update);
		// ADJUST_RESIZE shrinks the window above the soft keyboard so the field and save button
		// stay visible.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	protected void onSave() {
		super.onSave();
		// For example, payment_id 0 posts to "doctors/{doctor pk}/payments/add/", while payment_id
		// 12 posts to "payments/12/update/".
		if (mPaymentId == 0) {
			postAddMobile();
		}else{
			postUpdateMobile();
		}
	}

	private void postAddMobile() {
		KKHHttpClient
				.newConnection(
						String.format("doctors/%d/payments/add/",
								DoctorProfile.getPK()))
				.addParameter("phone_num", mEditor.getText().toString())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Returns to the previous screen only on success; the empty failure
						// handler leaves the user here to retry.
						getFragmentManager().popBackStack();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {

					}
				});
	}

	/**
	 * The update path is keyed by the payment id rather than by the doctor pk.
	 */
	private void postUpdateMobile() {
		KKHHttpClient
				.newConnection(
						String.format("payments/%d/update/",
								mPaymentId))
				.addParameter("phone_num", mEditor.getText().toString())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						getFragmentManager().popBackStack();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						
					}
				});
	}
}
