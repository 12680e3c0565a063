/*
 * Final guide page, with a title from the same array as the other pages and a start button. With
 * no stored doctor key (0) the button goes straight to login; otherwise it first posts device and
 * app details to the account status endpoint. On success the returned account is stored and
 * gotoNext picks login or the main screen by status. On failure a counter in preferences decides
 * between a toast and closing the activity after five seconds, or clearing the stored key and
 * going to login.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

public class GuidePageVersionFragment extends BaseFragmentV4 {

	int currentPosition;
	Button mStartBtn;
	TextView mTitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPosition=getArguments().getInt("CURRENT_PAGE_NO", 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.frag_guide_page_last, null);
		mTitleView = (TextView)view.findViewById(R.id.title_show);
		mStartBtn = (Button)view.findViewById(R.id.start_btn);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A stored doctor key of 0 means no one is logged in, so login opens without a
				// network call.
				if (DoctorProfile.getPK() != 0) {
					postDoctorStatus();
				} else {
					gotoActivity(MyLoginActivity.class);
				}
			}
		});
		
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTitleView.setText(ResUtil.getStringArray(R.array.GUIDE_PAGE_TITLES)[currentPosition]);
	}
	
	private void gotoActivity(Class className) {
		// Every navigation goes through a PauseData with a 300 ms delay and the finish flag set,
		// handed to MyHandlerManager.
		PauseData pauseData = new PauseData();
		pauseData.setDelay(300L);
		pauseData.setClassName(className);
		pauseData.setFinish(true);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}

	private void postDoctorStatus() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/accountstatus/", DoctorProfile.getPK()));
		// Sends app version, device type and id, OS name and version, channel, the last
		// announcement timestamp and the stored phone number ("" if none).
		client.addParameter("app_version", MyApplication.getInstance().version)
		.addParameter("device_type", MyApplication.getInstance().mobileType)
		.addParameter("device_id", MyApplication.getInstance().deviceid)
		.addParameter("os", "android")
		.addParameter("os_version", MyApplication.getInstance().osVersion)
		.addParameter("channel", MyApplication.getInstance().channelCode)
		.addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs())
		.addParameter("phone_num", Preference.getString("phone_num", ""));

		client.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject jResp) {
				MLog.i("doctor accountstatus %s updated successfully.");
				DoctorProfile.getInstance().setAccount(jResp);
				gotoNext();
			}

			@Override
			public void failure(boolean isExp, int code, String msg,
                                JSONObject jResp) {
				super.failure(isExp, code, msg, jResp);
				// The unbound-phone dialog helper gets the error code and message first; the
				// failure counter then decides what follows.
				MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(myHandler.activity, myHandler, code, msg);
				// The counter is not reset on success here, so failures one to three raise
				// account_status_failed to 3, each showing a toast and closing after 5000 ms, and
				// the next one sees 3, forgets the doctor key, resets the count to 0 and opens
				// login.
				if (Preference.getInt("account_status_failed", 0) >= 3) {
					DoctorProfile.forgetPK();
					Preference.putInt("account_status_failed", 0);
					gotoActivity(MyLoginActivity.class);
				} else {
					Preference.putInt("account_status_failed", Preference.getInt("account_status_failed", 0) + 1);
					ToastUtil.showLong(getActivity(), R.string.toast_account_failed);
					PauseData pauseData = new PauseData();
					pauseData.setDelay(5000L);
					MyHandlerManager.finishActivity(myHandler, pauseData);
				}
			}
		});
	}

	private void gotoNext() {
		// No key, or a status of DCL or NEW, leads to login; any other status goes to the main
		// activity.
		if (DoctorProfile.getPK() == 0) {
			gotoActivity(MyLoginActivity.class);
		} else if (DoctorProfile.AccountStatus.DCL.name().equals(
				DoctorProfile.getStatus())
				|| DoctorProfile.AccountStatus.NEW.name().equals(
						DoctorProfile.getStatus())) {
			gotoActivity(MyLoginActivity.class);
		} else {
			gotoActivity(MainActivity.class);
		}
	}
	
}
