/*
 * Runs the app's four-tab main screen. The TabHost only draws the tab bar and gives every tab an
 * empty placeholder view. The real screens are fragments placed in one of two containers:
 * R.id.main holds framework fragments and R.id.main2_v4 holds support-library fragments. onCreate
 * builds the action bar and the tabs, then registers a listener that hides the tab bar while the
 * framework back stack has entries, and finally picks the starting tab from the intent or the
 * saved state. Tab switches, new intents and event-bus events all write currentTab and
 * mCurrentTabName, and currentTab is saved when the activity is recreated. Tab badges are updated
 * by the doctor-profile request and by UpdateBadgeDotEvent.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.db.DBServer;
import com.alvitra.db.NoticeServer;
import com.alvitra.dialog.GiftDialogFragment;
import com.alvitra.event.ShowFirstGetGiftEvent;
import com.alvitra.event.UpdateAppointServiceEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateClinicTimeEvent;
import com.alvitra.event.UpdateMyCashEvent;
import com.alvitra.eventbus.Subscribe;
import com.alvitra.fragment.AppointServiceFragment;
import com.alvitra.fragment.ClinicTimeFragment;
import com.alvitra.fragment.ConversationListFragment;
import com.alvitra.fragment.LeaderBoardAdapterFragment;
import com.alvitra.fragment.MyCashFragment;
import com.alvitra.fragment.MyFanFragment;
import com.alvitra.fragment.MyProfileFragment;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.Patient;
import com.alvitra.utility.FragmentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import org.json.JSONObject;

public class MyMainActivity extends BaseActivity {
    /**
     * These tags must equal the literal tags passed to buildTabSpec in setupTabs, because
     * onTabChanged compares against these constants; a mismatch leaves that tab falling through to
     * the message-screen default.
     */
    public static final String TAG_LEADER_BOARD = "leader_board";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_PATIENT = "patient";
    public static final String TAG_PROFILE = "profile";
    /**
     * Positions must follow the order in which setupTabs adds the tabs, since they go straight to
     * setCurrentTab and getChildTabViewAt.
     */
    public static final int TAG_MESSAGE_POSITION = 0;
    public static final int TAG_PATIENT_POSITION = 1;
    public static final int TAG_LEADER_BOARD_POSITION = 2;
    public static final int TAG_PROFILE_POSITION = 3;
    /**
     * Intent extra that selects the starting tab; when it is missing, the message tab is selected.
     */
    public static final String TAG_CURRENT_TAB_ID = "TAG_CURRENT_TAB_ID";
    TabHost mTabHost;
    /**
     * Every tab gets a blank view built from the application context, because the visible content
     * lives in the fragment containers instead.
     */
    TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {
        public View createTabContent(String tag) {
            return new View(MyApplication.getInstance());
        }
    };

    /**
     * Tag of the selected tab; it is also used as the fragment tag when a container is replaced,
     * so it must be set before gotoNext runs.
     */
    String mCurrentTabName = "";
    TextView mTitleTextView;

    /**
     * Position of the selected tab, saved under "currentTab" in onSaveInstanceState.
     */
    int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        // Push registration starts only while the BAIDU_PUSH_BIND preference flag is unset.
        if (!Preference.isFlag("BAIDU_PUSH_BIND")) {
            PushManager.startWork(getApplicationContext(),
                    0,
                    getString(R.string.baidu_push_key_release));
        }
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View customizedActionBar = SystemServiceUtil.
                getLayoutInflater().inflate(R.layout.actionbar, null);
        // The setTitle overrides skip this text view while it is still null, so titles set before
        // this line reach only the framework title.
        mTitleTextView = (TextView)customizedActionBar.findViewById(R.id.title);
        actionBar.setCustomView(customizedActionBar);
        ThemeUtil.applyTheme(customizedActionBar);

        // setupTabs adds the message tab first, which makes position 0 current without firing the
        // change listener. TabHost ignores setCurrentTab for the index that is already current,
        // and the branches below rely on this.
        setupTabs();

        // Only the framework back stack is checked here; entries on the support back stack leave
        // the tab bar visible.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    mTabHost.setVisibility(View.VISIBLE);
                } else {
                    mTabHost.setVisibility(View.GONE);
                }
            }
        });

        // Starts the asynchronous profile request before the tab is chosen, so the profile badge
        // may appear after the first screen is shown.
        initData();
        if (savedInstanceState == null) {
            // Select the tab requested by the intent
            currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, TAG_MESSAGE_POSITION);
            // Position 0 is already current, so setCurrentTab(0) would not fire onTabChanged. The
            // message case therefore attaches ConversationListFragment itself through gotoNext.
            if(currentTab == TAG_MESSAGE_POSITION){
             // if the doctor account is neither verified nor linked, jump to profile tab
                if(!DoctorProfile.AccountStatus.VRF.name()
                        .equals(DoctorProfile.getStatus())
                        && !DoctorProfile.AccountStatus.LNK.name()
                        .equals(DoctorProfile.getStatus())
                ){
                    // Example: with a status other than VRF or LNK, position 3 becomes current and
                    // onTabChanged loads MyProfileFragment into the support container.
                    mCurrentTabName = TAG_PROFILE;
                    currentTab = TAG_PROFILE_POSITION;
                    mTabHost.setCurrentTab(currentTab);
                }else{
                    mCurrentTabName = TAG_MESSAGE;
                    currentTab = TAG_MESSAGE_POSITION;
                    gotoNext(new ConversationListFragment());
                }
            }else{
                mTabHost.setCurrentTab(currentTab);
            }
        } else {
            // getInt returns 0, the message position, if the key is absent.
            currentTab = savedInstanceState.getInt("currentTab");
            // The back-stack listener only fires on changes, so the tab bar is hidden here
            // directly when the restored stack is not empty.
            if (getFragmentManager().getBackStackEntryCount() != 0) {
                mTabHost.setVisibility(View.GONE);
            }

            // The "main" fragment is attached only when onSaveInstanceState stored one, which it
            // does only when R.id.main held one.
            Fragment mainFragment = getFragmentManager().getFragment(savedInstanceState, "main");
            if (mainFragment != null) {
                getFragmentManager().beginTransaction().
                        attach(mainFragment).commit();
            }
            // For position 0 this call fires no tab change, so restored fragments stay in place;
            // any other position rebuilds that tab's fragment through onTabChanged.
            mTabHost.setCurrentTab(currentTab);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A missing extra selects the message tab; if that tab is already current, nothing is
        // reloaded.
        currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, TAG_MESSAGE_POSITION);
        mTabHost.setCurrentTab(currentTab);
    }

    /**
     * Starts the profile request and has DBServer load its stored data.
     */
    private void initData() {
        getDoctorProfile();

        DBServer server = new DBServer();
        server.getAllData();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if(mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if(mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }

    /**
     * Adds the four tabs in position order and installs the listener that swaps fragments on each
     * switch.
     */
    void setupTabs() {
        mTabHost.setup();
        TabHost.TabSpec td = buildTabSpec(mTabHost, "message", R.string.messages,
            R.drawable.tab_msg);
        mTabHost.addTab(td);

        td = buildTabSpec(mTabHost, "patient", R.string.patients,
            R.drawable.tab_patient);
        mTabHost.addTab(td);

        td = buildTabSpec(mTabHost, "leader_board", R.string.leader_board,
                R.drawable.tab_rank);
        mTabHost.addTab(td);

        td = buildTabSpec(mTabHost, "profile", R.string.myself,
            R.drawable.tab_profile);
        mTabHost.addTab(td);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Every tab switch resets shared view state: the rank info is hidden and the
                // framework container R.id.main is made visible again, in case a support-library
                // tab had swapped to the support container.
                MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                findViewById(R.id.rank_info).setVisibility(View.GONE);
                findViewById(R.id.main).setVisibility(View.VISIBLE);
                findViewById(R.id.main2_v4).setVisibility(View.GONE);

                // Defaults to the conversation list, which the message tab uses; the patient tab
                // fills fanFragment instead, and the profile tab replaces this fragment.
                android.support.v4.app.Fragment fragment = new ConversationListFragment();
                Fragment fanFragment = null;
                final Bundle args = new Bundle();
                if (tabId.equals(TAG_PATIENT)) {
                    mCurrentTabName = TAG_PATIENT;
                    currentTab = TAG_PATIENT_POSITION;
                    fanFragment = new MyFanFragment();

                    // Opening the patient tab hides its badge dot (position 1) with INVISIBLE, so
                    // the dot keeps its layout space.
                    View v = mTabHost.getTabWidget().getChildTabViewAt(1).
                            findViewById(R.id.badge_dot);
                    if (v != null)
                        v.setVisibility(View.INVISIBLE);
                } else if (tabId.equals(TAG_MESSAGE)) {
                    mCurrentTabName = TAG_MESSAGE;
                    currentTab = TAG_MESSAGE_POSITION;
                } else if (tabId.equals(TAG_PROFILE)) {
                    mCurrentTabName = TAG_PROFILE;
                    currentTab = TAG_PROFILE_POSITION;

                    fragment = new MyProfileFragment();

                    View v = mTabHost.getTabWidget().getChildTabViewAt(3).
                            findViewById(R.id.badge_dot);
                    if (v != null)
                        v.setVisibility(View.INVISIBLE);

                }  else if (tabId.equals(TAG_LEADER_BOARD)) {
                    mCurrentTabName = TAG_LEADER_BOARD;
                    currentTab = TAG_LEADER_BOARD_POSITION;

                    View v = mTabHost.getTabWidget().getChildTabViewAt(TAG_LEADER_BOARD_POSITION).
                            findViewById(R.id.badge_dot);
                    if (v != null)
                        v.setVisibility(View.INVISIBLE);
                }

                // Both fragment managers are handed to the helper before the new fragment is
                // placed, so the replacement happens after anything it pops.
                FragmentUtil.popAllBackStack(getFragmentManager(),
                        getSupportFragmentManager());

                // args is an empty Bundle, shared with fanFragment when the patient tab is chosen.
                fragment.setArguments(args);

                // Support-library fragments (leader board, messages, profile) go into the separate
                // R.id.main2_v4 container; the patient list goes into R.id.main.
                if(tabId.equals(TAG_LEADER_BOARD)) {
                    // The leader board gets its own fragment, and the prepared conversation
                    // fragment is discarded unused.
                    gotoNext(new LeaderBoardAdapterFragment());
                }else if (fanFragment != null) {
                    fanFragment.setArguments(args);
                    // MyFanFragment is a framework fragment, so it goes into R.id.main, which the
                    // listener has just made visible.
                    getFragmentManager().beginTransaction().
                            replace(R.id.main, fanFragment, mCurrentTabName).commit();
                }else {
                    gotoNext(fragment);
                }

            }
        });
    }

    public void getDoctorProfile() {
        int lastTimestamp = Preference.getInt("TODO_LAST_TS", 0);
        // Long.valueOf boxes the primary key so that it fits the %d placeholder.
        KKHHttpClient.newConnection(String.format("doctors/%d/", Long.valueOf(DoctorProfile.getPK()))).
                addParameter("todo_last_ts", lastTimestamp).
                doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile p = DoctorProfile.getInstance();
                        p.set(json);
                        if(p.getTodo().ismHasTodo()
                                || Preference.isFlag("TAG_NEW_FEATURE_NOTICE_CLICKED")) {
                            showBadgeDot(TAG_PROFILE_POSITION);
                        }
                    }

                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
                    }
                });
    }
    /**
     * Shows the support container, hides the framework one, and replaces the support container's
     * content tagged with the current mCurrentTabName.
     */
    private void gotoNext(android.support.v4.app.Fragment fragment){

        findViewById(R.id.main).setVisibility(View.GONE);
        findViewById(R.id.main2_v4).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.main2_v4, fragment, mCurrentTabName).commit();
    }

    /**
     * Example: 150 shows "99+", 7 shows "7", and 0 or a negative count hides the badge. Nothing
     * happens when the message tab has no badge_num view.
     */
    private void showBadgeNum(int unReadMsgCount) {
        TextView textMsgBadgeNum = (TextView) mTabHost.getTabWidget().getChildTabViewAt(0).
                findViewById(R.id.badge_num);
        String str = "";
        if (textMsgBadgeNum != null) {
            if (unReadMsgCount > 99) {
                str = "99+";
            } else if (unReadMsgCount > 0){
                str += unReadMsgCount;
            } else  {
            	textMsgBadgeNum.setVisibility(View.INVISIBLE);
            	return;
            }
            textMsgBadgeNum.setText(str);
            textMsgBadgeNum.setVisibility(View.VISIBLE);
        }
    }


    /**
     * With isSwitchTab set, the event only selects a tab and its badge fields are ignored.
     * Otherwise the message tab shows a number and the other tabs show or hide a dot.
     */
    @Subscribe
    public void onUpdateBadgeDotEvent(UpdateBadgeDotEvent event) {
        if (event.isSwitchTab()) {
            mTabHost.setCurrentTab(event.getTabId());
        } else {
            // A profile-tab event of type "n" also stores a notice through NoticeServer before the
            // badge is changed.
            if (TAG_PROFILE_POSITION == event.getTabId() && "n".equals(event.getType())) {
                NoticeServer noticeServer = new NoticeServer();
                noticeServer.saveNotice();
            }
            // Only the message tab uses the unread count; the other tabs follow isShow, and a
            // hidden dot here becomes GONE rather than INVISIBLE.
            if (event.getTabId() == TAG_MESSAGE_POSITION) {
                showBadgeNum(event.getUnReadMsgCount());
            } else {
                View v = mTabHost.getTabWidget().getChildTabViewAt(event.getTabId()).
                        findViewById(R.id.badge_dot);
                if (event.isShow()) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only makes the dot visible; hiding happens on tab selection or through UpdateBadgeDotEvent.
     */
    public void showBadgeDot(int tabId) {
        View v = mTabHost.getTabWidget().getChildTabViewAt(tabId).
                findViewById(R.id.badge_dot);
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added gives an empty options menu.
        return true;
    }

    /**
     * Builds the tab indicator from tab_icon_text with the theme applied, and uses the shared
     * blank-view factory as the tab's content.
     */
    protected TabHost.TabSpec buildTabSpec(TabHost tabHost,
                                           String tag, int resLabel, int resIcon) {
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        final View tabIndicator = SystemServiceUtil.getLayoutInflater().
                inflate(R.layout.tab_icon_text, null);
        ThemeUtil.applyTheme(tabIndicator);
        final TextView textView = (TextView)tabIndicator.findViewById(R.id.label);
        final ImageView imageView = (ImageView)tabIndicator.findViewById(R.id.image);
        textView.setText(resLabel);
        imageView.setImageResource(resIcon);

        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(dummyTabContentFactory);

        return tabSpec;
    }

    /**
     * With an empty framework back stack, a home-screen intent is started, so the activity moves
     * to the background instead of finishing. Otherwise one framework entry is popped; the support
     * back stack is not consulted.
     */
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the position and the framework fragment in R.id.main; support fragments in
        // R.id.main2_v4 are not stored here.
        outState.putInt("currentTab", currentTab);

        Fragment mainFragment = getFragmentManager().findFragmentById(R.id.main);
        if (mainFragment != null) {
            getFragmentManager().putFragment(outState, "main", mainFragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key, three tagged framework fragments are checked in order, and the first
        // visible one posts its update event.
        boolean isOnKeyDownHandled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getFragmentManager().findFragmentByTag("CLINIC_TIME_FRAGMENT") != null) {
                ClinicTimeFragment mClinicTimeFragment = ((ClinicTimeFragment) getFragmentManager().findFragmentByTag("CLINIC_TIME_FRAGMENT"));
                if (mClinicTimeFragment.isVisible()) {
                    eventBus.post(new UpdateClinicTimeEvent());
                    // The clinic-time and appoint-service cases consume the key after posting, so
                    // the default back handling does not run.
                    return isOnKeyDownHandled;
                }
            }
            if (getFragmentManager().findFragmentByTag("MY_CASH_FRAGMENT") != null) {
                MyCashFragment mMyCashFragment = ((MyCashFragment) getFragmentManager().findFragmentByTag("MY_CASH_FRAGMENT"));
                if (mMyCashFragment.isVisible()) {
                    eventBus.post(new UpdateMyCashEvent());
                    // The cash case posts its event and then still passes the key to the default
                    // handling.
                    return super.onKeyDown(keyCode, event);
                }
            }
            if (getFragmentManager().findFragmentByTag("APPOINT_SERVICE_FRAGMENT") != null) {
                AppointServiceFragment mAppointServiceFragment = ((AppointServiceFragment) getFragmentManager().findFragmentByTag("APPOINT_SERVICE_FRAGMENT"));
                if (mAppointServiceFragment.isVisible()) {
                    eventBus.post(new UpdateAppointServiceEvent());
                    return isOnKeyDownHandled;
                }
            }
        }
        isOnKeyDownHandled = super.onKeyDown(keyCode, event);
        return isOnKeyDownHandled;
    }

    @Subscribe
    public void OnShowReceivedGiftEvent(ShowFirstGetGiftEvent event) {
        // When no follower matches the id, a blank Patient is used so the title can still be
        // formatted.
        Patient p = Patient.getFollowerByPk(event.getPatientId());
        if (p == null)
            p = new Patient();
        GiftDialogFragment fragment = new GiftDialogFragment();
        fragment.setTitle(String.format("%s送您青苹果", p.getName()));
        fragment.setMessage("24小时内回复获取青苹果");
        // The dialog image is chosen from the gift amount, and the dialog is shown through
        // myHandler.
        fragment.setImageId(Gift.getGiftImageId(event.getAmount()));
        fragment.setPositiveText(R.string.I_know);
        MyHandlerManager.showDialog(myHandler, fragment);
    }
}
