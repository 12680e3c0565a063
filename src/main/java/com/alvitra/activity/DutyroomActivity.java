/*
 * Runs the duty room screen, where a doctor sees the shift state, goes on and off work, and grabs
 * waiting patient questions. onResume fetches the status, and that response drives the rest: it
 * picks the outer, countdown or booking view, starts a question poll that reposts itself every
 * five seconds, and schedules timers on myHandler for the shift end, the late-shift banner and the
 * booking window. A grab is a POST followed by repeated status checks, guarded by isGrabbing. A
 * pager of past questions, first loaded when no questions are waiting, auto-advances through
 * mSwitchPagerHandler; it loads older pages five before the end and swaps in a fresher list when
 * it wraps. onPause and onStop cancel the polling, the news ticker and the pager chain.
 */
package com.alvitra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.adapter.MyFragmentPagerAdapter;
import com.alvitra.dialog.DutyroomLeaveDialogFragment;
import com.alvitra.dialog.DutyroomRuleDialogFragment;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.DutyroomChargeSettingEvent;
import com.alvitra.event.FiveMinutesEndEvent;
import com.alvitra.event.UpdateDutyroomEvent;
import com.alvitra.fragment.HistoryQuestionFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DutyroomStatus;
import com.alvitra.model.HistoryQuestion;
import com.alvitra.model.Question;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.CountDownView;
import com.alvitra.view.MyViewPager;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity-level click handler serves the back arrow and the setting, rule, circle, off-work
 * and booking buttons; each branches on the view id in onClick.
 */
public class DutyroomActivity extends BaseActivity implements View.OnClickListener {
    ImageView mQuestionAvatarImg;
    TextView mQuestionDescShow, mDutyroomOpenShow, mDutyroomTimeShow,
            mDutyStatusShow, mDutyroomAppointmentBtn, mDutyroomOffWorkTv,
            mCountDownShow, mBannerTextShow, mRuleShow;
    ImageView mRemindImg;
    View mBannerLayout, mRightRedDot, mDutyroomOutDoorView,
            mDutyroomInDoorView, mCircleViewLayout, mQuestionLayout,
            mCircleView, mInDoorLayout, mEmptyLayout, mDutyroomOffWork;
    ListView mListView;
    List<Fragment> mFragmentList = new ArrayList<Fragment>();
    MyViewPager mViewpager;
    MyViewPagerAdapter mPagerAdapter;
    /**
     * Largest question pk seen in the grab list. Zero means the next getQuestions response
     * replaces mQuestion instead of merging into it.
     */
    private long mCurrentMaxQuestionPk;
    /**
     * Message codes for mSwitchPagerHandler. START advances the history pager and reposts itself.
     * END clears isRunning, so the chain stops at its next check.
     */
    public static final int SWITCH_HISTORY_QUESTION_END = 0;
    public static final int SWITCH_HISTORY_QUESTION_START = 1;
    /**
     * Session key under which getDutyroomStatus stores the latest DutyroomStatus in the
     * application session.
     */
    public static final String DOCTOR_DUTYROOM_STATUS = "DOCTOR_DUTYROOM_STATUS";
    /**
     * Delay in milliseconds between question polls, and between automatic history page switches.
     */
    public static final int GET_QUESTION_LOOP_TIME = 5 * 1000;
    public static final int SWITCH_HISTORY_QUESTION_DELAYED_TIME = 5000;
    /**
     * mBeforePk is the smallest history pk held in mFragmentList and is sent as before_pk for the
     * next older page. mRefreshBeforePk does the same for the refresh buffers. Zero means no
     * before_pk parameter is sent.
     */
    private long mBeforePk = 0, mRefreshBeforePk = 0;

    /**
     * mIsFirstRequest makes the first non-empty history page replace the pager content and set the
     * adapter. isRunning is true while a START message chain is pending, and every starter checks
     * it so two chains never run at once.
     */
    boolean mIsFirstRequest = true, isRunning = false;
    /**
     * Last selected history page. It is restored after the pager adapter is reset and is passed to
     * the detail screen.
     */
    int mRecordPosition = 0;
    /**
     * mIsNeedRefresh is set when the refresh buffers hold newer history than mList and wait to be
     * swapped in at wraparound. mIsFromDetail lets onResume skip restarting the pager after a
     * return from the detail screen. mIsBannerShowed keeps the late-shift banner from being shown
     * twice.
     */
    boolean mIsNeedRefresh = false, mIsFromDetail = false,
            mIsBannerShowed = false;
    /**
     * Cursor sent as after_ts in question polls. It only moves when a response carries a nonzero
     * after_ts.
     */
    long mAfterTs = 0L;
    /**
     * When set, the next getQuestions asks again for the whole current list from after_ts 0 and
     * replaces mQuestion. Its success callback clears the flag.
     */
    boolean mIsReload = false;
    private boolean mIsFromNotification;
    private DutyroomStatus mDutyroomStatus;
    /**
     * Countdown to the shift start, shown in mCountDownShow. It is kept in a field so
     * setDutyroomView can cancel it.
     */
    CountDownTimer mDutyroomOpeningCountDownTimer;
    /**
     * mItems holds one QuestionsItem per question, in the reverse order of mQuestion's list;
     * removeQuestion depends on that mapping.
     */
    SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * mList and mFragmentList hold the history questions shown in the pager. mRefreshList and
     * mRefreshFragmentList are buffers filled by getRefreshHistoryQuestions and copied over at
     * wraparound.
     */
    List<HistoryQuestion> mList = new ArrayList<HistoryQuestion>(),
            mRefreshList = new ArrayList<HistoryQuestion>();
    List<Fragment> mRefreshFragmentList = new ArrayList<Fragment>();
    Question mQuestion;

    /**
     * Index into mNewsArray of the news item on screen, cycled by showNewsRunnable.
     */
    private int count = 0;
    /**
     * Consecutive failed grab-status checks. Any successful check resets it to zero.
     */
    private int tryAgainCount = 0;
    /**
     * True from the grab POST until the grab resolves, so taps on other grab buttons are ignored
     * meanwhile.
     */
    private boolean isGrabbing = false;

    /**
     * Set when the doctor enters without being enabled. It keeps initDutyroomStatus on the in-door
     * view during an open shift even though isOnDuty is false.
     */
    private boolean mIsInDoorView = false;
    /**
     * Latest remind setting from DutyroomChargeSettingEvent, passed on to the settings screen.
     */
    private boolean mIsNotice = false;

