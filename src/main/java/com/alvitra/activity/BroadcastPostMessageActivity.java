/*
 * Hosts a BroadcastTagMessageFragment in the simple layout and uses a custom action-bar view as
 * its title. The intent extras are read and copied into the fragment's arguments under the same
 * keys. Back presses pop the fragment back stack before they leave the activity.
 */
package com.alvitra.activity;

import android.support.v7.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.BroadcastTagMessageFragment;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class BroadcastPostMessageActivity extends BaseActivity {
    TextView mTitleTextView;
    int mCurrentPosition;
    String mPostType;
    String mTitle;
    String mText;
    long mRowId;
    int mPicId;
    String mPicUrl;
    int mTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);

        // The action bar is built first, so mTitleTextView exists before the fragment is attached.
        initActionBar();
        initData();
    }

    private void initData() {
        mPostType = getIntent().getStringExtra("post_type");
        mCurrentPosition = getIntent().getIntExtra("position", 0);
        mTitle = getIntent().getStringExtra("title");
        mText = getIntent().getStringExtra("text");
        // Missing numeric extras default to 0, and missing string extras are null.
        mRowId = getIntent().getLongExtra("rowId", 0);
        mPicId = getIntent().getIntExtra("pic_id", 0);
        mPicUrl = getIntent().getStringExtra("pic_url");
        mTagId = getIntent().getIntExtra("tagId", 0);

        Fragment f = new BroadcastTagMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("post_type", mPostType);
        arguments.putString("title", mTitle);
        arguments.putString("text", mText);
        arguments.putLong("rowId", mRowId);
        arguments.putInt("tagId", mTagId);
        arguments.putInt("pic_id", mPicId);
        arguments.putString("pic_url", mPicUrl);
        f.setArguments(arguments);

        // replace without addToBackStack, so this first fragment is not itself a back-stack entry.
        getFragmentManager().beginTransaction().replace(R.id.main, f).commit();
    }

    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        // The custom view is inflated with no parent; ThemeUtil styles it after it is set on the
        // action bar.
        View customizedActionBar = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.actionbar, null);
        mTitleTextView = (TextView) customizedActionBar.findViewById(R.id.title);
        ab.setCustomView(customizedActionBar);
        ThemeUtil.applyTheme(customizedActionBar);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Before initActionBar runs, the field is null and only the platform title changes.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
	public void onBackPressed() {
		// Fragments added to the back stack later are popped one per press; with none, the
		// activity closes.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}
}
