/*
 * Hosts a single promotion fragment chosen by the PROMOTION_TYPE intent extra, passing the type
 * and PROMOTION_NAME on as fragment arguments. onCreate sets up the back-style action bar, reads
 * the extras and then builds the fragment. initData has to run before initView, because initView
 * reads the fields it fills. Any type not listed, including a missing one, falls back to
 * MyWelfarePromotionFragment.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.DoctorInviteFragment;
import com.alvitra.fragment.MyWelfarePromotionFragment;
import com.alvitra.fragment.QCodeFragment;
import com.alvitra.fragment.RecruitPatientFragment;
import com.alvitra.fragment.SpringPromotionFragment;
import com.alvitra.manager.ActionBarFactory;

public class PromotionDetailActivity extends BaseActivity {

        String promotionType, promotionName;
        /**
         * Title view from the custom action bar, found in initActionBar; setTitle writes into it.
         */
        TextView mTitleTextView;// Custom Title View

    @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                MyApplication.getInstance().addActivity(this);
                setContentView(R.layout.activity_simple);
                initActionBar();
                initData();
                initView();
        }
    
    private void initData() {
        promotionType = this.getIntent().getStringExtra("PROMOTION_TYPE");
        promotionName = this.getIntent().getStringExtra("PROMOTION_NAME");
    }
    
        private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        mTitleTextView = (TextView) findViewById(R.id.title);
        }


    private void initView() {
        // Both extras are forwarded unchanged, so the chosen fragment reads the same keys from its
        // arguments.
        Bundle args = new Bundle();
        args.putString("PROMOTION_TYPE", promotionType);
        args.putString("PROMOTION_NAME", promotionName);
        Fragment f = null;
        // Each literal is compared against the type, so a null type reaches the fallback branch
        // without throwing.
        if ("recruit_patient_stage".equals(promotionType)) {
            f = new RecruitPatientFragment();
        } else if ("spring_promotion"
                .equals(promotionType)) {
            f = new SpringPromotionFragment();
        } else if ("wechat_promo_code"
                .equals(promotionType)) {
            f = new QCodeFragment();
        } else if ("invite_doctor_promotion"
                .equals(promotionType)) {
            f = new DoctorInviteFragment();
        } else {
            f = new MyWelfarePromotionFragment();
        }
        f.setArguments(args);
        // replace() is not added to the back stack, so back closes the activity unless a fragment
        // pushes its own entries.
        getFragmentManager().beginTransaction().replace(R.id.main, f).commit();
    }

        /**
         * Any setTitle call also updates the custom action bar title once initActionBar has found
         * it.
         */
        public void setTitle(CharSequence title) {
                super.setTitle(title);
                if (mTitleTextView != null)
                        mTitleTextView.setText(title);
        }

        public void setTitle(int titleId) {
                super.setTitle(titleId);
                if (mTitleTextView != null)
                        mTitleTextView.setText(titleId);
        }
        
    @Override
    public void onBackPressed() {
        // Back first pops fragment back stack entries, then closes the activity when none remain.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

}
