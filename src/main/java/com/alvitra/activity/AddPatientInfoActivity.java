/*
 * Builds a one-fragment screen. The back action bar is set up first. Then the patient form
 * fragment is placed in the main container, with the phone number and patient pk copied from the
 * launching intent.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.AddPatientInfoFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts AddPatientInfoFragment for a patient just added by phone number.
 */
public class AddPatientInfoActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    /**
     * A missing "phone_num" reaches the fragment as null and a missing "PATIENT_PK" as 0. A new
     * fragment is committed on every onCreate, so after recreation it replaces the one the system
     * restored.
     */
    private void initData() {
        Fragment fragment = new AddPatientInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone_num", getIntent().getStringExtra("phone_num"));
        bundle.putLong("PATIENT_PK", getIntent().getLongExtra("PATIENT_PK", 0));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    /**
     * Mirrors the title into the action bar's title view. Until initActionBar has found that view,
     * only the window title changes.
     */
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
}
