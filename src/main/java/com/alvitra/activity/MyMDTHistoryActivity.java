/*
 * Two-tab screen for the doctor's created and joined sessions. The tabs only provide indicators
 * and empty content views. Each tab change replaces the fragment in R.id.main with a new instance
 * of that tab's fragment, and the created tab's fragment is shown at start.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.MyCreatedMDTFragment;
import com.alvitra.fragment.MyJoinedMDTFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class MyMDTHistoryActivity extends BaseActivity implements View.OnClickListener, TabHost.OnTabChangeListener{
    /**
     * These tags also serve as the tab ids that onTabChanged switches on.
     */
    private static final String MY_CREATED = "my_created";
    private static final String MY_JOINED = "my_joined";
    TabHost mTabHost;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_up);
        initActionBar();
        initViews();
    }
    
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("\u6211\u7684\u4f1a\u8bca");
        findViewById(R.id.left).setOnClickListener(this);
        
    }

    private void initViews() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        setupTabs();
        mTabHost.setOnTabChangedListener(this);
        // The first fragment is placed directly, because adding tabs and registering the listener
        // do not produce a change callback for the initial tab.
        getFragmentManager().beginTransaction().replace(R.id.main, new MyCreatedMDTFragment()).commit();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.left:
            finish();
            break;
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Only the two tags added in setupTabs reach this switch, so fragment is always set before
        // the replace.
        Fragment fragment = null;
        switch (tabId) {
        case MY_CREATED:
            fragment = new MyCreatedMDTFragment();
            break;
        case MY_JOINED:
            fragment = new MyJoinedMDTFragment();
            break;
        }
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    private void setupTabs() {
        // setup() must run before addTab when the TabHost is found by id rather than hosted in a
        // TabActivity.
        mTabHost.setup();

        TabHost.TabSpec tabSpec = buildTabSpec(mTabHost, MY_CREATED,
                R.string.my_created);
        mTabHost.addTab(tabSpec);

        tabSpec = buildTabSpec(mTabHost, MY_JOINED,
                R.string.my_joined);
        mTabHost.addTab(tabSpec);

    }

    /**
     * Builds a tab with a themed text indicator inflated without a parent, and with the shared
     * empty content factory.
     */
    protected TabHost.TabSpec buildTabSpec(TabHost tabHost, String tag, int nameId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        View indicator = SystemServiceUtil.getLayoutInflater().inflate(R.layout.tab_text, null);
        ThemeUtil.applyTheme(indicator);
        TextView label = (TextView) indicator.findViewById(R.id.label);
        label.setText(nameId);

        tabSpec.setIndicator(indicator);
        tabSpec.setContent(dummyTabContentFactory);
        return tabSpec;
    }

    // tabs carry an empty view; the fragments are swapped into R.id.main instead
    TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            // The application context is enough for a bare placeholder view.
            View v = new View(MyApplication.getInstance());
            return v;
        }
    };
}
