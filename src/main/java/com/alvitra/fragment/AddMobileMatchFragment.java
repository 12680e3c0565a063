/*
 * Edits the phone number of a mobile payment method on the parent text-editor screen. It adds a
 * new entry when the payment_id argument is 0 and updates that payment otherwise. onCreateView
 * restyles the parent's editor and button. onSave runs the parent's save step first, then posts
 * the number and pops back on success.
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
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;

import org.json.JSONObject;

public class AddMobileMatchFragment extends BasicTextEditorMatchFragment {

	/**
	 * Payment id from the arguments; 0 selects the add endpoint, and it defaults to 0 when the key
	 * is absent.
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
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mButton.setText(R.string.save);
		mEditor.setHint(R.string.phone_num);
		
		mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
        // Weight 0 with a fixed height of 130 pixels makes the editor a fixed-size box instead of
        // a weighted one.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEditor.getLayoutParams();
        params.weight = 0;
        params.height = 130;
        mEditor.setLayoutParams(params);
        mEditor.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.phone_num_update);				
		// Resize mode makes the window's layout shrink when the keyboard appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
		KeyboardHideManager.addClickableView(mButton, true);
	}
	
	@Override
	protected void onSave() {
		super.onSave();
		if (mPaymentId == 0) {
			postAddMobile();
		} else {
			postUpdateMobile();
		}
	}
	
	/**
	 * Sends the editor text as phone_num unchanged. Only success is overridden here, so failures
	 * get the default KKHIOAgent handling.
	 */
	private void postAddMobile() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/payments/add/", DoctorProfile.getPK()))
		.addParameter("phone_num", mEditor.getText().toString())
		.doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject json) {
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}
		});
	}
	
	private void postUpdateMobile() {
		KKHVolleyClient.newConnection(String.format("payments/%d/update/", mPaymentId))
		.addParameter("phone_num", mEditor.getText().toString())
		.doPost(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject json) {
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}			
		});
	}
}
