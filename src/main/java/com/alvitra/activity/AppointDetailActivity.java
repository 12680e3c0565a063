/*
 * Narrows the appointment pk from the intent and passes it to the detail fragment, under the plain
 * action bar rather than the back one.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.AppointDetailFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts AppointDetailFragment for the appointment given by the "pk" extra. Callers put the pk
 * as a long; the fragment reads it as an int. The fragment fills the older action bar layout
 * (a "back" text on the left and the patient's avatar).
 */
public class AppointDetailActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new AppointDetailFragment();
        Bundle bundle = new Bundle();
        // The cast keeps the low 32 bits of the long, so a pk within int range passes unchanged,
        // for example 5 stays 5. A missing extra arrives as 0.
        bundle.putInt("pk", (int) getIntent().getLongExtra("pk", 0));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    /**
     * mTitleTextView is looked up in whatever layout R.layout.actionbar installs, and setTitle
     * skips it when that lookup found nothing.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar);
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
