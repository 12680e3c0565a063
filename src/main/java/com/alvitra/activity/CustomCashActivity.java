/*
 * Hosts CustomCashFragment in the simple layout and exposes the live instance through static
 * accessors, set in onCreate and cleared in onDestroy. A back press goes first to the fragment
 * registered through setSelectedFragment. Then it pops the fragment back stack, and it finishes
 * only when that stack is empty.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.CustomCashFragment;
import com.alvitra.fragment.common.BackHandledListFragment;
import com.alvitra.fragment.common.BackHandledListInterface;
import com.alvitra.manager.ActionBarFactory;

public class CustomCashActivity extends BaseActivity implements BackHandledListInterface {
	/**
	 * Static and null after onDestroy, so callers of getActivity must check for null.
	 */
	private static Activity mInstance = null;

	// The cash method list it opens (CashMethodFragment) takes the back key first.
	private BackHandledListFragment mBackHandedFragment;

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
		Fragment friendsFragment = new CustomCashFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.main, friendsFragment).commit();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
	}

	@Override
	public void onBackPressed() {
		// The fragment takes the press only when it is visible and its onBackPressed returns true.
		if (mBackHandedFragment != null && mBackHandedFragment.isVisible() && mBackHandedFragment.onBackPressed()) {
			return;
		}
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void setSelectedFragment(BackHandledListFragment selectedFragment) {
		mBackHandedFragment = selectedFragment;
	}
}
