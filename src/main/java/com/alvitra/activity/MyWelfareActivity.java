/*
 * Shows a new MyWelfareFragment under the back-arrow bar, mirroring setTitle onto its title view.
 * It also tags the shared MyApplication CURRENT_FRAGMENT_NAME field. The tag is written on each
 * resume and cleared on each pause, so the field names this screen only while it is in the
 * foreground.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.MyWelfareFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts MyWelfareFragment, the welfare promotions. While it is in front CURRENT_FRAGMENT_NAME is
 * "MY_WELFARE_ACTIVITY", which the dialogs read to avoid opening it twice.
 */
public class MyWelfareActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rewritten on every resume because onPause clears it, so returning from another screen
        // restores the tag.
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "MY_WELFARE_ACTIVITY";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on leaving the foreground, so other screens are not taken for this one.
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
    }

    private void initData() {
        Fragment fragment = new MyWelfareFragment();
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
