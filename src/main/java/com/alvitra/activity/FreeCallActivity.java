/*
 * Copies four patient extras from the launching intent into the arguments of a new
 * CallFreeBeginFragment, then places it in the simple container under the back action bar. The
 * activity registers itself with MyApplication on creation.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.CallFreeBeginFragment;
import com.alvitra.manager.ActionBarFactory;

public class FreeCallActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();

    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
    }

    private void initData() {
        // A missing PATIENT_PK extra becomes 0 and missing string extras become null; all are
        // passed to the fragment unchanged.
        long patientId = getIntent().getLongExtra("PATIENT_PK", 0);
        String patientName = getIntent().getStringExtra("PATIENT_NAME");
        String patientMobile = getIntent().getStringExtra("PATIENT_MOBILE");
        String patientPicUrl = getIntent().getStringExtra("PATIENT_PIC_URL");
        Fragment fragment = new CallFreeBeginFragment();
        // The argument keys match the intent keys, so the fragment reads the same names the
        // launcher wrote.
        Bundle args = new Bundle();
        args.putLong("PATIENT_PK", patientId);
        args.putString("PATIENT_NAME", patientName);
        args.putString("PATIENT_MOBILE", patientMobile);
        args.putString("PATIENT_PIC_URL", patientPicUrl);
        fragment.setArguments(args);
        // The fragment is not added to the back stack, so a single back press leaves this
        // activity.
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }
}
