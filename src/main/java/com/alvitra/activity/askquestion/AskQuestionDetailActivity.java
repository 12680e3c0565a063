/*
 * Shows the detail fragment for one question in the activity_simple layout, under an action bar
 * from the actionbar_back layout whose title view follows setTitle. The static startActivity is
 * the way in: it puts the Question into the intent, and onCreate passes it on to the fragment's
 * arguments under the same key.
 */
package com.alvitra.activity.askquestion;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseActivity;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.askquestion.Question;

/**
 * Hosts AskQuestionDetailFragment for the question given by the "data" extra.
 */
public class AskQuestionDetailActivity extends BaseActivity {

    TextView mTitleTextView;

    /**
     * initData reads the extra back with getSerializableExtra, so the Question must be stored as a
     * Serializable for the fragment to receive it.
     */
    public static void startActivity(Context context, Question question) {
        Intent intent = new Intent(context, AskQuestionDetailActivity.class);
        intent.putExtra("data", question);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new AskQuestionDetailFragment();
        Bundle bundle = new Bundle();
        // Passed through without a cast; if the extra is absent the fragment receives null under
        // "data".
        bundle.putSerializable("data", getIntent().getSerializableExtra("data"));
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
}
