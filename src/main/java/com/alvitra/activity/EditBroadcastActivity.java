/*
 * Hosts a three-tab editor for a broadcast message, where the TabHost draws only the tab strip and
 * each tab selection swaps a matching fragment into the R.id.main container. initData places the
 * first fragment, and the tab-change listener places later ones and logs the chosen tab id to
 * analytics. A static field exposes the live instance until onDestroy clears it, and onDestroy
 * also resets the shared session entry for the broadcast object. Back presses go first to
 * whichever fragment was last handed to setSelectedFragment, then to the fragment back stack, and
 * only then close the screen.
 */
package com.alvitra.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.EditBroadcastArticleFragment;
import com.alvitra.fragment.EditBroadcastArticleLinkFragment;
import com.alvitra.fragment.EditBroadcastNoticeFragment;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.fragment.common.BackHandledInterface;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EditBroadcastActivity extends BaseActivity implements BackHandledInterface {
    /**
     * Fragment given the first chance at back presses; it is null until setSelectedFragment is
     * called.
     */
    private BackHandledFragment mBackHandedFragment;

	/**
	 * Tab tags: onTabChanged compares against them to pick the fragment, and they are sent as the
	 * analytics event type.
	 */
	static final String NOTICE = "NOTICE";
	private static final String ARTICLE = "ARTICLE";
	private static final String ARTICLE_LINK = "ARTICLE_LINK";
    
    TabHost mTabHost;
    TextView mTitleTextView;

	/**
	 * Set in onCreate and reset to null in onDestroy, so getActivity returns null when no instance
	 * is live.
	 */
	private static Activity mInstance = null;
	
    public static void setActivity(Activity activity) {
        mInstance = activity;
    }
    
    public static Activity getActivity() {
        return mInstance;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivity(this);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_tab_up);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		initActionBar();
		setupTabs();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(this, 10);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setActivity(null);
		MyApplication.getInstance().session.put("BROADCAST_OBJECT", null);
	}
	
    void setupTabs() {
        mTabHost.setup();
        
		TabSpec spec = buildTabSpec(mTabHost, NOTICE, R.string.messages);
		mTabHost.addTab(spec);
		
		spec = buildTabSpec(mTabHost, ARTICLE, R.string.tab_article);
		mTabHost.addTab(spec);

		spec = buildTabSpec(mTabHost, ARTICLE_LINK, R.string.tab_article_link);
		mTabHost.addTab(spec);
		
		// This listener is registered after all tabs are added, so selecting the first tab during
		// addTab does not reach it; initData supplies that first fragment instead.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Notice is the fallback, so any tag other than ARTICLE or ARTICLE_LINK shows the
				// notice fragment.
				Fragment fragment = new EditBroadcastNoticeFragment();
				
				if (tabId.equals(ARTICLE)) {
					fragment = new EditBroadcastArticleFragment();
				} else if (tabId.equals(ARTICLE_LINK)) {
					fragment = new EditBroadcastArticleLinkFragment();
				}
				
				Map<String, String> eventType = new HashMap<String, String>();
				eventType.put("type", tabId);
				MobclickAgent.onEvent(myHandler.activity, "Group_Message_Type_Select", eventType);	
				
				// Replace keeps one editor fragment in R.id.main at a time, and tab switches add
				// no back-stack entry.
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).commit();
			}
		});
        
        mTabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
			}
		});
    }
	
	/**
	 * TabHost needs a content view for each tab; a blank view is enough because the visible
	 * content is the fragment in R.id.main.
	 */
	TabContentFactory dummyTabContentFactory = new TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			return new View(MyApplication.getInstance());
		}
	};
    
    protected TabSpec buildTabSpec(TabHost tabHost, String tag, int textId) {
        TabSpec tabSpec = tabHost.newTabSpec(tag);
        View indicator = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.tab_text, null);
        ThemeUtil.applyTheme(indicator);
		final TextView label = (TextView) indicator.findViewById(R.id.label);
		label.setText(textId);
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(dummyTabContentFactory);
        
        return tabSpec;
    }
	
	private void initData() {
		getFragmentManager().beginTransaction()
				.replace(R.id.main, new EditBroadcastNoticeFragment()).commit();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleTextView  = (TextView) findViewById(R.id.title);
	}

    public void setSelectedFragment(BackHandledFragment backHandedFragment) {  
        this.mBackHandedFragment = backHandedFragment;  
    }

    /**
     * mTitleTextView is null until initActionBar runs, so a title set earlier reaches only the
     * framework title.
     */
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
        // A fragment returning true has consumed the press; otherwise one back-stack entry is
        // popped if there is any, and the activity closes only when the stack is empty.
        if(mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()){  
            if(getFragmentManager().getBackStackEntryCount() == 0) {  
                super.onBackPressed();      
            } else {  
            	getFragmentManager().popBackStack();
            }  
        }  
    } 

}
