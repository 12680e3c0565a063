/*
 * Shows the article detail fragment for a broadcast passed through the intent. A fragment
 * registered through setSelectedFragment gets first claim on the back key, before normal fragment
 * stack handling.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.BroadcastArticleDetailFragment;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.fragment.common.BackHandledInterface;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts BroadcastArticleDetailFragment for the broadcast given by the PARAMS_BROADCAST extra.
 */
public class BroadcastArticleDetailActivity extends BaseActivity implements BackHandledInterface {

    /**
     * Null until a fragment registers; a later registration replaces the earlier one.
     */
    private BackHandledFragment mBackHandedFragment;

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new BroadcastArticleDetailFragment();
        Bundle bundle = new Bundle();
        // The Serializable is passed on as it is. A missing extra gives the fragment null.
        bundle.putSerializable("PARAMS_BROADCAST", getIntent().getSerializableExtra("PARAMS_BROADCAST"));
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

    /**
     * The fragment stored here is asked first on each back press.
     */
    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    /**
     * The registered fragment may consume back first; otherwise the back stack is popped, and an
     * empty stack closes the activity.
     */
    @Override
    public void onBackPressed() {
        // Example: the registered fragment returns false and one entry sits on the back stack, so
        // that entry is popped and the activity stays. With no fragment registered and an empty
        // stack, the activity closes.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }
}
