/*
 * Hosts a TransferPreviewFragment in the simple layout under a back-arrow action bar. It passes
 * the patient PK and the has-transfer flag from the launching Intent as the fragment's arguments.
 * The running instance is kept in a static field from onCreate until onDestroy, and getActivity
 * exposes it.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TransferPreviewFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferPatientPreviewActivity extends BaseActivity {

	private static Activity mInstance = null;

	long mPatientPk;
	boolean mHasTransfer;
	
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
		// Defaults are 0 for the PK and false for the flag when the Intent lacks them, and both
		// reach the fragment unchanged.
		mPatientPk = getIntent().getLongExtra("PATIENT_PK", 0);
		mHasTransfer = getIntent().getBooleanExtra("PARAMS_HAS_TRANSFER", false);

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

		Fragment fragment = new TransferPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("PATIENT_PK", mPatientPk);
		bundle.putBoolean("PARAMS_HAS_TRANSFER", mHasTransfer);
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
		// The view is null before initActionBar, so only the window title changes on earlier
		// calls.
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
		// A press pops the top fragment entry while any remain; otherwise the default back
		// handling closes the activity.
		if (getFragmentManager().getBackStackEntryCount() != 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
