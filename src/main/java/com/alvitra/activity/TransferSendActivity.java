/*
 * Shows TransferSendFragment for one patient and transfer, passing the intent extras as its
 * arguments. The fragment is rebuilt whenever a new intent arrives. When back is pressed with an
 * empty fragment back stack, it finishes every transfer-flow screen still recorded in its static
 * instance holder. It then opens MyTransferActivity if none is live and closes itself.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.TransferSendFragment;
import com.alvitra.manager.ActionBarFactory;

public class TransferSendActivity extends BaseActivity {

    TextView mTitleTextView;

    long mPatientPk;
    /**
     * Read from PARAMS_TRANSFER_PK; it defaults to 0 when the extra is absent.
     */
    long mTransferPk;
    String mName;
    String mHeaderPic;
    int mAge;
    String mRegion;
    String mSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        // The fields must be filled before initData copies them into the bundle. In the other
        // order the fragment would get zeros and nulls.
        getIntentData();
        initActionBar();
        initData();
    }

    /**
     * A new intent (the activity is singleTask) replaces the old one and its extras are read
     * again, so the rebuilt fragment shows the new patient and transfer.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIntentData();
        initData();
    }

    /**
     * Reads from getIntent(), so onNewIntent has to call setIntent before this or the old extras
     * are read again. Missing longs and ints become 0, and missing strings become null.
     */
    private void getIntentData() {
        mPatientPk = getIntent().getLongExtra("PATIENT_PK", 0L);
        mTransferPk = getIntent().getLongExtra("PARAMS_TRANSFER_PK", 0L);
        mName = getIntent().getStringExtra("PARAMS_NAME");
        mHeaderPic = getIntent().getStringExtra("PARAMS_HEADER_PIC");
        mAge = getIntent().getIntExtra("PARAMS_AGE", 0);
        mRegion = getIntent().getStringExtra("PARAMS_REGION");
        mSex = getIntent().getStringExtra("PARAMS_SEX");
    }

    /**
     * Each call creates a new fragment and replaces whatever R.id.main holds, so a later intent
     * discards the earlier fragment and its state.
     */
    private void initData() {
        Fragment fragment = new TransferSendFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PATIENT_PK", mPatientPk);
        bundle.putLong("PARAMS_TRANSFER_PK", mTransferPk);
        bundle.putString("PARAMS_NAME", mName);
        bundle.putString("PARAMS_HEADER_PIC", mHeaderPic);
        bundle.putInt("PARAMS_AGE", mAge);
        bundle.putString("PARAMS_REGION", mRegion);
        bundle.putString("PARAMS_SEX", mSex);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(TransferSendActivity.this, R.layout.actionbar_back);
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
        // Entries on the fragment back stack are popped first, as in the other transfer screens.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        } else {
            killActivityAndBackToMyTransfer();
        }
    }

    /**
     * Every screen is finished and its holder then cleared. A later check therefore sees null and
     * will not finish the same activity twice.
     */
    private void killActivityAndBackToMyTransfer() {
        if (TransferDoctorDetailActivity.getActivity() != null) {
            TransferDoctorDetailActivity.getActivity().finish();
            TransferDoctorDetailActivity.setActivity(null);
        }

        if (TransferDoctorsActivity.getActivity() != null) {
            TransferDoctorsActivity.getActivity().finish();
            TransferDoctorsActivity.setActivity(null);
        }

        if (TransferPatientPreviewActivity.getActivity() != null) {
            TransferPatientPreviewActivity.getActivity().finish();
            TransferPatientPreviewActivity.setActivity(null);
        }

        if (TransferSearchDoctorActivity.getActivity() != null) {
            TransferSearchDoctorActivity.getActivity().finish();
            TransferSearchDoctorActivity.setActivity(null);
        }

        if (ConversationDetailActivity.getActivity() != null) {
            ConversationDetailActivity.getActivity().finish();
            ConversationDetailActivity.setActivity(null);
        }

        if (PatientDetailActivity.getActivity() != null) {
            PatientDetailActivity.getActivity().finish();
            PatientDetailActivity.setActivity(null);
        }

        if (MyPatientActivity.getActivity() != null) {
            MyPatientActivity.getActivity().finish();
            MyPatientActivity.setActivity(null);
        }

        // A live MyTransferActivity is left alone and shows again once the screens above it close.
        // Otherwise a new one is started so that back lands on the transfer list.
        if (MyTransferActivity.getActivity() == null) {
            Intent i = new Intent(TransferSendActivity.this,
                    MyTransferActivity.class);
            startActivity(i);
        }
        // Finishes this activity last, after the flow screens above have been finished.
        super.onBackPressed();
    }
}
