/*
 * Hosts a PatientDetailFragment for one patient. It reads the PATIENT_PK long extra, defaulting to
 * 0, and passes it to the fragment under the same key. A static field exposes the live instance
 * from onCreate until onDestroy. The setTitle overrides mirror any title into the action bar's
 * text view.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.PatientDetailFragment;
import com.alvitra.manager.ActionBarFactory;

public class PatientDetailActivity extends BaseActivity {

    /**
     * Shared across instances: a later onCreate overwrites it, and any instance's onDestroy clears
     * it to null.
     */
    private static Activity mInstance = null;

    public static void setActivity(Activity activity) {
        PatientDetailActivity.mInstance = activity;
    }

    public static Activity getActivity() {
        return mInstance;
    }

    TextView mTitleTextView;

    private long patientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PatientDetailActivity.setActivity(this);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_leader_board);
        // The title view comes from the actionbar_leader_board layout; setTitle calls made before
        // this line skip the text view because it is still null.
        mTitleTextView = (TextView) findViewById(R.id.title);

        // A missing extra yields 0, which the fragment then receives as the patient key.
        patientId = getIntent().getLongExtra("PATIENT_PK", 0);

        initData();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        setActivity(null);
    }

    private void initData() {
        Fragment fragment = new PatientDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PATIENT_PK", patientId);
        fragment.setArguments(bundle);
        // Runs on every onCreate, including recreation, so a fresh fragment replaces whatever the
        // container held.
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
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
        // With no fragment entries the default behaviour finishes the activity; otherwise only the
        // top entry is popped.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
