/*
 * Lets the doctor edit the appointment fee passed in the "fee" argument and publish the new value.
 * Once the view is ready, the field takes focus, and 200 ms later a Timer thread requests the soft
 * keyboard. Save is enabled only while the text differs from the starting fee. On click, getFee
 * parses the text; a value of 500 or less is posted on the EventBus as UpdateAppointServiceEvent
 * before the screen pops off the back stack, and a larger value only shows a toast.
 */
package com.alvitra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.event.UpdateAppointServiceEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AppointPricesFragment extends BaseFragment {
	Button mBtnSave;
	EditText mEditFee;
	String mFee;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFee = getArguments().getString("fee");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_appoint_prices, null);
		mEditFee = (EditText) view.findViewById(R.id.fee);
		mBtnSave = (Button) view.findViewById(R.id.save);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.title_update_fee);
		// A fee of "0" leaves the field empty; the "fee" argument must be present, because
		// mFee.length() is called on it.
		if (!"0".equals(mFee)) {
			mEditFee.setText(mFee);
			mEditFee.setSelection(mFee.length());
		}
		mEditFee.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mEditFee
						.getContext().getSystemService(
								getActivity().INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mEditFee, 0);
			}
		}, 200);

		mEditFee.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: with a starting fee of "50", typing back to "50" disables Save and "60"
				// enables it.
				mBtnSave.setEnabled(!s.toString().equals(mFee));
			}
		});

		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Appointment_Fee_Save_Button");
				int fee = getFee();
				// Example: "300" is posted and "600" only shows the toast; text that does not
				// parse gives 0 from getFee, and 0 is posted.
				if (fee <= 500) {
					SystemServiceUtil.getInputMethodManager()
							.hideSoftInputFromWindow(
									mEditFee.getWindowToken(), 0);
					EventBus eventBus = EventBusManager.getInstance();
					eventBus.post(new UpdateAppointServiceEvent(fee));
					getFragmentManager().popBackStack();
				} else {
					Toast.makeText(getActivity(), R.string.update_apt_fee_msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Hides the keyboard on teardown; any exception here, such as one from a field that was never
	 * created, is swallowed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
					mEditFee.getWindowToken(), 0);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Returns 0 when Integer.valueOf throws, for example on empty text, non-digits or a number
	 * beyond int range.
	 */
	private int getFee() {
		int fee = 0;
		String feeText = mEditFee.getText().toString();
		try {
			fee = Integer.valueOf(feeText);
		} catch (Exception ignored) {

		}
		return fee;
	}

	/**
	 * True only when the text parses as an int below 10000; text that does not parse gives false.
	 */
	private boolean checkNum() {
		boolean isCorrect = false;
		String feeText = mEditFee.getText().toString();
		try {
			if (Integer.valueOf(feeText) < 10000) {
				isCorrect = true;
			}
		} catch (Exception ignored) {

		}
		return isCorrect;
	}
}
