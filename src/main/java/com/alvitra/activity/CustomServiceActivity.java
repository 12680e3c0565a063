/*
 * Hosts CustomServiceFragment, passing it the SERVICES string extra as an argument, and copies
 * setTitle calls into the action bar's title view. Back pops the fragment stack and finishes with
 * RESULT_OK when the stack is empty.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.CustomServiceFragment;
import com.alvitra.manager.ActionBarFactory;

public class CustomServiceActivity extends BaseActivity {
    TextView mTitleTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // Assigned after the action bar layout is set; a setTitle call before this updates only
        // the window title, thanks to the null checks below.
        mTitleTextView = ((TextView) findViewById(R.id.title));
    }

    private void initData() {
        Fragment customFragment = new CustomServiceFragment();
        Bundle bundle = new Bundle();
        // A missing extra is passed on as null.
        bundle.putString("SERVICES", getIntent().getStringExtra("SERVICES"));
        customFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, customFragment).commit();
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
        // RESULT_OK is set whenever the activity closes this way, including when the user simply
        // backs out.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
