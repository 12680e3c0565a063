/*
 * Shows MyIncomeFragment with the IS_GO_TO_INCOME_DETAIL flag passed through as an argument, under
 * the back-arrow bar whose title mirrors setTitle. Back goes first to the BackHandledListFragment
 * registered through setSelectedFragment, then pops the activity's fragment back stack. The
 * activity closes only when that stack is empty.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.MyIncomeFragment;
import com.alvitra.fragment.common.BackHandledListFragment;
import com.alvitra.fragment.common.BackHandledListInterface;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts MyIncomeFragment; IS_GO_TO_INCOME_DETAIL makes it go on to the income detail. The cash
 * method list it opens (CashMethodFragment) takes the back key first.
 */
public class MyIncomeActivity extends BaseActivity implements BackHandledListInterface {

    /**
     * Replaced on each registration and never reset here.
     */
    private BackHandledListFragment mBackHandedFragment;

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        // After a recreation the fragments and their back stack come back restored.
        if (savedInstanceState == null)
            initData();
    }

    private void initData() {
        Fragment fragment = new MyIncomeFragment();
        Bundle bundle = new Bundle();
        // A missing extra reads as false, so the fragment gets false unless the caller asked for
        // the detail.
        bundle.putBoolean("IS_GO_TO_INCOME_DETAIL", getIntent().getBooleanExtra("IS_GO_TO_INCOME_DETAIL", false));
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

    @Override
    public void setSelectedFragment(BackHandledListFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    /**
     * The registered fragment may consume back first; otherwise the back stack is popped, and an
     * empty stack closes the activity.
     */
    @Override
    public void onBackPressed() {
        // Example: if the registered list fragment returns true, the press ends there. If it
        // returns false with two entries on the stack, two presses pop them and the third closes
        // the activity.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                // popBackStack is asynchronous, so the earlier fragment comes back after this
                // method has returned.
                getFragmentManager().popBackStack();
            }
        }
    }
}
