/*
 * Runs the app's main screen: a five-tab bar whose tabs hold only empty placeholder views, while
 * the real page for each tab is placed in the R.id.main container by TabHostManager or by fragment
 * transactions. onCreate builds the tabs, then initData starts push, badge, profile and banner
 * loading, and finally a start tab is chosen from the intent extra or, after recreation, reset to
 * messages. currentTab and the session entry TAG_CURRENT_TAB_ID follow the selected tab and are
 * rewritten on every switch. Badge dots and the unread count on the tab indicators come from saved
 * preference flags and from event-bus events handled by the onEvent methods. A CountDownTimer
 * drives a time-limited banner shown above the content.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.CurrentTabEvent;
import com.alvitra.event.GlobalEvent;
import com.alvitra.event.HideFragmentEvent;
import com.alvitra.event.ScrollTopChatsEvent;
import com.alvitra.event.SettingRedDot4GroupchatEvent;
import com.alvitra.event.ShowFirstGetGiftEvent;
import com.alvitra.event.SwitchTableHostEvent;
import com.alvitra.event.UpdateAddPatientRedDotEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateBannerEvent;
import com.alvitra.event.UpdateClinicTimeEvent;
import com.alvitra.event.UpdateCommodityTabRedEvent;
import com.alvitra.event.UpdateMessageTabRedEvent;
import com.alvitra.event.UpdateMyCashEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.event.UpdateProfileRedDotEvent;
import com.alvitra.event.UpdateServiceEvent;
import com.alvitra.fragment.AppointServiceFragment;
import com.alvitra.fragment.ClinicTimeFragment;
import com.alvitra.fragment.ConversationListFragment;
import com.alvitra.fragment.DoctorCircleFragment;
import com.alvitra.fragment.MyCashFragment;
import com.alvitra.fragment.MyLoginFragment;
import com.alvitra.fragment.MyProfileFragment;
import com.alvitra.fragment.MySettingsFragment;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.Banner;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.receiver.GetuiPushService;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Uses eventBus and myHandler inherited from BaseActivity; the public onEvent methods below are
 * the handlers that receive posted events.
 */
public class MainActivity extends BaseActivity {

