/*
 * Lets the doctor switch the UFH service on or off and open its appointment-time screen. On
 * creation it fetches the doctor's services with a GET and picks out the entry whose code is
 * "UFH". That entry's enabled flag sets both the switch and whether the appointment row is shown.
 * Toggling the switch shows or hides the row and posts the new flag back to the same endpoint. A
 * successful post sets the switch again and broadcasts an UpdateSettingEvent.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateSettingEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
import com.alvitra.utility.ResUtil;
import com.alvitra.view.SwitchButtonView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFHSettingActivity extends BaseActivity implements View.OnClickListener {

	SwitchButtonView mSwitchBtn;
	View mUfhAppointmentLayout;
	/**
	 * Holds the fetched services wrapper until bindData finds the UFH entry, then holds only that
	 * entry; it stays null until the GET succeeds.
	 */
	Services mServices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_ufh_setting);

		initActionBar();

		initViews();

		// Called after initViews because its success callback writes to the switch and the row.
		getServices();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(ResUtil.getStringRes(R.string.ufh_appointment));

		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mSwitchBtn = (SwitchButtonView) findViewById(R.id.ufh_swb);
		mUfhAppointmentLayout = findViewById(R.id.appointment_layout);
		mUfhAppointmentLayout.setOnClickListener(this);

		mSwitchBtn.setOnChangeListener(new SwitchButtonView.OnChangeListener() {

			@Override
			public void onChange(SwitchButtonView sb, boolean state) {
				if (state) {
					mUfhAppointmentLayout.setVisibility(View.VISIBLE);
				} else {
					mUfhAppointmentLayout.setVisibility(View.GONE);
				}
				postUFHStatusChanged(state);
			}
		});

	}

	private void bindData() {
		for (Services service : mServices.getList()) {
			if ("UFH".equals(service.getCode())) {
				// The field is replaced by the matching entry, so later posts send UFH's own pk,
				// gift amount and code; if no entry has code UFH, the field keeps the whole
				// wrapper.
				mServices = service;
				if (service.ismEnable()) {
					mSwitchBtn.setChecked(true);
					mUfhAppointmentLayout.setVisibility(View.VISIBLE);
				} else {
					mSwitchBtn.setChecked(false);
					mUfhAppointmentLayout.setVisibility(View.GONE);
				}
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.appointment_layout:
			Intent it = new Intent(this, UFHAppointmentTimeActivity.class);
			startActivity(it);
			break;
		}

	}

	private void getServices() {
		// For a doctor PK of 42 the path is doctors/42/services/.
		KKHVolleyClient.newConnection(String.format("doctors/%d/services/",DoctorProfile.getPK())).doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject result) {
				mServices = new Services(result);
				bindData();
			}
		});
	}

	private void postUFHStatusChanged(final boolean status) {
		// Ignores toggles made before the GET has returned, since there is no service data to send
		// yet.
		if (mServices == null) {
			return;
		}

		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			if (mServices != null) {
				object.put("doctor_service_pk", mServices.getCustomServicePk());
			}
			object.put("gift_amount", mServices.getGiftAmount());
			object.put("enable",status);
			object.put("code", mServices.getCode());
			object.put("code_desc", mServices.getCodeDesc());
			// The single UFH entry is sent as a one-element array in the services parameter.
			array.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KKHVolleyClient.newConnection(String.format("doctors/%d/services/",DoctorProfile.getPK()))
		.addParameter("services",array.toString())
		.doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject result) {
						// Sets the switch to the posted flag again and tells other listeners,
						// through the event bus, that settings changed.
						mSwitchBtn.setChecked(status);
						eventBus.post(new UpdateSettingEvent());
					}
				});
	}

}
