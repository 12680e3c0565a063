/*
 * Shows ConversationChoosePicsFragment inside the simple layout's R.id.main container, under an
 * action bar built from the back layout. The fragment is added only on a first creation. The
 * setTitle overrides copy any title both to the framework and to the action bar's own title view.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.fragment.ConversationChoosePicsFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Hosts ConversationChoosePicsFragment, which picks album pictures to send in a chat.
 */
public class ConversationChoosePicsActivity extends BaseActivity {

    /**
     * Null until initActionBar finds it; until then setTitle only reaches the framework title.
     */
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // Runs before the fragment is added, so a title the fragment sets already finds the action
        // bar's view.
        initActionBar();
        // A restored screen gets its picker back from the saved state.
        if (savedInstanceState == null) {
            initData();
        }
    }

    private void initData() {
        Fragment fragment = new ConversationChoosePicsFragment();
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
