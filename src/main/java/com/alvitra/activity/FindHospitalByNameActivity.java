/*
 * Runs the hospital search by name and passes SOURCE on, so the fragment knows which screen opened
 * it. It uses the search bar layout rather than the back layout. Title changes are copied into a
 * title view only if that layout provides one.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.FindHospitalByNameFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts FindHospitalByNameFragment, the hospital search by name, under a search action bar.
 */
public class FindHospitalByNameActivity extends BaseActivity {

    /**
     * May stay null if the search bar layout has no R.id.title view; setTitle then updates only
     * the framework title.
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
        Fragment fragment = new FindHospitalByNameFragment();
        Bundle bundle = new Bundle();
        // An absent SOURCE is forwarded as null under the same key.
        bundle.putString("SOURCE", getIntent().getStringExtra("SOURCE"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_search);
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
