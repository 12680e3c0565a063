/*
 * Form for adding a hospital and department as an appointment service place for the current
 * doctor. The save button is enabled only while both fields are non-blank. Saving posts to the
 * doctor's places/create endpoint. On success it posts UpdateServicePlaceEvent and closes the
 * screen.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateServicePlaceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class AddServicePlaceActivity extends BaseActivity implements View.OnClickListener {

	View mSaveBtn;
	EditText mHospitalView;
	EditText mDepartmentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_add_service_place);
		initActionBar();
		initViews();
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("添加");	
		findViewById(R.id.left).setOnClickListener(this);
	}
	
	private void initViews() {
		mSaveBtn = findViewById(R.id.save_btn);
		mHospitalView = (EditText) findViewById(R.id.hospital_et);
		mDepartmentView = (EditText) findViewById(R.id.department_et);
		mHospitalView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each watcher tests its own new text together with the other field's current
				// text, since an edit to either field can complete or break the pair.
				mSaveBtn.setEnabled(StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mDepartmentView.getText()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mDepartmentView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mSaveBtn.setEnabled(StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mHospitalView.getText()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// The button's enabled state before any edit comes from the layout; the watchers change it
		// only once text is typed.
		mSaveBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.save_btn:
			// Disabled before sending so repeated taps cannot post duplicate places while the
			// request is in flight; failure re-enables it.
			mSaveBtn.setEnabled(false);
			postDoctorAddServicePlace();
			break;
		default:
			break;
		}
	}
	
	private void postDoctorAddServicePlace() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/services/appointment/places/create/", DoctorProfile.getPK()))
		.addParameter("hospital_name", mHospitalView.getText())
		.addParameter("department_name", mDepartmentView.getText())
		.doPost(new KKHIOAgent(){

			@Override
			public void success(JSONObject json) {
				// Posted before finish, so subscribers learn of the new place; the screen closes
				// only on success.
				eventBus.post(new UpdateServicePlaceEvent());
				finish();
			}

			@Override
			public void failure(
					boolean isTimeout,
					int errorCode,
					String errorMsgToUser,
					JSONObject jsonObject) {
				// Default failure handling runs first, then the button is re-enabled so the user
				// can retry with the same input.
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				mSaveBtn.setEnabled(true);
			}
			
		});
	}

}
