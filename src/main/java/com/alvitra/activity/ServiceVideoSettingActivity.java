/*
 * Lets the user switch video consultation on or off and change its price, then sends any change to
 * the server before leaving. onCreate reads the starting state from the intent, and both the
 * switch listener and onEvent update the working values mCurrentServiceVideoStatus, mOriginalPrice
 * and isPriceChanged. The back key and the action bar's left button run the same check. If
 * anything differs from the start, postChangeServices runs and the screen finishes only through
 * its success callback; otherwise it finishes at once.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ChangeServicePhonePriceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.view.SwitchButtonView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVideoSettingActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String ARG_SERVICE_VIDEO_STATUS = "arg_service_video_status";
	public static final String ARG_SERVICE_VIDEO_FEE = "arg_service_video_fee";

	SwitchButtonView mServiceVideoSwb;
	View mServiceVideoChargeTipsView;

	View mNavigationNextView;
	TextView mFeeView;
	View mTips4ClosedStateView;

	/**
	 * Status as received from the intent and never changed afterwards, so leaving can tell whether
	 * the switch was moved.
	 */
	boolean mServiceVideoStatus;
	/**
	 * Despite its name, this holds the current price once a price event changes it; both the fee
	 * label and the request read it.
	 */
	int mOriginalPrice;
	boolean mCurrentServiceVideoStatus;

	/**
	 * Set from the "is_editable" extra; when false the arrow is hidden and tapping the fee row
	 * does nothing.
	 */
	boolean iSEditable;
	boolean isPriceChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_service_video_setting);
		initData();
		initActionBar();
		initViews();
	}

	private void initData() {
		mServiceVideoStatus = getIntent().getBooleanExtra(
				ARG_SERVICE_VIDEO_STATUS, false);
		// The price comes from the "fee" extra and defaults to 0.
		mOriginalPrice = getIntent().getIntExtra("fee", 0);
		iSEditable = getIntent().getBooleanExtra("is_editable", false);
		// The working copy starts equal to the original, so switching off and back on again counts
		// as no change.
		mCurrentServiceVideoStatus = mServiceVideoStatus;
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("视频问诊");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mServiceVideoSwb = (SwitchButtonView) findViewById(R.id.service_video_swb);
		mServiceVideoChargeTipsView = findViewById(R.id.service_video_charge_tips_layout);
		mNavigationNextView = findViewById(R.id.navigation_next_img);
		mFeeView = (TextView) findViewById(R.id.fee_tv);
		mFeeView.setText(mOriginalPrice + "元/15分钟");
		mTips4ClosedStateView = findViewById(R.id.tips_4_closed_state);
		mServiceVideoSwb.setChecked(mServiceVideoStatus);
		if (iSEditable) {
			mNavigationNextView.setVisibility(View.VISIBLE);
		} else {
			mNavigationNextView.setVisibility(View.GONE);
		}
		// The charge row and the closed-state tip are shown one at a time, the same way the
		// listener below toggles them.
		if (mServiceVideoStatus) {
			mServiceVideoChargeTipsView.setVisibility(View.VISIBLE);
			mTips4ClosedStateView.setVisibility(View.GONE);
		} else {
			mServiceVideoChargeTipsView.setVisibility(View.GONE);
			mTips4ClosedStateView.setVisibility(View.VISIBLE);
		}

		mServiceVideoSwb.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
			@Override
			public void onChange(SwitchButtonView sb, boolean state) {
				mCurrentServiceVideoStatus = state;
				if (mCurrentServiceVideoStatus) {
					mServiceVideoChargeTipsView.setVisibility(View.VISIBLE);
					mTips4ClosedStateView.setVisibility(View.GONE);
				} else {
					mServiceVideoChargeTipsView.setVisibility(View.GONE);
					mTips4ClosedStateView.setVisibility(View.VISIBLE);
				}
			}
		});

		mServiceVideoChargeTipsView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// A request is sent only when something changed; with the switch untouched and the
			// price unchanged the screen just finishes.
			if (isPriceChanged || mCurrentServiceVideoStatus != mServiceVideoStatus) {
				postChangeServices();
			} else {
				finish();
			}
			break;
		case R.id.service_video_charge_tips_layout:
			if (iSEditable) {
				Intent intent = new Intent(this,
						ServiceChangePriceActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	private void postChangeServices() {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			object.put("code", "VDO");
			object.put("enable", mCurrentServiceVideoStatus);
			// Price fields are sent only after a price event changed the value, while the enable
			// flag is always sent. A price of 30 goes out as gift_amount 300 and fee 3000.
			if (isPriceChanged) {
				object.put("gift_amount", mOriginalPrice * 10);
				object.put("fee", mOriginalPrice * 100);
			}
			// The body is a JSON array holding one entry for this service, sent as the string
			// value of the "services" parameter.
			array.put(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/services/",
								DoctorProfile.getPK()))
				.addParameter("services", array.toString())
				.doPost(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject statusObject) {
						MyHandlerManager
								.finishActivityReturnResult(myHandler);
					}

				});
	}

	@Override
	public void onBackPressed() {
		if (isPriceChanged || mCurrentServiceVideoStatus != mServiceVideoStatus) {
			postChangeServices();
		} else {
			finish();
		}
	}

	/**
	 * Events that report the price already shown are ignored, so isPriceChanged stays false unless
	 * the value really differs; once true, nothing here resets it.
	 */
	public void onEvent(ChangeServicePhonePriceEvent event) {
		if (mOriginalPrice != event.getPrice()) {
			isPriceChanged = true;
			mOriginalPrice = event.getPrice();
			mFeeView.setText(mOriginalPrice + "元/15分钟");
		}
	}

}
