package com.alvitra.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.MyTaskFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Constant;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Task;
import com.alvitra.widget.PauseHandler;

import org.json.JSONObject;

public class MyTaskActivity extends BaseActivity {

    /**
     * Value carried in arg1 that picks the fragment swap in processMessage; msg.what must also
     * equal Constant.MSG_WHAT.
     */
    static final int MSG_NEXT_TASK_FRAGMENT = 1;

    TextView mTitleTextView;

    /**
     * Static nested handler that holds its activity in a field instead of an implicit outer
     * reference; processMessage does nothing while that field is null, that is before the first
     * onResume and after onDestroy.
     */
    static class MyPauseHandler extends PauseHandler {
        protected FragmentActivity activity;

        final void setActivity(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            // Answers true for every message, whatever its what or arg1.
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            FragmentActivity activity = this.activity;
            if (activity != null) {
                // Only what == Constant.MSG_WHAT with arg1 == MSG_NEXT_TASK_FRAGMENT does
                // anything; any other message is dropped without effect.
                switch (msg.what) {
                    case Constant.MSG_WHAT:
                        switch (msg.arg1) {
                            case MSG_NEXT_TASK_FRAGMENT:
                                activity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.main, new MyTaskFragment()).commit();
                                break;
                        }
                        break;
                }
            }

        }
    }
    /**
     * One handler per activity instance; getAgencyMattersList sends to it and the lifecycle
     * methods pause, resume and rebind it.
     */
    public MyPauseHandler myPauseHandler = new MyPauseHandler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_simple);
        // Must run before any setTitle call can reach the action bar title; until then both
        // setTitle overrides skip the text view because it is null.
        initActionBar();

        // A fresh start, or a recreation before the list was shown, fetches the list; otherwise
        // the fragment is rebuilt directly from the list already stored in the session.
        if (savedInstanceState == null
                || getSupportFragmentManager().findFragmentById(R.id.main) == null) {
            getAgencyMattersList();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main, new MyTaskFragment()).commit();
        }

    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.agency_matters);

        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current container fragment under the key "main"; nothing in this class reads
        // that key back.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        if (mainFragment != null) {
            getSupportFragmentManager().putFragment(outState, "main", mainFragment);
        }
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
        // With an empty back stack the default behaviour finishes the activity; otherwise only the
        // top entry is popped and the activity stays open.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    private void getAgencyMattersList(){
        // The doctor's key is formatted with %d, so DoctorProfile.getPK must yield an integral
        // value. Only success is overridden here, so a failed request shows no fragment.
        KKHVolleyClient mKKHVolleyClient = KKHVolleyClient.newConnection(String.format("doctors/%d/todos/", DoctorProfile.getPK()));
        mKKHVolleyClient.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject jsonObject) {
                Task task = new Task(jsonObject);
                // The session is filled before the message is sent, so the fragment finds the list
                // when it is created.
                MyApplication.getInstance().session.put("UNFINISHED_LIST", task);
                // delivered through the pause handler so the fragment is only shown while resumed
                Message msg = myPauseHandler.obtainMessage(Constant.MSG_WHAT, MSG_NEXT_TASK_FRAGMENT, 1);
                myPauseHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is bound before resume(), so a message handled at that point has an
        // activity to commit the transaction on.
        myPauseHandler.setActivity(this);
        myPauseHandler.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        myPauseHandler.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a reply that arrives after destruction leaves this activity untouched.
        myPauseHandler.setActivity(null);
    }
}
