/*
 * Hosts one TagAddFragment in the simple layout under a back-arrow action bar. onCreate reads the
 * tag id, tag name and origin flag from the launching Intent and a list of existing tag ids from
 * the application session. initData passes the first three to the fragment as arguments and the
 * list through the session.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TagAddFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TagAddActivity extends BaseActivity {

	TextView mTitleTextView;

	long mTagId;

	String mTagName;

	boolean mIsFromTagChoose;

	ArrayList<Long> mTagIdsAlreadyExisting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);

		setContentView(R.layout.activity_simple);
		// Missing extras fall back to 0, null and false, and these defaults flow unchanged into
		// the fragment arguments.
		mTagId = getIntent().getLongExtra("TAG_ID", 0);
		mTagName = getIntent().getStringExtra("TAG_NAME");
		mIsFromTagChoose = getIntent().getBooleanExtra("TAG_FROM_TAG_CHOOSE", false);
		// Unchecked cast over an untyped session value; a null entry passes through as null.
		mTagIdsAlreadyExisting = (ArrayList<Long>) MyApplication.getInstance().session
				.get("TAG_TAG_IDS_ALREADY_EXISTING");
		initActionBar();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(this, 12);
	}

	private void initData() {
		FragmentTransaction ft = null;

		Fragment fragment = new TagAddFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("TAG_ID", mTagId);
		bundle.putString("TAG_NAME", mTagName);
		bundle.putBoolean("TAG_FROM_TAG_CHOOSE", mIsFromTagChoose);
		// Writes the list back under the same key instead of into the Bundle, so the fragment has
		// to read it from the session.
		MyApplication.getInstance().session.put(
				"TAG_TAG_IDS_ALREADY_EXISTING", mTagIdsAlreadyExisting);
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
		// The view is null until initActionBar runs, so earlier setTitle calls only change the
		// window title.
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
		// Each press pops one fragment entry; only when the stack is empty is the cancel event
		// logged and the activity closed.
		if (getFragmentManager().getBackStackEntryCount() != 0) {
			getFragmentManager().popBackStack();
		} else {
			MobclickAgent.onEvent(myHandler.getActivity(), "New_Tag_Canceled");
			super.onBackPressed();
		}
	}
}
