/*
 * Hosts the patient list fragment, forwarding the caller's "from_type" extra as the fragment
 * argument. It keeps a static reference to itself from onCreate until onDestroy so other code can
 * reach it. Titles set by the fragment are mirrored into the action bar, and back presses pop
 * fragments before leaving.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.MyPatientFragment;
import com.alvitra.manager.ActionBarFactory;

public class MyPatientActivity extends BaseActivity {
	public static final String FROM_TYPE = "from_type";
	public final static String MDT = "mdt";
	TextView mTitleTextView;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * exists.
	 */
	private static Activity mInstance = null;
	
	public static void setActivity(Activity a) {
		mInstance = a;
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
		Fragment f = new MyPatientFragment();
		Bundle args = new Bundle();
		// Forwards the caller's extra unchanged; a missing extra puts a null value into the
		// arguments.
		args.putString(FROM_TYPE, getIntent().getStringExtra(FROM_TYPE));
		f.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.main, f).commit();
    }
	
	private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }
	
    @Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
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
	
	@Override
	public void onBackPressed() {
		// Pops one fragment when any are stacked; otherwise leaves the screen.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}
}
