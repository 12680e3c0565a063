/*
 * Starts the university picker with the province fragment in the activity_simple layout, under an
 * action bar from the actionbar_back layout whose title view follows setTitle. This activity adds
 * only that first fragment and reads no extras.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.ProvincesFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Picks a university: ProvincesFragment first, then UniversitiesFragment, which returns
 * SCHOOL_PK and SCHOOL_NAME as the result.
 */
public class UniversitiesActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new ProvincesFragment();
        // replace() puts a new province fragment in R.id.main on every onCreate, including a
        // recreation.
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Before initActionBar has run the view is null and only the window title changes.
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
