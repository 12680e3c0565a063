/*
 * Hosts the registration fragment. On back it reads the current step from the application session
 * under "REGISTER_CURRENT_STEP" and acts on it. Step 3 opens the main screen and finishes. Step 2
 * posts an event to return to the basic-information form. Any other step posts a back-to-login
 * event and leaves.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.BackToBasicInformationEvent;
import com.alvitra.event.BackToLoginaPageEvent;
import com.alvitra.fragment.MyRegisterFragment;
import com.alvitra.manager.ActionBarFactory;
import com.umeng.analytics.MobclickAgent;

public class MyRegisterActivity extends BaseActivity {
    /**
     * Step numbers compared against the session's "REGISTER_CURRENT_STEP" value in onBackPressed.
     */
    public static final int STEP_REGISTER = 1;
    public static final int STEP_UPLOAD_CERTIFICATE = 2;
    public static final int STEP_UPLOAD_SUCCESS = 3;
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();

        // Only a fresh start adds the fragment, so a recreated activity does not stack a second
        // one over the restored one.
        if (savedInstanceState == null) {
            initData();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
    	Fragment f = new MyRegisterFragment();
        getFragmentManager().beginTransaction().replace(R.id.main, f).commit();
    }

    private void initActionBar() {
        // This action bar layout keeps its centered title in title_center, which setTitle writes
        // to.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_register_page);
        mTitleTextView = (TextView) findViewById(R.id.title_center);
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
        // The session value is cast to Integer and unboxed for the comparison. At step 3 the user
        // enters the main screen and this activity finishes.
        if ((Integer) MyApplication.getInstance().session.get("REGISTER_CURRENT_STEP") == STEP_UPLOAD_SUCCESS) {
            MobclickAgent.onEvent(myHandler.getActivity(), "Register_Success_Enter_App");
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();
        } else if((Integer) MyApplication.getInstance().session.get("REGISTER_CURRENT_STEP") != STEP_UPLOAD_CERTIFICATE){
        	// MyLoginActivity records this event, so when it resumes with a NEW account it shows
        	// the login fragment again.
        	eventBus.post(new BackToLoginaPageEvent(true));
        	super.onBackPressed();
        }else{
        	// At the certificate step, back stays in this activity and only asks, by event, to
        	// return to the basic-information form.
        	eventBus.post(new BackToBasicInformationEvent());
        }
    }
}
