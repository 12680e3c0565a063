/*
 * Shows one fragment for choosing a patient's tags in the activity_simple layout, under an action
 * bar built from the actionbar_back layout whose title view mirrors every setTitle call. onCreate
 * binds the title view before it adds the fragment, and the patient id is copied from the
 * launching intent into the fragment's arguments.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.TagChooseFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts TagChooseFragment, which sets the tags of the patient given by the PATIENT_PK extra.
 */
public class TagChooseActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // Binds the title view first, so any title the fragment sets once it is attached reaches
        // the action bar.
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new TagChooseFragment();
        Bundle bundle = new Bundle();
        // A missing extra reaches the fragment as 0.
        bundle.putLong("PATIENT_PK", getIntent().getLongExtra("PATIENT_PK", 0));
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
