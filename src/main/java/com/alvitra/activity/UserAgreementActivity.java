/*
 * Hosts UserAgreementFragment in R.id.main under a back-style action bar, and mirrors every
 * setTitle call into the action bar's title view.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.UserAgreementFragment;
import com.alvitra.manager.ActionBarFactory;

public class UserAgreementActivity extends BaseActivity {

	TextView mTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleTextView = (TextView) findViewById(R.id.title);
		initView();
	}

	private void initView() {
		Fragment agreementFragment = new UserAgreementFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.main, agreementFragment).commit();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// A call that comes before onCreate has found the title view only updates the Activity
		// title.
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
	}
}
