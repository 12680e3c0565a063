/*
 * Shows transfer history in two tabs, sent and received, above one shared fragment container. The
 * TabHost gets empty dummy content, and each tab change puts a new TransferHistoryListFragment in
 * R.id.main whose PARAMS_TRANSFER_TYPE argument is "sent" or "received". initData shows the sent
 * list first, matching the first tab added. A static field exposes the live instance from onCreate
 * until onDestroy. onEvent shows or hides a badge dot on the tab at the event's index.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateTransferBadgeDotEvent;
import com.alvitra.fragment.TransferHistoryListFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class MyTransferActivity extends BaseActivity  {

    /**
     * Tab positions follow the order of addTab in setupTabs; onEvent uses the event's tab id as
     * this child index, so 0 is the transfer tab and 1 the receive tab.
     */
    public static final int TAG_TRANSFER_POSITION = 0;
    public static final int TAG_RECEIVE_POSITION = 1;

    /**
     * Tab tags; onTabChanged compares the selected tag with these to choose the transfer type.
     */
    private static final String TRANSFER = "transfer";
    private static final String RECEIVE = "receive";

    /**
     * Values sent to the list fragment under PARAMS_TRANSFER_TYPE.
     */
    public static final String TRANSFER_TYPE_SEND = "sent";
    public static final String TRANSFER_TYPE_RECEIVED = "received";

    /**
     * Shared across instances: a second instance's onCreate overwrites it, and either instance's
     * onDestroy sets it back to null.
     */
    private static Activity mInstance = null;

    TabHost mTabHost;
    TextView mTitleTextView;

    public static void setActivity(Activity activity) {
        MyTransferActivity.mInstance = activity;
    }

    public static Activity getActivity() {
        return mInstance;
    }

    /**
     * TabHost needs content for each tab, so each tab gets an empty View; the visible list lives
     * in R.id.main and changes through fragment swaps.
     */
    TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            return new View(MyApplication.getInstance());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTransferActivity.setActivity(this);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_tab_up);

        // Must be found before setupTabs, which calls setup() and addTab on it.
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        initActionBar();
        setupTabs();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setActivity(null);
    }


    private void initData() {
        //转送历史默认是转送的tab，数据要先加载类型为转送得数据
        Fragment fragment = new TransferHistoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAMS_TRANSFER_TYPE", TRANSFER_TYPE_SEND);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.my_transfer);

        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void setupTabs() {
        // setup() is required before addTab when the TabHost is not hosted by a TabActivity.
        mTabHost.setup();
        TabHost.TabSpec tab;

        tab = buildTabSpec(mTabHost, TRANSFER, R.string.transfer);
        mTabHost.addTab(tab);

        tab = buildTabSpec(mTabHost, RECEIVE, R.string.receive);
        mTabHost.addTab(tab);



        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                MobclickAgent.onEvent(myHandler.getActivity(),"My_Transfer_Switch_Tab");
                Fragment fragment = new TransferHistoryListFragment();
                Bundle bundle = new Bundle();
                // A tag that matches neither constant leaves the bundle empty, so the fragment
                // gets no transfer type.
                if(tabId.equals(RECEIVE)){
                    bundle.putString("PARAMS_TRANSFER_TYPE", TRANSFER_TYPE_RECEIVED);
                }else if(tabId.equals(TRANSFER)){
                    bundle.putString("PARAMS_TRANSFER_TYPE", TRANSFER_TYPE_SEND);
                }

                fragment.setArguments(bundle);
                // Each switch builds a new fragment with no back-stack entry, so the previous list
                // is discarded rather than kept.
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
            }
        });
    }
    protected TabHost.TabSpec buildTabSpec(TabHost tabHost, String tag, int text) {
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        // Inflated with a null parent, so the root layout's layout params are not applied; the
        // theme is then applied to the indicator view.
        final View tabIndicator = SystemServiceUtil.getLayoutInflater().inflate(R.layout.tab_text, null);
        ThemeUtil.applyTheme(tabIndicator);
        TextView textView = (TextView) tabIndicator.findViewById(R.id.label);
        textView.setText(text);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(dummyTabContentFactory);
        return tabSpec;
    }

    /**
     * The tab id picks the child tab view by position, for example TAG_RECEIVE_POSITION (1)
     * targets the receive tab; a tab view without main_badge_dot is left unchanged.
     */
    public void onEvent(UpdateTransferBadgeDotEvent updateTransferBadgeDotEvent){
        int tabId = updateTransferBadgeDotEvent.getTabId();
        View viewBadgeDot = mTabHost.getTabWidget().getChildTabViewAt(tabId).findViewById(R.id.main_badge_dot);
        if(viewBadgeDot != null){
            if(updateTransferBadgeDotEvent.isShow()){
                viewBadgeDot.setVisibility(View.VISIBLE);
            }else{
                viewBadgeDot.setVisibility(View.GONE);
            }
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
        // Pops one fragment entry if any exist; otherwise it falls back to the default behaviour,
        // which finishes the activity.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

}
