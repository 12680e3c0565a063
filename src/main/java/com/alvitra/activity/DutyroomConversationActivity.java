/*
 * Shows one duty question's chat by passing the QUESTION_OBJECT extra to a
 * DutyroomConversationFragment. The action bar's left view gets its own click listener that closes
 * the activity directly. Title changes are copied into the bar's title view.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.DutyroomConversationFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts DutyroomConversationFragment for the duty question given by the QUESTION_OBJECT extra.
 */
public class DutyroomConversationActivity extends BaseActivity {

    /**
     * Null until initActionBar; both setTitle overrides check it.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        initData();
    }

    private void initData() {
        Fragment fragment = new DutyroomConversationFragment();
        Bundle bundle = new Bundle();
        // The extra is passed on as a Serializable under the same key; if it is absent, the
        // fragment receives null.
        bundle.putSerializable("QUESTION_OBJECT", getIntent().getSerializableExtra("QUESTION_OBJECT"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // The title view is looked up before the left view's listener is set, but both come from
        // the layout installed by setActionBar.
        mTitleTextView = (TextView) findViewById(R.id.title);
        // The question chat does not use the back arrow itself.
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() ends the activity at once, skipping onBackPressed and any fragment back
                // stack.
                finish();
            }
        });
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
