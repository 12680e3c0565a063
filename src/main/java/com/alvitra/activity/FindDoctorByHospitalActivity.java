/*
 * Copies the patient fields and SOURCE from the intent into a FindDoctorByHospitalFragment, which
 * runs under a leader-board style bar. The activity also handles back presses in a custom way. A
 * fragment can register itself through setSelectedFragment and is then asked first on back. If it
 * declines, the fragment back stack is popped one entry at a time, and the activity closes only
 * when the stack is empty. Title changes are copied into the bar's title view.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.FindDoctorByHospitalFragment;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.fragment.common.BackHandledInterface;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts FindDoctorByHospitalFragment, the hospital and department picker. SOURCE names the calling
 * screen; the patient extras come from the transfer search.
 */
public class FindDoctorByHospitalActivity extends BaseActivity implements BackHandledInterface {

    /**
     * Holds only the last fragment passed to setSelectedFragment; it stays null until one is
     * registered.
     */
    private BackHandledFragment mBackHandedFragment;

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new FindDoctorByHospitalFragment();
        Bundle bundle = new Bundle();
        // Missing extras fall back to 0 for PATIENT_PK and PARAMS_AGE and to null for the strings,
        // and each is passed on under the same key.
        bundle.putLong("PATIENT_PK", getIntent().getLongExtra("PATIENT_PK", 0));
        bundle.putString("PARAMS_NAME", getIntent().getStringExtra("PARAMS_NAME"));
        bundle.putString("PARAMS_HEADER_PIC", getIntent().getStringExtra("PARAMS_HEADER_PIC"));
        bundle.putInt("PARAMS_AGE", getIntent().getIntExtra("PARAMS_AGE", 0));
        bundle.putString("PARAMS_REGION", getIntent().getStringExtra("PARAMS_REGION"));
        bundle.putString("PARAMS_SEX", getIntent().getStringExtra("PARAMS_SEX"));
        bundle.putString("SOURCE", getIntent().getStringExtra("SOURCE"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        // Uses the leader-board bar layout instead of the plain back layout; the title lookup
        // still expects an R.id.title view in it.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_leader_board);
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
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        // A later call replaces the earlier fragment, and passing null turns the fragment-first
        // check off.
        this.mBackHandedFragment = selectedFragment;
    }

    /**
     * The registered fragment may consume back first; otherwise the back stack is popped, and an
     * empty stack closes the activity.
     */
    @Override
    public void onBackPressed() {
        // For example, if the fragment returns false and there are 2 back-stack entries, one entry
        // is popped and the activity stays open. With 0 entries, super closes it.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }
}
