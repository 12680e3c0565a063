/*
 * Shows a single CashMethodAutoFragment under a back-button action bar and passes it the
 * "isautoopen" flag from the launching intent. Child fragments register through
 * setSelectedFragment, so a back press reaches them before the activity pops its own back stack or
 * closes.
 */
package com.alvitra.activity.applepage;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.fragment.CashMethodAutoFragment;
import com.alvitra.fragment.common.BackHandledListFragment;
import com.alvitra.fragment.common.BackHandledListInterface;
import com.alvitra.manager.ActionBarFactory;

public class CashMethodAutoActivity extends BaseActivity implements BackHandledListInterface {

    private boolean mIsAutoOpen = false;
    private BackHandledListFragment mBackHandedFragment;

    /**
     * The same "isautoopen" key is read back in checkParam and then copied into the fragment
     * arguments.
     */
    public static void startActivity(Context context, boolean isAutoOpen) {
        Intent intent = new Intent(context, CashMethodAutoActivity.class);
        intent.putExtra("isautoopen", isAutoOpen);
        context.startActivity(intent);
    }

    private void checkParam() {
        mIsAutoOpen = getIntent().getBooleanExtra("isautoopen", mIsAutoOpen);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // Must run before initData, which copies mIsAutoOpen into the fragment arguments; if it
        // ran later, the fragment would get the default false.
        checkParam();
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment cashFragment = new CashMethodAutoFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isautoopen", mIsAutoOpen);
        cashFragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.main, cashFragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
    }


    @Override
    public void onBackPressed() {
        // The registered fragment consumes the press by returning true. With no fragment
        // registered, or when it declines, a back-stack entry is popped, and only an empty back
        // stack closes the activity.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void setSelectedFragment(BackHandledListFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }
}
