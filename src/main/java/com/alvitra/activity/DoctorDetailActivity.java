/*
 * Shows a doctor's card by passing the DOCTOR_ID extra to a MyCardFragment under a back-style
 * action bar. The title view is found before the fragment is placed, so titles the fragment sets
 * reach the bar.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.MyCardFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts MyCardFragment, the card of the doctor given by the DOCTOR_ID extra.
 */
public class DoctorDetailActivity extends BaseActivity {

    /**
     * Null until initActionBar finds it; the setTitle overrides guard against that.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new MyCardFragment();
        Bundle bundle = new Bundle();
        // The key is copied unchanged under the same name; with no extra the fragment gets 0.
        bundle.putLong("DOCTOR_ID", getIntent().getLongExtra("DOCTOR_ID", 0));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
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
}
