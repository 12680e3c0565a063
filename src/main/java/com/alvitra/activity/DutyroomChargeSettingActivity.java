/*
 * Lets the doctor turn the duty-room charge reminder on or off with a switch, starting from the
 * state passed in the intent. Toggling the switch sends nothing. Pressing back compares the switch
 * with the starting state and either finishes at once or posts the new setting, finishing after
 * the request succeeds or fails. On success a DutyroomChargeSettingEvent carries the new state to
 * other listeners.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.DutyroomChargeSettingEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DutyroomChargeSettingActivity extends BaseActivity implements View.OnClickListener {

	SwitchButtonView mSwitchBtn;
	
	/**
	 * State at launch, read from the "charge_setting_status" extra and false when the extra is
	 * absent.
	 */
	boolean mIsNotice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dutyroom_charge_setting);
		initActionBar();
		initViews();
		initData();
		bindData();
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(ResUtil.getResources().getString(R.string.remind_setting));
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mSwitchBtn = (SwitchButtonView) findViewById(R.id.switch_btn);
	}
	
	private void initData() {
		mIsNotice = getIntent().getBooleanExtra("charge_setting_status", false);
	}
	
	private void bindData() {
		mSwitchBtn.setChecked(mIsNotice);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// Only post the setting when the switch differs from the initial state
			if (mSwitchBtn.isChecked() ^ mIsNotice) {
				Map<String, String> params = new HashMap<String, String>();
				// The analytics event records the new switch state as "1" or "0".
				params.put("remind", mSwitchBtn.isChecked() ? "1" : "0");
				MobclickAgent.onEvent(myHandler.activity, "DutyOffice_Reward_Question_Remind", params);
				postChargeSettingStatus();
			} else {
				finish();
			}
			break;
		}	
	}

	private void postChargeSettingStatus() {
		KKHVolleyClient
			.newConnection(String.format("doctors/%d/duty_office/settings/", DoctorProfile.getPK()))
			.addParameter("is_notice", mIsNotice ? 0 : 1)
			.doPost(new KKHIOAgent(DutyroomChargeSettingActivity.this, KKHIOAgent.CENTER_LOADING) {

				@Override
				public void success(JSONObject json) {
					eventBus.post(new DutyroomChargeSettingEvent(!mIsNotice));
					finish();
				}

				@Override
				public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
						JSONObject jsonObject) {
					// The screen closes on failure too, after the base handling, so the setting is
					// not retried from here.
					super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					finish();
				}
				
			});
	}
	
}
