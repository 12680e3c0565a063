/*
 * Hosts TransferSettingsFragment and copies four service settings from the intent into its
 * arguments. Back never closes the screen directly. When the fragment back stack has entries it
 * posts NoDataSelectedEvent, and when the stack is empty it posts
 * UpdatePatientTransferPriceEvent(true). Reacting to either event is left to the subscribers on
 * eventBus.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.NoDataSelectedEvent;
import com.alvitra.event.UpdatePatientTransferPriceEvent;
import com.alvitra.fragment.TransferSettingsFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferSettingsActivity extends BaseActivity {

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new TransferSettingsFragment();
        Bundle bundle = new Bundle();
        // Missing extras reach the fragment as null strings, false for the enable flag and 0 for
        // the gift amount.
        bundle.putString("SERVICE_CODE", getIntent().getStringExtra("SERVICE_CODE"));
        bundle.putBoolean("SERVICE_IS_ENABLE", getIntent().getBooleanExtra("SERVICE_IS_ENABLE", false));
        bundle.putInt("GIFT_AMOUNT", getIntent().getIntExtra("GIFT_AMOUNT", 0));
        bundle.putString("SERVICE_PATIENT_TRANSFER_CONDITION", getIntent().getStringExtra("SERVICE_PATIENT_TRANSFER_CONDITION"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(TransferSettingsActivity.this, R.layout.actionbar_back);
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
    public void onBackPressed() {
        // Neither branch pops the stack or calls super.onBackPressed, so the screen stays open
        // unless something that receives these events closes it.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            eventBus.post(new NoDataSelectedEvent());
        } else {
            eventBus.post(new UpdatePatientTransferPriceEvent(true));
        }
    }
}
