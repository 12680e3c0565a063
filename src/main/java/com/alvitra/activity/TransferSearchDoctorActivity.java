/*
 * Shows one TransferSearchDoctorFragment in the simple layout and passes it the patient fields
 * read from the launching intent as fragment arguments. A static field holds the live instance
 * from onCreate until onDestroy, so another screen can finish this one from outside. The custom
 * action-bar title mirrors every setTitle call. Back first pops fragment back-stack entries and
 * only then leaves the activity.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TransferSearchDoctorFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferSearchDoctorActivity extends BaseActivity {

    TextView mTitleTextView;
    /**
     * Holds the current instance. TransferSendActivity reads it to finish this screen and then
     * sets it to null.
     */
    private static Activity mInstance = null;
    long mPatientPk;
    String mName;
    String mHeaderPic;
    int mAge;
    String mRegion;
    String mSex;
    boolean mIsAgain;

    public static void setActivity(Activity activity) {
        mInstance = activity;
    }

    public static Activity getActivity() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivity(this);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // A missing extra falls back to 0 for the key and the age, false for the repeat flag and
        // null for each string.
        mPatientPk = getIntent().getLongExtra("PATIENT_PK", 0L);
        mName = getIntent().getStringExtra("PARAMS_NAME");
        mHeaderPic = getIntent().getStringExtra("PARAMS_HEADER_PIC");
        mAge = getIntent().getIntExtra("PARAMS_AGE", 0);
        mRegion = getIntent().getStringExtra("PARAMS_REGION");
        mSex = getIntent().getStringExtra("PARAMS_SEX");
        mIsAgain = getIntent().getBooleanExtra("PARAMS_TRANSFER_AGAIN", false);
        // The title view is looked up before the fragment is added, so setTitle calls made after
        // this point reach the custom title.
        initActionBar();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setActivity(null);
    }

    private void initData() {
        Fragment fragment = new TransferSearchDoctorFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PATIENT_PK", mPatientPk);
        bundle.putString("PARAMS_NAME", mName);
        bundle.putString("PARAMS_HEADER_PIC", mHeaderPic);
        bundle.putInt("PARAMS_AGE", mAge);
        bundle.putString("PARAMS_REGION", mRegion);
        bundle.putString("PARAMS_SEX", mSex);
        bundle.putBoolean("PARAMS_TRANSFER_AGAIN", mIsAgain);
        fragment.setArguments(bundle);
        // The fragment is replaced into R.id.main without being added to the back stack, so the
        // back-stack count starts at zero.
        getFragmentManager().beginTransaction()
                .replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(TransferSearchDoctorActivity.this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // setTitle can run before initActionBar has found the view, and the null check lets such
        // early calls only set the framework title.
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
        // Entries the fragment pushed are popped one per press, and only an empty stack lets back
        // finish the activity.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
