/*
 * Turns one consultation service on or off and, while it is on, shows its price with a link to the
 * fee editor. The service code and starting state come from the arguments. Switch changes update
 * mIsChecked and call refreshView, which swaps the description and price rows. Any switch change
 * or price-row tap sets isChanged. After that, leaving through the back arrow or an
 * UpdatePhoneServiceSettingEvent posts the service state before finishing the activity with a
 * result.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePhoneServiceSettingEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallServicesFragment extends BaseFragment {
	TextView mCallServiceDescText;
	
	SwitchButtonView mSb1;

	TextView mPriceText;
	View mPriceView;

	/**
	 * mCode defaults to an empty string when the argument is absent. isChanged stays false until
	 * the switch or the price row is touched.
	 */
	String mCode;
	boolean mIsChecked;
	boolean isChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCode = getArguments().getString("SERVICE_CODE", "");
		mIsChecked = getArguments().getBoolean("SERVICE_IS_ENABLE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_phone_service, null);
		mPriceView = view.findViewById(R.id.price_layout);
		mPriceText = (TextView) view.findViewById(R.id.price);
		mCallServiceDescText = (TextView) view.findViewById(R.id.tv_server_call);
		mSb1 = (SwitchButtonView) view.findViewById(R.id.wiperSwitch1);
		refreshView();
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		DoctorProfile doctor = DoctorProfile.getInstance();
		// A null name leads to fetching the profile behind a loading dialog. Otherwise the price
		// is formatted from the cached fee and unit.
		if (doctor.getName() == null) {
			getDoctorProfile(LoadingDialog.class);
		} else {
			mPriceText.setText(String.format("%s元/%s分钟",
					doctor.getPhoneFee(), doctor.getPhoneFeeUnit()));
		}
		// The starting state is applied before the change listener is attached.
		mSb1.setChecked(mIsChecked);
		mSb1.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
			@Override
			public void onChange(SwitchButtonView sb, boolean state) {
				isChanged = true;
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", mCode);
				if (state) {
					MobclickAgent.onEvent(myHandler.activity, "Services_Enabled", params);
				} else {
					MobclickAgent.onEvent(myHandler.activity, "Services_Disabled", params);
				}
				mIsChecked = state;
				MobclickAgent.onEvent(myHandler.activity,
						"Tutorial_Task_Complete", params);
				refreshView();
			}
		});

		mPriceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity,
						"Profile_Change_Call_Charge");
				isChanged = true;
				// Opening the fee editor marks the screen as changed, so leaving later posts the
				// service state even if the switch was not moved. The editor replaces R.id.main on
				// the back stack, so when it is popped this fragment's view is rebuilt and the
				// price is filled from DoctorProfile again.
				Fragment fragment = new CallPricesFragment();
				Bundle args = new Bundle();
				args.putInt("fee", DoctorProfile.getInstance()
						.getPhoneFee());
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.consult_by_phone);
		ImageView leftText = (ImageView) getActivity().findViewById(R.id.left);
		leftText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If nothing changed, the activity finishes at once with RESULT_OK. Otherwise it
				// finishes only after the server accepts the post.
				if (isChanged) {
					postServices();
				} else {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		});
	}

	void getDoctorProfile(Class<? extends DialogFragment> dialogFragment) {
		KKHVolleyClient
				.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), dialogFragment) {
					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile.getInstance();
						doctor.set(json);
						mPriceText.setText(String.format("%s元/%s分钟",
								doctor.getPhoneFee(), doctor.getPhoneFeeUnit()));
					}
				});
	}

	/**
	 * Sends a one-element array, [{"code": mCode, "enable": mIsChecked}], as the string "services"
	 * parameter.
	 */
	void postServices() {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			object.put("code", mCode);
			object.put("enable", mIsChecked);
			array.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		KKHVolleyClient
				.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
				.addParameter("services", array.toString())
				.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						// The activity finishes only on success, so on failure the user stays on
						// this screen.
						MyHandlerManager.finishActivityReturnResult(myHandler);
					}
				});
	}

	private void refreshView() {
		if (mIsChecked) {
			mCallServiceDescText.setVisibility(View.GONE);
			mPriceView.setVisibility(View.VISIBLE);
		} else {
			mCallServiceDescText.setVisibility(View.VISIBLE);
			mPriceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the same exit rule as the back arrow, for an event raised outside this fragment.
	 */
	public void onEvent(UpdatePhoneServiceSettingEvent event) {
		if (isChanged) {
			postServices();
		} else {
			MyHandlerManager.finishActivityReturnResult(myHandler);
		}
	}
}
