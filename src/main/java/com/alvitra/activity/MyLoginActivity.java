/*
 * Login entry screen. On create it resets the doctor profile, then shows the login fragment when
 * the pk is 0, or routes by account status through gotoNext. After recreation it re-adds the
 * fragment saved under "main". A BackToLoginaPageEvent sets mIsBack, and on resume that flag
 * together with a NEW account brings the login fragment back. Back presses pop fragments before
 * leaving.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.BackToLoginaPageEvent;
import com.alvitra.fragment.MyLoginFragment;
import com.alvitra.fragment.MyRegisterFailFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;

public class MyLoginActivity extends BaseActivity {
    TextView mTitleTextView;
    private boolean mIsBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        
        DoctorProfile.reset();
        initActionBar();
        
        View layout = findViewById(R.id.layout);
        layout.setBackgroundColor(ResUtil.getResources().getColor(R.color.gray_ed));
        
        // Only a fresh start chooses the first fragment. A recreated activity restores whatever
        // fragment onSaveInstanceState stored.
        if (savedInstanceState == null) {
            if (DoctorProfile.getPK() == 0) {
                getFragmentManager().beginTransaction().replace(R.id.main, new MyLoginFragment()).commit();
            } else {
                gotoNext();
            }
        } else {
            Fragment saved = getFragmentManager().getFragment(savedInstanceState, "main");
            if (saved != null) {
                getFragmentManager().beginTransaction().replace(R.id.main, saved).commit();
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Shows the login fragment again when a back event was received and the stored account
        // still has a pk with status NEW.
        if(mIsBack && DoctorProfile.getPK() !=0 &&  DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())){
            getFragmentManager().beginTransaction().replace(R.id.main, new MyLoginFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment f = getFragmentManager().findFragmentById(R.id.main);
        // Saves the fragment only if one exists. The restore path in onCreate skips the replace
        // when "main" is absent.
        if (f != null) getFragmentManager().putFragment(outState, "main", f);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the application-wide current fragment name when this screen is destroyed.
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
	}

	private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_text_center);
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
     * DCL forgets the stored pk and shows the registration-fail fragment. NEW opens the
     * registration activity. Any other status opens the main activity, and only that case sets the
     * PauseData finish flag.
     */
    private void gotoNext() {
        if (DoctorProfile.AccountStatus.DCL.name().equals(DoctorProfile.getStatus())) {
            DoctorProfile.forgetPK();
            getFragmentManager().beginTransaction().replace(R.id.main, new MyRegisterFailFragment()).commit();
        } else if (DoctorProfile.AccountStatus.NEW.name().equals(DoctorProfile.getStatus())) {
            PauseData pauseData = new PauseData();
            pauseData.setClassName(MyRegisterActivity.class);
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        } else {
            PauseData pauseData = new PauseData();
            pauseData.setClassName(MainActivity.class);
            pauseData.setFinish(true);
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Leaves the activity only when the fragment back stack is empty; otherwise pops one
        // entry.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Event-bus handler; MyRegisterActivity posts this event with true when back is pressed
     * outside the certificate-upload step.
     */
    public void onEvent(BackToLoginaPageEvent event){
        mIsBack=event.getIsBackLoginPage();
    }
}
