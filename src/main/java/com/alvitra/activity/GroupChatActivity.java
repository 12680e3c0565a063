/*
 * Runs a doctor's group chat screen: it shows the room's messages in a pull-to-refresh list,
 * composes text, picture, voice and dictated messages, and plays voice clips. Rows come from local
 * repository pages, or from the server's history endpoint when the screen is opened in history
 * mode. Every rebuild clears mItems and lastMessage and then passes each message through
 * fillingMessages, which adds time separators and marks messages read. An outgoing message is
 * saved locally, appended with addMessage, and then posted by postSendMessage. The server's reply
 * either stamps the message with its mpk and ts or marks it failed for resending. The bottom input
 * area is switched between typing, emoji, voice and more modes by setupBottomPanel, and
 * hold-to-talk recording is a small state machine driven by touch events, a poll handler and a
 * 60-second countdown.
 */
package com.alvitra.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.FaceViewEvent;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.event.UpdateConversationDetailEvent;
import com.alvitra.event.UpdateGroupRoomMembersEvent;
import com.alvitra.event.UpdateNicknameEvent;
import com.alvitra.event.UpdateUserSettingEvent;
import com.alvitra.fragment.ConversationDetailFragment;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.GroupMember;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.GroupMemberRepository;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.http.DownLoadVoiceTask;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.Album;
import com.alvitra.model.CustomService;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.OrderLines;
import com.alvitra.model.Pic;
import com.alvitra.model.UploadFile;
import com.alvitra.model.Voice;
import com.alvitra.sensor.SoundMeter;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.FacesView;
import com.alvitra.view.PullToRefreshListView;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.view.copy.CenterMenuDialog;
import com.alvitra.view.copy.Menu;
import com.alvitra.view.copy.MenuCommand;
import com.alvitra.view.spantext.HttpTextUtils;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.shape.CircleLightShape;

import static com.alvitra.activity.GroupChatActivity.BottomPanelType.DEFAULT;
import static com.alvitra.activity.GroupChatActivity.BottomPanelType.FACE_MODE;
import static com.alvitra.activity.GroupChatActivity.BottomPanelType.INPUT_KEYBOARD;
import static com.alvitra.activity.GroupChatActivity.BottomPanelType.MORE;
import static com.alvitra.activity.GroupChatActivity.BottomPanelType.TYPE_MODE;
import static com.alvitra.activity.GroupChatActivity.BottomPanelType.VOICE;
import static com.alvitra.greenDao.Message.MessageType.APT;
import static com.alvitra.greenDao.Message.MessageType.ART;
import static com.alvitra.greenDao.Message.MessageType.CNT;
import static com.alvitra.greenDao.Message.MessageType.GFT;
import static com.alvitra.greenDao.Message.MessageType.ORD;
import static com.alvitra.greenDao.Message.MessageType.OTH;
import static com.alvitra.greenDao.Message.MessageType.PIC;
import static com.alvitra.greenDao.Message.MessageType.SYS;
import static com.alvitra.greenDao.Message.MessageType.TSF;
import static com.alvitra.greenDao.Message.MessageType.TXT;
import static com.alvitra.greenDao.Message.MessageType.VOE;

/**
 * Serves as the click listener for the action bar and bottom controls, the menu-item listener for
 * the speaker/earpiece toggle in the context menu, and the touch listener for the hold-to-talk
 * button.
 */
public class GroupChatActivity extends BaseActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener {

    /**
     * Page size for both local paging and the history request; whenever a fetched page holds fewer
     * messages than this, pull-to-refresh is turned off because there is no older page to ask for.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Number of stored messages the list currently holds, used as the offset for the next older
     * local page and as the base count when new messages arrive; for example, with 40 loaded, the
     * next older page starts at offset 40.
     */
    int mMessageCount = 0;

    /**
     * Chat id from the intent; the room id, the draft text key and the member timestamp key are
     * all derived from it.
     */
    String mChatId;
    TextView mTitleTextView;
    ImageView mRightView;
    View mMorePlanLayout;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    static final int TAKE_PHOTO_REQUEST = 100;
    static final int PICK_PHOTO_REQUEST = 101;

    /**
     * Obtained in initData and switched between MODE_IN_CALL and MODE_NORMAL according to the
     * "MEDIA_MODE_IN_CALL" preference flag.
     */
    AudioManager audioManager;

    /**
     * Becomes true the first time fillingMessages adds a regular bubble row; addMessage and
     * addMessages read it before filling to choose between notifying the adapter and setting it on
     * the list afresh.
     */
    boolean isLoadMessage;
    /**
     * Set once by the scroll listener and not cleared anywhere in this class, so stack-from-bottom
     * is switched on at most once per screen.
     */
    boolean isStackFromBottom;

    /**
     * Paging cursor for server history; empty means the first (newest) page, and each reply's meta
     * "earliest_mpk" replaces it.
     */
    String beforeMpk = "";

    /**
     * Pull-to-refresh list whose refresh gesture loads older messages, from the server in history
     * mode or from the repository otherwise.
     */
    PullToRefreshListView mListView;
    View mEmptyView;
    ImageView mTypeModeImg;
    ImageView mInputAttach;
    Button mSendBtn;

    /**
     * Single backing collection for every row, mixing SystemMessageItem rows (separators, tips,
     * returned gifts, transfers) with MessageItem bubbles; the adapter below wraps this same
     * instance.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Message that opened the most recent time separator; every rebuild sets it to null first so
     * the first message always gets a date row.
     */
    Message lastMessage;

    View mMoreLayout;
    MediaPlayer mMediaPlayer;
    EditText mPostEditText;
    XListViewHeader headerView;
    XListViewFooter footView;

    /**
     * History mode flag from the "SHOW_HISTORY_MESSAGE" extra; it hides the input bar and the
     * details button, loads pages from the server, and hides unread dots on voice rows.
     */
    boolean isShowHistoryMessage;
    CountDownTimer mCountDownTimer;

    ImageView mNoDisturbImg;
    /**
     * Room loaded from the repository or the server; its user settings provide the doctor's own
     * member pk, status and no-disturb setting.
     */
    GroupRoom mGroupRoom;
    /**
     * The doctor's own member record, attached to outgoing messages so their rows have member data
     * before any reload.
     */
    GroupMember mGroupMember;
    /**
     * Picture URLs and album entries are collected only from history pages; in history mode the
     * album list is handed to the picture viewer through the application session.
     */
    ArrayList<String> mPics = new ArrayList<>();
    ArrayList<Album> mPics4Album = new ArrayList<>();
    /**
     * Guide overlay shown by showVoiceInputGuide; onDestroy removes it if it is still on screen.
     */
    HighLight hightLight;

    /**
     * Dictation panel; while dictation is active it replaces mMorePlanLayout, and finish_btn swaps
     * them back.
     */
    View mVoiceInputLayout;
    /**
     * Image of the bubble whose clip is playing and whether that bubble is the doctor's own, so
     * initVoice can restore the correct idle icon when another clip starts.
     */
    private ImageView mCurrentPlayingImage;
    private boolean mCurrentPlayingIsMine;

    /**
     * Dictation recognizer, created by voiceInput; voice_btn reuses it, and finish_btn and
     * onEndOfSpeech stop it listening.
     */
    SpeechRecognizer mSpeechRecognizer;

    /**
     * Listener reused when voice_btn restarts a recognizer that already exists.
     */
    RecognizerListener mRecoListener;
    ImageView mVoiceVolumeImg;
    ImageView mVoiceBtn;
    /**
     * Room id parsed from the chat id; it fills the group_chat/rooms/%d/ URLs and the repository
     * lookup.
     */
    long mRoomId;

    /**
     * Modes of the bottom input area, passed to setupBottomPanel.
     */
    enum BottomPanelType {DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT, INPUT_KEYBOARD}

    boolean mCanMove = false; // 判断手指滑动
    boolean mIsSpeak = false; // 判断是否在说话
    boolean mIsCancel = false; // 取消发送
    ImageView mFaceModeImg;
    View mFaceView;

    /**
     * Path of the clip last started; together with canPlaying it decides whether a tap starts,
     * switches or stops playback, and MessageItem compares it with each row so the playing row
     * keeps its animation across redraws.
     */
    private String mLastVoicePath;
    View mSpeakWarningFrag;
    Button mSpeakBtn;
    TextView mTv_recoding;
    ImageView mImage_recoding;
    ImageView mVolumn; // 录音音量
    TextView mTV_time_warning;
    View mLL_recoding;
    boolean hasText = false; // 是否有文字输入
    boolean mIsOpenMore;
    ImageView mInput_keyboard;
    ImageView mInput_rec;
    /**
     * Press and release times of the hold-to-talk button in milliseconds; their difference divided
     * by 1000 gives the whole seconds recorded.
     */
    private long startVoiceT, endVoiceT;
    /**
     * File name of the current recording, built from the press time and read again when the
     * recording is sent.
     */
    private String voiceName;
    /**
     * Length in whole seconds of the last recording, set on release and sent as the voice length.
     */
    int mTotalTimes;
    /**
     * Delay in milliseconds between amplitude samples while recording.
     */
    private static final int POLL_INTERVAL = 300;
    private Handler mHandler = new Handler();
    private SoundMeter soundMeter;
    /**
     * True when no clip is playing; playVoice sets it false, and both playback completion and a
     * stop tap set it back to true.
     */
    private boolean canPlaying = true;

    /**
     * When posted, ends the recording through stop(); stop() also removes it from the handler
     * queue.
     */
    private Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Samples the recorder's amplitude, updates the volume image and posts itself again 300 ms
     * later, so it loops until stop() removes it.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            double amp = soundMeter.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * Timestamp taken when the activity is created.
     */
    long time;

