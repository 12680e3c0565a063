/*
 * Shows the doctor's articles as two swipeable tabs, sent and drafts, under a
 * back-and-notification action bar. onCreate builds the action bar before the pager, so the title
 * view and the red dot view exist before anything else touches them. The pager's adapter creates
 * one MyArticleListFragment per tab, and the tab indicator mirrors the pager and reports tab
 * switches to Umeng analytics. The red dot's visibility is read from a stored preference flag at
 * startup and kept in step with that flag by onEvent.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateArticleNotificationRedDotEvent;
import com.alvitra.fragment.MyArticleListFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Locale;

public class MyArticlesListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Labels are resolved once, when the class is initialized. Their order fixes the tab indices:
     * 0 is sent and 1 is draft box. onPageSelected and the fragments' ARTICLE_POSITION argument
     * both depend on that order.
     */
    private static final String[] CONTENT = new String[]{ResUtil.getStringRes(R.string.sent),
            ResUtil.getStringRes(R.string.draft_box)};

    FragmentStatePagerAdapter adapter;
    ViewPager mViewPager;
    TabPageIndicator mIndicator;
    TextView mTitleTextView;
    View mRedDotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_article_list);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        initActionBar();
        initData();
    }

    private void initData() {
        adapter = new ArticleListAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // The page listener goes on the indicator, not the pager. Once setViewPager is called,
        // TabPageIndicator takes over as the pager's listener and forwards page events to the
        // listener set on it.
        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Logs which of the two tabs was chosen. Any other position logs nothing.
                if (0 == position) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "MyArticle_Select_Article");
                } else if (1 == position) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "MyArticle_Select_Draft");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mRedDotView = findViewById(R.id.red_dot);
        // The dot's state lasts across launches through this preference key. onEvent writes the
        // same key, so the stored flag and the view agree.
        if (Preference.isFlag("article_notification_red_dot")) {
            mRedDotView.setVisibility(View.VISIBLE);
        } else {
            mRedDotView.setVisibility(View.GONE);
        }
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.my_articles);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        TextView rightView = (TextView) findViewById(R.id.right);
        // The right action opens the article notifications screen through onClick.
        rightView.setText("通知");
        rightView.setOnClickListener(this);
        mLeftView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                Intent intent = new Intent(this, MyArticleNotificationsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Mirrors the title into the custom action bar's TextView. The null check covers calls made
     * before initActionBar has found that view.
     */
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
     * A true state stores the flag and shows the dot; false clears the flag and hides it. This
     * assumes initActionBar has already run, because mRedDotView is used without a null check.
     */
    public void onEvent(UpdateArticleNotificationRedDotEvent event) {
        if (event.getState()) {
            Preference.setFlag("article_notification_red_dot");
            mRedDotView.setVisibility(View.VISIBLE);
        } else {
            Preference.clearFlag("article_notification_red_dot");
            mRedDotView.setVisibility(View.GONE);
        }
    }

    static class ArticleListAdapter extends FragmentStatePagerAdapter {

        public ArticleListAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MyArticleListFragment fragment = new MyArticleListFragment();
            Bundle args = new Bundle();
            args.putInt("ARTICLE_POSITION", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside CONTENT; with two labels, position 1 gives
            // CONTENT[1]. The label is uppercased with the device's default locale.
            return CONTENT[position % CONTENT.length].toUpperCase(Locale.getDefault());
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

    }

}
