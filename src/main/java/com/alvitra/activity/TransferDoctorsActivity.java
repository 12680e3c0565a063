/*
 * Hosts a TransferDoctorsFragment in the simple layout under a back-arrow action bar. It forwards
 * the patient PK and profile fields, plus hospital and department, from the launching Intent into
 * the fragment's arguments. onCreate stores the live instance in a static field readable through
 * getActivity, and onDestroy clears it. Back presses pop fragment entries before the screen
 * closes.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TransferDoctorsFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferDoctorsActivity extends BaseActivity {

	/**
	 * One static slot for all instances. It points at the most recently created one and is reset
	 * to null by any onDestroy.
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

		Fragment fragment = new TransferDoctorsFragment();
		Bundle bundle = new Bundle();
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
		// Hospital and department arrive as id and name pairs. Missing ids become 0 and missing
		// names null.
		bundle.putLong("HOSPITAL_ID", 
				getIntent().getLongExtra("HOSPITAL_ID", 0));
		bundle.putString("HOSPITAL", 
				getIntent().getStringExtra("HOSPITAL"));
		bundle.putLong("DEPARTMENT_ID", 
				getIntent().getLongExtra("DEPARTMENT_ID", 0));
		bundle.putString("DEPARTMENT", 
				getIntent().getStringExtra("DEPARTMENT"));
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
		// The view is only found in initActionBar, so the check covers setTitle calls that come
		// before it.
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
		if (getFragmentManager().getBackStackEntryCount() != 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
