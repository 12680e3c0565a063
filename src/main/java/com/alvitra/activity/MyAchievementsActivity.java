/*
 * Builds its content view in code: a ViewPager whose two AchievementFragment pages get their index
 * through PARAMS_POSITION. The static currentPosition is the state the pages share. onCreate
 * resets it, and each page change writes it and then posts UpdateAchievementFragmentEvent on the
 * event bus so the pages can refresh. setTitle calls are mirrored onto the back-arrow bar.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateAchievementFragmentEvent;
import com.alvitra.fragment.AchievementFragment;
import com.alvitra.manager.ActionBarFactory;

/**
 * Pages between the medal and the apple achievement (two AchievementFragment pages). Both pages
 * share the action bar's Share button, so the page in front is kept in currentPosition and a
 * page change tells the pages to rebind.
 */
public class MyAchievementsActivity extends BaseActivity {

    /**
     * AchievementFragment.MEDAL_ACHIEVEMENT or APPLE_ACHIEVEMENT, whichever page is in front.
     */
    public static int currentPosition = AchievementFragment.MEDAL_ACHIEVEMENT;

    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static field outlives the activity, so without this reset a new visit could start
        // with the apple value left from last time while page 0 is on screen.
        currentPosition = AchievementFragment.MEDAL_ACHIEVEMENT;
        ViewPager viewPager = new ViewPager(this);
        // FragmentPagerAdapter names its fragments by the container id, so the pager built in code
        // needs one.
        viewPager.setId(R.id.pager);
        setContentView(viewPager);
        initActionBar();

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new AchievementFragment();
                Bundle args = new Bundle();
                // The page index is stored as-is, so pages 0 and 1 must line up with the
                // achievement constants kept in currentPosition.
                args.putInt("PARAMS_POSITION", position);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Written before the post, so anything handling the event already reads the new
                // page; ViewPager does not call this for the initial page, which is why onCreate
                // presets the medal value.
                currentPosition = position;
                eventBus.post(new UpdateAchievementFragmentEvent());
            }
        });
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
