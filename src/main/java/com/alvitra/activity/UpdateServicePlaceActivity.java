/*
 * A form for adding a doctor's practice place, made of a hospital name and a department name, with
 * an edit mode chosen by the launching intent. initData runs first because initActionBar and the
 * text watchers branch on the extras it reads. Two text watchers keep the save button's enabled
 * state in step with both fields. Only in add mode does save post the pair to the create endpoint
 * and close the screen on success.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class UpdateServicePlaceActivity extends BaseActivity implements
		View.OnClickListener {

	EditText mHospitalView;
	EditText mDepartmentView;
	View mSaveBtn;

	/**
	 * Set from the boolean extra "type"; true selects edit mode, and a missing extra means add
	 * mode.
	 */
	boolean mIsEdit = false;
	private String mDepartment;
	private String mHospital;
	private long mPlacePk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_add_service_place);

		initData();

		initActionBar();

		initViews();
	}

	private void initData() {
		mIsEdit = getIntent().getBooleanExtra("type", false);
		mHospital = getIntent().getStringExtra("hospital");
		// Defaults to 0 when the extra is missing.
		mPlacePk = getIntent().getLongExtra("place_pk",0);
		mDepartment = getIntent().getStringExtra("department");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView title = (TextView) findViewById(R.id.title);
		TextView right = (TextView) findViewById(R.id.right);
		// Edit mode shows a green right-hand action; add mode only changes the title.
		if (mIsEdit) {
			title.setText("编辑执业点");
			right.setText("删除");
			right.setTextColor(ResUtil.getResources().getColor(
					R.color.apple_green));
			right.setVisibility(View.VISIBLE);
		} else {
			title.setText("添加");
		}

		findViewById(R.id.left).setOnClickListener(this);
		right.setOnClickListener(this);
	}

	private void initViews() {
		mHospitalView = (EditText) findViewById(R.id.hospital_et);
		mDepartmentView = (EditText) findViewById(R.id.department_et);
		mSaveBtn = findViewById(R.id.save_btn);

		mHospitalView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// In edit mode save is enabled only when both fields differ from the values passed
				// in. For example, with original hospital A and department B, changing the
				// hospital to C while the department is still B keeps save disabled.
				if (mIsEdit){
					if (mHospital.equals(s.toString())
							|| mDepartment.equals(mDepartmentView.getText()
									.toString())) {
						mSaveBtn.setEnabled(false);
					} else {
						mSaveBtn.setEnabled(true);
					}
				}else {
					// In add mode both fields must be non-blank; the department is read from its
					// view because this watcher only receives its own text.
					if (StringUtil
							.isNotBlank(s)
							&& StringUtil
									.isNotBlank(mDepartmentView.getText())) {
						mSaveBtn.setEnabled(true);
					} else {
						mSaveBtn.setEnabled(false);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mDepartmentView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Applies the same rule as the hospital watcher with the roles swapped, so editing
				// either field re-checks both.
				if (mIsEdit){
					if (mHospital.equals(mHospitalView.getText().toString())
							|| mDepartment.equals(s.toString())) {
						mSaveBtn.setEnabled(false);
					} else {
						mSaveBtn.setEnabled(true);
					}
				}else {
					if (StringUtil.isNotBlank(s)
							&& StringUtil.isNotBlank(mHospitalView.getText())) {
						mSaveBtn.setEnabled(true);
					} else {
						mSaveBtn.setEnabled(false);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		mSaveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.left:
			finish();
			break;
		case R.id.save_btn:
			// In edit mode the save click does nothing here.
			if (!mIsEdit){
				postDoctorCreateServicePlace();
			}
			break;
		}
	}

	private void postDoctorCreateServicePlace() {
		
		// Sends the field text as typed, without trimming, and closes the screen once the server
		// reports success.
		KKHVolleyClient.newConnection(String.format("doctors/%d/services/appointment/places/create/",DoctorProfile.getPK()))
		.addParameter("hospital_name", mHospitalView.getText().toString())
		.addParameter("department_name", mDepartmentView.getText().toString())
		.doPost(new KKHIOAgent(){
			@Override
			public void success(JSONObject result) {
				finish();
			}
		});
	}

}
