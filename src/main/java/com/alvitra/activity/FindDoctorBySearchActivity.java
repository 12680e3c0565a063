/*
 * Hosts FindDoctorBySearchFragment in the simple container layout under the search action bar,
 * after registering the activity with MyApplication.
 */
package com.alvitra.activity;

import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.FindDoctorBySearchFragment;
import com.alvitra.manager.ActionBarFactory;

public class FindDoctorBySearchActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();

    }

    private void initData() {
        // replace swaps out whatever R.id.main already holds.
        getFragmentManager().beginTransaction()
                .replace(R.id.main, new FindDoctorBySearchFragment())
                .commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_search);
    }
}