    /**
     * Ensures the empty-list path starts loading history only once per activity instance.
     */
    private boolean hasStartedHistoryQuestionCircle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_dutyroom_in_door);
        initData();
        initActionBar();
        initViews();
    }

    private void initData() {
        // When launched from a notification, getQuestions sends page_size 0 on every non-reload
        // poll.
        mIsFromNotification = getIntent().getBooleanExtra("from_notification", false);
    }


    /**
     * Sets up the back-style action bar with a title and a right button that opens the
     * grabbed-question history. The red dot starts hidden until getDoctorDutyroomMessagesLatest
     * reports new messages. This method runs again on UpdateDutyroomEvent, which hides the dot
     * again.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("值班室");
        TextView rightView = (TextView) findViewById(R.id.right);
        rightView.setText("抢到的问题");
        rightView.setVisibility(View.VISIBLE);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_History_Question");
                Intent intent = new Intent(DutyroomActivity.this, DutyroomHistoryQuestionsActivity.class);
                startActivity(intent);
            }
        });

        mRightRedDot = findViewById(R.id.red_dot);
        mRightRedDot.setVisibility(View.GONE);
        // The back arrow goes through onClick, which finishes the activity.
        findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Binds views and listeners. The pager listener fetches history pages ahead of time and pauses
     * auto-switching while the user drags. The list scroll listener hides the off-work button
     * while the list moves.
     */
    private void initViews() {
        mDutyroomInDoorView = findViewById(R.id.history_layout);
        mDutyroomOutDoorView = findViewById(R.id.dutyroom_out_door_layout);
        mQuestionLayout = findViewById(R.id.question_layout);
        mQuestionAvatarImg = (ImageView) findViewById(R.id.question_avatar);
        mQuestionDescShow = (TextView) findViewById(R.id.question_desc);
        mCircleViewLayout = findViewById(R.id.circle_view_layout);
        mDutyroomOpenShow = (TextView) findViewById(R.id.dutyroom_open_show);
        mDutyroomTimeShow = (TextView) findViewById(R.id.duty_time_show);
        mDutyStatusShow = (TextView) findViewById(R.id.duty_status_show);
        mCircleView = findViewById(R.id.circle_view);
        mDutyroomAppointmentBtn = (TextView) findViewById(R.id.dutyroom_appointment_btn);
        mCountDownShow = (TextView) findViewById(R.id.count_down_show);
        mBannerLayout = findViewById(R.id.banner_layout);
        mBannerTextShow = (TextView) findViewById(R.id.banner_text_show);
        mDutyroomOffWork = findViewById(R.id.dutyroom_off_work_rl);
        mDutyroomOffWork.setVisibility(View.GONE);
        mDutyroomOffWorkTv = (TextView) findViewById(R.id.dutyroom_off_work_tv);
        mRuleShow = (TextView) findViewById(R.id.rule_show);
        mRemindImg = (ImageView) findViewById(R.id.remind_img);
        mViewpager = (MyViewPager) findViewById(R.id.history_question_viewpager);
        mListView = (ListView) findViewById(R.id.list);
        mPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        // Disabled until initDutyroomStatus enables it, so taps before a status arrives do not
        // reach onClick, whose circle case reads mDutyroomStatus.
        mCircleViewLayout.setEnabled(false);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mInDoorLayout = findViewById(R.id.dutyroom_in_door_layout);

        findViewById(R.id.setting_tv)
                .setOnClickListener(this);
        mRuleShow.setOnClickListener(this);
        mCircleViewLayout.setOnClickListener(this);
        mDutyroomOffWork.setOnClickListener(this);
        mDutyroomAppointmentBtn.setOnClickListener(this);

        mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int currentPosition) {
                mRecordPosition = currentPosition;

                // With N fragments, selecting index N-1 starts a newest-page fetch into the
                // refresh buffers, and selecting index N-5 loads the next older page; for N = 20
                // these are 19 and 15. Resetting mRefreshBeforePk makes the refresh start from the
                // newest page.
                if (currentPosition == mFragmentList.size() - 1) {
                    mRefreshBeforePk = 0L;
                    getRefreshHistoryQuestions();
                } else if (currentPosition == mFragmentList.size() - 5) {
                    getHistoryQuestions();
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING. The pending switch is removed and
                // END stops the chain, so a user drag is not followed by an automatic jump. Idle
                // or settling restarts the chain after five seconds if it is not already running.
                if (state == 1) {
                    mSwitchPagerHandler
                            .removeMessages(SWITCH_HISTORY_QUESTION_START);
                    mSwitchPagerHandler.sendEmptyMessage(SWITCH_HISTORY_QUESTION_END);
                } else {
                    if (!isRunning) {
                        isRunning = true;
                        mSwitchPagerHandler
                                .sendEmptyMessageDelayed(
                                        SWITCH_HISTORY_QUESTION_START,
                                        SWITCH_HISTORY_QUESTION_DELAYED_TIME);
                    }
                }
            }
        });

        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The off-work button reappears only when the list comes to rest.
                if (scrollState == SCROLL_STATE_IDLE) {
                    changeButtonState(View.VISIBLE);
                } else {
                    changeButtonState(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        getDutyroomStatus();
        if (!mIsFromDetail) {
            if (!isRunning) {
                isRunning = true;
                mSwitchPagerHandler.sendEmptyMessageDelayed(
                        SWITCH_HISTORY_QUESTION_START,
                        SWITCH_HISTORY_QUESTION_DELAYED_TIME);
            }

        } else {
            // Clears the flag so a later resume restarts the pager normally.
            mIsFromDetail = false;
        }

        getDutyroomSettingStatus();
        getDoctorDutyroomMessagesLatest();
    }

    /**
     * Rebuilds the pager from the mList handed back by the detail screen. mBeforePk is reset and
     * recomputed as a running minimum, so any item not below every pk already added is dropped:
     * sorted pks 9, 7, 8, 5 keep 9, 7, 5 and leave mBeforePk at 5. mIsFirstRequest is cleared so
     * later pages append.
     */
    private void setupResult() {
        mFragmentList.clear();
        if (mList != null && mList.size() > 0) {
            mBeforePk = 0;
            mIsFirstRequest = false;
            mList = HistoryQuestion.sort(mList);
            for (int i = 0; i < mList.size(); i++) {
                HistoryQuestion q = mList.get(i);
                if (q != null && (mBeforePk == 0 || mBeforePk > q.getPk())) {
                    mBeforePk = q.getPk();
                    mFragmentList.add(new HistoryQuestionFragment(
                            DutyroomActivity.this, q));

                }
            }
        }

        // Setting the adapter again makes the pager drop its old pages before the recorded
        // position is restored.
        mViewpager.setAdapter(mPagerAdapter);
        mViewpager.setCurrentItem(mRecordPosition);

        if (!isRunning) {
            isRunning = true;
            mSwitchPagerHandler.sendEmptyMessageDelayed(
                    SWITCH_HISTORY_QUESTION_START,
                    SWITCH_HISTORY_QUESTION_DELAYED_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the question poll, the news ticker and the scheduled reload. Shift timers such as
        // dutyroomEndRunnable and bookingStartRunnable stay posted.
        myHandler.removeCallbacks(getQuestionsRunnable);
        myHandler.removeCallbacks(setNewsDisappearedRunnable);
        myHandler.removeCallbacks(showNewsRunnable);
        myHandler.removeCallbacks(reloadQuestions);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending pager switch and posts END, which clears isRunning so onResume or a
        // later load can start a new chain.
        mSwitchPagerHandler
                .removeMessages(SWITCH_HISTORY_QUESTION_START);

        mSwitchPagerHandler.sendEmptyMessage(SWITCH_HISTORY_QUESTION_END);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the action bar red dot when the server reports has_new for the doctor's duty room
     * messages, and hides it otherwise.
     */
    private void getDoctorDutyroomMessagesLatest() {
        String url = String.format("doctors/%d/duty_office/messages/latest/",
                DoctorProfile.getPK());

        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                boolean hasNew = json.optBoolean("has_new");
                if (hasNew) {
                    mRightRedDot.setVisibility(View.VISIBLE);
                } else {
                    mRightRedDot.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fetches the remind setting and posts it as a DutyroomChargeSettingEvent, the type that
     * onEvent below uses to set the remind icon and mIsNotice.
     */
    private void getDutyroomSettingStatus() {
        String url = String.format("doctors/%d/duty_office/settings/",
                DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                eventBus.post(new DutyroomChargeSettingEvent(json.optBoolean("is_notice")));
            }
        });
    }

    /**
     * Loads the shift status behind a loading title. On success the status is kept in the field
     * and in the session, the views are rebuilt, questions are fetched, and a full reload is
     * scheduled getQuestionClosedSec seconds later: 300 seconds posts reloadQuestions after 300000
     * ms. The old callback is removed first, so only one reload is pending. Timers at the shift
     * start and end also call this method.
     */
    private void getDutyroomStatus() {
        String url = String.format("doctors/%d/duty_office/status/",
                DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent(myHandler.activity, KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                mDutyroomStatus = new DutyroomStatus(json);
                MyApplication.getInstance().session.put(DOCTOR_DUTYROOM_STATUS, mDutyroomStatus);
                initDutyroomStatus();
                //拉取问题
                getQuestions();
                myHandler.removeCallbacks(reloadQuestions);
                myHandler.postDelayed(reloadQuestions, mDutyroomStatus.getQuestionClosedSec() * 1000);
            }
        });
    }

    /**
     * Forces the next getQuestions to refetch every listed question and replace mQuestion.
     */
    Runnable reloadQuestions = new Runnable() {
        @Override
        public void run() {
            mIsReload = true;
            getQuestions();
        }
    };

    /**
     * Loads the news items for the ticker. A missing objects array becomes an empty one, so
     * initNews shows nothing and the cycle ends.
     */
    private void getDutyroomNews() {
        KKHVolleyClient.newConnection("duty_office/news/").addParameter("from_user_type", "DOC").doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

                JSONArray array = json.optJSONArray("objects");
                if (array != null) {
                    mNewsArray = array;
                } else {
                    mNewsArray = new JSONArray();
                }
                initNews();
            }
        });
    }

    private void getQuestions() {
        System.out.println("is_reload: " + mIsReload);

        // The pending poll is cancelled first to keep a single poll loop, since both callbacks
        // below repost it.
        myHandler.removeCallbacks(getQuestionsRunnable);
        KKHVolleyClient client = KKHVolleyClient.newConnection("duty_office/questions/");
        client.addParameter("doctor_pk", DoctorProfile.getPK());
        // A reload asks for as many questions as are listed, from after_ts 0, and zeroes
        // mCurrentMaxQuestionPk so the response replaces mQuestion; with 7 items listed it sends
        // page_size 7. Otherwise page_size is 20, or 0 when opened from a notification, and the
        // stored cursor is sent.
        if (mIsReload) {
            mCurrentMaxQuestionPk = 0;
            client.addParameter("page_size", mItems.count());
            client.addParameter("after_ts", 0);
        } else {
            if (mIsFromNotification) {
                client.addParameter("page_size", 0);
            } else {
                client.addParameter("page_size", 20);
            }
            client.addParameter("after_ts", mAfterTs);
        }


        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mIsReload = false;
                JSONObject meta = json.optJSONObject("meta");
                // Keeps the old cursor when the response gives no after_ts or gives zero.
                mAfterTs = meta.optLong("after_ts") != 0 ? meta
                        .optLong("after_ts") : mAfterTs;

                Question q = new Question(json.optJSONArray("objects"));
                //如果最大的id为0说明是第一次赋值
                long afterPk = mCurrentMaxQuestionPk;
                if (mCurrentMaxQuestionPk == 0) {
                    mQuestion = q;
                } else {
                    // Merge step. Entries of mQuestion whose pk appears in the response are
                    // removed, then the response entries are appended, so a question returned
                    // again replaces its old copy without duplication. Held pks 1, 2, 3 and
                    // response 3, 4 give 1, 2, 3, 4, with 3 taken from the response.
                    List<Question> tempList = new ArrayList<Question>();
                    int i, j;
                    for (i = 0; i < q.getList().size(); i++) {
                        for (j = 0; j < mQuestion.getList().size(); j++) {
                            if (q.getList().get(i).getPk() == mQuestion.getList().get(j).getPk()) {
                                tempList.add(mQuestion.getList().get(j));
                                break;
                            }
                        }
                    }
                    if (tempList.size() > 0) {
                        for (i = 0; i < tempList.size(); i++) {
                            mQuestion.getList().remove(tempList.get(i));
                        }
                    }
                    mQuestion.getList().addAll(q.getList());
                }
                // mItems is rebuilt from scratch by walking mQuestion backwards, so the last list
                // entry becomes row 0. The largest pk is tracked along the way for the next merge
                // decision.
                mItems.clear();

                int size = mQuestion.getList().size();
                for (int i = size - 1; i >= 0; i--) {
                    Question question = mQuestion.getList().get(i);
                    mCurrentMaxQuestionPk = mCurrentMaxQuestionPk > question.getPk() ? mCurrentMaxQuestionPk : question.getPk();
                    mItems.addItem(new QuestionsItem(question));
                }
                // With no questions the empty layout is shown and, once per activity, history
                // loading starts.
                if (mItems.count() == 0) {
                    mInDoorLayout.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    if (!hasStartedHistoryQuestionCircle) {
                        hasStartedHistoryQuestionCircle = true;
                        getHistoryQuestions();
                    }
                } else {
                    mInDoorLayout.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                }
                if (afterPk == 0) {
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                // The next poll is queued after every response, success or failure; onPause
                // cancels it.
                myHandler.postDelayed(getQuestionsRunnable, GET_QUESTION_LOOP_TIME);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                myHandler.postDelayed(getQuestionsRunnable, GET_QUESTION_LOOP_TIME);
            }
        });
    }

    /**
     * Grabbing takes two steps: this POST asks for the question, then checkGrabQuestion polls for
     * the outcome. isGrabbing stays set until that outcome arrives, this request fails, or the
     * retry limit is reached.
     */
    private void grabQuestions(final int position, final Question question) {
        isGrabbing = true;
        String url = String.format("duty_office/questions/%d/grab/", question.getPk());
        KKHVolleyClient.newConnection(url).addParameter("doctor_pk", DoctorProfile.getPK()).doPost(new KKHIOAgent(DutyroomActivity.this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        checkGrabQuestion(position, question);

                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // A blank error message falls back to a generic string before it is shown.
                        if (StringUtil.isBlank(errorMsgToUser)) {
                            errorMsgToUser = ResUtil.getStringRes(R.string.params_error);
                        }
                        isGrabbing = false;
                        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                        dialogFragment.setMessage(errorMsgToUser);
                        // The failure code chooses the reaction. 4005 shows a cancelable dialog
                        // whose positive button opens the booking screen. 4006 shows a dialog with
                        // a single dismiss button. 4007 shows a toast, drops the row and marks the
                        // next poll as a full reload. Any other code shows the message as a toast.
                        if (4005 == errorCode) {
                            dialogFragment.setSupportCancel(true);
                            dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                            dialogFragment.onCancel(new DialogInterface() {
                                @Override
                                public void cancel() {
                                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Grab_NeedBook_Ok");
                                }

                                @Override
                                public void dismiss() {

                                }
                            });
                            dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.dutyroom_appointment_now));
                            dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Grab_NeedBook_Book");
                                    MyHandlerManager.gotoActivity(myHandler, DutyroomBookingActivity.class);
                                }
                            });
                            MyHandlerManager.showDialog(myHandler, dialogFragment);
                        } else if (4006 == errorCode) {
                            dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                            dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Grab_NeedVRF");
                                    dialogInterface.dismiss();
                                }
                            });
                            MyHandlerManager.showDialog(myHandler, dialogFragment);
                        } else if (4007 == errorCode) {
                            ToastUtil.showMidShortView(R.drawable.ic_not_grab, R.string.not_grab);
                            mIsReload = true;
                            removeQuestion(position);
                        } else {
                            ToastUtil.showShort(myHandler.activity, errorMsgToUser);
                        }
                    }
                }

        );
    }

    /**
     * Deletes one question from both lists. Rows are mQuestion in reverse, so row p maps to index
     * count - (p + 1); with 4 rows, row 0 is index 3. mQuestion is trimmed first because the index
     * needs the row count before mItems shrinks. An empty list then switches to the empty layout
     * and starts history loading once.
     */
    private void removeQuestion(int position) {
        mQuestion.getList().remove(mItems.count() - (position + 1));
        mItems.removeItem(mItems.getItem(position));
        if (mItems.count() == 0) {
            mInDoorLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            if (!hasStartedHistoryQuestionCircle) {
                hasStartedHistoryQuestionCircle = true;
                getHistoryQuestions();
            }
        } else {
            mInDoorLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Polls the grab outcome. WAT asks again at once, with no delay. FAL drops the row and marks a
     * full reload. SUC sets the question status to WAT, opens the conversation screen with the
     * question and drops the row. Failures retry while the count is below 3, so three failures in
     * a row are retried and the fourth clears isGrabbing.
     */
    private void checkGrabQuestion(final int position, final Question question) {
        String url = String.format("duty_office/questions/%d/check_grab_status/", question.getPk());

        KKHVolleyClient.newConnection(url).addParameter("doctor_pk", DoctorProfile.getPK()).doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        tryAgainCount = 0;
                        String status = json.optString("status");
                        if ("WAT".equals(status)) {
                            checkGrabQuestion(position, question);
                        } else if ("FAL".equals(status)) {
                            isGrabbing = false;
                            ToastUtil.showMidShortView(R.drawable.ic_not_grab, R.string.not_grab);
                            removeQuestion(position);
                            mIsReload = true;
                        } else if ("SUC".equals(status)) {
                            isGrabbing = false;
                            question.setStatus(Question.QuestionType.WAT.name());
                            Intent intent = new Intent(myHandler.activity, DutyroomConversationActivity.class);
                            intent.putExtra("QUESTION_OBJECT", question);
                            startActivity(intent);
                            removeQuestion(position);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (tryAgainCount < 3) {
                            tryAgainCount++;
                            checkGrabQuestion(position, question);
                        } else {
                            isGrabbing = false;
                        }
                    }
                }

        );
    }

    /**
     * Chooses the view from the status and the clock. Inside the shift, a doctor who is neither on
     * duty nor already inside sees the outer opening view; otherwise the in-door view is shown and
     * the end timers are scheduled. Outside the shift, a nonzero day interval to the start, or a
     * shift that has already ended, gives the booking view. A start still ahead on the same day
     * goes to setDutyroomView.
     */
    private void initDutyroomStatus() {
        // Reset here because only setAppointmentDutyroomView sets it again, and the circle click
        // reads it.
        isAppointmentDutyroom = false;
        mCircleViewLayout.setEnabled(true);
        mCircleViewLayout.setVisibility(View.VISIBLE);
        mDutyroomAppointmentBtn.setVisibility(View.VISIBLE);
        mRuleShow.setVisibility(View.VISIBLE);
        // Polling stops here; getDutyroomStatus restarts it with getQuestions right after this
        // method returns.
        myHandler.removeCallbacks(getQuestionsRunnable);
        if (mDutyroomStatus.isHasNewMessage()) {
        }
        boolean isOpen = dutyroomIsOpen(mDutyroomStatus.getStartTs(), mDutyroomStatus.getEndTs());
        if (isOpen) {
            // The cached news is shown at once and then refreshed from the server, which calls
            // initNews again with the new array.
            initNews();
            getDutyroomNews();
            mCircleView.setBackgroundResource(R.drawable.background_panel_circle_green);
            mDutyroomAppointmentBtn.setVisibility(View.VISIBLE);
            mCountDownShow.setVisibility(View.GONE);
            if (!mDutyroomStatus.isOnDuty() && !mIsInDoorView) {
                mDutyroomOffWork.setVisibility(View.GONE);
                mDutyroomInDoorView.setVisibility(View.GONE);
                mDutyroomOutDoorView.setVisibility(View.VISIBLE);
                //设置值班开始显示
                setViewDutyroomOpening();
            } else {
                setDutyroomEndRunnable();
                mDutyroomOffWork.setVisibility(View.VISIBLE);
                mDutyroomInDoorView.setVisibility(View.VISIBLE);
                mDutyroomOutDoorView.setVisibility(View.GONE);
            }
        } else {
            mDutyroomOffWork.setVisibility(View.GONE);
            // Day interval from the shift start to now; zero sends the choice through the end-time
            // check.
            int day = DateTimeUtil.getIntervalDays(new Date(mDutyroomStatus.getStartTs()), DateTimeUtil.getNowDate());
            if (day == 0) {
                if (DateTimeUtil.getNowTSFull() > mDutyroomStatus.getEndTs()) {
                    setAppointmentDutyroomView();
                } else {
                    setDutyroomView();
                }
            } else {
                setAppointmentDutyroomView();
            }
        }
    }

    JSONArray mNewsArray = new JSONArray();

    /**
     * Emptying mNewsArray stops the ticker, because initNews shows nothing for a missing index and
     * then posts no further step.
     */
    private void hideNewsView() {
        mNewsArray = new JSONArray();
        myHandler.removeCallbacks(setNewsDisappearedRunnable);
        mQuestionLayout.setVisibility(View.GONE);
    }

    /**
     * Both bounds are strict: with start 1000 and end 2000, a now of 1000 or 2000 counts as
     * closed, and only 1001 to 1999 count as open. Both bounds are compared against getNowTSFull.
     */
    public boolean dutyroomIsOpen(long startTs, long endTs) {
        long mCurrentTs = DateTimeUtil.getNowTSFull();
        return startTs < mCurrentTs && mCurrentTs < endTs;
    }

    /**
     * Styles the outer view for an open shift: large opening text, the end time, and a status
     * label that depends on isEnable.
     */
    private void setViewDutyroomOpening() {
        mCircleViewLayout.setEnabled(true);
        mDutyroomAppointmentBtn.setVisibility(View.VISIBLE);
        mCountDownShow.setVisibility(View.GONE);
        mDutyroomOpenShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xlarge));
        mDutyroomOpenShow.setTextColor(ResUtil.getResources().getColor(R.color.recruiting_text_color));
        mDutyroomOpenShow.setText(R.string.dutyroom_opening);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDutyroomTimeShow.getLayoutParams();
        params.setMargins(0, DisplayUtil.dip2px(10), 0, 0);
        mDutyroomTimeShow.setLayoutParams(params);
        mDutyroomTimeShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_small));
        mDutyroomTimeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        mDutyroomTimeShow.setText(String.format("%s结束", DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));
        mDutyStatusShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xxlarge));
        mDutyStatusShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
        if (mDutyroomStatus.isEnable()) {
            mDutyStatusShow.setText(R.string.dutyroom_on_work);
        } else {
            mDutyStatusShow.setText(R.string.into_dutyroom);
        }
    }

    /**
     * Schedules work relative to the shift end. With more than five minutes left, the banner is
     * queued for five minutes before the end. With less, it is shown at once unless already shown,
     * with minutes rounded up: 125000 ms left gives (125000 + 59000) / 60000 = 3. Either way a
     * status refetch is queued for the end itself. Nothing is scheduled once the end has passed.
     */
    private void setDutyroomEndRunnable() {
        //dutyroom end
        long endTimeOffset = mDutyroomStatus.getEndTs() - DateTimeUtil.getNowTSFull();
        if (endTimeOffset > 0) {
            if (endTimeOffset - 5 * 60 * 1000 > 0) {
                mIsBannerShowed = false;
                myHandler.removeCallbacks(countdownFiveMinutesRunnable);
                myHandler.postDelayed(countdownFiveMinutesRunnable, endTimeOffset - 5 * 60 * 1000);
            } else if (!mIsBannerShowed) {
                mIsBannerShowed = true;
                mBannerTextShow.setText(String.format("值班时间还剩%d分钟", (endTimeOffset + 59 * 1000) / (60 * 1000)));
                mBannerLayout.setVisibility(View.VISIBLE);
                myHandler.removeCallbacks(hideBannerFiveSecondRunnable);
                myHandler.postDelayed(hideBannerFiveSecondRunnable, 5000);
            }
            myHandler.removeCallbacks(dutyroomEndRunnable);
            myHandler.postDelayed(dutyroomEndRunnable, endTimeOffset);
        }
    }


    /**
     * Fades the off-work button in for VISIBLE and out for any other value.
     */
    private void changeButtonState(int state) {
        if (state == View.VISIBLE) {
            if (myHandler.activity != null) {
                Animation animation = AnimationUtils.loadAnimation(myHandler.activity,
                        R.anim.appeared_200);
                mDutyroomOffWork.setAnimation(animation);
            }
            mDutyroomOffWork.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(myHandler.activity,
                    R.anim.disappeared_200);
            mDutyroomOffWork.setAnimation(animation);
            mDutyroomOffWork.setVisibility(View.GONE);
        }

    }

    /**
     * Set when the booking view is shown, so a circle tap opens the booking screen instead of
     * entering the room.
     */
    private boolean isAppointmentDutyroom;

    /**
     * Booking view for a shift that is not near. The ticker, banner, countdown and booking button
     * are hidden, and the circle takes its booking style. The time label shows start and end,
     * prefixed by convertTimeForDutyroom when the day interval to the start is nonzero.
     */
    private void setAppointmentDutyroomView() {
        hideNewsView();
        mDutyroomInDoorView.setVisibility(View.GONE);
        mDutyroomOutDoorView.setVisibility(View.VISIBLE);
        mDutyroomOffWork.setVisibility(View.GONE);
        mCountDownShow.setVisibility(View.GONE);
        mDutyroomAppointmentBtn.setVisibility(View.GONE);
        mBannerLayout.setVisibility(View.GONE);
        isAppointmentDutyroom = true;
        mCircleView.setBackgroundResource(R.drawable.background_panel_circle_blue);
        mDutyStatusShow.setText(R.string.book_dutyroom);
        mDutyStatusShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xxlarge));
        mDutyStatusShow.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
        mDutyroomOpenShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_small));
        mDutyroomOpenShow.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
        mDutyroomOpenShow.setText(R.string.dutyroom_open_time);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDutyroomTimeShow.getLayoutParams();
        params.setMargins(0, DisplayUtil.dip2px(15), 0, 0);
        mDutyroomTimeShow.setLayoutParams(params);
        mDutyroomTimeShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xlarge));
        mDutyroomTimeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
        int day = DateTimeUtil.getIntervalDays(new Date(mDutyroomStatus.getStartTs()), DateTimeUtil.getNowDate());
        if (day == 0) {
            mDutyroomTimeShow.setText(String.format("%s-%s",
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getStartTs() / 1000),
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));
        } else {
            mDutyroomTimeShow.setText(DateTimeUtil.convertTimeForDutyroom(mDutyroomStatus.getStartTs() / 1000) + String.format("%s-%s",
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getStartTs() / 1000),
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));

        }
        //现在开始距离值班室开始还有三十分钟
        long startTimeOffset = mDutyroomStatus.getStartTs() - DateTimeUtil.getNowTSFull();
        // The thirty-minute switch is queued only for a future start. A start less than thirty
        // minutes away gives a negative delay, which Handler treats as zero, so the countdown view
        // appears at once.
        if (startTimeOffset > 0) {
            myHandler.removeCallbacks(countdownThirtyMinutesRunnable);
            myHandler.postDelayed(countdownThirtyMinutesRunnable, startTimeOffset - 30 * 60 * 1000);
        }
    }

    /**
     * Countdown view for the last thirty minutes before the shift. The circle is disabled so it
     * cannot be entered early. The timer ticks every second, and onFinish refetches the status so
     * initDutyroomStatus can re-evaluate at the start.
     */
    private void initCountDownDutyroomView() {
        mCountDownShow.setVisibility(View.VISIBLE);
        mDutyroomInDoorView.setVisibility(View.GONE);
        mDutyroomOutDoorView.setVisibility(View.VISIBLE);
        mDutyroomOffWork.setVisibility(View.GONE);
        mDutyroomAppointmentBtn.setVisibility(View.VISIBLE);
        mCircleViewLayout.setEnabled(false);
        mCircleView.setBackgroundResource(R.drawable.background_panel_circle_green);
        mDutyStatusShow.setText(R.string.distance_dutyroom_left);
        mDutyStatusShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_large));
        mDutyStatusShow.setTextColor(ResUtil.getResources().getColor(R.color.white_alpha_50));
        mDutyroomOpenShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_small));
        mDutyroomOpenShow.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
        mDutyroomOpenShow.setText(R.string.dutyroom_open_time);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDutyroomTimeShow.getLayoutParams();
        params.setMargins(0, DisplayUtil.dip2px(15), 0, 0);
        mDutyroomTimeShow.setLayoutParams(params);
        mDutyroomTimeShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xlarge));
        mDutyroomTimeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
        mDutyroomTimeShow.setText(String.format("%s-%s",
                DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getStartTs() / 1000),
                DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));

        long offset = mDutyroomStatus.getStartTs() - DateTimeUtil.getNowTSFull();
        mDutyroomOpeningCountDownTimer = new CountDownTimer(offset, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into zero-padded minutes and seconds: 754000 ms gives
                // 12 and 34, shown as 12:34, and 65000 ms shows 01:05.
                int minute = (int) (millisUntilFinished / (60 * 1000));
                int second = (int) ((millisUntilFinished % (60 * 1000)) / 1000);
                mCountDownShow.setText(String.format("%s:%s", minute > 9 ? "" + minute : "0" + minute,
                        second > 9 ? "" + second : "0" + second));
            }

            @Override
            public void onFinish() {
                getDutyroomStatus();
            }
        };
        mDutyroomOpeningCountDownTimer.start();
    }

    /**
     * Poll step posted by getQuestions and dutyroomOnWork.
     */
    Runnable getQuestionsRunnable = new Runnable() {
        @Override
        public void run() {
            getQuestions();
        }
    };


    /**
     * Fired thirty minutes before the shift start, as scheduled by setAppointmentDutyroomView.
     */
    Runnable countdownThirtyMinutesRunnable = new Runnable() {
        @Override
        public void run() {
            initCountDownDutyroomView();
        }
    };

    /**
     * Shows the banner five minutes before the end and hides it five seconds later. The minute
     * count is getQuestionClosedSec divided by 60, so 300 seconds shows 5.
     */
    Runnable countdownFiveMinutesRunnable = new Runnable() {
        @Override
        public void run() {
            mBannerTextShow.setText(String.format("值班时间还剩%d分钟", mDutyroomStatus.getQuestionClosedSec() / 60));
            mBannerLayout.setVisibility(View.VISIBLE);
            myHandler.removeCallbacks(hideBannerFiveSecondRunnable);
            myHandler.postDelayed(hideBannerFiveSecondRunnable, 5000);
        }
    };

    Runnable hideBannerFiveSecondRunnable = new Runnable() {
        @Override
        public void run() {
            mBannerLayout.setVisibility(View.GONE);
        }
    };


    /**
     * Refetches the status at the shift end so initDutyroomStatus leaves the open view.
     */
    Runnable dutyroomEndRunnable = new Runnable() {
        @Override
        public void run() {
            getDutyroomStatus();
        }
    };

    /**
     * Shows news item count with a slide-in animation and queues its hiding three seconds later. A
     * missing item leaves the layout as it is and queues nothing, which ends the cycle.
     */
    private void initNews() {
        if (myHandler.activity != null) {
            Animation animation = AnimationUtils.loadAnimation(myHandler.activity,
                    R.anim.pop_slide_in_from_bottom);
            mQuestionLayout.setAnimation(animation);
        }
        JSONObject object = mNewsArray.optJSONObject(count);
        if (object != null) {
            ImageManager.imageLoader(object.optString("header_pic"), mQuestionAvatarImg, BitmapUtil.createCircularImageByName(object.optString("content"), mQuestionAvatarImg));
            mQuestionDescShow.setText(object.optString("content"));
            mQuestionLayout.setVisibility(View.VISIBLE);
            myHandler.removeCallbacks(setNewsDisappearedRunnable);
            myHandler.postDelayed(setNewsDisappearedRunnable, 3000);
        }
    }

    /**
     * Hides the current item; half a second later showNewsRunnable moves to the next one.
     */
    Runnable setNewsDisappearedRunnable = new Runnable() {
        @Override
        public void run() {
            if (myHandler.activity != null) {
                Animation animation = AnimationUtils.loadAnimation(myHandler.activity,
                        R.anim.disappeared);
                mQuestionLayout.setAnimation(animation);
            }
            mQuestionLayout.setVisibility(View.GONE);
            myHandler.removeCallbacks(showNewsRunnable);
            myHandler.postDelayed(showNewsRunnable, 500);
        }
    };

    Runnable showNewsRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps the index to 0 after the last item: with three items, count goes 0, 1, 2, 0.
            if (count < mNewsArray.length() - 1) {
                count++;
                initNews();
            } else {
                count = 0;
                initNews();
            }
        }
    };

    /**
     * Fired at booking start after the doctor entered while disabled. It marks the status enabled
     * locally and goes on work.
     */
    Runnable bookingStartRunnable = new Runnable() {
        @Override
        public void run() {
            mDutyroomStatus.setIsEnable(true);
            intoDutyroomWhenIsEnable();
        }
    };

    /**
     * Schedules going off work at the booking end. An end already past gives a negative delay,
     * which Handler runs at once.
     */
    private void setBookingTimeFinish() {
        myHandler.removeCallbacks(dutyroomBookingEndRunnable);
        myHandler.postDelayed(dutyroomBookingEndRunnable, mDutyroomStatus.getBookingEndTs() - DateTimeUtil.getNowTSFull());
    }

    Runnable dutyroomBookingEndRunnable = new Runnable() {
        @Override
        public void run() {
            dutyroomOffWork();
        }
    };

    /**
     * Handles a shift that starts later today. Any running countdown is cancelled first, so a
     * second timer does not also write mCountDownShow. More than thirty minutes (1800000 ms)
     * before the start gives the booking view, otherwise the countdown: 2000000 ms gives booking,
     * and 1000000 ms gives the countdown.
     */
    private void setDutyroomView() {
        hideNewsView();
        if (mDutyroomOpeningCountDownTimer != null) {
            mDutyroomOpeningCountDownTimer.cancel();
            mDutyroomOpeningCountDownTimer = null;
        }
        long offset = mDutyroomStatus.getStartTs() - DateTimeUtil.getNowTSFull();
        if (offset > 30 * 60 * 1000) {
            setAppointmentDutyroomView();
        } else {
            initCountDownDutyroomView();
        }
    }

    /**
     * Path for an enabled doctor going on work: sets the button text and posts on_work.
     */
    private void intoDutyroomWhenIsEnable() {
        MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_On_Work");
        mDutyroomOffWorkTv.setText(R.string.off_work_la);
        dutyroomOnWork();
    }

    /**
     * Path for entering while not enabled. It shows the in-door view with a leave button and, when
     * a booking start is known, queues bookingStartRunnable so the doctor goes on work at that
     * time. A zero booking start schedules nothing.
     */
    private void initDutyroomWhenIsDisable() {
        MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Enter");
        mIsInDoorView = true;
        mDutyroomInDoorView.setVisibility(View.VISIBLE);
        mDutyroomOutDoorView.setVisibility(View.GONE);
        mDutyroomOffWork.setVisibility(View.VISIBLE);
        mDutyroomOffWorkTv.setText(R.string.leave_dutyroom);
        if (0 != mDutyroomStatus.getBookingStartTs()) {
            myHandler.removeCallbacks(bookingStartRunnable);
            myHandler.postDelayed(bookingStartRunnable, mDutyroomStatus.getBookingStartTs() - DateTimeUtil.getNowTSFull());
        }
        dutyroomEnter();
    }

    /**
     * Tells the server the doctor entered. Only failures are shown, as a toast with a generic
     * fallback text.
     */
    private void dutyroomEnter() {
        String url = String.format("doctors/%d/duty_office/enter/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent(DutyroomActivity.this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {


            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                String s = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                ToastUtil.showShort(myHandler.activity, s);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            // Off-work tap. For an enabled doctor inside the booking window, a dialog shows the
            // remaining booking minutes rounded down (630000 ms left shows 10), and only its
            // negative button goes off work. Outside the window the doctor goes off work directly.
            // For a doctor who is not enabled, only the local view switches back and no request is
            // sent. mIsInDoorView is cleared in every case.
            case R.id.dutyroom_off_work_rl:
                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Off_Work");
                long currentTs = DateTimeUtil.getNowTSFull();
                if (mDutyroomStatus.isEnable()) {
                    if (mDutyroomStatus.getBookingStartTs() < currentTs && currentTs < mDutyroomStatus.getBookingEndTs()) {
                        int remainMinute = (int) ((mDutyroomStatus.getBookingEndTs() - currentTs) / 60000L);
                        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                        dialogFragment.setMessage(String.format(ResUtil.getStringRes(R.string.dutyroom_booking_leave_time), remainMinute));
                        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.off_work));
                        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Off_Work_Popup_Ok");
                                dutyroomOffWork();
                            }
                        });
                        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.continue_to_work));
                        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Off_Work_Popup_Cancel");
                                dialogInterface.dismiss();
                            }
                        });
                        MyHandlerManager.showDialog(myHandler, dialogFragment);
                    } else {
                        dutyroomOffWork();
                    }
                } else {
                    mDutyroomInDoorView.setVisibility(View.GONE);
                    mDutyroomOutDoorView.setVisibility(View.VISIBLE);
                    mDutyroomOffWork.setVisibility(View.GONE);
                }
                mIsInDoorView = false;
                break;

            case R.id.setting_tv:
                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Remind");
                Intent settingIntent = new Intent(this, DutyroomChargeSettingActivity.class);
                // The current remind setting is passed so the settings screen opens in the same
                // state.
                settingIntent.putExtra("charge_setting_status", mIsNotice);
                startActivity(settingIntent);
                break;

            case R.id.rule_show:
                MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Rule");
                DutyroomRuleDialogFragment dutyroomRuleDialogFragment = new DutyroomRuleDialogFragment();
                dutyroomRuleDialogFragment.setPicUrl("");
                dutyroomRuleDialogFragment.setText(mDutyroomStatus.getRuleDescription());

                MyHandlerManager.showDialog(myHandler, dutyroomRuleDialogFragment);
                break;

            // Circle tap. In booking mode it opens the booking screen; otherwise enabled doctors
            // go on work and the rest enter the room.
            case R.id.circle_view_layout:
                if (isAppointmentDutyroom) {
                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Book_Closed");
                    Intent bookingIntent = new Intent(this, DutyroomBookingActivity.class);
                    startActivity(bookingIntent);
                } else {
                    if (mDutyroomStatus.isEnable()) {
                        intoDutyroomWhenIsEnable();
                    } else {
                        initDutyroomWhenIsDisable();
                    }
                }
                break;
            case R.id.dutyroom_appointment_btn:
                // Only the analytics event depends on whether the shift has started; both cases
                // open booking.
                long offset = mDutyroomStatus.getStartTs() - DateTimeUtil.getNowTSFull();
                if (offset > 0) {
                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Book_Count_Down");
                } else {
                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Book_Open");
                }
                Intent bookingIntent = new Intent(this, DutyroomBookingActivity.class);
                startActivity(bookingIntent);
                break;
        }
    }


    /**
     * On success the in-door view is shown, the end and booking-end timers are set, and the status
     * is marked on duty so local state matches until the next refetch. Polling then restarts after
     * five seconds. Failures show a toast with a generic fallback.
     */
    private void dutyroomOnWork() {
        String url = String.format("doctors/%d/duty_office/%d/on_work/", DoctorProfile.getPK(), mDutyroomStatus.getDutyTurnPk());
        KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent(DutyroomActivity.this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                mDutyroomInDoorView.setVisibility(View.VISIBLE);
                mDutyroomOffWork.setVisibility(View.VISIBLE);
                mDutyroomOutDoorView.setVisibility(View.GONE);
                mDutyroomOffWork.setVisibility(View.VISIBLE);
                setDutyroomEndRunnable();
                setBookingTimeFinish();
                mDutyroomStatus.setIsOnDuty(true);
                myHandler.postDelayed(getQuestionsRunnable, GET_QUESTION_LOOP_TIME);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                String s = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.params_error) : errorMsgToUser;
                ToastUtil.showShort(myHandler.activity, s);
            }
        });

    }

    /**
     * Once the server accepts, the status is refetched and a leave dialog shows the response. The
     * views return to the outer state, and the banner flag is reset so the banner can show again
     * next shift.
     */
    private void dutyroomOffWork() {
        String url = String.format("doctors/%d/duty_office/%d/off_work/", DoctorProfile.getPK(), mDutyroomStatus.getDutyTurnPk());
        KKHVolleyClient.newConnection(url).doPost(new KKHIOAgent(DutyroomActivity.this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                getDutyroomStatus();
                DutyroomLeaveDialogFragment dutyroomLeaveDialogFragment = new DutyroomLeaveDialogFragment();
                dutyroomLeaveDialogFragment.setDutyroomOutDoorView(mDutyroomOutDoorView);
                dutyroomLeaveDialogFragment.setJsonObject(json);
                MyHandlerManager.showDialog(myHandler, dutyroomLeaveDialogFragment);
                mDutyroomOffWork.setVisibility(View.GONE);
                mDutyroomInDoorView.setVisibility(View.GONE);
                mDutyroomOutDoorView.setVisibility(View.VISIBLE);
                mBannerLayout.setVisibility(View.GONE);
                mIsBannerShowed = false;
            }
        });
    }


    /**
     * List row for one waiting question, with its grab button, patient line and reward countdown.
     */
    private class QuestionsItem extends GenericListItem<Question> {
        static final int LAYOUT = R.layout.dutyroom_grab_questions_item;

        public QuestionsItem(Question question) {
            super(question, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final Question question = getData();
            // The row index is captured here for the click handler, so it has to still match
            // mItems when the tap comes.
            final int position = mItems.indexOf(question);
            TextView grabShow = (TextView) view.findViewById(R.id.grab_show);
            ImageView patientAvatarImg = (ImageView) view.findViewById(R.id.patient_avatar);
            TextView questionDescShow = (TextView) view.findViewById(R.id.question_desc);
            TextView patientInfoShow = (TextView) view.findViewById(R.id.patient_info);
            TextView timeShow = (TextView) view.findViewById(R.id.time_show);
            CountDownView countDownView = (CountDownView) view.findViewById(R.id.count_down_view);

            questionDescShow.setText(question.getDescription());
            // The grab button height follows the description: the line count is capped at 3, so a
            // 5-line description gives three line heights plus 77 dp.
            int lines = DisplayUtil.getLines(16, question.getDescription(), 150);
            lines = lines > 3 ? 3 : lines;
            grabShow.setHeight(questionDescShow.getLineHeight() * lines + DisplayUtil.dip2px(77));
            // The darker green background is used when the doctor is enabled, the lighter one
            // otherwise.
            if (mDutyroomStatus.isEnable()) {
                grabShow.setBackgroundResource(R.drawable.background_panel_green_corners);
            } else {
                grabShow.setBackgroundResource(R.drawable.background_panel_lightgreen_corners);
            }

            grabShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(DutyroomActivity.this, "DutyOffice_Grab");
                    // Taps during a grab in progress only record the analytics event.
                    if (!isGrabbing) {
                        Question question = (Question) mItems.getItem(position)
                                .getData();
                        grabQuestions(position, question);
                    }
                }
            });
            // The display name falls back from the real name to the call name, then to a fixed
            // anonymous label.
            String callName = question.getPatientRealName();
            if (StringUtil.isBlank(callName)) {
                callName = question.getCallName();
            }
            if (StringUtil.isBlank(callName)) {
                callName = "匿名";
            }
            ImageManager.imageLoader(question.getHeaderPic(), patientAvatarImg,
                    BitmapUtil.createCircularImageByName(callName, patientAvatarImg));

            String sex = question.getPatientSex();
            String age = question.getPatientAge();
            StringBuilder sb = new StringBuilder();
            sb.append(callName);
            // "M" gives the male label and any other non-blank value gives the female one. Age
            // follows the sex after a space, or follows the separator when sex is blank.
            if (StringUtil.isNotBlank(sex)) {
                if ("M".equals(sex)) {
                    sb.append(" | 男");
                } else {
                    sb.append(" | 女");
                }

                if (StringUtil.isNotBlank(age)) {
                    sb.append(" ").append(age).append("岁");
                }
            } else {
                if (StringUtil.isNotBlank(age)) {
                    sb.append(" | ").append(age).append("岁");
                }
            }
            patientInfoShow.setText(sb.toString());
            timeShow.setText(DateTimeUtil.getDateTimeFromTs(question.getTs()));

            // A reward countdown shows only for a positive reward, and only while the expiry is
            // not in the past or when the expiry is 0, which is passed on as 0.
            if (question.getRewardAmount() > 0) {
                if (question.getExpiredTs() - DateTimeUtil.getNowTS() > -1) {
                    countDownView.setVisibility(View.VISIBLE);
                    countDownView.setExpiredTs(question.getExpiredTs());
                    countDownView.setAppleCount(question.getRewardAmount());
                } else if (question.getExpiredTs() == 0) {
                    countDownView.setVisibility(View.VISIBLE);
                    countDownView.setExpiredTs(0);
                    countDownView.setAppleCount(question.getRewardAmount());
                } else {
                    countDownView.setVisibility(View.GONE);
                }
            } else {
                countDownView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pager adapter over mFragmentList. It reads the field on every call, so it follows the list
     * even after the field is replaced by a new one.
     */
    private class MyViewPagerAdapter extends MyFragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }


        @Override
        public String getIdentifier(int position) {
            // Page key built by joining ts, pk and position as text: ts 12 and pk 34 at position 5
            // give "12345".
            HistoryQuestion q = ((HistoryQuestionFragment) mFragmentList
                    .get(position)).getData();
            return "" + q.getTs() + q.getPk() + position;
        }
    }

    /**
     * START moves the pager forward one page and reposts itself every five seconds while
     * isRunning. At the last page it goes back to page 0, first swapping in the refresh buffers if
     * mIsNeedRefresh is set. Scrolling is disabled around that swap so the user cannot move the
     * pager while its adapter changes.
     */
    Handler mSwitchPagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int currentPosition = mViewpager.getCurrentItem();
            switch (msg.what) {
                case SWITCH_HISTORY_QUESTION_START:
                    synchronized (mFragmentList) {
                        if (currentPosition == mFragmentList.size() - 1) {
                            mViewpager.setCanScroll(false);
                            if (mIsNeedRefresh) {
                                mIsNeedRefresh = false;
                                // The buffers are copied rather than shared, since
                                // getRefreshHistoryQuestions clears and refills them on the next
                                // refresh.
                                mFragmentList = new ArrayList<Fragment>(mRefreshFragmentList);
                                mList = new ArrayList<HistoryQuestion>(mRefreshList);
                                mBeforePk = mRefreshBeforePk;
                                mViewpager.setAdapter(mPagerAdapter);
                            } else {
                                mPagerAdapter.notifyDataSetChanged();
                            }
                            mViewpager.setCanScroll(true);
                            currentPosition = 0;
                        } else if (currentPosition == mFragmentList.size() - 5) {
                            currentPosition++;
                        } else {
                            currentPosition++;
                        }
                        // After END has cleared isRunning this message moves nothing and posts
                        // nothing, which is how the chain stops.
                        if (isRunning) {
                            mViewpager.setCurrentItem(currentPosition);
                            mSwitchPagerHandler
                                    .sendEmptyMessageDelayed(
                                            SWITCH_HISTORY_QUESTION_START,
                                            SWITCH_HISTORY_QUESTION_DELAYED_TIME);
                        }
                    }
                    break;

                case SWITCH_HISTORY_QUESTION_END:
                    isRunning = false;
                    break;
            }

        }

    };


    /**
     * Loads the next 20 history questions older than mBeforePk. An empty page on the first request
     * only clears the flag; on later requests it just restarts the pager. Otherwise the first page
     * replaces the pager contents, and later pages append only items below every pk already added,
     * so mBeforePk stays the lowest pk held.
     */
    private void getHistoryQuestions() {
        KKHVolleyClient client = KKHVolleyClient.newConnection("duty_office/history_questions/");
        client.addParameter("doctor_pk", DoctorProfile.getPK());
        client.addParameter("page_size", 20);

        if (mBeforePk != 0) client.addParameter("before_pk", mBeforePk);

        client.doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                JSONObject meta = json.optJSONObject("meta");
                meta.optBoolean("has_next_page");
                JSONArray array = json.optJSONArray("objects");
                if (array.length() == 0) {
                    if (mIsFirstRequest) {
                        mIsFirstRequest = false;
                    } else {
                        if (!isRunning) {
                            isRunning = true;
                            mSwitchPagerHandler
                                    .sendEmptyMessageDelayed(
                                            SWITCH_HISTORY_QUESTION_START,
                                            SWITCH_HISTORY_QUESTION_DELAYED_TIME);
                        }
                    }
                    return;
                }
                synchronized (mFragmentList) {
                    if (mIsFirstRequest) {
                        mFragmentList.clear();
                        mList.clear();
                    }

                    List<HistoryQuestion> list = new ArrayList<HistoryQuestion>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new HistoryQuestion(array.optJSONObject(i)));
                    }
                    list = HistoryQuestion.sort(list);

                    // Scrolling is disabled while pages are added and re-enabled once the position
                    // is restored.
                    mViewpager.setCanScroll(false);
                    for (int i = 0; i < list.size(); i++) {
                        HistoryQuestion q = list.get(i);
                        if (q != null && (mBeforePk == 0 || mBeforePk > q.getPk())) {
                            mBeforePk = q.getPk();
                            mList.add(q);
                            mFragmentList.add(new HistoryQuestionFragment(
                                    DutyroomActivity.this, q));
                        }
                    }
                    if (mIsFirstRequest) {
                        mViewpager.setAdapter(mPagerAdapter);
                        mIsFirstRequest = false;
                    } else {
                        mPagerAdapter.notifyDataSetChanged();
                    }

                    mViewpager.setCurrentItem(mRecordPosition);
                    mViewpager.setCanScroll(true);
                    if (!isRunning) {
                        isRunning = true;
                        mSwitchPagerHandler
                                .sendEmptyMessageDelayed(
                                        SWITCH_HISTORY_QUESTION_START,
                                        SWITCH_HISTORY_QUESTION_DELAYED_TIME);
                    }
                }
            }
        });
    }


    /**
     * Fetches from mRefreshBeforePk, which onPageSelected resets to 0, so this reads the newest
     * page. Only when the first sorted item has a higher pk than the first item of mList does it
     * fill the refresh buffers and set mIsNeedRefresh. The START handler swaps them in the next
     * time the pager wraps.
     */
    private void getRefreshHistoryQuestions() {
        KKHVolleyClient client = KKHVolleyClient
                .newConnection("duty_office/history_questions/");

        client.addParameter("doctor_pk", DoctorProfile.getPK());
        client.addParameter("page_size", 20);

        if (mRefreshBeforePk != 0)
            client.addParameter("before_pk", mRefreshBeforePk);

        client.doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                JSONObject meta = json.optJSONObject("meta");
                meta.optBoolean("has_next_page");
                JSONArray array = json.optJSONArray("objects");
                if (array.length() == 0) {
                    if (mIsFirstRequest) {
                        mIsFirstRequest = false;
                    } else {
                        if (!isRunning) {
                            isRunning = true;
                            mSwitchPagerHandler
                                    .sendEmptyMessageDelayed(
                                            SWITCH_HISTORY_QUESTION_START,
                                            SWITCH_HISTORY_QUESTION_DELAYED_TIME);
                        }
                    }
                    return;
                }

                List<HistoryQuestion> list = new ArrayList<HistoryQuestion>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new HistoryQuestion(array.optJSONObject(i)));
                }
                list = HistoryQuestion.sort(list);
                if (mList.get(0).getPk() < list.get(0).getPk()) {
                    mIsNeedRefresh = true;
                } else {
                    mIsNeedRefresh = false;
                    return;
                }

                // The buffers are rebuilt with the same running-minimum rule as
                // getHistoryQuestions, which leaves mRefreshBeforePk at the lowest pk kept.
                mRefreshList.clear();
                mRefreshFragmentList.clear();
                for (int i = 0; i < list.size(); i++) {
                    HistoryQuestion q = list.get(i);
                    if (q != null
                            && (mRefreshBeforePk == 0 || mRefreshBeforePk > q
                            .getPk())) {
                        mRefreshBeforePk = q.getPk();
                        mRefreshList.add(q);
                        mRefreshFragmentList.add(new HistoryQuestionFragment(
                                DutyroomActivity.this, q));
                    }
                }
            }
        });
    }

    /**
     * On RESULT_OK the history list and position are read from the application session under
     * data_list and position, and the pager is rebuilt at that position. mIsFromDetail then tells
     * the next onResume not to restart the pager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            mList = (ArrayList<HistoryQuestion>) MyApplication.getInstance().session
                    .get("data_list");
            mRecordPosition = (Integer) MyApplication.getInstance().session
                    .get("position");
            mViewpager.setCanScroll(false);
            setupResult();
            mViewpager.setCanScroll(true);

            MyApplication.getInstance().session.put("from_detail", false);
            mIsFromDetail = true;
        }
    }

    /**
     * Opens the history detail screen with a copy of mList and the current position. Its result
     * arrives in onActivityResult with request code 0.
     */
    public void gotoHistoryQuesDetail() {
        ArrayList<HistoryQuestion> historyQuestions = new ArrayList<HistoryQuestion>();
        for (int i = 0; i < mList.size(); i++) {
            historyQuestions.add(mList.get(i));
        }
        Intent intent = new Intent(myHandler.activity,
                HistoryQuestionActivity.class);
        intent.putParcelableArrayListExtra("data_list", historyQuestions);
        intent.putExtra("position", mRecordPosition);
        startActivityForResult(intent, 0);
    }

    /**
     * Refreshes the status and rebuilds the action bar, which hides the red dot again until the
     * next unread check.
     */
    public void onEvent(UpdateDutyroomEvent event) {
        getDutyroomStatus();
        initActionBar();
    }

    /**
     * Updates the remind icon and keeps the value for the settings screen.
     */
    public void onEvent(DutyroomChargeSettingEvent event) {
        mIsNotice = event.isNotice();
        if (mIsNotice) {
            mRemindImg.setImageResource(R.drawable.remind);
        } else {
            mRemindImg.setImageResource(R.drawable.remind_mute);
        }
    }

    /**
     * Redraws the list so the visible rows are bound again.
     */
    public void onEvent(FiveMinutesEndEvent event) {
        mAdapter.notifyDataSetChanged();
    }
}