    /**
     * The order here matters: the chat id must be read before the room id is parsed from it, and
     * initView runs before initData because initData reads both the views and the mGroupRoom that
     * initActionBar sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        time = DateTimeUtil.getNowTSFull();
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_group_chat);
        mChatId = getIntent().getStringExtra("CHAT_ID");
        isShowHistoryMessage = getIntent().getBooleanExtra("SHOW_HISTORY_MESSAGE", false);
        // The room id is the pk part of the chat id, as parsed by Message.getPkByUserName.
        mRoomId = Message.getPkByUserName(mChatId);

        // Runs before any page is read from the repository, so the first load sees the store as it
        // is after this call.
        MessageRepository.deleteLocalMessage();

        initView();
        initData();
    }

    String mTempFilePath;
    Uri mTempFileUri;

    /**
     * Puts the pending camera target Uri in the saved state bundle under "mTempFileUri" when a
     * photo request is outstanding.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mTempFileUri != null) {
            savedInstanceState.putParcelable("mTempFileUri", mTempFileUri);
        }
    }

    /**
     * Marks the conversation detail screen in the application-wide CURRENT_FRAGMENT_NAME (onPause
     * clears it), reapplies earpiece mode if it is chosen, and registers the views that
     * KeyboardHideManager treats as clickable.
     */
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = ConversationDetailFragment.CONVERSATION_DETAIL_FRAGMENT;
        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        // Coming back with the text field focused hides the "more" grid so it does not sit under
        // the keyboard.
        if (!isShowHistoryMessage && mPostEditText.hasFocus()) {
            mMoreLayout.setVisibility(View.GONE);
        }
        KeyboardHideManager.registerKeyboardHideEvent(this, 12);
        KeyboardHideManager.addClickableView(mRightView, true);
        KeyboardHideManager.addClickableView(mInputAttach, true);
        KeyboardHideManager.addClickableView(mInput_rec, true);
        KeyboardHideManager.addClickableView(mFaceModeImg, false);
        KeyboardHideManager.addClickableView(mTypeModeImg, false);
        KeyboardHideManager.addClickableView(mSendBtn, false);
    }

    /**
     * Stops any playing clip, returns audio to normal mode and resets the input area to DEFAULT,
     * which also hides the soft keyboard.
     */
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
        pauseAudio();
        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Resetting to DEFAULT on pause means the screen always comes back with the plain input
        // bar rather than an emoji or voice panel.
        setupBottomPanel(DEFAULT);
    }

    /**
     * Releases the player, removes a guide overlay still on screen, and stores the current text as
     * the conversation draft.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        if (hightLight != null && hightLight.getHightLightView() != null) {
            hightLight.remove();
        }

        // Blank or whitespace-only text is stored as an empty draft, so initData will not restore
        // it next time.
        if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
            ConversationRepository.setDraftText(mChatId, mPostEditText.getText().toString());
        } else {
            ConversationRepository.setDraftText(mChatId, "");
        }
    }

    /**
     * Shows the voice-input guide only once, because the flag is set before anything is displayed;
     * the MORE panel is opened first and the overlay is built 100 ms later so that the voice_input
     * view it highlights is on screen.
     */
    private void showVoiceInputGuide() {
        if (!Preference.isFlag("voice_input_guide_img")) {
            Preference.setFlag("voice_input_guide_img");
            setupBottomPanel(MORE);
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hightLight = new HighLight(GroupChatActivity.this)
                            .autoRemove(false)
                            .anchor(findViewById(R.id.whole_layout))
                            .addHighLight(R.id.voice_input
                                    , R.layout.guide_voice_input
                                    , new HighLight.OnPosCallback() {
                                        @Override
                                        public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                                            // Offsets the guide from the highlighted view: half
                                            // the view's width minus 40 px sideways, and the
                                            // view's height plus 20 px vertically; a view 80 px
                                            // wide gets exactly the right margin it was given.
                                            marginInfo.rightMargin = rightMargin + rectF.width() / 2 - 40;
                                            marginInfo.bottomMargin = bottomMargin + rectF.height() + 20;
                                        }
                                    }, new CircleLightShape())
                            .autoRemove(true)
                            .setClickCallback(new HighLightInterface.OnClickCallback() {
                                @Override
                                public void onClick() {
                                    hightLight.remove();
                                }
                            });
                    hightLight.show();
                }
            }, 100);
        }
    }


    /**
     * Looks up the input-bar, recording and list views and wires their listeners; the click
     * listener for every button is the activity itself, which dispatches by view id in onClick.
     */
    private void initView() {
        initActionBar();
        // Sound meter used by hold-to-talk recording; start() and stop() drive it.
        soundMeter = new SoundMeter();
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        headerView = new XListViewHeader(this);
        footView = new XListViewFooter(this);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mMoreLayout = findViewById(R.id.more_layout);
        mPostEditText = (EditText) findViewById(R.id.post_edit_text);
        mInputAttach = (ImageView) findViewById(R.id.input_attach);
        mEmptyView = findViewById(android.R.id.empty);
        //录音内容
        mSpeakWarningFrag = findViewById(R.id.speak_warning_frag);
        mTv_recoding = (TextView) findViewById(R.id.tv_recoding);
        mImage_recoding = (ImageView) findViewById(R.id.image_recoding);
        mVolumn = (ImageView) findViewById(R.id.volumn);
        mTV_time_warning = (TextView) findViewById(R.id.tv_time_warning);
        mLL_recoding = findViewById(R.id.ll_recoding);
        //录音内容完
        mFaceView = findViewById(R.id.face_view);
        mFaceView.setVisibility(View.GONE);

        mFaceModeImg = (ImageView) findViewById(R.id.face_mode);
        mTypeModeImg = (ImageView) findViewById(R.id.type_mode);
        mInput_rec = (ImageView) findViewById(R.id.input_rec);
        mInput_keyboard = (ImageView) findViewById(R.id.input_keyboard);
        mSpeakBtn = (Button) findViewById(R.id.speak);
        mInputAttach = (ImageView) findViewById(R.id.input_attach);
        mSpeakWarningFrag = findViewById(R.id.speak_warning_frag);
        mTv_recoding = (TextView) findViewById(R.id.tv_recoding);
        mImage_recoding = (ImageView) findViewById(R.id.image_recoding);
        mVolumn = (ImageView) findViewById(R.id.volumn);
        mTV_time_warning = (TextView) findViewById(R.id.tv_time_warning);
        mLL_recoding = findViewById(R.id.ll_recoding);
        mInput_keyboard = (ImageView) findViewById(R.id.input_keyboard);
        mSpeakBtn = (Button) findViewById(R.id.speak);
        mVoiceBtn = (ImageView) findViewById(R.id.voice_btn);
        mVoiceInputLayout = findViewById(R.id.voice_input_layout);
        mVoiceVolumeImg = (ImageView) findViewById(R.id.voice_volume_img);
        mMorePlanLayout = findViewById(R.id.more_plan_layout);

        mSendBtn.setOnClickListener(this);
        mMoreLayout.setOnClickListener(this);
        mInputAttach.setOnClickListener(this);
        mFaceModeImg.setOnClickListener(this);
        mTypeModeImg.setOnClickListener(this);
        mInput_rec.setOnClickListener(this);
        mInput_keyboard.setOnClickListener(this);
        mInputAttach.setOnClickListener(this);
        mSpeakBtn.setOnTouchListener(this);
        mVoiceBtn.setOnClickListener(this);

        View.OnClickListener onClickListener = this;
        findViewById(R.id.more_photo).setOnClickListener(onClickListener);
        findViewById(R.id.more_camera).setOnClickListener(onClickListener);
        findViewById(R.id.more_template).setOnClickListener(onClickListener);
        findViewById(R.id.voice_input).setOnClickListener(onClickListener);
        findViewById(R.id.finish_btn).setOnClickListener(onClickListener);
        findViewById(R.id.clear_btn).setOnClickListener(onClickListener);

        // Every change is written to the draft right away; afterTextChanged swaps the attach
        // button for the send button when the text is non-blank and records hasText for the
        // INPUT_KEYBOARD panel.
        mPostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ConversationRepository.setDraftText(mChatId, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtil.isNotBlank(s.toString())) {
                    hasText = true;
                    mInputAttach.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendBtn.setEnabled(true);
                } else {
                    hasText = false;
                    mInputAttach.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                    mSendBtn.setEnabled(false);
                }
            }

        });

        // Gaining focus switches to typing mode and scrolls to the newest message, so the latest
        // row stays visible above the keyboard.
        mPostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setupBottomPanel(TYPE_MODE);
                    scrollMyListViewToBottom();
                }
            }
        });

        // A tap on a field that already has focus does not fire the focus listener, so the click
        // handler repeats the same panel switch and scroll.
        mPostEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(),
                        "Group_Chat_Input_Text_Select");
                setupBottomPanel(TYPE_MODE);
                scrollMyListViewToBottom();

            }
        });

        // Pulling down loads older messages: a server history page in history mode, the next local
        // page otherwise; onLoadMore is left empty because initData turns pull-up loading off.
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (isShowHistoryMessage) {
                    getHistoryMessages();
                } else {
                    loadMoreMessages();
                }
            }

            @Override
            public void onLoadMore() {

            }
        });

        mListView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {
            @Override
            public void onXScrolling(View view) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Once the collection holds more rows than the list reports as its total, the list is
            // switched to stack from the bottom and scrolled down; the flag keeps this from
            // happening a second time.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount != 0 && mItems.count() > totalItemCount && !isStackFromBottom) {
                    isStackFromBottom = true;
                    mListView.setStackFromBottom(isStackFromBottom);
                    scrollMyListViewToBottom();
                }
            }
        });
    }

    /**
     * Sets the custom action bar and resolves the room, which then decides whether the details
     * button is shown.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_group_chat);
        mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mRightView = (ImageView) findViewById(R.id.right_img);
        mNoDisturbImg = (ImageView) findViewById(R.id.no_disturb);
        mLeftView.setOnClickListener(this);

        // The room comes from the local store first. Only when it is missing is it fetched; until
        // that request returns, an empty room stands in for it, so the screen shows it closed.
        mGroupRoom = GroupRoomRepository.getGroupRoomForId(mRoomId);
        // With a stored room the title and the no-disturb icon can be set at once; otherwise they
        // are set when getGroupRoomDetail returns.
        if (mGroupRoom != null) {
            setActionBarTitleAndRightView();
        } else {
            mGroupRoom = new GroupRoom(new JSONObject());
            getGroupRoomDetail();
        }

        // The details button appears only for an enabled room outside history mode.
        if (!isShowHistoryMessage) {
            if(mGroupRoom.getEnable()) {
                mRightView.setImageResource(R.drawable.patient_detail_more);
                mRightView.setVisibility(View.VISIBLE);
            } else {
                mRightView.setVisibility(View.GONE);
            }

        } else {
            mRightView.setVisibility(View.GONE);
        }

        mRightView.setOnClickListener(this);
    }

    /**
     * Restores the draft, sets up the list, applies the audio mode, and then starts either the
     * history load or the local load followed by the member sync.
     */
    private void initData() {
        // A non-blank draft is put back with the caret at its end, and the send button is shown to
        // match.
        String conversationDraft = ConversationRepository.getDraftText(mChatId);
        if (StringUtil.isNotBlank(conversationDraft)) {
            mPostEditText.setText(conversationDraft);
            mPostEditText.setSelection(conversationDraft.length());
            mSendBtn.setVisibility(View.VISIBLE);
            mSendBtn.setEnabled(true);
        }
        // Header and footer are set before refresh is enabled; pull-up loading is turned off
        // because only older messages are paged.
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        // Trigger the pull to refresh layout
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setDivider(null);
        // Lets a long press on a voice row open the speaker/earpiece toggle built in
        // onCreateContextMenu.
        registerForContextMenu(mListView);

        // The audio service comes from the application context and is then set to the mode stored
        // in preferences.
        audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        setCallMode();

        // History mode hides the input bar and loads only from the server; live mode shows the
        // input bar only for an enabled room.
        if (isShowHistoryMessage) {
            findViewById(R.id.talking_layout).setVisibility(View.GONE);
            getHistoryMessages();
        } else {
            if(mGroupRoom.getEnable()) {
                findViewById(R.id.talking_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.talking_layout).setVisibility(View.GONE);
            }



            // Shows what is stored at once by setting the adapter (isReload false); getRoomMembers
            // then reloads the list after the member sync, so names and avatars reflect the synced
            // members.
            loadMessagesFirst(MessageRepository.getPageSize(mChatId), false);
            getRoomMembers();
        }
    }


    /**
     * Fetches the page of server history older than beforeMpk and rebuilds the list as a tip row,
     * then the new page, then the rows already shown minus their old tip row.
     */
    private void getHistoryMessages() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/history_messages/",
                mRoomId));
        // A viewer whose status is not JIN gets a single page of 20 with refresh turned off; a JIN
        // member sends no limit and keeps paging until the server reports no next page.
        if (!GroupRoom.GroupRoomStatus.JIN.name().equals(mGroupRoom.getGroupUserSettings().getStatus())) {
            client.addParameter("limit", PAGE_SIZE);
            mListView.setPullRefreshEnable(false);
        }
        client.addParameter("before_mpk", beforeMpk);
        client.doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                // The spinner is stopped on both success and failure.
                mListView.stopRefresh();
                JSONArray array = json.optJSONArray("objects");
                // An empty or missing "objects" array shows the empty view and leaves the existing
                // rows untouched.
                if (array == null || array.length() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    return;
                }
                List<Object> objectList = new ArrayList<>();
                // Index 0 is skipped because it holds the tip row the previous page put there; on
                // the first page mItems is empty and nothing is copied.
                for (int i = 1; i < mItems.count(); i++) {
                    objectList.add(mItems.getItem(i));
                }
                // Resetting lastMessage makes the first fetched message open a date separator.
                lastMessage = null;
                mItems.clear();
                // The tip row text depends on whether the viewer's status is JIN.
                Message tipMessage = new Message();
                tipMessage.setMessageType(SYS);
                String text;
                if (GroupRoom.GroupRoomStatus.JIN.name().equals(mGroupRoom.getGroupUserSettings().getStatus())) {
                    text = ResUtil.getStringRes(R.string.tips_review_group_chat_history_join);
                } else {
                    text = ResUtil.getStringRes(R.string.tips_review_group_chat_history_no_join);
                }
                tipMessage.setText(text);
                mItems.addItem(new SystemMessageItem(tipMessage));
                int length = array.length();
                // Fetched messages are added in the order the server returns them; pictures are
                // also collected for the album viewer.
                for (int i = 0; i < length; i++) {
                    Message message = new Message(array.optJSONObject(i));
                    fillingMessages(message);
                    if (message.getPic() != null && StringUtil.isNotBlank(message.getPic().getPicUrl())) {
                        mPics.add(message.getPic().getPicUrl());
                        mPics4Album.add(new Album(message));
                    }
                }
                // Earlier rows are wrapped in new item objects that carry the same Message data
                // and are appended after the new page.
                for (Object o : objectList) {
                    if (o instanceof SystemMessageItem) {
                        mItems.addItem(new SystemMessageItem(((SystemMessageItem) o).getData()));
                    } else if (o instanceof MessageItem) {
                        mItems.addItem(new MessageItem(((MessageItem) o).getData()));
                    }
                }
                // The first page sets the adapter and jumps to the newest row; later pages keep
                // the reader's place, for example with 21 new rows and 30 old ones the selection
                // goes to 51 - 30 - 1 = 20.
                if (StringUtil.isBlank(beforeMpk)) {
                    mListView.setAdapter(mAdapter);
                    scrollMyListViewToBottom();
                } else {
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mItems.count() - objectList.size() - 1);
                }

                // The meta block carries the next cursor and whether older pages remain; with no
                // next page, refresh is turned off.
                JSONObject object = json.optJSONObject("meta");
                if (object != null) {
                    beforeMpk = object.optString("earliest_mpk");
                    boolean hasNextPage = object.optBoolean("has_next_page");
                    if (!hasNextPage) {
                        mListView.setPullRefreshEnable(false);
                    }
                }
            }

            // A failed request stops the spinner and shows the empty view.
            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                mListView.stopRefresh();
                mEmptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Syncs room members, sending the stored timestamp when one exists so the server can return
     * only changes. Success or failure, the list is reloaded from the repository and new messages
     * are requested, but only success broadcasts UpdateGroupRoomMembersEvent.
     */
    private void getRoomMembers() {
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("GROUP_CHAT_MEMBERS_TS_" + mChatId);
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/members/",
                mRoomId));
        // A stored timestamp record without an id means no earlier sync, so no "ts" parameter is
        // sent.
        if(objectTs.getId() != null) {
            client.addParameter("ts", objectTs.getTs());
        }
        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // Members are saved before the reload so that fillingMessages finds them when it
                // attaches members to messages.
                GroupMemberRepository.bulkSave(json, mChatId);
                loadMessagesFirst(MessageRepository.getPageSize(mChatId), true);
                getNewMessages();
                eventBus.post(new UpdateGroupRoomMembersEvent());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                loadMessagesFirst(MessageRepository.getPageSize(mChatId), true);
                getNewMessages();
            }
        });
    }

    /**
     * Fetches one member a message row lacks, stores it, attaches it to that message and redraws
     * the list.
     */
    private void getMember(final Message message, long memberPk) {
        KKHVolleyClient.newConnection(String.format("group_chat/members/%d/",
                memberPk)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                GroupMember groupMember = new GroupMember(json, mChatId);
                GroupMemberRepository.insertOrUpdate(groupMember);
                int index = mItems.indexOf(message);
                message.setGroupMember(groupMember);
                mAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
            }
        });
    }


    /**
     * Prepends the next older local page: it reads PAGE_SIZE messages at offset mMessageCount,
     * rebuilds the list as older page plus existing rows, and keeps the reader on the row that was
     * at the top.
     */
    private void loadMoreMessages() {
        mListView.stopRefresh();
        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, PAGE_SIZE, mMessageCount);

        int currentMessageCount = messageList.size();

        // A short page means the repository has nothing older, so refresh is turned off.
        if (currentMessageCount < PAGE_SIZE) {
            mListView.setPullRefreshEnable(false);
        }

        // Existing rows are copied aside before the clear so they can be re-added after the older
        // block.
        List<Object> objectList = new ArrayList<>();
        for (int i = 0; i < mItems.count(); i++) {
            objectList.add(mItems.getItem(i));
        }
        mItems.clear();
        lastMessage = null;
        // The page is walked from its end to its start, so its last element becomes the top row;
        // lastMessage was reset so the older block opens with its own date row.
        for (int i = currentMessageCount - 1; i >= 0; i -= 1) {
            Message message = messageList.get(i);
            fillingMessages(message);
        }

        for (Object o : objectList) {
            if (o instanceof SystemMessageItem) {
                mItems.addItem(new SystemMessageItem(((SystemMessageItem) o).getData()));
            } else if (o instanceof MessageItem) {
                mItems.addItem(new MessageItem(((MessageItem) o).getData()));
            }
        }
        mAdapter.notifyDataSetChanged();
        // Selecting count minus the old row count lands on the first row that was shown before the
        // load; for example 25 new rows before 30 old ones gives position 25.
        mListView.setSelection(mItems.count() - objectList.size());

        // The offset grows by what was actually read, so a short final page still leaves the count
        // correct.
        mMessageCount += currentMessageCount;
    }

    /**
     * Creates a new dictation recognizer set to the "iat" domain with Chinese language and
     * Mandarin accent, and starts listening; recognized words are appended to the text field.
     */
    private void voiceInput() {
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(this, null);
        mSpeechRecognizer.setParameter("domain", "iat");
        mSpeechRecognizer.setParameter("language", "zh_cn");
        mSpeechRecognizer.setParameter("accent", "mandarin ");
        mRecoListener = new RecognizerListener() {
            @Override
            public void onResult(RecognizerResult recognizerResult, boolean b) {
                try {
                    String result = "";
                    // Each entry in "ws" holds a "cw" candidate list, and only the first
                    // candidate's "w" is used; for example [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] yields
                    // "ab". Any parse error is swallowed and nothing is appended.
                    JSONArray array = new JSONObject(recognizerResult.getResultString()).optJSONArray("ws");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            result += array.optJSONObject(i).optJSONArray("cw").optJSONObject(0).optString("w");
                        }
                    }
                    // Appending rather than replacing keeps typed text; the text watcher then
                    // saves the draft and shows the send button.
                    mPostEditText.setText(mPostEditText.getText() + result);
                    mPostEditText.setSelection(mPostEditText.getText().length());
                } catch (Exception e) {

                }
            }

            // The error text is computed here but nothing is shown to the user.
            @Override
            public void onError(SpeechError error) {
                String errorInfo = error.getPlainDescription(true);
            }

            @Override
            public void onBeginOfSpeech() {

            }

            // Maps the recognizer volume to six meter images: 15 and up uses image 6, 8 to 14
            // image 5, 5 to 7 image 4, 3 to 4 image 3, 1 to 2 image 2, and anything lower image 1.
            @Override
            public void onVolumeChanged(int volume, byte[] bytes) {
                if (volume >= 15) {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_6);
                } else if (volume >= 8) {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_5);
                } else if (volume >= 5) {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_4);
                } else if (volume >= 3) {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_3);
                } else if (volume >= 1) {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_2);
                } else {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
                }
            }

            // When speech ends, listening stops and the meter returns to its lowest image;
            // voice_btn can start listening again with the same listener.
            @Override
            public void onEndOfSpeech() {
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        };
        mSpeechRecognizer.startListening(mRecoListener);
    }

    /**
     * Releases the player and forgets the last path, then redraws so every voice row falls back to
     * its idle icon.
     */
    private void pauseAudio() {
        if (mMediaPlayer != null) {
            mLastVoicePath = null;
            setMediaPlayerRelease();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Releases and nulls the player, so initVoice creates a fresh one next time.
     */
    private void setMediaPlayerRelease() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Rebuilds the list from the newest page of pageSize stored messages and clears the
     * conversation's new-message count. isReload chooses between notifying the existing adapter
     * and setting it on the list; both end scrolled to the newest row.
     */
    private void loadMessagesFirst(int pageSize, boolean isReload) {
        ConversationRepository.clearNewMessage(mChatId, getApplicationContext());
        mItems.clear();
        lastMessage = null;
        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, pageSize, 0);

        int currentMessageCount = messageList.size();

        // mMessageCount is reset to what was loaded, since the list itself is cleared above.
        mMessageCount = currentMessageCount;
        if (currentMessageCount < PAGE_SIZE) {
            mListView.setPullRefreshEnable(false);
        }
        // Walking the page from its end puts its first element, the newest, at the bottom of the
        // list.
        for (int i = currentMessageCount - 1; i >= 0; i -= 1) {
            Message message = messageList.get(i);
            fillingMessages(message);
        }
        if (isReload) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Builds the rows for one message. It starts a voice download, attaches the sender's member,
     * adds a date row when needed, adds the message as a system row or a bubble, and marks it
     * read. Every load and append path goes through here, which is why each one resets lastMessage
     * before a rebuild.
     */
    private void fillingMessages(Message message) {
        // Voice messages start a download for their path, because playVoice later reads the clip
        // from a local file derived from that same path.
        if (Message.MessageType.VOE == message.getMessageType()) {
            DownLoadVoiceTask task = new DownLoadVoiceTask(message.getVoice().getVoicePath());
            task.run();
        }

        // Member is looked up by the actual sender id; a null result is handled later in
        // MessageItem.prepareView, which creates or fetches the member.
        message.setGroupMember(GroupMemberRepository.getGroupMemberForMemberId(message.getActualSender()));
        // Timestamps are in seconds, and the gap is measured from the message that opened the
        // current separator, not from the previous message; with a separator at ts 1000, a message
        // at 4000 gets none but one at 4601 (gap 3601) gets a new date row.
        if (lastMessage == null || lastMessage != null && message.getTs() - lastMessage.getTs() > 3600) {
            Message dateMessage = new Message();
            dateMessage.setMessageType(Message.MessageType.TXT);
            dateMessage.setText(DateTimeUtil.convertTimeForConversationDetail(message.getTs()));
            mItems.addItem(new SystemMessageItem(dateMessage));
            lastMessage = message;
        }

        // System rows are SYS messages and gift messages whose status is RECEIVED or RETURNED (&&
        // binds tighter than ||); TSF messages get no row here, and every other type becomes a
        // bubble.
        if (message.getMessageType() == SYS || message.getMessageType() == Message.MessageType.GFT
                && message.getGift() != null && (Gift.GiftType.RECEIVED.getStatus().equals(message.getGift().getStatus())
                || Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus()))) {
            mItems.addItem(new SystemMessageItem(message));
        } else if (message.getMessageType() != Message.MessageType.TSF) {
            MessageItem messageItem = new MessageItem(message);
            mItems.addItem(messageItem);
            isLoadMessage = true;
        }

        // Messages not yet fully read are marked read while loading, except voice messages, which
        // are marked read only when played in MessageItem.
        if ((message.getStatus() & Message.ALL_STATUS_MASK) != Message.READ_MASK
                && message.getMessageType() != Message.MessageType.VOE) {
            MessageRepository.setRead(message.getMpk());
        }
    }

    //请求新的聊天消息
    private void getNewMessages() {
        // Asks for new messages; when the reply lists any, the list is reloaded with that many
        // extra messages on top of those already shown.
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                if (json.optJSONArray("objects").length() > 0) {
                    addMessages(json.optJSONArray("objects").length());
                }
            }
        });
        agent.getPatientNewMsg();

    }

    //更新消息列表
    private void addMessages(int messageCount) {
        // Reloads the newest mMessageCount + messageCount stored messages, so older pages already
        // loaded stay in view; for example 40 shown plus 3 new reads 43 from offset 0.
        ConversationRepository.clearNewMessage(mChatId, getApplicationContext());
        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, mMessageCount + messageCount, 0);
        int currentMessageCount = messageList.size();
        mMessageCount = currentMessageCount;
        mItems.clear();
        lastMessage = null;
        // Captured before filling because fillingMessages sets isLoadMessage; if no bubble had
        // ever been added, the adapter is set on the list instead.
        boolean isNotifyDataSetChanged = isLoadMessage;
        for (int i = currentMessageCount - 1; i >= 0; i -= 1) {
            Message message = messageList.get(i);
            fillingMessages(message);
        }
        if (isNotifyDataSetChanged) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }

    }

    //添加单条消息
    private void addMessage(Message message) {
        // Appends one message without a rebuild; lastMessage is kept, so its date separator
        // follows the current hour block.
        mMessageCount++;
        boolean isNotifyDataSetChanged = isLoadMessage;
        fillingMessages(message);
        if (isNotifyDataSetChanged) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Applies the stored speaker/earpiece choice; a failure from the audio service is logged
     * rather than thrown.
     */
    private void setCallMode() {
        try {
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().w(LogWrapper.getTraceInfo(), "audioManager", e);
        }
    }

    /**
     * Outside history mode it looks up the doctor's own member by the room's member pk, sets the
     * group chat title and shows the no-disturb icon when that setting is on; history mode only
     * sets the history title.
     */
    private void setActionBarTitleAndRightView() {
        if (!isShowHistoryMessage) {
            mGroupMember = GroupMemberRepository.getGroupMemberForId(mGroupRoom.getGroupUserSettings().getMemberPk());
            mTitleTextView.setText(ResUtil.getResources().getString(R.string.patients_groupchat));
            if (mGroupRoom.getGroupUserSettings().isNoDisturb()) {
                mNoDisturbImg.setVisibility(View.VISIBLE);
            } else {
                mNoDisturbImg.setVisibility(View.GONE);
            }
        } else {
            mTitleTextView.setText("历史消息");
        }
    }

    /**
     * Fetches the room as seen by this doctor (user_type DOC plus the doctor's pk), stores it and
     * refreshes the title.
     */
    private void getGroupRoomDetail() {
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/",
                mRoomId)).addParameter("user_type", "DOC").addParameter("user_pk",
                DoctorProfile.getPK()).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mGroupRoom = new GroupRoom(json);
                GroupRoomRepository.insertOrUpdate(mGroupRoom);
                setActionBarTitleAndRightView();
                // The screen showed the room closed while it waited; an open room gets its
                // details button and input bar now, and rows are redrawn to tell the doctor's own.
                if (!isShowHistoryMessage && mGroupRoom.getEnable()) {
                    mRightView.setImageResource(R.drawable.patient_detail_more);
                    mRightView.setVisibility(View.VISIBLE);
                    findViewById(R.id.talking_layout).setVisibility(View.VISIBLE);
                }
                // Rows are redrawn so that MessageItem now compares senders against the fetched
                // member pk.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posting defers the jump until the list has processed the current adapter change; the value
     * passed is the list's bottom edge in pixels, used as the position.
     */
    private void scrollMyListViewToBottom() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(mListView.getBottom());
            }
        });
    }

    //底部输入面板切换
    private void setupBottomPanel(BottomPanelType type) {
        // Sets which input controls are visible for the given mode. Typing and keyboard modes
        // focus the field and raise the keyboard, while the other modes hide it. In TYPE_MODE and
        // FACE_MODE the send button shows only when the field holds non-blank text.
        if (type == DEFAULT) {
            mInput_rec.setVisibility(View.VISIBLE);
            mInput_keyboard.setVisibility(View.GONE);
            KeyboardHideManager.hideSoftInput(this);
            mPostEditText.setVisibility(View.VISIBLE);
            mSpeakBtn.setVisibility(View.GONE);
            mSendBtn.setVisibility(View.GONE);
            mInputAttach.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.GONE);
        } else if (type == VOICE) {
            mInput_rec.setVisibility(View.GONE);
            mInput_keyboard.setVisibility(View.VISIBLE);
            mPostEditText.setVisibility(View.GONE);
            KeyboardHideManager.hideSoftInput(this);
            mSpeakBtn.setVisibility(View.VISIBLE);
            mSendBtn.setVisibility(View.GONE);
            mInputAttach.setVisibility(View.VISIBLE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
        } else if (type == FACE_MODE) {
            mInput_rec.setVisibility(View.VISIBLE);
            mInput_keyboard.setVisibility(View.GONE);
            KeyboardHideManager.hideSoftInput(this);
            mSpeakBtn.setVisibility(View.GONE);
            mPostEditText.setVisibility(View.VISIBLE);
            mMoreLayout.setVisibility(View.GONE);
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.GONE);
            mTypeModeImg.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.VISIBLE);
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInputAttach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInputAttach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }
        } else if (type == TYPE_MODE) {
            mInput_rec.setVisibility(View.VISIBLE);
            mInput_keyboard.setVisibility(View.GONE);
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            mSpeakBtn.setVisibility(View.GONE);
            mPostEditText.setVisibility(View.VISIBLE);
            mMoreLayout.setVisibility(View.GONE);
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInputAttach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInputAttach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }

        } else if (type == MORE) {
            mInput_rec.setVisibility(View.VISIBLE);
            mInput_keyboard.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            mSpeakBtn.setVisibility(View.GONE);
            mPostEditText.setVisibility(View.VISIBLE);
            // MORE toggles: opening the grid hides the keyboard, and closing it focuses the field
            // and raises the keyboard again.
            if (mMoreLayout.getVisibility() == View.GONE) {
                mMoreLayout.setVisibility(View.VISIBLE);
                KeyboardHideManager.hideSoftInput(this);
            } else {
                mMoreLayout.setVisibility(View.GONE);
                mPostEditText.requestFocus();
                KeyboardHideManager.showKeyboard(mPostEditText);
            }
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
        } else if (type == VOICE) {
            KeyboardHideManager.hideSoftInput(this);
            mInput_rec.setVisibility(View.GONE);
            mInput_keyboard.setVisibility(View.VISIBLE);
            mPostEditText.setVisibility(View.GONE);
            mSpeakBtn.setVisibility(View.VISIBLE);
            mSendBtn.setVisibility(View.GONE);
            mInputAttach.setVisibility(View.VISIBLE);
            mIsOpenMore = false;
            mMoreLayout.setVisibility(View.GONE);
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
        } else if (type == INPUT_KEYBOARD) {
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            mFaceView.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mPostEditText.setVisibility(View.VISIBLE);
            mSpeakBtn.setVisibility(View.GONE);
            mInput_rec.setVisibility(View.VISIBLE);
            mInput_keyboard.setVisibility(View.GONE);
            // Relies on hasText, which the text watcher keeps up to date, instead of reading the
            // field again.
            if (hasText) {
                mInputAttach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInputAttach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }
            mIsOpenMore = false;
            mMoreLayout.setVisibility(View.GONE);
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches every click by view id: navigation, panel switches, sending, photo, camera,
     * template and dictation.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        Map<String, String> param = new HashMap<>();
        param.put("gift_id", "1");
        int id = v.getId();
        if (id == R.id.left) {
            finish();
        } else if (id == R.id.right_img) {
            MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail");
            intent = new Intent(getApplicationContext(), GroupRoomDetailActivity.class);
            intent.putExtra("CHAT_ID", mChatId);
            startActivity(intent);
        } else if (id == R.id.finish_btn) {
            if (mSpeechRecognizer != null) {
                mSpeechRecognizer.stopListening();
            }
            mMorePlanLayout.setVisibility(View.VISIBLE);
            mVoiceInputLayout.setVisibility(View.GONE);
            setupBottomPanel(INPUT_KEYBOARD);
            mPostEditText.requestFocus();
            mPostEditText.setSelection(mPostEditText.getText().length());

        } else if (id == R.id.input_rec) {
            MobclickAgent.onEvent(myHandler.activity, "Chat_Voice_Button_Select");
            setupBottomPanel(VOICE);
        } else if (id == R.id.input_keyboard) {
            MobclickAgent.onEvent(myHandler.activity, "Chat_Input_Button_Select");
            setupBottomPanel(INPUT_KEYBOARD);
        } else if (id == R.id.type_mode) {
            setupBottomPanel(TYPE_MODE);
        } else if (id == R.id.face_mode) {
            setupBottomPanel(FACE_MODE);
        } else if (id == R.id.input_attach) {
            setupBottomPanel(MORE);
        } else if (id == R.id.send_btn) {// 消息发送键
            MobclickAgent.onEvent(getApplicationContext(), "Group_Chat_Message_Sent");
            composeTextMessage(mPostEditText.getText().toString());
        } else if (id == R.id.more_photo) {
            // On M and above, the picture picker opens only after storage read permission is
            // granted; a denial shows a toast naming the permission.
            if (SystemServiceUtil.isGreaterThanLevelM()) {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                Intent intent1 = new Intent(getApplicationContext(), ConversationChoosePicsActivity.class);
                                startActivity(intent1);
                            }

                            @Override
                            public void onDenied(String permission) {
                                String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(GroupChatActivity.this, message);
                            }
                        });
            } else {
                intent = new Intent(getApplicationContext(), ConversationChoosePicsActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.more_camera) {
            // The temp file is created before the permission request so mTempFilePath is set for
            // onActivityResult; the Uri is made only when the camera is actually launched, and any
            // failure is swallowed.
            final File file = FileUtil.createTempFile(FileUtil.createFileName());
            mTempFilePath = file.getAbsolutePath();
            if (SystemServiceUtil.isGreaterThanLevelM()) {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                try {
                                    Intent intent1 = IntentUtil.createIntentCamera();
                                    mTempFileUri = FileUtil.getUriFromFile(GroupChatActivity.this, file);
                                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                    startActivityForResult(intent1, TAKE_PHOTO_REQUEST);
                                } catch (Exception e) {

                                }

                            }

                            @Override
                            public void onDenied(String permission) {
                                String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(GroupChatActivity.this, message);
                            }
                        });
            } else {
                try {
                    Intent intent1 = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(this, file);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                    startActivityForResult(intent1, TAKE_PHOTO_REQUEST);
                } catch (Exception e) {

                }
            }

        } else if (id == R.id.more_template) {
            //发送模板消息
            MobclickAgent.onEvent(myHandler.activity, "Chat_Template_Select");
            Intent intent1 = new Intent(getApplicationContext(), TemplateActivity.class);
            startActivity(intent1);

        } else if (id == R.id.voice_input) {
            // Dictation needs the recorder and network permissions on M and above; once it starts,
            // the dictation panel replaces the more bar, and a failure shows a toast instead.
            if (SystemServiceUtil.isGreaterThanLevelM()) {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                         Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                         Manifest.permission.CHANGE_NETWORK_STATE,
                         Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                try {
                                    voiceInput();
                                    mMorePlanLayout.setVisibility(View.GONE);
                                    mVoiceInputLayout.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                                }

                            }

                            @Override
                            public void onDenied(String permission) {
                                String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(GroupChatActivity.this, message);
                            }
                        });
            } else {
                try {
                    voiceInput();
                    mMorePlanLayout.setVisibility(View.GONE);
                    mVoiceInputLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                }
            }
        } else if (id == R.id.voice_btn) {
            // Creates the recognizer on first use; otherwise it restarts listening only when the
            // recognizer is idle.
            if (mSpeechRecognizer == null) {
                voiceInput();
            } else if (!mSpeechRecognizer.isListening()) {
                mSpeechRecognizer.startListening(mRecoListener);
            }
        } else if (id == R.id.clear_btn) {
            mPostEditText.setText("");
        }


    }

    /**
     * Handles a tap on a voice bubble. A different clip than the last one resets the old bubble's
     * icon and plays the new clip. With nothing playing, the clip plays. A tap on the clip already
     * playing stops it. For example, tapping A plays A, tapping A again stops it, and tapping B
     * while A plays switches to B.
     */
    private void initVoice(final ImageView imageView, String voicePath, final boolean isMine) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        if (!StringUtil.isBlank(mLastVoicePath)
                && !voicePath.equals(mLastVoicePath)) {
            resetImageView(mCurrentPlayingImage, mCurrentPlayingIsMine);
            mCurrentPlayingIsMine = isMine;
            mCurrentPlayingImage = imageView;
            playVoice(imageView, voicePath, isMine);
        } else if (canPlaying) {
            mCurrentPlayingImage = imageView;
            mCurrentPlayingIsMine = isMine;
            playVoice(imageView, voicePath, isMine);
        } else {
            canPlaying = true;
            setMediaPlayerRelease();
            resetImageView(imageView, isMine);
        }
    }

    /**
     * Plays a clip from its local file, resetting the player first so it can be reused across
     * clips; prepare runs synchronously. An IOException shows a toast, and the completion listener
     * is registered either way.
     */
    private void playVoice(final ImageView imageView, String voicePath, final boolean isMine) {
        try {
            canPlaying = false;
            mLastVoicePath = voicePath;
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(FileUtil.getLocalFilePath(FileUtil.getAudioFileName(voicePath)));
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            setVoiceAnimation(imageView, isMine);
        } catch (IOException e) {
            MLog.e(e);
            ToastUtil.showShort(this, "文件已损坏");
        }

        // On completion the player is released and canPlaying is reset, so the next tap starts
        // playback from scratch.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                canPlaying = true;
                resetImageView(imageView, isMine);
                setMediaPlayerRelease();
            }
        });
    }

    /**
     * Sets the idle voice icon for the doctor's side or the other side.
     */
    public static void resetImageView(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.recorded_s);
        } else {
            imageView.setImageResource(R.drawable.recorded_r);
        }
    }

    /**
     * Sets the animated listening drawable for the bubble's side and starts it; the cast holds
     * only because both drawables are animation lists.
     */
    public static void setVoiceAnimation(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.voice_listening_s);
        } else {
            imageView.setImageResource(R.drawable.voice_listening_r);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }

    /**
     * Saves the text locally, appends it, posts it, then clears the field and the stored draft and
     * puts the attach button back.
     */
    private void composeTextMessage(String mPostText) {
        Message message = saveLocalDB(mPostText, TXT);
        addMessage(message);
        // The row just appended is the last one in the collection; this index is where a failure
        // writes the updated message.
        postSendMessage(message, mItems.count() - 1, false);

        mPostEditText.setText("");
        ConversationRepository.setDraftText(mChatId, "");
        mSendBtn.setEnabled(false);
        mSendBtn.setVisibility(View.GONE);
        mInputAttach.setVisibility(View.VISIBLE);
    }

    /**
     * Builds and sends a gift message for the given amount: the gift JSON holds an expiry of 0,
     * the amount and SENT status, and the message uses the same status value 8 as the other
     * outgoing messages.
     */
    private void saveGiftToLocalDB(int amount) {
        Message message = new Message();
        message.setChatId(mChatId);// chat_id
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);// user_name
        message.setMessageType(GFT);
        message.setType(message.getMessageType().ordinal());
        message.setStatus(8);
        message.setTs(DateTimeUtil.getNowTS());
        message.setText("[礼物]");
        JSONObject obj = new JSONObject();
        try {
            obj.put("gift_expired_ts", 0);
            obj.put("gift_amount", amount);
            obj.put("gift_transaction_status", Gift.GiftType.SENT.getStatus());
        } catch (JSONException e) {

        }
        message.setData(obj.toString());
        message.setGift(new Gift(obj));
        message.setId(MessageRepository.insertOrUpdate(message));
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
    }

    /**
     * Blank file names are ignored; each name becomes its own picture message.
     */
    public void sendPicMessage(String fileName) {
        if (!StringUtil.isBlank(fileName)) {
            Message message = saveLocalDB(fileName, PIC);
            addMessage(message);
            postSendMessage(message, mItems.count() - 1, false);
        }
    }

    /**
     * Posts an outgoing message to the doctor's add_message endpoint with its type and recipient.
     * Pictures and voice clips go as file uploads (voice as amr with its length), text as "text",
     * and gifts as "amount". On success the message takes the server's mpk and ts; on failure it
     * is marked failed through postTXTFailed.
     */
    private void postSendMessage(final Message message, final int position, final boolean isReload) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/add_message/",
                DoctorProfile.getPK()));
        client.addParameter("type", message.getMessageType().name());
        client.addParameter("to_user", message.getToUser());
        UploadFile uploadFile = null;
        if (Message.MessageType.PIC == message.getMessageType()) {
            MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Image_Sent");
            uploadFile = new UploadFile(message.getPic().getPicUrl());
            uploadFile.setFileName(FileUtil.createFileName("message"));
            uploadFile.getValue();
        } else if (Message.MessageType.VOE == message.getMessageType()) {
            uploadFile = new UploadFile(message.getVoice().getVoicePath());
            uploadFile.setFileName(FileUtil.createFileName("voice", "amr"));
            uploadFile.setMime("amr/*");
            client.addParameter("length", message.getVoice().getVoiceLength());
        } else if (TXT == message.getMessageType()) {
            client.addParameter("text", message.getText());
        } else if (GFT == message.getMessageType()) {
            client.addParameter("amount", message.getGift().getGiftAmount());
        }

        if (Message.MessageType.PIC != message.getMessageType() && Message.MessageType.VOE != message.getMessageType()) {
            client.doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));
                    if (TXT == message.getMessageType()) {
                        updateMessage(true, message, position, isReload);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    if (TXT == message.getMessageType()) {
                        postTXTFailed(errorCode, jsonObject, message, position, isReload);
                    }
                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getApplicationContext(), errorMsgToUser);
                    }
                }
            });
        } else {
            client.doUploadFile(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));
                    updateMessage(true, message, position, isReload);
                    if (Message.MessageType.PIC == message.getMessageType()) {
                        mSendBtn.setVisibility(View.GONE);
                        mInputAttach.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    if (Message.MessageType.PIC == message.getMessageType()) {
                        mSendBtn.setVisibility(View.GONE);
                        mInputAttach.setVisibility(View.VISIBLE);
                    }
                    postTXTFailed(errorCode, jsonObject, message, position, isReload);
                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getApplicationContext(), errorMsgToUser);
                    }
                }
            }, uploadFile);
        }
    }

    /**
     * Saves the message, then updates the list. On failure without reload, the row at position
     * gets the updated message and is redrawn. On success with reload, the list is rebuilt. On
     * success without reload, nothing more is needed because the row already holds this message
     * object.
     */
    private void updateMessage(boolean isSuccess, Message message, int position, boolean isReload) {
        MessageRepository.saveMessage(message);
        if (!isSuccess) {
            if(!isReload) {
                mItems.getItem(position).setData(message);
                mAdapter.notifyDataSetChanged();
            }
        } else if (isReload) {
            // The rebuild reads as many messages as there are rows, date rows included, so every
            // message already shown is read back.
            loadMessagesFirst(mItems.count(), isReload);
        }
    }

    /**
     * Error 400503 leaves the message as it is, while every other code marks it failed; for
     * example 400505 or 500 both lead to sendMessageFailed.
     */
    private void postTXTFailed(int errorCode, JSONObject jsonObject, Message message, int position, boolean isReload) {
        if (400505 == errorCode) {
            sendMessageFailed(message, position, isReload);
        } else if (400503 != errorCode) {
            sendMessageFailed(message, position, isReload);
        }
    }

    /**
     * The mpk "fed_0" is the marker that MessageItem checks to show the resend controls.
     */
    private void sendMessageFailed(Message message, int position, boolean isReload) {
        message.setMpk("fed_0");
        updateMessage(false, message, position, isReload);
    }

    /**
     * Builds and stores an outgoing message. The actual sender is the "grm" user type combined
     * with the doctor's member pk, which is what MessageItem compares to draw the row on the
     * doctor's side. Picture messages keep the file name as both full and thumbnail URL, plus its
     * size in dp.
     */
    private Message saveLocalDB(String text, Message.MessageType messageType) {
        Message message;
        message = new Message();
        message.setMessageType(messageType);
        message.setType(messageType.ordinal());
        message.setChatId(mChatId);// chat_id
        message.setActualSender(Message.combinationChatId(Message.UserType.grm.name(),
                mGroupRoom.getGroupUserSettings().getMemberPk()));
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);// user_name
        message.setStatus(8);
        message.setTs(DateTimeUtil.getNowTS());
        message.setGroupMember(mGroupMember);

        if (messageType == TXT) {
            message.setText(text);
        } else if (messageType == PIC) {
            message.setText(ResUtil.getStringRes(R.string.conversation_pic_desc));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pic", text);
                jsonObject.put("pic_thumbnail", text);
                // Decoding with inJustDecodeBounds reads only the image size without loading its
                // pixels; the size is stored in dp, which MessageItem later feeds to getImageSize.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(FileUtil.getLocalFilePath(text), bmOptions);
                jsonObject.put("width", DisplayUtil.px2dip(bmOptions.outWidth));
                jsonObject.put("height", DisplayUtil.px2dip(bmOptions.outHeight));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setPic(new Pic(jsonObject));
            message.setData(jsonObject.toString());
        }
        // The row id returned by the repository is stored on the message so later saves update
        // that same row.
        message.setId(MessageRepository.insertOrUpdate(message));
        return message;
    }

    /**
     * Shows the gift-sent dialog unless the user has already opted out; the negative button sets
     * the flag that suppresses the dialog from then on.
     */
    private void showDialogWhenGiftSendSuccess(int giftAmount) {
        if (!Preference.isFlag("SEND_GIFT_SUCCESS_DIALOG")) {
            KKHAlertDialogFragment sendSuccess = new KKHAlertDialogFragment();
            sendSuccess.setTitle(ResUtil.getStringRes(R.string.apple_send_success_title));
            sendSuccess.setMessage(ResUtil.getStringRes(R.string.apple_not_expired));
            sendSuccess.setImageId(Gift.getGiftImageId(giftAmount));
            sendSuccess.setNegativeButtonText(ResUtil.getStringRes(R.string.never_alert));
            sendSuccess.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            sendSuccess.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Dialog_Gift_Send_Success_Do_Not_Remind_Click");
                    Preference.setFlag("SEND_GIFT_SUCCESS_DIALOG");
                }
            });
            sendSuccess.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Dialog_Gift_Send_Success_Ok_Click");
                }
            });
            sendSuccess.setLayoutId(R.layout.frag_alert_custom_image_long);
            MyHandlerManager.showDialog(myHandler, sendSuccess);
        }
    }

    /**
     * Positions here are one ahead of mItems indexes, so position - 1 is the row. Only voice rows
     * get the single menu item, and its label names the mode the tap will switch to.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String mode;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Message message = null;
        if (mItems.getItem(position - 1).getData() instanceof Message) {
            message = (Message) mItems.getItem(position - 1).getData();
        }
        if (message != null && message.getMessageType() == VOE) {
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                mode = "使用扬声器模式";
            } else {
                mode = "使用听筒模式";
            }
            MenuItem item = menu.add(0, 1, 1, mode);
            item.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Flips the earpiece flag and the audio mode together and confirms with a toast; returning
     * false leaves the event to other handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Preference.clearFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Toast.makeText(getApplicationContext(), "已切换成扬声器播放模式", Toast.LENGTH_SHORT).show();
                } else {
                    Preference.setFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    Toast.makeText(getApplicationContext(), "已切换成听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    }

    /**
     * Turns a picked or captured photo into a compressed copy and sends it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_PHOTO_REQUEST:
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The file path comes from the media store DATA column; a missing column or an
                    // empty cursor sends nothing.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (filePath != null) {
                            String fileName = BitmapUtil.saveAndCompressFile(filePath);
                            sendPicMessage(fileName);
                        }
                    }
                    break;
                case TAKE_PHOTO_REQUEST:
                    // Without a saved Uri, the last entry in the app's file directory is used as
                    // the photo and deleted after sending.
                    if (mTempFileUri == null) {
                        String filePath = "";
                        File files = FileUtil.getDir();
                        if (files.exists()) {
                            String[] child = files.list();
                            filePath = FileUtil.getLocalFilePath(child[(files.list().length - 1)]);
                        }
                        String fileName = BitmapUtil.saveAndCompressFile(filePath);
                        sendPicMessage(fileName);
                        new File(filePath).delete();
                    } else if (mTempFileUri != null) {
                        String fileName;
                        // On N and above the stored file path is compressed and deleted instead of
                        // the Uri's path.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            fileName = BitmapUtil.saveAndCompressFile(mTempFilePath);
                        } else {
                            fileName = BitmapUtil.saveAndCompressFile(mTempFileUri.getPath());
                        }
                        sendPicMessage(fileName);
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            new File(mTempFilePath).delete();
                        } else {
                            new File(mTempFileUri.getPath()).delete();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs hold-to-talk from touch events, with flag 1 meaning idle and 2 recording. DOWN starts
     * recording and the countdown. MOVE switches between cancel and normal feedback, with a
     * warning from 50 seconds on. UP stops, and sends after 300 ms unless the clip is under one
     * second or was cancelled. The return value is always false.
     */
    private boolean recordVoice(View v, MotionEvent event) {
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(getApplicationContext(), "No SDCard", Toast.LENGTH_LONG).show();
        } else {
            int[] location = new int[2];
            mSpeakBtn.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
            int mSpeak_Y = location[1];
            // The cancel zone begins when the finger's y, relative to the button, is above the
            // button's window y minus the screen height; with the button at 1800 and a screen of
            // 1920, the finger must be more than 120 px above the button's top.
            int height = SystemServiceUtil.getHeight();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (flag == 1) {
                    if (!mIsSpeak) {
                        MobclickAgent.onEvent(myHandler.activity, "Chat_Voice_Button_Press");
                        try {
                            // The file name embeds the press time in milliseconds, so every
                            // recording gets its own file.
                            startVoiceT = new Date().getTime();
                            voiceName = "Voice_" + startVoiceT + ".amr";

                            // A failure to start recording, such as a denied microphone, resets
                            // the button and ends handling of this press.
                            start(voiceName);
                        } catch (Exception e) {
                            ToastUtil.showMidLong(myHandler.activity, "录音权限被禁止，无法使用录音功能。");
                            resetRecord();
                            return false;
                        }
                        mCanMove = true;
                        mIsSpeak = true;
                        mIsCancel = false;
                        launchCountdown();
                        mLL_recoding.setVisibility(View.VISIBLE);
                        mSpeakWarningFrag.setVisibility(View.VISIBLE);
                        mImage_recoding.setVisibility(View.VISIBLE);
                        mVolumn.setVisibility(View.VISIBLE);
                        mTv_recoding.setVisibility(View.VISIBLE);
                        mTV_time_warning.setVisibility(View.GONE);
                        mImage_recoding.setImageResource(R.drawable.noti_mic);
                        mTv_recoding.setBackgroundResource(0);
                        mSpeakBtn.setText("松开 结束");
                        mTv_recoding.setText("手指上滑，取消发送");
                        flag = 2;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mCanMove) {
                    if ((int) event.getY() + height < mSpeak_Y) {
                        mSpeakBtn.setSelected(true);
                        mIsCancel = true;
                        mLL_recoding.setVisibility(View.VISIBLE);
                        mImage_recoding.setVisibility(View.VISIBLE);
                        mImage_recoding.setImageResource(R.drawable.noti_deleted);
                        mTv_recoding.setVisibility(View.VISIBLE);
                        mSpeakBtn.setText("松开手指，取消发送");
                        mTv_recoding.setText("松开手指，取消发送");
                        mTv_recoding.setBackgroundResource(R.drawable.background_cancel_speek);
                        mVolumn.setVisibility(View.GONE);
                        mTV_time_warning.setVisibility(View.GONE);
                    } else {
                        mSpeakBtn.setSelected(true);
                        mIsCancel = false;
                        long timeNow = new Date().getTime();
                        // Elapsed milliseconds divided by 1000; at 50 seconds or more, only the
                        // time warning is shown.
                        int tSpan = Math.round(timeNow - startVoiceT);
                        if (tSpan / 1000 >= 50) {
                            mTV_time_warning.setVisibility(View.VISIBLE);
                            mImage_recoding.setVisibility(View.GONE);
                            mTv_recoding.setVisibility(View.GONE);
                            mVolumn.setVisibility(View.GONE);
                        } else {
                            mTV_time_warning.setVisibility(View.GONE);
                            mImage_recoding.setImageResource(R.drawable.noti_mic);
                            mVolumn.setVisibility(View.VISIBLE);
                            mTv_recoding.setBackgroundResource(0);
                            mSpeakBtn.setText("松开 结束");
                            mTv_recoding.setText("手指上滑，取消发送");
                        }
                    }
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mSpeakBtn.setSelected(false);
                mSpeakBtn.setText(R.string.speak_press);
                if (flag == 2) {
                    flag = 1;
                    mCanMove = false;
                    mIsSpeak = false;
                    endVoiceT = new Date().getTime();
                    // Whole seconds are truncated by integer division: 1999 ms counts as 1 second
                    // and is sent, while 999 ms counts as 0 and is rejected as too short.
                    mTotalTimes = Math.round((endVoiceT - startVoiceT) / 1000);
                    // Cancelling the countdown keeps its onFinish from sending the same clip a
                    // second time.
                    mCountDownTimer.cancel();

                    if (mTotalTimes < 1) {
                        // A clip under one second is stopped and not sent; the warning stays
                        // visible for 300 ms.
                        stop();
                        mImage_recoding.setImageResource(R.drawable.noti_rectooshort);
                        mVolumn.setVisibility(View.GONE);
                        mTv_recoding.setBackgroundResource(0);
                        mTv_recoding.setText("说话时间太短");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSpeakWarningFrag.setVisibility(View.GONE);
                            }
                        }, 300);
                    } else {

                        mSpeakWarningFrag.setVisibility(View.GONE);
                        // Lifting the finger while in the cancel zone leaves mIsCancel true, so
                        // the file is stopped but not sent here.
                        if (!mIsCancel) {
                            mIsCancel = false;
                            // Stopping and sending are delayed 300 ms after release.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stop();
                                    sendVoiceMessage(voiceName, mTotalTimes);
                                }
                            }, 300);
                        } else {
                            stop();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every touch event on the speak button is sent to recordVoice, through the permission
     * callback on M and above; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (SystemServiceUtil.isGreaterThanLevelM()) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            recordVoice(v, event);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(GroupChatActivity.this, message);
                        }
                    });
        } else {
            recordVoice(v, event);
        }
        return false;
    }

    /**
     * Recording state: 1 idle, 2 recording; DOWN acts only at 1 and UP only at 2, so repeated
     * events cannot start or send twice.
     */
    private int flag = 1;

    /**
     * Starts a 60-second limit that ticks each second. In the last ten seconds it shows the
     * remaining count while recording; when the time runs out it resets the recording state and
     * sends the clip with length 60.
     */
    private void launchCountdown() {
        mCountDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds remaining, truncated; 9500 ms shows as 9.
                if (millisUntilFinished / 1000 <= 10) {
                    if (mIsSpeak) {
                        mVolumn.setVisibility(View.GONE);
                        mImage_recoding.setVisibility(View.GONE);
                        mTv_recoding.setVisibility(View.GONE);
                        mTV_time_warning.setVisibility(View.VISIBLE);
                        mTV_time_warning.setText(millisUntilFinished / 1000 + "");
                    }
                }
            }

            @Override
            public void onFinish() {
                flag = 1;
                mCanMove = false;
                mIsSpeak = false;
                mIsCancel = false;
                mSpeakWarningFrag.setVisibility(View.GONE);
                stop();
                sendVoiceMessage(voiceName, 60);
            }

        }.start();
    }

    /**
     * Starts recording into the named file and begins polling amplitude after one interval.
     */
    private void start(String name) {
        soundMeter.start(name);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);

    }

    /**
     * Callbacks are removed before the meter stops, so no poll can read a stopped meter.
     */
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        soundMeter.stop();
    }

    /**
     * Maps the amplitude, truncated to an int, onto eight volume images: 0 shows image 1, 1 shows
     * image 2, 2 to 3 image 3, 4 to 5 image 4, 6 to 7 image 5, 8 to 9 image 6, 10 to 11 image 7,
     * and anything else, 12 and above or negative, image 8.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
                mVolumn.setImageResource(R.drawable.volumn1);
                break;
            case 1:
                mVolumn.setImageResource(R.drawable.volumn2);
                break;
            case 2:
            case 3:
                mVolumn.setImageResource(R.drawable.volumn3);
                break;
            case 4:
            case 5:
                mVolumn.setImageResource(R.drawable.volumn4);
                break;
            case 6:
            case 7:
                mVolumn.setImageResource(R.drawable.volumn5);
                break;
            case 8:
            case 9:
                mVolumn.setImageResource(R.drawable.volumn6);
                break;
            case 10:
            case 11:
                mVolumn.setImageResource(R.drawable.volumn7);
                break;

            default:
                mVolumn.setImageResource(R.drawable.volumn8);
                break;
        }
    }

    /**
     * Builds and stores an outgoing voice message whose JSON holds the file name and length; its
     * timestamp is now in seconds, and it is marked as already listened to because it is the
     * doctor's own.
     */
    private Message saveVoiceToLocalDb(String voiceName, int totalTimes) {
        Message message = new Message();
        message.setMessageType(VOE);
        message.setType(VOE.ordinal());
        Date date = DateTimeUtil.getNowDate();
        message.setChatId(mChatId);// chat_id
        message.setActualSender(Message.combinationChatId(Message.UserType.grm.name(),
                mGroupRoom.getGroupUserSettings().getMemberPk()));
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);// user_name
        message.setStatus(8);

        message.setGroupMember(mGroupMember);

        JSONObject obj = new JSONObject();
        try {
            obj.put("voice", voiceName);
            obj.put("voice_length", totalTimes);

        } catch (JSONException e) {

        }
        message.setVoice(new Voice(obj));
        message.setData(obj.toString());
        message.setTs(date.getTime() / 1000);
        message.setIsVoiceRead(true);
        message.setText(ResUtil.getStringRes(R.string.conversation_voice_desc));
        message.setId(MessageRepository.saveMessage(message));
        return message;
    }

    /**
     * Saves, appends and posts the voice message; the row index is the last one, as for text.
     */
    public void sendVoiceMessage(String voiceName, int totalTimes) {
        Message message = saveVoiceToLocalDb(voiceName, totalTimes);
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
    }

    //重置录音状态
    private void resetRecord() {
        // Returns the speak button and the recording flags to idle after recording failed to
        // start.
        mSpeakBtn.setSelected(false);
        mSpeakBtn.setText(R.string.speak_press);
        flag = 1;
        mCanMove = false;
        mIsSpeak = false;
        mVolumn.setVisibility(View.GONE);
    }

    /**
     * Returns true when the gift has expired: expiry seconds times 1000, minus now in
     * milliseconds, plus the stored offset must stay positive for it to count as unexpired; for
     * example, expiry 1000 s against now 999000 ms with offset 0 gives 1000 and so false. A
     * missing or unparsable offset counts as 0.
     */
    public static boolean giftIsExpired(long giftExpiredTs) {
        boolean tag = true;
        long currentTime = giftExpiredTs * 1000;
        long nowTime = new Date().getTime();
        long offsetTime = Long.valueOf(0);
        try {
            offsetTime = Long.valueOf(com.alvitra.utility.Preference.getString("TAG_OFFSET_TIME", ""));
        } catch (Exception e) {

        }
        if (currentTime - nowTime + offsetTime > 0) {
            tag = false;
        }
        return tag;
    }

    //设置消息体里面图片显示的大小
    private static Map<String, Integer> getImageSize(int width, int height, int maxwidth, int maxheight) {
        // Fits a width by height image in dp into the max box keeping its aspect ratio and returns
        // pixel sizes; 400 by 300 into 160 by 90 scales height to 120, which is too tall, so width
        // becomes 90 * 400 / 300 = 120, giving 120 by 90. An unknown size fills the whole box.
        Map<String, Integer> imageSize = new HashMap<>();
        if (width != 0 && height != 0) {
            int maxHeight = maxwidth * height / width;

            if (maxHeight <= maxheight) {
                imageSize.put("width", DisplayUtil.dip2px(maxwidth));
                imageSize.put("height", DisplayUtil.dip2px(maxHeight));
            } else {
                int maxWidth = maxheight * width / height;
                imageSize.put("width", DisplayUtil.dip2px(maxWidth));
                imageSize.put("height", DisplayUtil.dip2px(maxheight));
            }
        } else {
            imageSize.put("width", DisplayUtil.dip2px(maxwidth));
            imageSize.put("height", DisplayUtil.dip2px(maxheight));
        }
        return imageSize;
    }

    private static String selectPic(String fileName, String pictureThumbnailUrl, String pictureUrl) {
        // Keeps the full-size URL when its cached file exists; otherwise it uses the thumbnail URL
        // when one is given.
        File file = new File(FileUtil.getLocalFilePath(fileName));
        String mPic = pictureUrl;
        if (!file.exists()) {
            if (pictureThumbnailUrl != null) {
                mPic = pictureThumbnailUrl;
            } else {
                mPic = pictureUrl;
            }
        }
        return mPic;
    }

    /**
     * 长按更多选择
     *
     * @param textView
     */
    public void showMenu(final TextView textView) {
        // Offers a centered menu with a copy action that puts the text view's text on the
        // clipboard, and a cancel action that only shows a toast.
        CenterMenuDialog centerMenuDialog = new CenterMenuDialog(this);

        Menu mCopyMenu = new Menu.Builder()
                .setCaption("复制")
                .setMenuCommand(new MenuCommand() {

                    @Override
                    public void onClick() {
                        ClipboardManager myClipboard;
                        myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData myClip;
                        myClip = ClipData.newPlainText("content", textView.getText());
                        myClipboard.setPrimaryClip(myClip);
                        Toast.makeText(GroupChatActivity.this, "内容已经复制", Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
        centerMenuDialog.addMenu(mCopyMenu);

         Menu mThemeMenu = new Menu.Builder()
                .setCaption("取消").setMenuCommand(new MenuCommand() {
                @Override
                public void onClick() {
                    Toast.makeText(GroupChatActivity.this, "已经取消", Toast.LENGTH_SHORT).show();
                }
            })
                .build();
        centerMenuDialog.addMenu(mThemeMenu);
        centerMenuDialog.show();
    }

    /*
    *链接选项
     */
    public void showPopWindow(List<String> list) {
        // Shows a bottom popup listing the links found in a message; setting a background drawable
        // together with focusable lets a touch outside the popup dismiss it.
        View popView = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        final View rootView = popView.findViewById(R.id.popup_anima);
        LinearLayout mLinearList = (LinearLayout) popView.findViewById(R.id.popup_list);
        bindListData(mLinearList, list);
        TextView txtCancel = (TextView) popView.findViewById(R.id.popup_cancel);// 取消按钮
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(mListView, Gravity.BOTTOM, 0, 0);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Adds one row per link; tapping a row opens it in the in-app web view activity.
     */
    private void bindListData(LinearLayout mLinearList, List<String> list) {
        for (final String answer : list) {
            View convertView = LayoutInflater.from(this).inflate(R.layout.item_popup_list, null);
            ((TextView) com.alvitra.utility.ViewHolder.get(convertView, R.id.item_tx)).setText(answer);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(GroupChatActivity.this, BaseWebViewForPayActivity.class);
                    intent1.putExtra("arg_title", "链接详情");
                    intent1.putExtra("arg_url", answer);
                    startActivity(intent1);
                }
            });
            convertView.setTag(answer);
            mLinearList.addView(convertView);
        }
    }

    /**
     * Refreshes new messages outside history mode, and inserts a template into the field: alone
     * when the field is blank, otherwise after the existing text and a space. The change is posted
     * to the field's queue so it runs on the UI thread, and the stored draft is updated with the
     * template text.
     */
    public void onEvent(UpdateConversationDetailEvent event) {
        if (!isShowHistoryMessage) {
            getNewMessages();
        }

        if (StringUtil.isNotBlank(event.mTemplate)) {
            mPostEditText.post(new Runnable() {
                @Override
                public void run() {
                    String text = mPostEditText.getText().toString();
                    if (StringUtil.isBlank(text)) {
                        text = event.mTemplate;
                        mPostEditText.setText(text);
                    } else {
                        text = String.format("%s %s", text, event.mTemplate);
                        mPostEditText.setText(text);
                    }
                    mPostEditText.setSelection(text.length());
                    ConversationRepository.update(mChatId, ConversationRepository
                            .updateDraftTextContentValues(event.mTemplate));
                }
            });
        }

    }

    /**
     * Sends each chosen image path as its own picture message, in the order received.
     */
    public void onEvent(SendMessagesEvent event) {
        for (String picPath : event.getChoiceImages()) {
            sendPicMessage(picPath);
        }
    }

    /**
     * Rebuilds the list with the current row count so member names are refreshed.
     */
    public void onEvent(UpdateNicknameEvent event) {
        loadMessagesFirst(mItems.count(), true);
    }

    /**
     * Replaces the room with the one carried by the event and updates the no-disturb icon to
     * match.
     */
    public void onEvent(UpdateUserSettingEvent event) {
        mGroupRoom = event.getRoom();
        if (mGroupRoom.getGroupUserSettings().isNoDisturb()) {
            mNoDisturbImg.setVisibility(View.VISIBLE);
        } else {
            mNoDisturbImg.setVisibility(View.GONE);
        }
    }

    /**
     * Handles emoji panel events: delete removes one character unit only when the field is
     * non-blank, face inserts the chosen emoji, and send only records an analytics event.
     */
    public void onEvent(FaceViewEvent event) {
        if (event.getType().equals("delete_type")) {
            String content = mPostEditText.getText().toString();
            if (StringUtil.isNotBlank(content)) {
                MobclickAgent.onEvent(this, "DutyOffice_Chat_Emoticon_Delete");
                FacesView.backspace(mPostEditText);
            }
        } else if (event.getType().equals("face_type")) {
            MobclickAgent.onEvent(this, "Chat_Emoticon_Click");
            FacesView.input(mPostEditText, event.getEmojicon());
        } else if (event.getType().equals("send_type")) {
            MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
        }
    }

    /**
     * Bubble row for one message; the 160 by 90 dp box bounds picture previews.
     */
    class MessageItem extends GenericListItem<Message> {

        static final int LAYOUT = R.layout.group_chat_msg_cell;
        static final int HEIGHT = 90;
        static final int WIDTH = 160;

        public MessageItem(Message message) {
            super(message, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Binds a possibly recycled row. Every content block is hidden first and only the one for
         * this message type is shown, so nothing from a previous message leaks in. The sender's
         * side decides avatar, padding, colors and background.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final ViewHolder holder;
            if ((view.getTag() == null) || !(view.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nicknameShow.setVisibility(View.GONE);
            holder.orderView.setVisibility(View.GONE);
            holder.bcArtView.setVisibility(View.GONE);
            holder.contactView.setVisibility(View.GONE);
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.appointView.setVisibility(View.GONE);
            holder.voiceView.setVisibility(View.GONE);
            holder.giftView.setVisibility(View.GONE);
            holder.customServiceView.setVisibility(View.GONE);

            final Message message = getData();
            boolean isMine;
            // A message counts as the doctor's own when its sender pk equals the room's member pk
            // for this doctor.
            if (Message.getPkByUserName(message.getActualSender()) == mGroupRoom.getGroupUserSettings().getMemberPk()) {
                isMine = true;
            } else {
                isMine = false;
            }

            final ViewGroup.LayoutParams imageViewLayoutParams = holder.imageView.getLayoutParams();

            // When a message has no member, it is given the sender's member from the
            // repository. If there is none, a placeholder with the sender's pk is saved, and the
            // real member is fetched over the network.
            if (message.getGroupMember() == null) {
                long memberPk = Message.getPkByUserName(message.getActualSender());
                GroupMember groupMember = GroupMemberRepository.getGroupMemberForId(memberPk);
                if (groupMember == null) {
                    GroupMember newGroupMember = new GroupMember(memberPk);
                    message.setGroupMember(newGroupMember);
                    GroupMemberRepository.insertOrUpdate(newGroupMember);
                    getMember(message, memberPk);
                } else {
                    message.setGroupMember(groupMember);
                    setData(message);
                }
            }

            // When the member is a known follower, the follower's picture is used for the avatar.
            if (message.getGroupMember() != null) {
                GroupMember member = message.getGroupMember();
                Follower follower = FollowerRepository.getFollower4PatientPk(message.getGroupMember().getUserId());
                if (follower != null) {
                    member.setHeaderPicUrl(follower.getPicUrl());
                }
            }

            // Other senders show their nickname, or the masked placeholder when they have none.
            if (!isMine) {
                holder.nicknameShow.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlank(message.getGroupMember().getNickname())) {
                    holder.nicknameShow.setText(message.getGroupMember().getNickname());
                } else {
                    holder.nicknameShow.setText("?****");
                }
            }
            if (message.getMessageType() == TXT) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);
                // Text containing links is underlined; a tap then offers the links.
                if (HttpTextUtils.recognUrlMore(message.getText())) {
                    holder.textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    holder.textView.getPaint().setFlags(0);
                }
            } else if (message.getMessageType() == PIC) {
                holder.imageView.setVisibility(View.VISIBLE);
                // Width and height come from the message data in dp, as saveLocalDB wrote them;
                // missing or unparsable values stay 0, so the preview fills the whole box.
                int width = 0, height = 0;
                try {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    if (jsonObject != null) {
                        width = jsonObject.optInt("width");
                        height = jsonObject.optInt("height");
                    }
                } catch (Exception e) {

                }

                holder.textView.setText("");
                String pic = "";
                // Remote URLs are mapped to a cached file name to pick between full and thumbnail;
                // local paths are loaded as they are.
                if (message.getPic().getPicUrl().startsWith("http")) {
                    try {
                        String fileName = FileUtil.getImageFileName(new URL(message.getPic().getPicUrl()));
                        pic = GroupChatActivity.selectPic(fileName, message.getPic()
                                .getPicThumbnailUrl(), message.getPic().getPicUrl());
                    } catch (MalformedURLException e) {
                        LogWrapper.getInstance().e("cdf", e);
                    }
                } else {
                    pic = message.getPic().getPicUrl();
                }


                Map<String, Integer> imageSize = getImageSize(width, height, WIDTH, HEIGHT);
                imageViewLayoutParams.width = imageSize.get("width");
                imageViewLayoutParams.height = imageSize.get("height");
                holder.imageView.setLayoutParams(imageViewLayoutParams);
                ImageManager.imageLoader(pic, holder.imageView);
            } else if (message.getMessageType() == GFT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    holder.giftImage.setImageResource(Gift.getGiftImageId(getData().getGift().getGiftAmount()));
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.apple_amount),
                            getData().getGift().getGiftAmount()));
                }
            } else if (message.getMessageType() == ORD) {
                holder.orderView.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.customServiceView.setVisibility(View.GONE);
                if (message.getOrder() != null) {
                    holder.statusDesc.setText(message.getOrder().getStatusDesc());
                    // Only the first order line is shown; its line count is read after layout, and
                    // a wrapped name uses hQuantity with two lines while a single-line name uses
                    // vQuantity.
                    holder.itemName.setText(message.getOrder().getOrderLines().getList().get(0).getItemName());
                    holder.hQuantity.setVisibility(View.GONE);
                    holder.vQuantity.setVisibility(View.GONE);
                    holder.itemName.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.itemName.getLineCount() > 1) {
                                holder.itemName.setLines(2);
                                holder.hQuantity.setVisibility(View.VISIBLE);
                                holder.hQuantity.setText(" x" + message.getOrder().getOrderLines().getList().get(0).getQuantity());
                            } else {
                                holder.itemName.setLines(1);
                                holder.vQuantity.setVisibility(View.VISIBLE);
                                holder.vQuantity.setText("x" + message.getOrder().getOrderLines().getList().get(0).getQuantity());
                            }
                        }
                    });
                }
            } else if (message.getMessageType() == CNT) {
                holder.contactView.setVisibility(View.VISIBLE);
                holder.orderView.setVisibility(View.GONE);
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.customServiceDesc.setVisibility(View.GONE);
                if (message.getContact() != null) {
                    holder.doctorNameTextView.setText(message.getContact().getDoctorName());
                    holder.doctorTitleTextView.setText(message.getContact().getTitle());
                    holder.departmentTextView.setText(message.getContact().getDepartment());
                    holder.hospitalTextView.setText(message.getContact().getHospital());
                    ImageManager.imageLoader(message.getContact().getHeaderPicUrl(), holder.avatarImage, R.drawable.ic_headpic_pat_default);
                }
            } else if (message.getMessageType() == APT) {
                holder.appointView.setVisibility(View.VISIBLE);
                holder.customServiceView.setVisibility(View.GONE);
                if (message.getAppoint() != null) {
                    holder.mAppointStatusDesc.setText(message.getAppoint().getStatusDesc());
                    StringBuilder sb = new StringBuilder();
                    sb.append(message.getAppoint().getMonth()).append("月").append(message.getAppoint().getDay()).append("日").
                            append(" ").append(message.getAppoint().getWeekdayDesc()).append(" ").
                            append(message.getAppoint().getTimesLotDesc());
                    holder.mAppointDate.setText(sb.toString());
                    if (ResUtil.getStringRes(R.string.appoint_success).equals(message.getAppoint().getStatusDesc())) {
                        if (StringUtil.isBlank(message.getAppoint().getDoctorMessage())) {
                            holder.mDoctorMessage.setVisibility(View.GONE);
                        } else {
                            holder.mDoctorMessage.setVisibility(View.VISIBLE);
                            holder.mDoctorMessage.setText(message.getAppoint().getDoctorMessage());
                        }
                    } else {
                        holder.mDoctorMessage.setVisibility(View.GONE);
                    }
                }
            } else if (message.getMessageType() == ART) {
                holder.bcArtView.setVisibility(View.VISIBLE);
                holder.artTitle.setText(message.getArticle().getTitle());
                holder.artMsg.setText(message.getArticle().getSummary());
                String pic = "";
                if (message.getArticle().getPics().size() > 0)
                    pic = message.getArticle().getPics().get(0);
                ImageManager.imageLoader(pic, holder.artPic, R.drawable.broadcast_post);
            } else if (message.getMessageType() == OTH) {
                CustomService service = message.getCustomServiceMessage();
                holder.customServiceView.setVisibility(View.VISIBLE);
                holder.customServiceDesc.setText(service.getName() + service.getStatusDesc());
                if (StringUtil.isNotBlank(service.getPatientMessage())) {
                    holder.customServicePatientMessage.setText(service.getPatientMessage());
                } else {
                    holder.customServicePatientMessage.setText(R.string.no_note);
                }
            } else if (message.getMessageType() == VOE) {
                holder.voiceView.setVisibility(View.VISIBLE);

                // The bubble width grows with clip length: up to 10 s it is 70 + (n - 1) * 7 dp,
                // beyond that 133 + (n - 10) * 2 dp, so 1 s gives 70, 10 s gives 133 and 60 s
                // gives 233; an unparsable length counts as 0 and gives 63.
                int num = 0;
                try {
                    num = Integer.parseInt(getData().getVoice().getVoiceLength());
                } catch (Exception e) {

                }
                ViewGroup.LayoutParams params = holder.voiceLengthView.getLayoutParams();
                int baseLen = 70;
                int speed1 = 7;
                int speed2 = 2;
                if (num <= 10) {
                    params.width = DisplayUtil.dip2px(baseLen + (num - 1) * speed1);
                } else {
                    params.width = DisplayUtil.dip2px(133 + (num - 10) * speed2);
                }
                RelativeLayout.LayoutParams mmm = (RelativeLayout.LayoutParams) holder.iv_voice_listening.getLayoutParams();

                // An empty path stands in for none so the comparison below never runs against
                // null.
                if (mLastVoicePath == null) {
                    mLastVoicePath = "";
                }
                // The idle icon is set unless this row's clip is the one playing, so a redraw does
                // not stop its animation.
                if (GroupChatActivity.this.canPlaying || !mLastVoicePath.equals(getData().getVoice().getVoicePath())) {
                    if (isMine) {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_s);
                    } else {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_r);
                    }
                }

                if (isMine) {// 右
                    holder.voiceTimesLeftView.setVisibility(View.VISIBLE);
                    holder.voiceTimesRightView.setVisibility(View.GONE);
                    holder.tv_times_left.setText(num + "″ ");
                    holder.iv_read_left.setVisibility(View.GONE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_right_green_d);
                    mmm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.iv_voice_listening.setLayoutParams(mmm);
                } else {// 左
                    holder.voiceTimesLeftView.setVisibility(View.GONE);
                    holder.voiceTimesRightView.setVisibility(View.VISIBLE);
                    holder.tv_times_right.setText(num + "″");
                    // Unread dots appear only on other people's voice rows outside history mode.
                    if (!isShowHistoryMessage) {
                        if (message.getIsVoiceRead()) {
                            holder.iv_read_right.setVisibility(View.GONE);
                        } else {
                            holder.iv_read_right.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.iv_read_right.setVisibility(View.GONE);
                    }
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_left_dark_d);
                    mmm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.iv_voice_listening.setLayoutParams(mmm);
                }
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);
            }

            // The doctor's avatar comes from the profile, with a circle made from the name as the
            // fallback.
            if (isMine) {
                ImageManager.imageLoader(DoctorProfile.getInstance().getPicUrl(), holder.avatarRightImg,
                        BitmapUtil.createCircularImageByName(DoctorProfile.getInstance().getName(), holder.avatarRightImg));
                if (message.getMessageType() == ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == GFT) {
                    holder.giftView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else {
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                    holder.textView.setBackgroundResource(R.drawable.background_msg_text_right_green);
                }
            } else {
                ImageManager.imageLoader(message.getGroupMember().getHeaderPicUrl(), holder.avatarLeftImg,
                        BitmapUtil.createCircularImageByName(message.getGroupMember().getNickname(), holder.avatarLeftImg));
                if (message.getMessageType() == ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == CNT) {
                    holder.contactView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == ART) {
                    holder.bcArtView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                } else if (message.getMessageType() != GFT) {
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                    holder.textView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                }
            }

            // The padding views shift the bubble away from the sender's opposite side.
            holder.left.setVisibility(isMine ? View.VISIBLE : View.GONE);
            holder.right.setVisibility(isMine ? View.GONE : View.VISIBLE);

            holder.avatarRightImg.setVisibility(isMine ? View.VISIBLE : View.GONE);
            holder.avatarLeftImg.setVisibility(isMine ? View.GONE : View.VISIBLE);

            // The failed-send marker shows the resend controls only on the doctor's own messages.
            if ("fed_0".equals(message.getMpk())) {
                holder.reSendView.setVisibility(isMine ? View.VISIBLE : View.GONE);
                holder.sendErrorLeft.setVisibility(isMine ? View.VISIBLE : View.GONE);
            } else {
                holder.reSendView.setVisibility(View.GONE);
                holder.sendErrorLeft.setVisibility(View.GONE);
            }

            holder.content.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);

            // The long-click listener returns false, leaving the long press unconsumed.
            holder.voiceLengthView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            // Playing a clip redraws the list, hides the unread dots and reminds the user when
            // earpiece mode is on. An unheard clip is then marked read in the repository and on
            // the message, and initVoice starts, switches or stops playback.
            holder.voiceLengthView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (SystemServiceUtil.isGreaterThanLevelM()) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(GroupChatActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        mAdapter.notifyDataSetChanged();
                                        holder.iv_read_left.setVisibility(View.GONE);
                                        holder.iv_read_right.setVisibility(View.GONE);
                                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                                            Toast.makeText(getApplicationContext(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                                        }
                                        if (getData().getIsVoiceRead() == null || !message.getIsVoiceRead()) {
                                            MessageRepository.setRead(message.getMpk());
                                            message.setIsVoiceRead(true);
                                            setData(message);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        initVoice(holder.iv_voice_listening, getData().getVoice().getVoicePath(), isMine);

                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                        String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                        ToastUtil.showShort(GroupChatActivity.this, message);
                                    }
                                });
                    } else {
                        mAdapter.notifyDataSetChanged();
                        holder.iv_read_left.setVisibility(View.GONE);
                        holder.iv_read_right.setVisibility(View.GONE);
                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                            Toast.makeText(getApplicationContext(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                        }
                        if (getData().getIsVoiceRead() == null || !message.getIsVoiceRead()) {
                            MessageRepository.setRead(message.getMpk());
                            message.setIsVoiceRead(true);
                            setData(message);
                            mAdapter.notifyDataSetChanged();
                        }
                        initVoice(holder.iv_voice_listening, getData().getVoice().getVoicePath(), isMine);
                    }

                }
            });
            // Opens the picture viewer with the URL, chat id and timestamp; in history mode the
            // collected album is passed through the application session.
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(GroupChatActivity.this, "Chat_Pic_Message_Select");
                    Intent intent1 = new Intent(GroupChatActivity.this, PictureAlbumZoomActivity.class);
                    intent1.putExtra("TAG_PIC", message.getPic().getPicUrl());
                    intent1.putExtra("CHAT_ID", message.getChatId());
                    intent1.putExtra("TAG_TS", message.getTs());
                    intent1.putExtra("where_do_you_come_from",
                            PictureAlbumZoomActivity.FromWhere.GROUPCHAT.name());
                    intent1.putExtra("is_in_history", isShowHistoryMessage);

                    if (isShowHistoryMessage) {
                        MyApplication.getInstance().session.put("TAG_PICTURE_ALBUM", mPics4Album);
                    }
                    startActivity(intent1);
                }
            });
            // Resending needs a network connection and a confirmation. Text is sent with the last
            // row index and pictures and gifts with 0; all use isReload, so a successful resend
            // rebuilds the list.
            holder.sendErrorLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Resend_Message_Select");
                    if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setTitle(ResUtil.getStringRes(R.string.confirm_send_msg_service));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (getData().getMessageType() == TXT) {
                                    postSendMessage(getData(), mItems.count() - 1, true);
                                } else if (getData().getMessageType() == PIC) {
                                    postSendMessage(getData(), 0, true);
                                } else if (getData().getMessageType() == GFT) {
                                    postSendMessage(getData(), 0, true);
                                }
                            }
                        });
                        alert.setSupportCancel(true);
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    } else {
                        holder.sendErrorLeft.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                    }

                }
            });


            // isPop stays true only when the message type matches no enum constant, such as null,
            // which brings up the unsupported-type dialog; links in the text then open the link
            // popup.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean isPop = true;
                    for (Message.MessageType messageType : Message.MessageType.values()) {
                        if (message.getMessageType() == messageType) {
                            isPop = false;
                        }
                    }
                    if (isPop) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setTitle(ResUtil.getStringRes(R.string.app_name));
                        alert.setMessage(ResUtil.getStringRes(R.string.type_not_supported));
                        alert.setPositiveButtonText("返回");
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        alert.setSupportCancel(false);
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    }

                    LinkedList<String> mStringList = HttpTextUtils.recognUrl(holder.textView.getText().toString());
                    if (mStringList != null && mStringList.size() > 0) {
                        showPopWindow(mStringList);
                    }

                }
            });


            // A long press on text opens the copy menu and consumes the event.
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showMenu(holder.textView);
                    return true;
                }
            });


        }

        /**
         * Caches the row's subviews once and tags itself on the view, so recycled rows skip the
         * lookups.
         */
        class ViewHolder {

            View left;
            View right;

            //right
            ImageView avatarRightImg;

            //left
            ImageView avatarLeftImg;
            TextView nicknameShow;
            ImageView sendErrorLeft;
            View reSendView;
            LinearLayout content;
            ImageView imageView;
            TextView textView;
            View orderView;
            TextView itemName;
            TextView hQuantity;
            TextView vQuantity;
            TextView statusDesc;

            View bcArtView;
            TextView artTitle;
            TextView artMsg;
            ImageView artPic;

            View contactView;
            ImageView avatarImage;
            TextView doctorNameTextView;
            TextView doctorTitleTextView;
            TextView departmentTextView;
            TextView hospitalTextView;

            View appointView;
            TextView mAppointStatusDesc;
            TextView mAppointDate;
            TextView mDoctorMessage;

            // Voice
            View voiceView;
            RelativeLayout voiceLengthView;
            View voiceTimesLeftView;
            View voiceTimesRightView;
            ImageView iv_read_left;
            TextView tv_times_left;
            ImageView iv_read_right;
            TextView tv_times_right;
            ImageView iv_voice_listening;
            //GroupChatAppleView
            View giftView;
            ImageView giftImage;
            TextView giftAmount;

            //自定义服务
            View customServiceView;
            TextView customServiceDesc;
            TextView customServicePatientMessage;

            ViewHolder(View view) {

                left = view.findViewById(R.id.leftpadding);
                right = view.findViewById(R.id.rightpadding);

                avatarRightImg = (ImageView) view.findViewById(R.id.avatar_right_img);

                avatarLeftImg = (ImageView) view.findViewById(R.id.avatar_left_img);
                nicknameShow = (TextView) view.findViewById(R.id.nickname_show);
                sendErrorLeft = (ImageView) view.findViewById(R.id.send_error_left);
                reSendView = view.findViewById(R.id.re_send_view);
                content = (LinearLayout) view.findViewById(R.id.content);
                imageView = (ImageView) view.findViewById(R.id.image);
                textView = (TextView) view.findViewById(R.id.text);
                orderView = view.findViewById(R.id.order_view);
                itemName = (TextView) view.findViewById(R.id.item_name);
                hQuantity = (TextView) view.findViewById(R.id.quantity_h);
                vQuantity = (TextView) view.findViewById(R.id.quantity_v);
                statusDesc = (TextView) view.findViewById(R.id.status_desc);

                bcArtView = view.findViewById(R.id.article_layout);
                artTitle = (TextView) view.findViewById(R.id.article_title);
                artMsg = (TextView) view.findViewById(R.id.article_msg);
                artPic = (ImageView) view.findViewById(R.id.article_pic);

                contactView = view.findViewById(R.id.contact_view);
                avatarImage = (ImageView) view.findViewById(R.id.avatar);
                doctorNameTextView = (TextView) view.findViewById(R.id.doctor_name);
                doctorTitleTextView = (TextView) view.findViewById(R.id.doctor_title);
                departmentTextView = (TextView) view.findViewById(R.id.department);
                hospitalTextView = (TextView) view.findViewById(R.id.hospital);

                appointView = view.findViewById(R.id.appoint_view);
                mAppointStatusDesc = (TextView) view.findViewById(R.id.appoint_status_desc);
                mAppointDate = (TextView) view.findViewById(R.id.appoint_date);
                mDoctorMessage = (TextView) view.findViewById(R.id.doctor_message);

                // Voice
                voiceView = view.findViewById(R.id.voice_view);
                voiceLengthView = (RelativeLayout) view.findViewById(R.id.voice_length);
                voiceTimesLeftView = view.findViewById(R.id.voice_times_left);
                voiceTimesRightView = view.findViewById(R.id.voice_times_right);
                iv_read_left = (ImageView) view.findViewById(R.id.iv_read_left);
                tv_times_left = (TextView) view.findViewById(R.id.tv_times_left);
                iv_read_right = (ImageView) view.findViewById(R.id.iv_read_right);
                tv_times_right = (TextView) view.findViewById(R.id.tv_times_right);
                iv_voice_listening = (ImageView) view.findViewById(R.id.iv_voice_listening);

                //GroupChatAppleView
                giftView = view.findViewById(R.id.gift_view);
                giftImage = (ImageView) view.findViewById(R.id.gift_image);
                giftAmount = (TextView) view.findViewById(R.id.gift_amount);

                //自定义服务
                customServiceView = view.findViewById(R.id.custom_service_view);
                customServiceDesc = (TextView) view.findViewById(R.id.custom_service_desc);
                customServicePatientMessage = (TextView) view.findViewById(R.id.message_for_doctor_show);

                view.setTag(this);

            }
        }

    }

    /**
     * Centered, non-interactive row for date separators, tip and system text, returned gifts and
     * transfers.
     */
    static class SystemMessageItem extends GenericListItem<Message> {

        static final int LAYOUT = R.layout.conversation_msg_system_cell;

        public SystemMessageItem(Message message) {
            super(message, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        /**
         * Hides every block first, then shows only the one for this message's type.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Message message = getData();
            ViewHolder holder;
            if ((view.getTag() == null) || !(view.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.transferLayout.setVisibility(View.GONE);
            holder.giftLayout.setVisibility(View.GONE);
            holder.textShow.setVisibility(View.GONE);
            holder.transferTagShow.setVisibility(View.GONE);
            holder.transferNoteMessageShow.setVisibility(View.GONE);
            holder.systemLayout.setVisibility(View.GONE);

            // Date separators are built as TXT messages, so they render as plain text here.
            if (message.getMessageType() == TXT) {
                holder.textShow.setVisibility(View.VISIBLE);
                holder.textShow.setText(message.getText());
            } else if (message.getMessageType() == SYS) {
                holder.systemLayout.setVisibility(View.VISIBLE);
                holder.sysTextShow.setText(message.getText());
            } else if (message.getMessageType() == GFT) {
                // Only a RETURNED gift shows text; any other gift status leaves the row empty.
                if (message.getGift() != null && (Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus()))) {
                    holder.giftLayout.setVisibility(View.VISIBLE);
                    holder.giftTextShow.setText(message.getGift().getSystemMessageContent());
                }
            } else if (message.getMessageType() == TSF) {
                // Transfer rows show their text, plus the tag and note when present; either of
                // them also gives the inner layout a minimum height and a background.
                holder.transferLayout.setVisibility(View.VISIBLE);
                if (message.getTransferMessage() != null) {
                    holder.transferTextShow.setText(message.getText());
                    if (StringUtil.isNotBlank(message.getTransferMessage().getTagShow())) {
                        holder.transferTagShow.setVisibility(View.VISIBLE);
                        holder.transferTagShow.setText(message.getTransferMessage().getTagShow());
                    }
                    if (StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
                        holder.transferNoteMessageShow.setVisibility(View.VISIBLE);
                        holder.transferNoteMessageShow.setText(message.getTransferMessage().getNoteMessage());
                    }
                    if (StringUtil.isNotBlank(message.getTransferMessage().getTagShow())
                            || StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
                        holder.transferInnerLayout.setMinimumHeight(DisplayUtil.dip2px(35f));
                        holder.transferInnerLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_dee0df));
                    }
                }
            }

        }

        /**
         * Holds the lookups for each kind of system row and tags itself on the view for reuse.
         */
        class ViewHolder {

            // 咨询内容转交
            View transferLayout;
            View transferInnerLayout;
            TextView transferTextShow;
            TextView transferTagShow;
            TextView transferNoteMessageShow;

            // 礼物退回
            View giftLayout;
            TextView giftTextShow;

            // 普通系统消息
            TextView textShow;

            //系统消息
            View systemLayout;
            TextView sysTextShow;

            ViewHolder(View view) {

                transferLayout = view.findViewById(R.id.transfer_layout);
                transferInnerLayout = view.findViewById(R.id.transfer_inner_layout);
                transferTextShow = (TextView) view.findViewById(R.id.transfer_text_show);
                transferTagShow = (TextView) view.findViewById(R.id.transfer_tag_show);
                transferNoteMessageShow = (TextView) view.findViewById(R.id.transfer_note_message_show);

                giftLayout = view.findViewById(R.id.gift_layout);
                giftTextShow = (TextView) view.findViewById(R.id.gift_text_show);

                textShow = (TextView) view.findViewById(R.id.text_show);

                systemLayout = view.findViewById(R.id.system_layout);
                sysTextShow = (TextView) view.findViewById(R.id.sys_text_show);

                view.setTag(this);
            }
        }

    }


}
