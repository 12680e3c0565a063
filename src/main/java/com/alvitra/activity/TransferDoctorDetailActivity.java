/*
 * Hosts a TransferDoctorDetailFragment in the simple layout under a back-arrow action bar. It
 * copies the doctor id, the patient PK and the patient's profile fields from the launching Intent
 * into the fragment's arguments. A static field exposes the live instance through getActivity:
 * onCreate stores it and onDestroy clears it.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TransferDoctorDetailFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferDoctorDetailActivity extends BaseActivity {

	/**
	 * Shared by all instances. It holds whichever instance last ran onCreate and becomes null
	 * whenever any instance runs onDestroy.
	 */
	private static Activity mInstance = null;

	TextView mTitleTextView;

	public static void setActivity(Activity activity) {
		mInstance = activity;
	}

	public static Activity getActivity() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivity(this);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_simple);
		initActionBar();

		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setActivity(null);
	}

	private void initData() {
		FragmentTransaction ft = null;

		Fragment fragment = new TransferDoctorDetailFragment();
		Bundle bundle = new Bundle();
		// Absent extras become 0 for the numeric keys and null for the strings, and are passed on
		// as such.
		bundle.putLong("DOCTOR_ID", 
				getIntent().getLongExtra("DOCTOR_ID", 0));
		bundle.putLong("PATIENT_PK", 
				getIntent().getLongExtra("PATIENT_PK", 0));
		bundle.putString("PARAMS_NAME", 
				getIntent().getStringExtra("PARAMS_NAME"));
		bundle.putString("PARAMS_HEADER_PIC", 
				getIntent().getStringExtra("PARAMS_HEADER_PIC"));
		bundle.putInt("PARAMS_AGE", 
				getIntent().getIntExtra("PARAMS_AGE", 0));
		bundle.putString("PARAMS_REGION", 
				getIntent().getStringExtra("PARAMS_REGION"));
		bundle.putString("PARAMS_SEX", 
				getIntent().getStringExtra("PARAMS_SEX"));
		fragment.setArguments(bundle);
		ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.main, fragment).commit();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleTextView = (TextView) findViewById(R.id.title);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The view is null until initActionBar runs, so setTitle calls made before then only
		// change the window title.
		if (mTitleTextView != null) {
			mTitleTextView.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		if (mTitleTextView != null) {
			mTitleTextView.setText(titleId);
		}
	};

	@Override
	public void onBackPressed() {
		// Pops fragment entries one per press before letting the activity close.
		if (getFragmentManager().getBackStackEntryCount() != 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