    TextView mTitleTextView;
    TabHost mTabHost;
    LinearLayout mBannerView;
    /**
     * Every tab gets a new empty View as its content, so the TabHost acts only as a tab bar and
     * the visible page lives in R.id.main.
     */
    TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            return new View(MyApplication.getInstance());
        }
    };
    /**
     * Created in initData, so it is null until onCreate reaches that call; the tab change listener
     * calls it, so no tab switch may happen before initData.
     */
    private TabHostManager tabHostManager;
    // 选项卡1：消息
    public static final int TAG_MESSAGE_POSITION = 0;
    // 选项卡2：圈子
    public static final int TAG_CIRCLE_POSITION = 1;
    // 选项卡3：商品库
    public static final int TAG_COMMODITY_POSITION = 2;
    /**
     * Holds the last commodity red-dot state received; onEvent(UpdateCommodityTabRedEvent)
     * replaces it and hideCommodityRed clears its flag.
     */
    private UpdateCommodityTabRedEvent mCommodityRedEvent = new UpdateCommodityTabRedEvent();
    // 选项卡4：我
    public static final int TAG_PROFILE_POSITION = 3;
    // 选项卡5：设置
    public static final int TAG_SETTING_POSITION = 4;
    // 标签ID：记录当前选项卡
    public final static String TAG_CURRENT_TAB_ID = "TAG_CURRENT_TAB_ID";
    /**
     * Index 0 to 4 matching the TAG_*_POSITION constants, which match the order the tabs are added
     * in setupTabs.
     */
    int currentTab = 0;
    /**
     * 60 000 ms, used to turn a banner's countdown minutes into milliseconds.
     */
    static final long MILLISECONDS_PER_MINUTE = 60 * 1000;
    /**
     * At most one banner timer runs; every path that replaces or drops the banner cancels and
     * nulls it first.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity in the application's activity list.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mBannerView = (LinearLayout) findViewById(R.id.banner_ll);
        // Tabs must exist before initData, because initRedDot looks up views inside the tab
        // indicators.
        setupTabs();
        // The tab bar is shown only while the support back stack is empty, so it disappears
        // whenever a detail fragment has been pushed and returns when the last one is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mTabHost.setVisibility(View.VISIBLE);
                } else {
                    mTabHost.setVisibility(View.GONE);
                }
            }
        });
        // initData creates tabHostManager, so it has to come before the setCurrentTab calls below,
        // whose change listener calls tabHostManager.show.
        initData();
        // A null bundle means a fresh launch; otherwise the activity is being recreated from saved
        // state.
        if (savedInstanceState == null) {
            // The extra is missing on a normal launch, so the message tab is the default.
            currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, TAG_MESSAGE_POSITION);
            MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
            // After setupTabs tab 0 is already current, and TabHost ignores setCurrentTab for the
            // current index, so the message page has to be placed with an explicit replace; any
            // account status other than VRF or LNK goes to the profile tab instead, which does
            // fire the change listener.
            if (currentTab == TAG_MESSAGE_POSITION) {
                // 帐号未认证时先进入“我”选项卡
                if (!DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) && !DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
                    currentTab = TAG_PROFILE_POSITION;
                    MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
                    mTabHost.setCurrentTab(currentTab);
                } else {
                    currentTab = TAG_MESSAGE_POSITION;
                    MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main, new ConversationListFragment(), TabHostManager.TabHostType.MESSAGE.getTitle())
                            .commit();
                }
            } else {
                mTabHost.setCurrentTab(currentTab);
            }
            // These GlobalEvents ask other handlers to show startup dialogs; the auth-success and
            // lucky-money requests are posted only while their preference flags are set.
            eventBus.post(new GlobalEvent("show_announcement", true));
            if (Preference.isFlag("antu_pic_dialog_should_show")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_first", Preference.isFlag("antu_pic_dialog_should_show_is_first"));
                eventBus.post(new GlobalEvent("show_auth_success_dialog", bundle, true));
            }

            if (Preference.isFlag("lucky_money_dialog_should_show")) {
                eventBus.post(new GlobalEvent("request_lucky_money", true));
            }

            eventBus.post(new GlobalEvent("show_sign_in", true));
        } else {
            // The saved currentTab value is not read back here; after recreation the message tab
            // is always used.
            currentTab = TAG_MESSAGE_POSITION;
            MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
            // Keeps the tab bar hidden when the restored support back stack still holds entries.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                mTabHost.setVisibility(View.GONE);
            }
            // Restores the plain message icon, then tabHostManager.deleteAll runs before the
            // conversation page is placed with replace and the account status is posted again.
            hideBadgeDot(currentTab);
            tabHostManager.deleteAll();
            setFragmentByTabId(currentTab);
            postDoctorStatus();
        }
    }

    /**
     * Handles a new launch intent while this activity already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras instead of the original launch
        // intent.
        setIntent(intent);
        currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, TAG_MESSAGE_POSITION);
        MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
        mTabHost.setCurrentTab(currentTab);
        // If the profile page is already showing, setCurrentTab does not fire the change listener,
        // so the profile is asked to refresh directly.
        if (tabHostManager.getCurType() == TabHostManager.TabHostType.PROFILE && currentTab == TAG_PROFILE_POSITION) {
            eventBus.post(new UpdateProfileEvent());
        }
    }

    /**
     * Order matters: the manager must exist before any tab switch, and red dots are read from
     * preferences before the profile request can change them.
     */
    private void initData() {
        tabHostManager = new TabHostManager(this);
        // Starts the push SDK with GetuiPushService as its service class, using the application
        // context.
        PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
        initRedDot();
        getDoctorProfile();
        KKHHttpRepository.getMsgService();
        setBanner();
    }

    /**
     * Can only turn dots on, never off; the profile dot is lit if any listed flag is set or the
     * new-patient count is above zero, and also while add_patient_little_red_dot is still unset;
     * the settings dot is lit while group_chat_new_feature_image_status is unset.
     */
    private void initRedDot() {
        int newPatientsCount = Preference.getInt("PREFERENCE_NEW_PATIENTS_COUNT", 0);
        if (Preference.isFlag("MY_TASK_BADGE_DOT") || Preference.isFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT") || newPatientsCount > 0 || Preference.isFlag("PREFERENCE_MY_WELFARE")
                || Preference.isFlag("PREFERENCE_MY_EARNING")) {
            showBadgeDot(TAG_PROFILE_POSITION);
        }
        if (!Preference.isFlag("add_patient_little_red_dot")) {
            showBadgeDot(TAG_PROFILE_POSITION);
        }
        if (!Preference.isFlag("group_chat_new_feature_image_status")) {
            showBadgeDot(TAG_SETTING_POSITION);
        }
    }

    /**
     * The banner comes from the "BANNER" session entry; without one, any running timer is
     * cancelled and the banner area is hidden.
     */
    private void setBanner() {
        Banner banner = (Banner) MyApplication.getInstance().session.get("BANNER");
        if (banner != null) {
            addBanner(banner);
        } else {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Start and end times are treated as seconds (multiplied by 1000) and compared with
     * getNowTSFull in milliseconds, so the timer runs until the banner's end time.
     */
    private void addBanner(final Banner banner) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Clearing old views keeps repeated calls from stacking text views, and the area stays
        // hidden until the first tick decides what to show.
        mBannerView.removeAllViews();
        mBannerView.setVisibility(View.GONE);
        // If the end time has already passed this is zero or negative, CountDownTimer calls
        // onFinish at once and the banner never becomes visible.
        long millisInFuture = banner.getEndTime() * 1000L - DateTimeUtil.getNowTSFull();
        long countDownInterval = 1000;
        // durationMillis is the length of the event itself; countdownMillis is how long before the
        // start the countdown is shown.
        final long durationMillis = banner.getEndTime() * 1000L - banner.getStartTime() * 1000L;
        final long countdownMillis = banner.getCountdownMinute() * MILLISECONDS_PER_MINUTE;
        final TextView countdownBannerView = new TextView(this);
        countdownBannerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(40)));
        countdownBannerView.setBackgroundColor(ResUtil.getResources().getColor(R.color.banner_color));
        countdownBannerView.setTextSize(15);
        countdownBannerView.setTextColor(ResUtil.getResources().getColor(R.color.banner_text_color));
        countdownBannerView.setGravity(Gravity.CENTER);
        mBannerView.addView(countdownBannerView);
        // Ticks once a second. Example: duration 3 600 000 ms, countdown 10 min (600 000 ms), now
        // 300 s before start: millisUntilFinished is 3 900 000, which is at most 4 200 000 and
        // above 3 600 000, so the countdown shows 300 s as 5 min 0 s.
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            public void onTick(long millisUntilFinished) {
                // The three phases: hidden until the countdown window opens, countdown text until
                // the start, then the in-progress text until the end.
                if (millisUntilFinished <= durationMillis + countdownMillis && millisUntilFinished > durationMillis) {
                    mBannerView.setVisibility(View.VISIBLE);
                    // Seconds left until the event starts, split into minutes and seconds for the
                    // format string.
                    long s = (millisUntilFinished - durationMillis) / 1000; // seconds
                    long minute = s / 60;
                    long second = s % 60;
                    countdownBannerView.setText(String.format(ResUtil.getStringRes(R.string.count_down_timer_title),
                            banner.getTitle(), minute, second));
                } else if (millisUntilFinished <= durationMillis) {
                    mBannerView.setVisibility(View.VISIBLE);
                    // banner duration
                    countdownBannerView.setText(String.format(ResUtil.getStringRes(R.string.progressing),
                            banner.getTitle()));
                } else {
                    mBannerView.setVisibility(View.GONE);
                }
            }

            public void onFinish() {
                countdownBannerView.setText("本次活动结束，感谢参与！");
                // The end message stays up for two seconds before the banner is hidden.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBannerView.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        };
        countDownTimer.start();
        // Clicking the banner logs an analytics event and opens the banner URL in
        // WebViewWithShakeAndShareActivity.
        mBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Banner_Clicked");
                Intent intent = new Intent(MainActivity.this, WebViewWithShakeAndShareActivity.class);
                intent.putExtra("PROMOTIONS_SHAKE_URL", banner.getUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * 修改标题，同时更新标题栏文字
     */
    @Override
    public void setTitle(CharSequence title) {
        // Mirrors the title into the custom action bar view; the null check covers calls made
        // before onCreate has found that view.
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
     * 添加选项卡的标签
     */
    void setupTabs() {
        mTabHost.setup(); // you must call this before adding your tabs!
        // The order of addTab sets each tab's index and must match the TAG_*_POSITION constants;
        // each tab's tag is its TabHostType title, which the change listener and the fragment tags
        // compare against.
        TabHost.TabSpec tabMessage = buildTabSpec(mTabHost, TabHostManager.TabHostType.MESSAGE.getTitle(), R.string.messages, R.drawable.tab_msg);
        mTabHost.addTab(tabMessage);
        TabHost.TabSpec tabPhoneCall = buildTabSpec(mTabHost, TabHostManager.TabHostType.CIRCLE.getTitle(), R.string.circle, R.drawable.tab_circle);
        mTabHost.addTab(tabPhoneCall);
        TabHost.TabSpec mdt = buildTabSpec(mTabHost, TabHostManager.TabHostType.COMMODITY.getTitle(), R.string.commodity_library, R.drawable.tab_commodity);
        mTabHost.addTab(mdt);
        TabHost.TabSpec tabSettings = buildTabSpec(mTabHost, TabHostManager.TabHostType.PROFILE.getTitle(), R.string.myself, R.drawable.tab_profile);
        mTabHost.addTab(tabSettings);
        TabHost.TabSpec tabProfile = buildTabSpec(mTabHost, TabHostManager.TabHostType.SETTINGS.getTitle(), R.string.settings, R.drawable.tab_setting);
        mTabHost.addTab(tabProfile);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);

                // Each branch records the new index, shows that type's page through the manager
                // and drops a pending commodity dot; the circle tab also clears its own dot and
                // the profile tab recomputes its dot.
                if (tabId.equals(TabHostManager.TabHostType.MESSAGE.getTitle())) {
                    currentTab = TAG_MESSAGE_POSITION;
                    tabHostManager.show(TabHostManager.TabHostType.MESSAGE);
                    hideCommodityRed(tabHostManager);
                } else if (tabId.equals(TabHostManager.TabHostType.CIRCLE.getTitle())) {
                    currentTab = TAG_CIRCLE_POSITION;
                    tabHostManager.show(TabHostManager.TabHostType.CIRCLE);
                    hideBadgeDot(TAG_CIRCLE_POSITION);
                    hideCommodityRed(tabHostManager);
                } else if (tabId.equals(TabHostManager.TabHostType.COMMODITY.getTitle())) {
                    currentTab = TAG_COMMODITY_POSITION;
                    // Here hideCommodityRed runs before show, so the manager's commodity flag is
                    // already set when the commodity page appears.
                    hideCommodityRed(tabHostManager);
                    tabHostManager.show(TabHostManager.TabHostType.COMMODITY);
                } else if (tabId.equals(TabHostManager.TabHostType.PROFILE.getTitle())) {
                    currentTab = TAG_PROFILE_POSITION;
                    tabHostManager.show(TabHostManager.TabHostType.PROFILE);
                    setProfileRedDot();
                    hideCommodityRed(tabHostManager);
                } else if (tabId.equals(TabHostManager.TabHostType.SETTINGS.getTitle())) {
                    currentTab = TAG_SETTING_POSITION;
                    tabHostManager.show(TabHostManager.TabHostType.SETTINGS);
                    hideCommodityRed(tabHostManager);
                }
            }
        });

        // This listener replaces the tab widget's own click handling for tab 0, so a switch to tab
        // 0 must be done explicitly; a click while already on messages instead logs an event and
        // asks the conversation list to scroll to the top.
        mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTabHost.getCurrentTab() == 0) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Chat_Double_Click");
                    eventBus.post(new ScrollTopChatsEvent());
                } else {
                    mTabHost.setCurrentTab(0);
                }
            }
        });
    }

    /**
     * 根据标签id设置显示的fragment
     *
     * @param tabId 标签id
     */
    private void setFragmentByTabId(int tabId) {
        // The commodity index has no branch and, like any other value, falls through to the
        // conversation list.
        if (TAG_CIRCLE_POSITION == tabId) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main, new DoctorCircleFragment(), TabHostManager.TabHostType.CIRCLE.getTitle())
                    .commit();
        } else if (TAG_PROFILE_POSITION == tabId) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main, new MyProfileFragment(), TabHostManager.TabHostType.PROFILE.getTitle())
                    .commit();
        } else if (TAG_SETTING_POSITION == tabId) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main, new MySettingsFragment(), TabHostManager.TabHostType.SETTINGS.getTitle())
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main, new ConversationListFragment(), TabHostManager.TabHostType.MESSAGE.getTitle())
                    .commit();
        }
    }

    /**
     * 提交医生帐号状态信息
     */
    private void postDoctorStatus() {
        // Posts app, device, channel and announcement-timestamp details for the current doctor; on
        // success the account data is stored, the banner is re-read from the session and the
        // announcement and sign-in events are posted again.
        KKHVolleyClient.newConnection(String.format("doctors/%d/accountstatus/", DoctorProfile.getPK()))
                .addParameter("app_version", MyApplication.getInstance().version)
                .addParameter("device_type", MyApplication.getInstance().mobileType)
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", MyApplication.getInstance().osVersion)
                .addParameter("channel", MyApplication.getInstance().channelCode)
                .addParameter("announcement_ts", DoctorProfile.getAnnouncementsTs())
                .addParameter("phone_num", Preference.getString("phone_num", ""))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        MLog.i("doctor accountstatus %s updated successfully.");
                        DoctorProfile.getInstance().setAccount(json);
                        setBanner();
                        eventBus.post(new GlobalEvent("show_announcement", true));
                        eventBus.post(new GlobalEvent("show_sign_in", true));
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // After the default failure handling, the error code and message go to
                        // MyLoginFragment's dialog helper together with this activity and its
                        // handler.
                        MyLoginFragment.showCurrentPhoneNumHasBeenUnboundDialog(MainActivity.this, myHandler, errorCode, errorMsgToUser);
                    }
                });
    }

    /**
     * 获取医生信息
     */
    public void getDoctorProfile() {
        // The last to-do timestamp from preferences, 0 if never stored, is sent with the request;
        // on success the response fills the DoctorProfile singleton and the profile dot is
        // recomputed.
        long todo_last_ts = Preference.getLong("TODO_LAST_TS", 0);
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).addParameter("todo_last_ts", todo_last_ts)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        setProfileRedDot();
                    }
                });
    }

    /**
     * 处理红点提示信息
     */
    private void setProfileRedDot() {
        // Like the profile part of initRedDot, but also checks TAG_MY_TRANSFER_BADGE_DOT; it only
        // ever shows the dot, hiding is left to hideBadgeDot.
        int count = Preference.getInt("PREFERENCE_NEW_PATIENTS_COUNT", 0);
        if (Preference.isFlag("MY_TASK_BADGE_DOT") || Preference.isFlag("TAG_MY_TRANSFER_BADGE_DOT") || Preference.isFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT") || count > 0
                || Preference.isFlag("PREFERENCE_MY_WELFARE") || Preference.isFlag("PREFERENCE_MY_EARNING")) {
            showBadgeDot(TAG_PROFILE_POSITION);
        }
        if (!Preference.isFlag("add_patient_little_red_dot")) {
            showBadgeDot(TAG_PROFILE_POSITION);
        }
    }

    /**
     * 显示未读信息的条数
     *
     * @param unReadMsgCount 未读信息的条数
     */
    private void showBadgeNum(int unReadMsgCount) {
        // Examples: 150 shows "99+", 7 shows "7", and 0 or any negative count hides the number;
        // nothing happens if the indicator has no badge_num view.
        TextView textMsgBadgeNum = (TextView) mTabHost.getTabWidget().getChildTabViewAt(TAG_MESSAGE_POSITION).findViewById(R.id.badge_num);
        if (textMsgBadgeNum != null) {
            String num = "";    //未处理医患信息的数量
            if (unReadMsgCount > 99) {
                num = "99+";
            } else if (unReadMsgCount <= 0) {
                textMsgBadgeNum.setVisibility(View.INVISIBLE);
                return;
            } else {
                num = "" + unReadMsgCount;
            }
            textMsgBadgeNum.setText(num);
            textMsgBadgeNum.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示红点提示
     *
     * @param tabId 标签的ID
     */
    private void showBadgeDot(int tabId) {
        // Swaps the tab icon for its red-dot drawable; tabId is expected to be one of the five
        // TAG_*_POSITION values, and other values change nothing.
        ImageView image = (ImageView) mTabHost.getTabWidget().getChildTabViewAt(tabId).findViewById(R.id.image);
        if (image != null) {
            if (tabId == TAG_MESSAGE_POSITION) {
                image.setImageResource(R.drawable.tab_message_red_dot);
            } else if (TAG_CIRCLE_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_circle_red_dot);
            } else if (TAG_COMMODITY_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_commodity_red_dot);
            } else if (TAG_PROFILE_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_profile_red_dot);
            } else if (TAG_SETTING_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_setting_red_dot);
            }
        }
    }

    /**
     * 隐藏红点
     *
     * @param tabId 标签的ID
     */
    private void hideBadgeDot(int tabId) {
        // Puts back the same plain icons that setupTabs used, so a hidden dot looks like the
        // original tab.
        ImageView image = (ImageView) mTabHost.getTabWidget().getChildTabViewAt(tabId).findViewById(R.id.image);
        if (image != null) {
            if (tabId == TAG_MESSAGE_POSITION) {
                image.setImageResource(R.drawable.tab_msg);
            } else if (TAG_CIRCLE_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_circle);
            } else if (TAG_COMMODITY_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_commodity);
            } else if (TAG_PROFILE_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_profile);
            } else if (TAG_SETTING_POSITION == tabId) {
                image.setImageResource(R.drawable.tab_setting);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added.
        return true;
    }

    /**
     * 创建标签
     */
    protected TabHost.TabSpec buildTabSpec(TabHost tabHost, String tag, int textRes, int iconRes) {
        // The indicator's R.id.image view is the one showBadgeDot and hideBadgeDot later look up
        // to swap icons.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        View tabIndicator = SystemServiceUtil.getLayoutInflater().inflate(R.layout.tab_icon_text, null);
        ThemeUtil.applyTheme(tabIndicator);
        TextView textView = (TextView) tabIndicator.findViewById(R.id.label);
        ImageView imageView = (ImageView) tabIndicator.findViewById(R.id.image);
        textView.setText(textRes);
        imageView.setImageResource(iconRes);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(dummyTabContentFactory);
        return tabSpec;
    }

    /**
     * 点击back键时回到手机的桌面
     */
    @Override
    public void onBackPressed() {
        // With no entries on the framework FragmentManager's back stack, back opens the home
        // screen with a HOME intent instead of finishing this activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * 保存当前选项卡和主界面的fragment
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab index and the fragment in R.id.main under "main".
        outState.putInt("currentTab", currentTab);
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        if (mainFragment != null)
            getSupportFragmentManager().putFragment(outState, "main", mainFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key only: a visible clinic-time or appoint-service fragment gets its update
        // event and the key is consumed; a visible cash fragment gets its event and back then
        // proceeds normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // 点击返回键时，根据当前可见的fragment发送对应的更新事件
            if (getFragmentManager().findFragmentByTag("CLINIC_TIME_FRAGMENT") != null) {
                ClinicTimeFragment clinicTimeFragment = (ClinicTimeFragment) getFragmentManager().findFragmentByTag("CLINIC_TIME_FRAGMENT");
                if (clinicTimeFragment.isVisible()) {
                    eventBus.post(new UpdateClinicTimeEvent());
                    return true;
                }
            }

            if (getFragmentManager().findFragmentByTag("MY_CASH_FRAGMENT") != null) {
                MyCashFragment myCashFragment = (MyCashFragment) getFragmentManager().findFragmentByTag("MY_CASH_FRAGMENT");
                if (myCashFragment.isVisible()) {
                    eventBus.post(new UpdateMyCashEvent());
                    return super.onKeyDown(keyCode, event);
                }
            }

            if (getFragmentManager().findFragmentByTag("APPOINT_SERVICE_FRAGMENT") != null) {
                AppointServiceFragment appointServiceFragment = (AppointServiceFragment) getFragmentManager().findFragmentByTag("APPOINT_SERVICE_FRAGMENT");
                if (appointServiceFragment.isVisible()) {
                    eventBus.post(new UpdateServiceEvent());
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onEvent(ShowFirstGetGiftEvent event) {
        // A blank patient name becomes an empty string; GFT gifts show the name and an image
        // chosen by amount, FGT gifts use fixed text, and any other type gets only the button
        // text.
        Follower patient = FollowerRepository.getFollowerAndInitAlias(event.getPatientId());
        String name = "";
        if (StringUtil.isNotBlank(patient.getName())) {
            name = patient.getName();
        }
        Bundle args = new Bundle();
        if (event.getType() == Message.MessageType.GFT) {
            args.putString("title", String.format("%s送您青苹果", name));
            args.putInt("image_id", Gift.getGiftImageId(event.getAmount()));
            args.putString("message", "24小时内回复获取青苹果");
        } else if (event.getType() == Message.MessageType.FGT) {
            args.putString("title", "有患者送您加急苹果");
            args.putInt("image_id", R.drawable.popup_apples_fast);
            args.putString("message", "15分钟内回复可获取苹果");
        }
        args.putString("positive_btn_txt", ResUtil.getStringRes(R.string.i_know));
        eventBus.post(new GlobalEvent("obtain_gift_dialog", args, true));
    }

    public void onEvent(UpdateProfileRedDotEvent event) {
        setProfileRedDot();
    }

    /**
     * Passes the tab tag from the event to the manager to hide that page.
     */
    public void onEvent(HideFragmentEvent event) {
        tabHostManager.hide(event.getTagTabId());
    }

    public void onEvent(UpdateBannerEvent event) {
        setBanner();
    }

    /**
     * Switches tabs; the tab change listener then does the page and badge work.
     */
    public void onEvent(SwitchTableHostEvent event) {
        mTabHost.setCurrentTab(event.getTabId());
    }

    public void onEvent(UpdateAddPatientRedDotEvent event) {
        setProfileRedDot();
    }

    /**
     * Shows or hides the settings dot as the event says.
     */
    public void onEvent(SettingRedDot4GroupchatEvent event) {
        if (event.isShowRedDot()) {
            showBadgeDot(TAG_SETTING_POSITION);
        } else {
            hideBadgeDot(TAG_SETTING_POSITION);
        }
    }

    /**
     * For the message tab, a positive count from getAllUnreadMessageCount(false) shows a number;
     * otherwise the number is hidden and a plain dot is shown when getAllUnreadMessageCount(true)
     * is non-zero or isAskQuestionDot is set. Example: 0 and 3 give no number but a red dot. Other
     * tabs simply follow event.isShow().
     */
    public void onEvent(UpdateBadgeDotEvent event) {
        if (event.getTabId() == TAG_MESSAGE_POSITION) {
            // 显示信息页的总未读消息条数
            boolean isShowRedDot = true;
            if (ConversationRepository.getAllUnreadMessageCount(true) == 0) {
                isShowRedDot = false;
            }
            long msgCount = ConversationRepository.getAllUnreadMessageCount(false);
            if (msgCount > 0) {
                showBadgeNum((int) msgCount);
            } else {
                showBadgeNum(0);
                if (isShowRedDot || Preference.getBoolean("isAskQuestionDot")) {
                    showBadgeDot(TAG_MESSAGE_POSITION);
                } else {
                    hideBadgeDot(TAG_MESSAGE_POSITION);
                }
            }
        } else {
            if (event.isShow()) {
                showBadgeDot(event.getTabId());
            } else {
                hideBadgeDot(event.getTabId());
            }
        }
    }

    /**
     * Same as onNewIntent: the profile refresh is posted directly because reselecting the current
     * tab fires no change event.
     */
    public void onEvent(CurrentTabEvent event) {
        mTabHost.setCurrentTab(event.getCurrentTab());
        MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, event.getCurrentTab());
        if (tabHostManager.getCurType() == TabHostManager.TabHostType.PROFILE && event.getCurrentTab() == TAG_PROFILE_POSITION) {
            eventBus.post(new UpdateProfileEvent());
        }
    }

    /**
     * Keeps the event so a later tab switch can clear the commodity dot through hideCommodityRed.
     */
    public void onEvent(UpdateCommodityTabRedEvent event) {
        mCommodityRedEvent = event;
        if (event.isHasNewCommodity()) {
            showBadgeDot(TAG_COMMODITY_POSITION);
        } else {
            hideBadgeDot(TAG_COMMODITY_POSITION);
        }
    }

    /**
     * The flag is saved so UpdateBadgeDotEvent can keep the message dot lit when there is no
     * unread count.
     */
    public void onEvent(UpdateMessageTabRedEvent event) {
        if (event.isHasNewQuestion()) {
            Preference.putBoolean("isAskQuestionDot", true);
            showBadgeDot(TAG_MESSAGE_POSITION);
        } else {
            Preference.putBoolean("isAskQuestionDot", false);
            hideBadgeDot(TAG_MESSAGE_POSITION);
        }
    }

    /**
     * Runs on every tab switch but acts only while a commodity dot is pending: it hides the dot,
     * clears the stored flag so later switches do nothing, and sets the manager's commodity flag.
     */
    public void hideCommodityRed(TabHostManager tabHostManager) {
        if (mCommodityRedEvent.isHasNewCommodity()) {
            hideBadgeDot(TAG_COMMODITY_POSITION);
            mCommodityRedEvent.setHasNewCommodity(false);
            tabHostManager.setCommodityRed(true);
        }
    }
}
