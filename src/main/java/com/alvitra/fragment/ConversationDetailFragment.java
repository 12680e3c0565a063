/*
 * Runs one chat screen between the signed-in doctor and either a patient or another doctor,
 * identified by the CHAT_ID argument. Messages are read page by page from MessageRepository into
 * mItems, where fillingMessages turns each one into a date header, a SystemMessageItem or a
 * MessageItem that the adapter draws. Outgoing text, picture, voice, gift and article messages are
 * saved locally and appended first, then posted to the server; the reply either rewrites the
 * stored row or marks it failed so it can be resent. The input bar switches between text, voice,
 * emoji and an attached ChatMoreFragment through setupBottomPanel, and bus events from other
 * screens inject text, pictures, gifts or refresh requests. Call order matters: onCreate resolves
 * the chat partner, onCreateView builds the views, onActivityCreated loads the first page, and
 * onResume sets the created flag and fetches new messages.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AppointDetailActivity;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.CustomServiceDetailActivity;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.FreeCallActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.PatientSettingsActivity;
import com.alvitra.activity.PictureAlbumZoomActivity;
import com.alvitra.activity.PrescribeDetailActivity;
import com.alvitra.activity.ServiceVideoOrPhoneActivity;
import com.alvitra.activity.TransferPatientPreviewActivity;
import com.alvitra.activity.VisitPlanActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.CloseVoiceInputEvent;
import com.alvitra.event.FaceViewEvent;
import com.alvitra.event.GlobalEvent;
import com.alvitra.event.HiddenChatMoreEvent;
import com.alvitra.event.HideBadgeDot4AddCommodityEvent;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.event.SendVisitTemplateEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateConversationDetailEvent;
import com.alvitra.event.VoiceInputClearEvent;
import com.alvitra.event.VoiceInputEvent;
import com.alvitra.event.VoiceInputFinishedEvent;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Doctor;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.DoctorRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.KKHHttpRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.DownLoadVoiceTask;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.MessageIOAgent;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.Appoint;
import com.alvitra.model.Article;
import com.alvitra.model.CustomService;
import com.alvitra.model.DoctorForDoctor;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorRemark;
import com.alvitra.model.Gift;
import com.alvitra.model.Order;
import com.alvitra.model.OrderLines;
import com.alvitra.model.Pic;
import com.alvitra.model.ServiceMessage;
import com.alvitra.model.Tag;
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
import com.alvitra.view.SceneAnimation;
import com.alvitra.view.XListViewFooter;
import com.alvitra.view.XListViewHeader;
import com.alvitra.view.copy.CenterMenuDialog;
import com.alvitra.view.copy.Menu;
import com.alvitra.view.copy.MenuCommand;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.shape.CircleLightShape;

/**
 * Implements three listeners itself: onClick for the action bar and input bar buttons,
 * onMenuItemClick for the playback-mode item of the voice context menu, and onTouch for
 * press-to-talk recording on the speak button.
 */
public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener {

    /**
     * Written into MyApplication's CURRENT_FRAGMENT_NAME in onCreate, onActivityCreated and
     * onResume; the card click handlers blank that field before opening another screen, and
     * onResume writes it back on return.
     */
    public static final String CONVERSATION_DETAIL_FRAGMENT = "CONVERSATION_DETAIL_FRAGMENT";
    /**
     * loadMessageHistory sends D2D as the history category for doctor chats and D2P for patient
     * chats.
     */
    public static final String CATEGORY_PATIENT_TO_DOCTOR = "P2D";
    private static final String CATEGORY_DOCTOR_TO_DOCTOR = "D2D";
    private static final String CATEGORY_DOCTOR_TO_PATIENT = "D2P";
    /**
     * Fragment tag under which create() adds ChatMoreFragment and showMoreFragment finds it again,
     * so the panel is created once and then only shown or hidden.
     */
    private static final String CHAT_MORE_FRAGMENT = "CHAT_MORE_FRAGMENT";

    /**
     * Request codes for the detail screens opened from message cards; a RESULT_OK return for any
     * of the three makes onActivityResult rebuild the list.
     */
    private static final int REQUEST_CODE_PRESCRIBE_DETAIL = 102;
    private static final int REQUEST_CODE_APPOINT_DETAIL = 103;
    private static final int REQUEST_CODE_CUSTOM_SERVICE_DETAIL = 104;

    public static final int SHOW_MESSAGE_PRICE_SETTINGS_DIALOG = 0x000005;

    /**
     * Number of messages read per older page when the user reaches the top of the list.
     */
    public static final int DEFAULT_MESSAGE_PAGE_SIZE = 20;

    /**
     * Rows in display order, oldest at the top, mixing date headers and notices
     * (SystemMessageItem) with chat bubbles (MessageItem). Being a field, it outlives the
     * fragment's view, so onActivityCreated can reattach it on a rebuilt view without rereading
     * the store.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Pull-to-refresh header and footer views; the list reports positions counting the header,
     * which is why the context menu subtracts one.
     */
    private XListViewHeader headerView;
    private XListViewFooter footView;
    PullToRefreshListView mListView;

    // Action Bar Part
    TextView mTitleView;
    /**
     * Right-hand action bar button; bindActionBar shows it only in the service-account chat, as a
     * pin toggle.
     */
    TextView mRightView;
    ImageView mHeaderImg;

    /**
     * The whole input bar; bindActionBar and getPatientDetail hide it for a blocked patient.
     */
    View mFootView;
    ImageView animCoinsImage;
    /**
     * Set once, the first time onScroll sees a non-zero row count smaller than mItems.count(); it
     * then switches the list to stack from the bottom and is never cleared.
     */
    private boolean isStackFromBottom;

    // Bottom Control
    ImageView mInput_rec;
    ImageView mInput_keyboard;
    ImageView mFaceModeImg;
    ImageView mTypeModeImg;
    Button mSpeakBtn;
    EditText mPostEditText;
    Button mBtnSend;

    /**
     * Press-to-talk state: mCanMove lets ACTION_MOVE update the overlay, mIsSpeak marks a live
     * recording for the countdown, and mIsCancel is set while the finger is in the cancel zone and
     * stops the clip from being sent on release.
     */
    boolean mCanMove = false;
    boolean mIsSpeak = false;
    boolean mIsCancel = false;
    View mSpeakWarningFrag;
    TextView mTV_time_warning;
    TextView mTv_recoding;
    ImageView mImage_recoding;
    ImageView mVolumn;
    View mLL_recoding;

    /**
     * Obtained in onActivityCreated; onPause, onResume, setCallMode and onMenuItemClick all switch
     * its mode between MODE_IN_CALL and MODE_NORMAL.
     */
    private AudioManager audioManager;

    /**
     * Attach button area that opens the more panel; it trades places with the send button in
     * patient chats depending on hasText.
     */
    View input_attach_layout;

    /**
     * Mirrors whether the text field holds non-blank text; setupBottomPanel reads it to choose
     * between the send button and the attach button.
     */
    boolean hasText = false;

    /**
     * Whether the ChatMoreFragment panel is meant to be open; the MORE case of setupBottomPanel
     * flips it and the other panel changes in patient chats clear it.
     */
    boolean mIsOpenMore;
    View mFaceView;

    FlowLayout mFlowLayout;
    TextView remarkDescShow;
    TextView remarkTipsShow;

    /**
     * Guards against overlapping older-page loads: set in loadMoreMessages and cleared when
     * addMoreMessages finishes or the history request returns.
     */
    boolean isLoadingMessages;
    /**
     * How many messages from the newest end are loaded; it is the offset for the next older page,
     * so every append and reload must keep it in step with mItems.
     */
    int mMessageCount = 0;
    /**
     * The message that opened the current date group, not simply the previous message;
     * fillingMessages measures the gap against it. Every full rebuild sets it to null so the first
     * row gets a header.
     */
    Message lastMessage;

    /**
     * Voice path last passed to playVoice; initVoice compares a tapped path with it to tell a stop
     * tap on the same clip from a switch to another clip.
     */
    private String mLastVoicePath;

    /**
     * Release time in ms of the last recording, used with startVoiceT to work out its length.
     */
    private long endVoiceT;

    /**
     * Recording phase: 1 when idle, 2 after ACTION_DOWN started a recording. ACTION_UP finishes a
     * clip only when it sees 2, and the countdown's onFinish also sets it back to 1.
     */
    private int flag = 1;
    /**
     * Start time of the current recording in ms; it names the file and gives the length on
     * release.
     */
    private long startVoiceT;
    /**
     * File name of the current recording, sent by the release handler or the countdown.
     */
    private String voiceName;
    /**
     * Main-thread handler for the volume poll and the 300 ms delays after release.
     */
    private Handler mHandler = new Handler();
    /**
     * mAnimDuration × 3, i.e. 300 ms, is the delay before hiding the overlay or sending a released
     * clip; POLL_INTERVAL is the volume polling period in ms.
     */
    private static final int mAnimDuration = 100;
    private static final int mAnimBreak = 600;
    private static final int POLL_INTERVAL = 300;

    // message id
    long mMessageId;
    /**
     * Set by fillingMessages to the item count right after the message with id mMessageId is
     * added; loadMessagesFirstByMessageId selects this position.
     */
    int mSelection;
    /**
     * Guide layout chosen by showVoiceInputGuide, different for the service-account chat.
     */
    int mLayoutId;

    /**
     * User-name id of the chat partner; Message.getTypeByUserName and getPkByUserName decode its
     * type and pk, and it is also sent as to_user and used as the key for drafts, badges and
     * pages.
     */
    String mChatId;

    // pk
    long mDoctorId;
    /**
     * Patient pk in patient chats; in doctor chats it is left at 0.
     */
    long mPatientId;

    // Check that it is doctor or patient
    boolean isDoc = false;

    // Check that is apple service
    boolean isCustomerService;
    /**
     * Length in whole seconds of the last released recording, passed to sendVoiceMessage after the
     * 300 ms delay.
     */
    int mTotalTimes;

    /**
     * Patient profile for this chat. onCreate leaves it non-null in both kinds of chat: a blank
     * instance for doctor chats, the cached or a placeholder one for patient chats until
     * getPatientDetail replaces it.
     */
    Follower follower;
    /**
     * Consecutive free patient text messages counted by checkShowMessageChargeSettingsDialog;
     * reset by the doctor's own texts, by charged texts and by every send through postSendMessage.
     */
    int freeTextMessageCount;
    /**
     * Becomes true once a bubble row has been added; addMessage, addMessages and addMoreMessages
     * then only notify the adapter instead of attaching it to the list again.
     */
    boolean mIsLoadMessageItem;
    /**
     * True when onCreate had no cached profile, so initActionBarView skips binding and the network
     * callback in getPatientDetail or getDoctorDetail binds the action bar instead.
     */
    boolean handlerInitView = false;
    /**
     * Set only in doctor chats; bindActionBar and MessageItem read its name, id and avatar.
     */
    Doctor doctor;
    /**
     * Remark and tags fetched by getDoctorRemark and drawn by bindDataDoctorRemark.
     */
    DoctorRemark doctorRemark;
    long time;
    /**
     * Kept so the highlight's own click callback can remove the overlay it belongs to.
     */
    HighLight hightLight;

    /**
     * Created lazily on the first start() and reused for every later recording.
     */
    private SoundMeter soundMeter;
    /**
     * Sixty-second cap for the current recording; the release handler cancels it.
     */
    CountDownTimer mCountDownTimer;
    /**
     * False while a clip is playing; playVoice clears it and the completion listener or a stop tap
     * in initVoice sets it back. MessageItem also reads it to keep the playing clip's icon
     * animated.
     */
    private boolean canPlaying = true;
    /**
     * Created lazily by initVoice and released after each playback, on pause and on destroy, so it
     * is null whenever nothing plays.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Icon and side of the clip now playing, kept so a tap on a different clip can reset this icon
     * to its static image.
     */
    private ImageView mCurrentPlayingImage;
    private boolean mCurrentPlayingIsMine;

    // stops the recording
    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stop();
        }
    };
    // polls the recording volume
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = soundMeter.getAmplitude();// record the volume size
            updateDisplay(amp);//change the voice image
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    /**
     * Input panel states handled by setupBottomPanel; TYPE_MODE produces exactly the same layout
     * as INPUT_KEYBOARD.
     */
    enum BottomPanelType {
        DEFAULT, VOICE, INPUT_KEYBOARD, FACE_MODE, TYPE_MODE, MORE
    }

    /**
     * Carried by SendMessagesEvent; GFT and ART build one message each, and any other value,
     * including null, is treated as a batch of pictures.
     */
    public enum sendMessageType {
        TXT, PIC, GFT, ART
    }

    /**
     * How showMoreFragment treats the ChatMoreFragment: HIDE and SHOW force a state, EXCHANGE
     * toggles it.
     */
    private enum MoreType {
        HIDE, SHOW, EXCHANGE
    }

    /**
     * Resolves who the chat is with before any view exists, since the CHAT_ID user name carries
     * both the partner type and its pk. When no profile is cached, handlerInitView defers action
     * bar binding to the network reply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        time = DateTimeUtil.getNowTSFull();

        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_DETAIL_FRAGMENT;
        // Resize mode makes the window shrink above the soft keyboard, so the input bar stays on
        // screen while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mChatId = getArguments().getString("CHAT_ID");
        mMessageId = getArguments().getInt("CONVERSATION_MESSAGE_ID");

        // isDoc is decided only from the user type encoded in the chat id; every later
        // doctor-or-patient branch in the screen follows this flag.
        if (Message.UserType.doc.name().equals(Message.getTypeByUserName(mChatId))) {
            isDoc = true;
        }

        if (isDoc) {
            mDoctorId = Message.getPkByUserName(mChatId);

            follower = new Follower();
            // A doctor missing from the local store is fetched by getDoctorDetail; bindActionBar
            // reads the doctor's name, so binding waits for that reply.
            doctor = DoctorRepository.getDoctorForId(mDoctorId);
            if (doctor == null) {
                handlerInitView = true;
                getDoctorDetail();
            }

        } else {
            mPatientId = Message.getPkByUserName(mChatId);

            // The service account is addressed as a patient pk; chatting with it sets
            // isCustomerService, which changes the action bar, avatar clicks, gift dialogs and the
            // ChatMoreFragment type.
            if (MyApplication.getInstance().getKKHServicePK() == mPatientId) {
                isCustomerService = true;
            }

            // The patient profile is refreshed from the server in both branches; a missing cached
            // copy only decides whether the action bar waits for that reply.
            follower = FollowerRepository.getFollowerForId(mPatientId);
            if (follower == null) {
                follower = new Follower();
                handlerInitView = true;
                getPatientDetail();
            } else {
                getPatientDetail();
            }
        }
        // Runs after the partner is resolved and before onActivityCreated reads the first page
        // from MessageRepository.
        MessageRepository.deleteLocalMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_msg_list, null);
        initViews(view);
        return view;
    }

    /**
     * Saves whatever is in the input as the conversation draft so initViews can restore it next
     * time; blank input stores an empty draft.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
            ConversationRepository.setDraftText(mChatId, mPostEditText.getText().toString());
        } else {
            ConversationRepository.setDraftText(mChatId, "");
        }

    }

    /**
     * The title, right button and avatar belong to the host activity's layout, so they are looked
     * up through getActivity() rather than the fragment's view.
     */
    private void initActionBarView() {
        mTitleView = (TextView) getActivity().findViewById(R.id.title);
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mHeaderImg = (ImageView) getActivity().findViewById(R.id.avatar_img);
        if (!handlerInitView) {
            bindActionBar();
        }
        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Fills the host activity's title area from follower in patient chats or from doctor in doctor
     * chats. Called from initActionBarView when data was cached, otherwise from the network
     * callbacks once a profile arrives.
     */
    private void bindActionBar() {
        if (!isDoc) {
            // For the service account the avatar is hidden and the right button becomes a pin
            // toggle whose label reflects follower.getIsTop().
            if (mPatientId == MyApplication.getInstance().getKKHServicePK()) {
                mHeaderImg.setVisibility(View.GONE);
                mRightView.setVisibility(View.VISIBLE);
                mTitleView.setText(R.string.green_apple_customer_service);
                if (follower.getIsTop()) {
                    mRightView.setText(R.string.top_cancel);
                } else {
                    mRightView.setText(R.string.top);
                }
                mRightView.setOnClickListener(this);
            } else {
                mHeaderImg.setVisibility(View.VISIBLE);
                mRightView.setVisibility(View.GONE);
                if (mPatientId == MyApplication.getInstance().getKKHServicePK()) {
                    mTitleView.setText(R.string.green_apple_customer_service);
                } else if (StringUtil.isNotBlank(follower.getAlias())) {
                    // Aliases longer than seven characters are cut to seven plus an ellipsis: a
                    // ten-character alias "ABCDEFGHIJ" shows as "ABCDEFG...". A blank alias leaves
                    // the title unchanged.
                    int length = follower.getAlias().length();
                    String titleText = follower.getAlias();
                    if (length > 7) {
                        titleText = String.format("%s...", follower.getAlias().substring(0, 7));
                    }
                    mTitleView.setText(titleText);
                }
            }
            // A circular image generated from the alias is passed as the fallback for the picture
            // URL.
            ImageManager.imageLoader(follower.getPicUrl(), mHeaderImg, BitmapUtil.createCircularImageByName(follower.getAlias(), mHeaderImg));
            mHeaderImg.setOnClickListener(this);

            // A blocked patient gets no input bar at all; an unblocked one gets it back on
            // rebinding.
            if (follower.getIsBlock()) {
                mFootView.setVisibility(View.GONE);
            } else {
                mFootView.setVisibility(View.VISIBLE);
            }
        } else {
            mRightView.setVisibility(View.GONE);
            mHeaderImg.setVisibility(View.GONE);

            // Same seven-character truncation rule as the patient alias, applied to the doctor's
            // name.
            if (StringUtil.isNotBlank(doctor.getName())) {
                int length = doctor.getName().length();
                String titleText = doctor.getName();
                if (length > 7) {
                    titleText = String.format("%s...", doctor.getName().substring(0, 7));
                }
                mTitleView.setText(titleText);
            }
        }
    }

    /**
     * Binds the fragment's own views, applies the doctor-chat or patient-chat input layout,
     * restores the draft, and installs the text, focus, click and scroll listeners that drive the
     * bottom panel and paging.
     */
    private void initViews(View view) {
        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());

        // mFootView is the whole input bar, separate from the list's own footer view.
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mFootView = view.findViewById(R.id.foot_layout);

        mInput_rec = (ImageView) view.findViewById(R.id.input_rec);
        mInput_rec.setOnClickListener(this);
        mInput_keyboard = (ImageView) view.findViewById(R.id.input_keyboard);
        mInput_keyboard.setOnClickListener(this);
        mSpeakBtn = (Button) view.findViewById(R.id.speak);
        animCoinsImage = (ImageView) view.findViewById(R.id.anim_coins);
        mBadgeDot4AddMore = view.findViewById(R.id.badge_dot_4_add_more);
        mSpeakBtn.setOnTouchListener(this);

        mBtnSend = (Button) view.findViewById(R.id.btnSend);
        mBtnSend.setOnClickListener(this);

        mSpeakWarningFrag = view.findViewById(R.id.speak_warning_frag);
        mTv_recoding = (TextView) view.findViewById(R.id.tv_recoding);
        mImage_recoding = (ImageView) view.findViewById(R.id.image_recoding);
        mVolumn = (ImageView) view.findViewById(R.id.volumn);
        mTV_time_warning = (TextView) view.findViewById(R.id.tv_time_warning);
        mLL_recoding = view.findViewById(R.id.ll_recoding);

        mFaceView = view.findViewById(R.id.face_view);
        mFaceView.setVisibility(View.GONE);
        mPostEditText = (EditText) view.findViewById(R.id.postText);
        input_attach_layout = view.findViewById(R.id.input_attach_layout);
        input_attach_layout.setOnClickListener(this);

        mFaceModeImg = (ImageView) view.findViewById(R.id.face_mode);
        mTypeModeImg = (ImageView) view.findViewById(R.id.type_mode);
        mFaceModeImg.setOnClickListener(this);
        mTypeModeImg.setOnClickListener(this);

        // Doctor chats offer text only: the attach and voice buttons are hidden and the send
        // button always shows; only its enabled state changes later.
        if (isDoc) {
            input_attach_layout.setVisibility(View.GONE);
            mBtnSend.setVisibility(View.VISIBLE);
            mInput_rec.setVisibility(View.GONE);
        } else {
            mInput_rec.setVisibility(View.VISIBLE);
            input_attach_layout.setVisibility(View.VISIBLE);
        }

        // green_apple_commodity
        if (Preference.isFlag("badge_dot_4_commodity")) {
            mBadgeDot4AddMore.setVisibility(View.GONE);
        } else {
            if (mPatientId != MyApplication.getInstance().getKKHServicePK()) {
                mBadgeDot4AddMore.setVisibility(View.VISIBLE);
            }
        }

        // The draft is restored before the TextWatcher below is attached, so setText does not
        // store it again and the send button state has to be set by hand here. Any exception while
        // reading the draft leaves the input empty.
        try {
            String conversationDraft = ConversationRepository.getDraftText(mChatId);
            if (StringUtil.isNotBlank(conversationDraft)) {
                mPostEditText.setText(conversationDraft);
                hasText = true;
                input_attach_layout.setVisibility(View.GONE);
                mBtnSend.setVisibility(View.VISIBLE);
                mBtnSend.setEnabled(true);
            }
        } catch (Exception e) {
        }

        mPostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the draft on every change, not only when the view is destroyed.
                ConversationRepository.setDraftText(mChatId, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-blank text swaps the attach button for an enabled send button. In patient
                // chats blank text swaps them back; in doctor chats the send button stays visible
                // but disabled.
                if (StringUtil.isNotBlank(s.toString())) {
                    hasText = true;
                    input_attach_layout.setVisibility(View.GONE);
                    mBtnSend.setVisibility(View.VISIBLE);
                    mBtnSend.setEnabled(true);
                } else {
                    hasText = false;
                    if (!isDoc) {
                        mBtnSend.setVisibility(View.GONE);
                        input_attach_layout.setVisibility(View.VISIBLE);
                    }
                    mBtnSend.setEnabled(false);
                }
            }
        });

        // Gaining focus closes the more panel and switches to the keyboard layout.
        // setupBottomPanel(INPUT_KEYBOARD) requests focus again, which does not re-enter this
        // listener because the field already has focus.
        mPostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mIsOpenMore = false;
                    if (!isDoc) {
                        showMoreFragment(MoreType.HIDE);
                        scrollMyListViewToBottom();
                    }
                    setupBottomPanel(BottomPanelType.INPUT_KEYBOARD);
                }
            }
        });

        // Tapping a field that already has focus fires no focus change, so the click repeats the
        // switch to the keyboard panel and also scrolls to the latest message.
        mPostEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Chat_Input_Text_Select");

                mIsOpenMore = false;
                if (!isDoc) {
                    showMoreFragment(MoreType.HIDE);
                }
                scrollMyListViewToBottom();
                setupBottomPanel(BottomPanelType.INPUT_KEYBOARD);
            }
        });

        mListView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {

            @Override
            public void onXScrolling(View view) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Reaching the first row starts loading the next older page, unless a load is
                // already running.
                if (firstVisibleItem == 0 && !isLoadingMessages) {
                    loadMoreMessages();
                }

                // The first time the list reports a non-zero row count smaller than
                // mItems.count(), it switches to stacking from the bottom and jumps to the end;
                // isStackFromBottom keeps this from happening again.
                if (totalItemCount != 0 && mItems.count() > totalItemCount && !isStackFromBottom) {
                    isStackFromBottom = true;
                    mListView.setStackFromBottom(isStackFromBottom);
                    scrollMyListViewToBottom();
                }
            }
        });
    }

    /**
     * Shows, hides or toggles the ChatMoreFragment panel, creating it on first use. Transactions
     * use commitAllowingStateLoss so calls from network callbacks and bus events do not throw
     * after the activity has saved its state. Every hide also posts CloseVoiceInputEvent so the
     * panel's voice input stops with it.
     */
    private void showMoreFragment(MoreType exchange) {
        Fragment fragment = getFragmentManager().findFragmentByTag(CHAT_MORE_FRAGMENT);
        if (fragment == null) {
            fragment = create();
            if (fragment == null) {
                return;
            }
            // A panel just created by create() is added visible, so EXCHANGE on a fresh panel only
            // confirms show and returns; HIDE and SHOW fall through and act on it like an existing
            // panel.
            if (exchange == MoreType.EXCHANGE) {
                getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                return;
            }
        }

        // EXCHANGE decides from the fragment's own hidden state, not from mIsOpenMore; the MORE
        // branch of setupBottomPanel flips mIsOpenMore separately, so the two must stay in step.
        if (exchange == MoreType.EXCHANGE) {
            if (fragment.isHidden()) {
                getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
            } else {
                eventBus.post(new CloseVoiceInputEvent());
                getFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        } else if (exchange == MoreType.SHOW) {
            mIsOpenMore = true;
            getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
        } else {
            mIsOpenMore = false;
            eventBus.post(new CloseVoiceInputEvent());
            getFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Builds ChatMoreFragment with the chat id and patient pk and adds it into more_frame under
     * CHAT_MORE_FRAGMENT, so later tag lookups find this instance. CHAT_MORE_TYPE is put only for
     * the service account and is absent otherwise.
     */
    private Fragment create() {
        Fragment fragment = new ChatMoreFragment();
        Bundle args = new Bundle();
        if (isCustomerService) {
            args.putString("CHAT_MORE_TYPE", ChatMoreFragment.ChatMoreType.CTS.name());
        }
        args.putString("CHAT_ID", mChatId);
        args.putLong("PATIENT_PK", mPatientId);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().
                add(R.id.more_frame,
                        fragment, CHAT_MORE_FRAGMENT
                ).commitAllowingStateLoss();
        return fragment;
    }

    /**
     * Runs the first load once the views exist. onResume calls setIsCreate(true), so when the view
     * is rebuilt later isCreate() is true and the retained mItems are reattached instead of reread
     * from the store.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pull-down is the only paging gesture; pull-up loading is switched off.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);

        mIsOpenMore = false;

        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_DETAIL_FRAGMENT;
        initActionBarView();

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Applies the earpiece or speaker routing chosen earlier through the voice context menu.
        setCallMode();

        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        // A long press on a row opens onCreateContextMenu, which offers the playback-mode switch
        // on voice messages only.
        registerForContextMenu(mListView);

        if (!isCreate()) {
            // With a target message id, the repository sizes the first page from that id and
            // fillingMessages records the target's position for selection; otherwise the page size
            // comes from the chat id.
            if (0 != mMessageId) {
                loadMessagesFirstByMessageId(MessageRepository.getPageSizeByMessageId(mChatId, mMessageId));
            } else {
                loadMessagesFirst(MessageRepository.getPageSizeByChatId(mChatId), false);
            }
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }

        // Recommendations are fetched for every chat except the service account; a non-empty reply
        // triggers a full reload.
        if (mPatientId != MyApplication.getInstance().getKKHServicePK()) {
            getDoctorRecommendGoods();
        }
    }

    /**
     * pauseAudio may already have released and nulled the player, which the null check covers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SystemServiceUtil.hideKeyBoard(mPostEditText.getWindowToken());
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }
    }

    /**
     * Stops any playing clip, switches audio back to normal if the earpiece mode was on, and
     * collapses the input panel to its default state.
     */
    @Override
    public void onPause() {
        super.onPause();

        pauseAudio();

        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        setupBottomPanel(BottomPanelType.DEFAULT);
    }

    /**
     * MODE_IN_CALL routes playback to the earpiece, MODE_NORMAL to the speaker; the
     * MEDIA_MODE_IN_CALL flag is toggled in onMenuItemClick. Exceptions from the audio service are
     * logged and ignored.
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
     * Clearing mLastVoicePath makes the next tap start from scratch, and the adapter refresh
     * redraws the voice icons without the playing animation.
     */
    private void pauseAudio() {
        if (null != mMediaPlayer) {
            mLastVoicePath = null;
            setMediaPlayerRelease();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires a non-null player; nulling the field makes initVoice create a new one on the next
     * tap.
     */
    private void setMediaPlayerRelease() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Sets the created flag for later view rebuilds, restores earpiece mode if chosen, registers
     * the input bar views with KeyboardHideManager, and fetches any messages that arrived while
     * the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_DETAIL_FRAGMENT;

        setIsCreate(true);

        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }

        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(mRightView, true);
        KeyboardHideManager.addClickableView(input_attach_layout, true);
        KeyboardHideManager.addClickableView(mInput_rec, true);
        KeyboardHideManager.addClickableView(mFaceModeImg, false);
        KeyboardHideManager.addClickableView(mTypeModeImg, false);
        KeyboardHideManager.addClickableView(mBtnSend, false);

        getNewMessages();
    }

    /**
     * Shows a one-off highlight over the voice-input button of the more panel in patient chats.
     * The flag is set before anything is shown, so the guide appears at most once even if the
     * overlay never renders. The overlay is built 500 ms after setupBottomPanel(MORE) has opened
     * the panel.
     */
    private void showVoiceInputGuide() {
        if (!isDoc) {
            if (!Preference.isFlag("voice_input_guide_img")) {
                Preference.setFlag("voice_input_guide_img");
                setupBottomPanel(BottomPanelType.MORE);
                if (mPatientId == MyApplication.getInstance().getKKHServicePK()) {
                    mLayoutId = R.layout.guide_voice_input_4_kkh_service;
                } else {
                    mLayoutId = R.layout.guide_voice_input;
                }

                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hightLight = new HighLight(getActivity())//
                                .autoRemove(false)
                                .anchor(getActivity().findViewById(R.id.out_layout))
                                .addHighLight(R.id.add_voice_input, mLayoutId, new HighLight.OnPosCallback() {
                                    @Override
                                    public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                                        // Both branches set the same margins: 40 on the right, and
                                        // the bottom margin plus the target's height plus 20; for
                                        // a bottom margin of 100 and a 60-high target that gives
                                        // 180.
                                        if (mPatientId == MyApplication.getInstance().getKKHServicePK()) {
                                            marginInfo.rightMargin = 40;
                                            marginInfo.bottomMargin = bottomMargin + rectF.height() + 20;
                                        } else {
                                            marginInfo.rightMargin = 40;
                                            marginInfo.bottomMargin = bottomMargin + rectF.height() + 20;
                                        }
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
                }, 500);
            }
        }
    }

    /**
     * Fetches the patient profile for this doctor, stores it through FollowerRepository and keeps
     * the stored instance. Success and failure both bind the action bar, so a binding deferred in
     * onCreate happens either way; on failure it uses the cached or placeholder follower.
     */
    private void getPatientDetail() {
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/", mPatientId))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        follower = new Follower(json);
                        follower = FollowerRepository.saveFollower(follower);
                        if (follower.getIsBlock()) {
                            mFootView.setVisibility(View.GONE);
                        }
                        bindActionBar();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        bindActionBar();
                    }
                });
    }

    /**
     * Only success is handled. After building DoctorForDoctor from the reply, the doctor is read
     * back from DoctorRepository rather than taken from that object, and the action bar is bound.
     */
    private void getDoctorDetail() {
        KKHVolleyClient.newConnection(String.format("doctorsfordoctor/%d/", DoctorProfile.getPK()))
                .addParameter("doctor_id", mDoctorId)
                .addParameter("utype", "DOC")
                .addParameter("uid", DoctorProfile.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        new DoctorForDoctor(json);
                        doctor = DoctorRepository.getDoctorForId(mDoctorId);
                        bindActionBar();

                    }
                });
    }

    /**
     * Opens the patient profile screen for the current patient pk.
     */
    private void gotoPatientDetailActivity() {
        Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
        intent.putExtra("PATIENT_PK", mPatientId);
        startActivity(intent);
    }

    /**
     * Starts a phone call intent for the number held in a string resource.
     */
    private void callCustomerService() {
        startActivity(IntentUtil.createIntentPhoneCall(ResUtil.getStringRes(R.string.third_party_customer_phone_num)));
    }

    /**
     * Shows the remark text, or hides both remark views when it is blank, then rebuilds the tag
     * chips from scratch so repeated calls do not duplicate them.
     */
    private void bindDataDoctorRemark() {

        if (StringUtil.isNotBlank(doctorRemark.getRemark())) {
            remarkDescShow.setText(doctorRemark.getRemark());
        } else {
            remarkTipsShow.setVisibility(View.GONE);
            remarkDescShow.setVisibility(View.GONE);
        }

        mFlowLayout.removeAllViews();
        for (Tag tag : doctorRemark.getTagList()) {
            mFlowLayout.addView(SystemServiceUtil.addTextView(R.layout.tag_name_conversation_item, tag.getName(), 7));
        }

    }

    /**
     * Fetches the doctor's remark on this follower; on failure only the base handler runs and the
     * remark views keep their previous content.
     */
    private void getDoctorRemark() {
        KKHVolleyClient.newConnection(String.format("doctors/%s/followers/%s/doctorremark/",
                DoctorProfile.getPK(), mPatientId))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        doctorRemark = new DoctorRemark(json);
                        bindDataDoctorRemark();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    /**
     * Rebuilds mItems from the newest pageSize messages. The page is walked from its last element
     * to its first, so rows are appended oldest first and date headers come out in time order.
     * With isReload the current adapter is only notified; otherwise it is attached again, which
     * also resets the list position.
     */
    private void loadMessagesFirst(int pageSize, boolean isReload) {
        // Opening or reloading the chat counts as reading it, so the unread badge is cleared
        // before the rows are built.
        ConversationRepository.clearBadgeNum(mChatId, getActivity().getApplicationContext());

        mItems.clear();
        lastMessage = null;
        List<Long> pkList = new ArrayList<Long>();
        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, pageSize, 0);
        int currentMessageCount = messageList.size();
        // mMessageCount is reset to this page's size, so a reload does not keep the earlier
        // offset.
        mMessageCount = currentMessageCount;
        for (int i = currentMessageCount - 1; i >= 0; i--) {
            Message message = messageList.get(i);
            fillingMessages(message, pkList);
        }

        // Messages found unread while filling are reported to the server in one batch.
        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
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
     * Works like loadMessagesFirst, but mMessageCount is added to rather than reset, and the list
     * is positioned on mSelection, which fillingMessages set when it met the target id.
     */
    private void loadMessagesFirstByMessageId(int pageSize) {
        ConversationRepository.clearBadgeNum(mChatId, getActivity().getApplicationContext());

        mItems.clear();
        lastMessage = null;
        List<Long> pkList = new ArrayList<Long>();
        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, pageSize, 0);
        int currentMessageCount = messageList.size();
        mMessageCount += currentMessageCount;
        for (int i = currentMessageCount - 1; i >= 0; i--) {
            Message message = messageList.get(i);
            fillingMessages(message, pkList);
        }

        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
        }

        mListView.setAdapter(mAdapter);
        mListView.setSelection(mSelection);
        scrollMyListViewToBottom();
    }

    /**
     * Called after a history request succeeds: reads the next older page from the store at offset
     * mMessageCount and prepends it. It neither checks nor sets isLoadingMessages; the history
     * callback clears that flag afterwards.
     */
    private void loadMoreMessagesFromServer() {
        // only load while pull-to-refresh is still enabled
        if (mListView.getPullRefreshEnable()) {
            List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, DEFAULT_MESSAGE_PAGE_SIZE, mMessageCount);
            if (messageList.size() != 0) {
                addMoreMessages(messageList);
            }
        }
    }

    /**
     * Older paging: the next DEFAULT_MESSAGE_PAGE_SIZE messages come from the store while any
     * remain, otherwise loadMessageHistory asks the server and reads the store again once it
     * answers. With 40 messages loaded, the local read starts at offset 40.
     */
    private void loadMoreMessages() {
        if (!isLoadingMessages) {
            // The flag is set before the pull-refresh check and cleared only by addMoreMessages or
            // the history callbacks.
            isLoadingMessages = true;
            // only load while pull-to-refresh is still enabled
            if (mListView.getPullRefreshEnable()) {
                List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, DEFAULT_MESSAGE_PAGE_SIZE, mMessageCount);
                if (messageList.size() == 0) {
                    loadMessageHistory();
                } else {
                    addMoreMessages(messageList);
                }
            }
        }
    }

    /**
     * Linear scan of mItems for any recommendation (REC) row.
     */
    private boolean isContainRecGoodsMessage() {
        boolean found = false;
        for (int i = 0; i < mItems.count(); i++) {
            GenericListItem<Message> item = mItems.getItem(i);
            Message message = item.getData();
            if (message.getMessageType() == Message.MessageType.REC) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Collects the indices of REC rows, then removes them. Every REC insert in fillingMessages
     * calls this first, and addMoreMessages does the same before re-adding a saved REC row, so
     * mItems holds at most one REC row and the list has at most one index.
     */
    private void removeRecommendGoodsMessage() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < mItems.count(); i++) {
            GenericListItem<Message> item = mItems.getItem(i);
            Message message = item.getData();
            if (message.getMessageType() == Message.MessageType.REC) {
                list.add(i);
            }
        }

        if (list.size() > 0) {
            for (Integer i : list) {
                mItems.removeItem(i.intValue());
            }
        }
    }

    /**
     * Prepends an older page while keeping the user's place. Existing rows are set aside, the
     * older page is filled in first, then the saved rows are appended again in fresh item objects,
     * so the date headers already among them stay as they were.
     */
    private void addMoreMessages(List<Message> messageList) {
        mListView.stopRefresh();
        int currentMessageCount = messageList.size();
        List<Long> pkList = new ArrayList<Long>();

        List<Object> objectList = new ArrayList<Object>();
        for (int i = 0; i < mItems.count(); i++) {
            objectList.add(mItems.getItem(i));
        }

        mItems.clear();
        lastMessage = null;
        // Captured before filling because fillingMessages can set mIsLoadMessageItem; the adapter
        // is attached only if no bubble had been loaded before this page.
        boolean isSetAdapter = mIsLoadMessageItem;
        for (int i = currentMessageCount - 1; i >= 0; i--) {
            Message message = messageList.get(i);
            fillingMessages(message, pkList);
        }

        for (Object o : objectList) {
            // When a saved row is the recommendation block, any REC row the older page produced is
            // dropped first, so the newer one stays the single REC row.
            if (o instanceof SystemMessageItem) {
                if (((SystemMessageItem) o).getData().getMessageType() == Message.MessageType.REC) {
                    removeRecommendGoodsMessage();
                }
                mItems.addItem(new SystemMessageItem(((SystemMessageItem) o).getData()));
            } else if (o instanceof MessageItem) {
                mItems.addItem(new MessageItem(((MessageItem) o).getData()));
            }
        }

        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
        }

        // After the adapter update the list is positioned on mItems.count() minus the saved row
        // count, the first row that was on screen before: 25 saved rows and 22 new rows in front
        // give 47 − 25 = 22.
        if (isSetAdapter) {
            mAdapter.notifyDataSetChanged();
        } else {
            mListView.setAdapter(mAdapter);
        }

        // 以下是处理列表保存之前的位置
        mListView.setSelection(mItems.count() - objectList.size());
        // 以上是处理列表保存之前的位置
        mMessageCount += currentMessageCount;

        // Clearing the flag reopens paging for the next time the first row is reached;
        // mMessageCount has already grown by this page's size.
        isLoadingMessages = false;
    }

    /**
     * Appends one message to mItems with everything that comes with it: a date header when due,
     * the row type chosen from the message type, the id match for mSelection, the read-state
     * update and the charge-dialog count. Callers must feed messages oldest first and reset
     * lastMessage before a full rebuild.
     */
    private void fillingMessages(Message message, List<Long> pkList) {

        // For voice messages a DownLoadVoiceTask for the voice path has its run() invoked directly
        // here, before the row is added.
        if (Message.MessageType.VOE == message.getMessageType()) {
            DownLoadVoiceTask task = new DownLoadVoiceTask(message.getVoice().getVoicePath());
            task.run();
        }

        // Recommendation rows never open or close a date group. A header is added when there is no
        // group yet or the message is more than 3600 seconds after the one that opened the group;
        // with a group opened at ts 1000, a message at 4000 joins it and one at 4700 gets a new
        // header.
        if (message.getMessageType() != Message.MessageType.REC) {
            if (lastMessage == null || message.getTs() - lastMessage.getTs() > 3600) {
                Message dateMessage = new Message();
                dateMessage.setMessageType(Message.MessageType.TXT);
                dateMessage.setText(DateTimeUtil.convertTimeForConversationDetail(message.getTs()));
                mItems.addItem(new SystemMessageItem(dateMessage));
                lastMessage = message;
            }
        }

        // Gifts that have been received or returned are drawn as notices by SystemMessageItem;
        // other gifts stay as bubbles.
        if (message.getMessageType() == Message.MessageType.GFT && message.getGift() != null
                && (Gift.GiftType.RECEIVED.getStatus().equals(message.getGift().getStatus())
                || Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus()))) {
            mItems.addItem(new SystemMessageItem(message));
        } else if (message.getMessageType() == Message.MessageType.TSF ||
                message.getMessageType() == Message.MessageType.SYS ||
                message.getMessageType() == Message.MessageType.SCS ||
                message.getMessageType() == Message.MessageType.FMP ||
                message.getMessageType() == Message.MessageType.FGT) {
            mItems.addItem(new SystemMessageItem(message));
        } else if (message.getMessageType() == Message.MessageType.REC) {
            removeRecommendGoodsMessage();
            mItems.addItem(new SystemMessageItem(message));
        } else {
            // Everything else becomes a bubble; adding one is what lets later appends only notify
            // the adapter.
            MessageItem messageItem = new MessageItem(message);
            mItems.addItem(messageItem);
            mIsLoadMessageItem = true;
        }

        // The count after adding is one more than the target's index in mItems;
        // loadMessagesFirstByMessageId selects that position.
        if (null != message.getId() && mMessageId == message.getId()) {
            mSelection = mItems.count();
        }

        // The mask keeps bits 1 to 3 of the status. Locally built outgoing messages carry status
        // 8, which passes through the mask unchanged, so they skip this branch; any other masked
        // value is written back as read and its pk is reported to the server.
        if ((message.getStatus() & Message.ALL_STATUS_MASK) != Message.READ_MASK) {
            MessageRepository.update(message.getMpk(), MessageRepository.convertMessageReadContentValues());
            pkList.add(Message.getPkByUserName(message.getMpk()));
        }

        checkShowMessageChargeSettingsDialog(message);
    }

    /**
     * Counts free patient texts in a row to decide when to suggest charge settings. It runs only
     * while the dialog flag is unset, a service message is in the session with a gift amount of 0,
     * and the follower is known not to charge, outside the service-account chat. Messages are
     * counted as they pass through fillingMessages, including history pages. Example: free, free,
     * doctor reply, then five free texts shows the dialog at the last one.
     */
    private void checkShowMessageChargeSettingsDialog(Message message) {
        if (!Preference.isFlag("DIALOG_MESSAGE_CHARGE_SETTINGS")) {
            if (null != MyApplication.getInstance().session.get("SESSION_SERVICE_MESSAGE")) {
                ServiceMessage msg = (ServiceMessage) MyApplication.getInstance().session.get("SESSION_SERVICE_MESSAGE");
                if (msg.getGiftAmount() == 0 && null != follower
                        && null != follower.getIsCharge()
                        && !follower.getIsCharge()
                        && mPatientId != MyApplication.getInstance().getKKHServicePK()) {
                    // The doctor's own text ends the run of free patient texts.
                    if (message.getMessageType() == Message.MessageType.TXT && messageIsMine(message.getFromUser())) {
                        freeTextMessageCount = 0;
                    } else if (message.getMessageType() == Message.MessageType.TXT && message.getFromUser().startsWith("pat")
                            && message.getToUser().startsWith("doc")) {
                        if (null != message.getMessageText() && message.getMessageText().getChargeAmount() > 0) {
                            freeTextMessageCount = 0;
                        } else {
                            freeTextMessageCount++;
                            if (freeTextMessageCount == 5) {
                                showMessageChargeSettingsDialog();
                                Preference.setFlag("DIALOG_MESSAGE_CHARGE_SETTINGS");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The positive button opens the patient's settings screen; the negative button only records an
     * analytics event.
     */
    private void showMessageChargeSettingsDialog() {
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.title_dialog_message_charge_settings));
        dialogFragment.setSupportCancel(true);
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.do_not_remind));
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.go_to_setting));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Chat_Alert_Special_Charge_Setting_Now");
                goToMessageChargeSettings();
            }
        });
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(myHandler.activity, "Chat_Alert_Special_Charge_Later");
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Posted to the list so the selection runs after the pending adapter change has been laid out;
     * skipped once the fragment has no view.
     */
    private void scrollMyListViewToBottom() {
        if (null != getView()) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mListView.getBottom());
                }
            });
        }
    }

    /**
     * Rereads the newest mMessageCount + messageCount messages so that messageCount new ones fit
     * without dropping older loaded ones, then sets mMessageCount to what was actually read.
     * Example: 40 loaded plus 3 new requests 43; if the store holds only 41, mMessageCount becomes
     * 41.
     */
    private void addMessages(int messageCount) {
        ConversationRepository.clearBadgeNum(mChatId, getActivity().getApplicationContext());
        List<Long> pkList = new ArrayList<Long>();

        List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, (mMessageCount + messageCount), 0);
        int currentMessageCount = messageList.size();

        mMessageCount = currentMessageCount;

        mItems.clear();
        lastMessage = null;
        boolean isNotifyDataSetChanged = mIsLoadMessageItem;
        for (int i = currentMessageCount - 1; i >= 0; i--) {
            Message message = messageList.get(i);
            fillingMessages(message, pkList);
        }

        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
        }

        if (isNotifyDataSetChanged) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Appends a single message at the end, counting it in mMessageCount so the next older page
     * starts at the right offset, then scrolls to it.
     */
    private void addMessage(Message message) {
        mMessageCount++;

        List<Long> pkList = new ArrayList<Long>();

        // Captured before filling, so the first bubble ever added attaches the adapter instead of
        // only notifying it.
        boolean isNotifyDataSetChanged = mIsLoadMessageItem;

        fillingMessages(message, pkList);

        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
        }

        if (isNotifyDataSetChanged) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Appends a server-sent notice after a send; it notifies the adapter but does not scroll.
     */
    private void addSystemMessages(Message message) {
        mMessageCount++;

        List<Long> pkList = new ArrayList<Long>();

        fillingMessages(message, pkList);

        if (!pkList.isEmpty()) {
            KKHHttpRepository.notifyMessageRead(pkList);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The response is used only for its length; addMessages then reads the rows back from
     * MessageRepository, widening the loaded window by that many.
     */
    private void getNewMessages() {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                if (json.optJSONArray("objects").length() > 0) {
                    addMessages(json.optJSONArray("objects").length());
                }
            }
        });
        agent.get();
    }

    /**
     * Asks the server for messages older than the earliest local pk in this chat, with the
     * category chosen by chat type. Both outcomes stop the refresh spinner and clear
     * isLoadingMessages.
     */
    private void loadMessageHistory() {
        long pk;
        if (isDoc) {
            pk = mDoctorId;
        } else {
            pk = mPatientId;
        }
        String category = isDoc ? CATEGORY_DOCTOR_TO_DOCTOR : CATEGORY_DOCTOR_TO_PATIENT;

        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mListView.stopRefresh();
                // Runs before meta is applied because loadMoreMessagesFromServer reads only while
                // pull-refresh is enabled; this order still shows the last page when has_next_page
                // turns out false. A reply without meta leaves pull-refresh as it was.
                loadMoreMessagesFromServer();
                JSONObject metaJson = json.optJSONObject("meta");
                if (null != metaJson) {
                    if (metaJson.optBoolean("has_next_page")) {
                        mListView.setPullRefreshEnable(true);
                    } else {
                        mListView.setPullRefreshEnable(false);
                    }
                }
                isLoadingMessages = false;
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                mListView.stopRefresh();
                isLoadingMessages = false;
            }
        });
        agent.setToUserPk(pk);
        // The earliest pk stored locally for this chat is passed as the before cursor.
        agent.setBeforePk(MessageRepository.getEarliestMessagePk(mChatId));
        agent.setCategory(category);
        agent.getHistoryMsg();
    }

    /**
     * Sets the input bar parts for one panel state. Patient chats switch between text, voice,
     * emoji and the more panel; doctor chats only handle focus, the keyboard, the face view and
     * its icons, and VOICE and MORE do nothing there. In patient chats every state but MORE closes
     * the more panel and clears mIsOpenMore.
     */
    private void setupBottomPanel(BottomPanelType bottomPanel) {

        // DEFAULT hides the send button in patient chats even when text is present; onPause
        // applies this state.
        if (bottomPanel == BottomPanelType.DEFAULT) {
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
                    mPostEditText.getWindowToken(), 0);
            if (!isDoc) {
                mInput_rec.setVisibility(View.VISIBLE);
                mInput_keyboard.setVisibility(View.GONE);
                mPostEditText.setVisibility(View.VISIBLE);
                mSpeakBtn.setVisibility(View.GONE);
                mBtnSend.setVisibility(View.GONE);
                input_attach_layout.setVisibility(View.VISIBLE);
                mIsOpenMore = false;
                showMoreFragment(MoreType.HIDE);
            }

            mFaceView.setVisibility(View.GONE);
        } else if (bottomPanel == BottomPanelType.VOICE) {
            if (!isDoc) {
                SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
                        mPostEditText.getWindowToken(), 0);
                mInput_rec.setVisibility(View.GONE);
                mInput_keyboard.setVisibility(View.VISIBLE);
                mPostEditText.setVisibility(View.GONE);
                mSpeakBtn.setVisibility(View.VISIBLE);
                mBtnSend.setVisibility(View.GONE);
                input_attach_layout.setVisibility(View.VISIBLE);
                mIsOpenMore = false;
                showMoreFragment(MoreType.HIDE);

                mFaceView.setVisibility(View.GONE);
                mFaceModeImg.setVisibility(View.VISIBLE);
                mTypeModeImg.setVisibility(View.GONE);
            }
        } else if (bottomPanel == BottomPanelType.INPUT_KEYBOARD) {
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            mFaceView.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);

            if (!isDoc) {
                mPostEditText.setVisibility(View.VISIBLE);
                mSpeakBtn.setVisibility(View.GONE);
                mInput_rec.setVisibility(View.VISIBLE);
                mInput_keyboard.setVisibility(View.GONE);
                mIsOpenMore = false;
                showMoreFragment(MoreType.HIDE);

                if (hasText) {
                    input_attach_layout.setVisibility(View.GONE);
                    mBtnSend.setVisibility(View.VISIBLE);
                } else {
                    input_attach_layout.setVisibility(View.VISIBLE);
                    mBtnSend.setVisibility(View.GONE);
                }
            }
        } else if (bottomPanel == BottomPanelType.FACE_MODE) {
            if (!isDoc) {
                mInput_rec.setVisibility(View.VISIBLE);
                mInput_keyboard.setVisibility(View.GONE);
                mPostEditText.setVisibility(View.VISIBLE);
                mSpeakBtn.setVisibility(View.GONE);
                showMoreFragment(MoreType.HIDE);
                mIsOpenMore = false;
            }

            KeyboardHideManager.hideSoftInput(getActivity());
            mFaceModeImg.setVisibility(View.GONE);
            mTypeModeImg.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.VISIBLE);
        } else if (bottomPanel == BottomPanelType.TYPE_MODE) {
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            mFaceView.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);

            if (!isDoc) {
                mPostEditText.setVisibility(View.VISIBLE);
                mSpeakBtn.setVisibility(View.GONE);
                mInput_rec.setVisibility(View.VISIBLE);
                mInput_keyboard.setVisibility(View.GONE);
                mIsOpenMore = false;
                showMoreFragment(MoreType.HIDE);

                if (hasText) {
                    input_attach_layout.setVisibility(View.GONE);
                    mBtnSend.setVisibility(View.VISIBLE);
                } else {
                    input_attach_layout.setVisibility(View.VISIBLE);
                    mBtnSend.setVisibility(View.GONE);
                }
            }
        } else if (bottomPanel == BottomPanelType.MORE) {
            if (!isDoc) {
                mFaceModeImg.setVisibility(View.VISIBLE);
                mTypeModeImg.setVisibility(View.GONE);
                KeyboardHideManager.hideSoftInput(getActivity());
                mInput_rec.setVisibility(View.VISIBLE);
                mInput_keyboard.setVisibility(View.GONE);
                mPostEditText.setVisibility(View.VISIBLE);
                mSpeakBtn.setVisibility(View.GONE);
                showMoreFragment(MoreType.EXCHANGE);
                mFaceView.setVisibility(View.GONE);
                mIsOpenMore = !mIsOpenMore;
                if (!mIsOpenMore) {
                    mPostEditText.requestFocus();
                    KeyboardHideManager.showKeyboard(mPostEditText);
                }
            }
        }
    }

    /**
     * Routes clicks on the action bar and input bar buttons; the more panel, voice and emoji
     * switches all go through setupBottomPanel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                SystemServiceUtil.hideKeyBoard(mPostEditText.getWindowToken());
                getActivity().finish();
                break;
            // Pins or unpins the conversation from the follower's current isTop, then flips the
            // local flag, so the stored state, the label and the flag change together.
            case R.id.right:
                if (follower.getIsTop()) {
                    ConversationRepository.setTop(mChatId, false);
                    mRightView.setText(R.string.top);
                } else {
                    ConversationRepository.setTop(mChatId, true);
                    mRightView.setText(R.string.top_cancel);
                }

                follower.setIsTop(follower.getIsTop() ? false : true);

                MobclickAgent.onEvent(myHandler.activity, "Chat_Patient_Set_Top_Click");
                break;
            case R.id.avatar_img:
                Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
                intent.putExtra("PATIENT_PK", mPatientId);
                startActivity(intent);
                break;
            case R.id.input_rec:
                MobclickAgent.onEvent(myHandler.activity, "Chat_Voice_Button_Select");

                setupBottomPanel(BottomPanelType.VOICE);
                break;
            case R.id.input_keyboard:
                MobclickAgent.onEvent(myHandler.activity, "Chat_Input_Button_Select");
                setupBottomPanel(BottomPanelType.INPUT_KEYBOARD);
                break;
            case R.id.type_mode:
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                break;
            case R.id.face_mode:
                setupBottomPanel(BottomPanelType.FACE_MODE);
                break;
            case R.id.input_attach_layout:
                setupBottomPanel(BottomPanelType.MORE);
                break;
            // The TextWatcher disables this button for blank text, so composeTextMessage does not
            // check for empty input itself.
            case R.id.btnSend:
                MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
                composeTextMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Uploads a message that is already saved and shown. position is the message's index in mItems
     * for a first send and 0 for a resend, where isReload is true and the list is rebuilt instead.
     * Pictures and voice go as a file upload; all other types go as a plain POST with
     * type-specific fields.
     */
    private void postSendMessage(final Message message, final int position, final boolean isReload) {
        // Any send by the doctor ends the run of free patient texts counted for the
        // charge-settings dialog.
        freeTextMessageCount = 0;
        KKHVolleyClient client = KKHVolleyClient.newConnection(
                String.format("doctors/%d/add_message/", DoctorProfile.getPK())
        );

        client.addParameter("type", message.getMessageType().name());
        client.addParameter("to_user", message.getToUser());

        UploadFile uploadFile = null;

        // Pictures are uploaded under a generated file name; voice clips as AMR, with their length
        // in seconds as an extra field.
        if (Message.MessageType.PIC == message.getMessageType()) {
            uploadFile = new UploadFile(message.getPic().getPicUrl());
            uploadFile.setFileName(FileUtil.createFileName("message"));
        } else if (Message.MessageType.VOE == message.getMessageType()) {
            uploadFile = new UploadFile(message.getVoice().getVoicePath());
            uploadFile.setFileName(FileUtil.createFileName("voice", "amr"));
            uploadFile.setMime("amr/*");
            client.addParameter("length", message.getVoice().getVoiceLength());
        } else if (Message.MessageType.TXT == message.getMessageType()) {
            client.addParameter("text", message.getText());

        } else if (Message.MessageType.GFT == message.getMessageType()) {
            client.addParameter("amount", message.getGift().getGiftAmount());
            client.addParameter("gift_id", 1);

        } else if (Message.MessageType.ART == message.getMessageType()) {
            client.addParameter("broadcast_pk", message.getArticle().getPK());
        }

        if (Message.MessageType.PIC != message.getMessageType()
                && Message.MessageType.VOE != message.getMessageType()) {
            client.doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    // The server's mpk and ts replace the local values before updateMessage stores
                    // the row.
                    message.setStatus(Message.READ_MASK);
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));
                    updateMessage(true, message, position, isReload);

                    // A system notice returned with the send is appended after the message.
                    JSONObject systemMessageObj = json.optJSONObject("system_message");
                    if (null != systemMessageObj) {
                        Message systemMessage = new Message(systemMessageObj);
                        addSystemMessages(systemMessage);
                    }

                    showAnimationWhenGetApple(json.optBoolean("gifts_received"), json.optInt("gifts_amount"));
                    if (Message.MessageType.TXT != message.getMessageType() && Message.MessageType.GFT == message.getMessageType()) {
                        postGFTSuccess(json, message, position, isReload);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    // Failure marks the row with the fed_0 mpk, which makes MessageItem show the
                    // resend button; gifts may also get a dialog, and any user message is toasted.
                    sendMessageFailed(message, position, isReload);

                    if (Message.MessageType.GFT == message.getMessageType()) {
                        postGFTFailed(errorCode, errorMsgToUser, message, position, isReload);
                    }

                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                    }
                }
            });
        } else {
            // Uploads keep the status set when the message was built locally; only mpk and ts
            // change.
            client.doUploadFile(new KKHIOAgent() {

                @Override
                public void success(JSONObject json) {
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));
                    updateMessage(true, message, position, isReload);

                    JSONObject systemMessageObj = json.optJSONObject("system_message");
                    if (null != systemMessageObj) {
                        Message systemMessage = new Message(systemMessageObj);
                        addSystemMessages(systemMessage);
                    }
                    showAnimationWhenGetApple(json.optBoolean("gifts_received"), json.optInt("gifts_amount"));

                    // After a picture send, successful or not, the input bar goes back to the
                    // attach button.
                    if (Message.MessageType.PIC == message.getMessageType()) {
                        mBtnSend.setVisibility(View.GONE);
                        input_attach_layout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    sendMessageFailed(message, position, isReload);

                    if (Message.MessageType.PIC == message.getMessageType()) {
                        mBtnSend.setVisibility(View.GONE);
                        input_attach_layout.setVisibility(View.VISIBLE);
                    }

                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                    }
                }
            }, uploadFile);
        }

    }

    /**
     * Sends a gift through the send_to_support endpoint instead of add_message; the reply's
     * message_pk object supplies the new pk, timestamp and balance. Used for new gifts and for
     * resending failed ones.
     */
    private void postAddGift(final Message message, final int position, final boolean isReload) {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/gifts/send_to_support/",
                        DoctorProfile.getPK())
        ).addParameter("gift_pk", 1)
                .addParameter("amount", message.getGift().getGiftAmount())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject resultMessage = json.optJSONObject("message_pk");
                        message.setStatus(Message.READ_MASK);
                        // The stored mpk is rebuilt from the msg pk type and the returned pk
                        // through Message.combinationChatId.
                        message.setMpk(Message.combinationChatId(Message.PkType.msg.name(), resultMessage.optLong("pk")));
                        message.setTs(resultMessage.optLong("ts"));
                        updateMessage(true, message, position, isReload);
                        postGFTSuccess(resultMessage, message, position, isReload);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        sendMessageFailed(message, position, isReload);
                        postGFTFailed(errorCode, errorMsgToUser, message, position, isReload);
                        if (StringUtil.isNotBlank(errorMsgToUser)) {
                            ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                        }
                    }
                });
    }

    /**
     * Writes the returned account balance into the doctor profile as an int and into preferences
     * as the raw string.
     */
    private void postGFTSuccess(JSONObject json, final Message message, final int position, final boolean isReload) {
        String accountBalance = json.optString("account_balance");
        DoctorProfile.getInstance().setGiftBalance(Integer.parseInt(accountBalance));
        Preference.putString("PREFERENCE_MY_APPLE_COUNT", accountBalance);
    }

    /**
     * Only error code 4001 with a non-blank user message gets a dialog with a single acknowledge
     * button; other failures rely on the caller's toast.
     */
    private void postGFTFailed(int errorCode, String errorMsgToUser, final Message message, final int position, final boolean isReload) {
        if (StringUtil.isNotBlank(errorMsgToUser)) {
            if (4001 == errorCode) {
                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                dialogFragment.setSupportCancel(true);
                dialogFragment.setMessage(errorMsgToUser);
                dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                MyHandlerManager.showDialog(myHandler, dialogFragment);
            }
        }
    }

    /**
     * fed_0 is the sentinel mpk checked in MessageItem.prepareView; updateMessage saves it to the
     * store too, so the failed state survives reloads.
     */
    private void sendMessageFailed(final Message message, final int position, final boolean isReload) {
        message.setMpk("fed_0");
        updateMessage(false, message, position, isReload);
    }

    /**
     * Fetches the full article when a card has no article URL, then opens the detail screen; on
     * failure only the base handler runs.
     */
    private void getArticleDetail(long pk) {
        KKHVolleyClient.newConnection(
                String.format("articles/%d/", pk)
        ).addParameter("utype", "PAT")
                .addParameter("uid", DoctorProfile.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        Article article = new Article(json.optJSONObject("article"));
                        goToArticleDetailActivity(article);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    /**
     * Stores the recommendation messages and marks each as read by mpk, then rebuilds the list
     * with isReload so the adapter is only notified. A missing or empty objects array changes
     * nothing.
     */
    private void getDoctorRecommendGoods() {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/followers/%d/recommendations/", DoctorProfile.getPK(), mPatientId)
        ).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                JSONArray messages = json.optJSONArray("objects");
                if (null != messages && messages.length() > 0) {
                    MessageRepository.saveMessages(messages, true, false);
                    for (int i = 0; i < messages.length(); i++) {
                        MessageRepository.setRead(messages.optJSONObject(i).optString("mpk"));
                    }
                    loadMessagesFirst(MessageRepository.getPageSizeByChatId(mChatId), true);
                }
            }
        });
    }

    // Visit template event
    private void saveVisitTemplateToLocalDB(String mPk, long pk, String title) {
        // Builds an IPL row for a visit template already identified by mPk, stores it and appends
        // it; nothing is sent to the server here. The data JSON holds the template pk, title and
        // an empty url, and ts is in seconds since the epoch.
        Message message = new Message();
        message.setText("[随访模板]");
        message.setMpk(mPk);
        message.setMessageType(Message.MessageType.IPL);
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
        message.setTemplatePk(pk);
        message.setTemplateTitle(title);
        Date date = new Date();
        message.setTs(date.getTime() / 1000);
        JSONObject obj = new JSONObject();
        try {
            obj.put("pk", pk);
            obj.put("title", title);
            obj.put("url", "");
        } catch (JSONException e) {
        }
        message.setData(obj.toString());
        message.setId(MessageRepository.saveMessage(message));
        addMessage(message);
    }

    /**
     * Builds a gift row from amount, stores and appends it, then sends it through postAddGift with
     * the index of the row just appended, mItems.count() − 1.
     */
    private void saveGiftToLocalDB(int amount) {
        Message message = new Message();
        message.setText(ResUtil.getStringRes(R.string.conversation_gift_desc));
        message.setMessageType(Message.MessageType.GFT);
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
        Date date = new Date();
        message.setTs(date.getTime() / 1000);
        JSONObject obj = new JSONObject();
        try {
            obj.put("gift_amount", amount);
        } catch (JSONException e) {
        }
        message.setData(obj.toString());
        message.setGift(new Gift(obj));
        message.setId(MessageRepository.saveMessage(message));
        addMessage(message);
        postAddGift(message, mItems.count() - 1, false);
    }

    // article event
    private void saveArticleMessage(JSONObject obj) {
        // Stores the article JSON both as raw data and as an Article, appends the row and sends it
        // with add_message.
        Message message = new Message();
        message.setText(ResUtil.getStringRes(R.string.conversation_article_desc));
        message.setMessageType(Message.MessageType.ART);
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
        Date date = new Date();
        message.setTs(date.getTime() / 1000);
        message.setData(obj.toString());
        message.setArticle(new Article(obj));
        message.setId(MessageRepository.saveMessage(message));
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
    }

    /**
     * Checks, behind a loading dialog, whether the patient can be transferred; available opens the
     * preview, otherwise the server's error_msg is shown in a dialog, and a blank message shows
     * nothing.
     */
    private void checkIsTransferAvailable() {
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/patient_transfer/check_available/", DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientId)
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        boolean isTransferAvailable = json.optBoolean("available");
                        if (isTransferAvailable) {
                            Intent intent = new Intent(myHandler.activity, TransferPatientPreviewActivity.class);
                            intent.putExtra("PATIENT_PK", mPatientId);
                            startActivity(intent);
                        } else {
                            String errorMsgToUser = json.optString("error_msg");
                            if (StringUtil.isNotBlank(errorMsgToUser)) {
                                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                                alert.setMessage(errorMsgToUser);
                                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                alert.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, alert);
                            }
                        }
                    }
                });
    }

    /**
     * Opens the free call screen with the follower's id, alias, phone number and picture.
     */
    private void goToCallFreeFragment() {
        MobclickAgent.onEvent(myHandler.activity, "Chat_Patient_Free_Call");
        Intent intent = new Intent(myHandler.activity, FreeCallActivity.class);
        intent.putExtra("PATIENT_PK", follower.getId());
        intent.putExtra("PATIENT_NAME", follower.getAlias());
        intent.putExtra("PATIENT_MOBILE", follower.getPhoneNum());
        intent.putExtra("PATIENT_PIC_URL", follower.getPicUrl());
        startActivity(intent);
    }

    /**
     * Caps a recording at 60 seconds with one tick per second. During the last ten seconds of a
     * live recording the volume and mic indicators give way to the remaining seconds: at 9400 ms
     * left the text shows 9. When time runs out the recording stops and is sent with length 60.
     */
    private void launchCountdown() {
        mCountDownTimer = new CountDownTimer(60000, 1000) { // adjust the milli seconds here
            public void onTick(long millisUntilFinished) {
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

            public void onFinish() {
                // flag goes back to 1 here, so the finger release that follows skips the flag == 2
                // branch in recordVoice and the clip is not sent twice.
                flag = 1;
                mCanMove = false;
                mIsSpeak = false;
                mIsCancel = false;

                mSpeakWarningFrag.setVisibility(View.GONE);

                stop();

                sendVoiceMessage(voiceName, 60);
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Creates the SoundMeter lazily, starts writing to name and starts volume polling. recordVoice
     * treats any exception from here as a blocked microphone.
     */
    private void start(String name) {
        if (null == soundMeter) {
            soundMeter = new SoundMeter();
        }
        soundMeter.start(name);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Requires start to have created soundMeter; it also ends the polling loop.
     */
    private void stop() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        soundMeter.stop();
    }

    /**
     * Maps the amplitude, truncated to an int, onto eight images: 0 and 1 get their own, 2 to 11
     * share one image per pair, and 12 or more, or any negative value, uses the last. Example: 5.7
     * becomes 5 and shows volumn4.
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
     * Stores a voice row whose path is the recorded file name and whose length is in seconds,
     * marked as already played, and returns it without appending it.
     */
    private Message saveVoiceToLocalDb(String voiceName, int totalTimes) {
        Message message = new Message();
        message.setMessageType(Message.MessageType.VOE);
        Date date = DateTimeUtil.getNowDate();
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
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
     * Saves, appends and posts in that order; the position passed is the appended row's index, so
     * appending must happen before posting.
     */
    public void sendVoiceMessage(String voiceName, int totalTimes) {
        Message message = saveVoiceToLocalDb(voiceName, totalTimes);
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
    }

    /**
     * Sends the field's text as it stands. Clearing the field afterwards fires the TextWatcher,
     * which also stores an empty draft.
     */
    private void composeTextMessage() {
        Message message = new Message();
        message.setText(mPostEditText.getText().toString());
        message.setMessageType(Message.MessageType.TXT);
        Date createTime = DateTimeUtil.getNowDate();
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
        message.setTs(createTime.getTime() / 1000);
        message.setId(MessageRepository.saveMessage(message));
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
        mPostEditText.setText("");
        mBtnSend.setEnabled(false);
        if (!isDoc) {
            mBtnSend.setVisibility(View.GONE);
            input_attach_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the send reply says gifts were received: sets the badge flag and posts a
     * badge event, hides the keyboard, shows the first-gift dialog once, and plays the coin
     * animation, hiding the image when it ends.
     */
    private void showAnimationWhenGetApple(boolean giftsReceived, int amount) {
        if (giftsReceived) {
            Preference.setFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT");
            eventBus.post(new UpdateBadgeDotEvent(3, true));
            SystemServiceUtil.getInputMethodManager().
                    hideSoftInputFromWindow(mPostEditText.getWindowToken(), 0);

            popFirstReceivedGift(amount);

            animCoinsImage.setVisibility(View.VISIBLE);
            SceneAnimation coinsAnim = new SceneAnimation(animCoinsImage, Gift.animCoinsDrawable, 100);
            coinsAnim.setAnimationListener(new SceneAnimation.AnimationListener() {
                @Override
                public void onAnimationStart() {
                }

                @Override
                public void onAnimationEnd() {
                    animCoinsImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat() {
                }
            });
        }
    }

    /**
     * Shown once, guarded by TAG_FIRST_RECEIVED_GIFT. The dialog is raised through a GlobalEvent
     * on the bus, and its body text is added only when the doctor is not in the white list.
     */
    private void popFirstReceivedGift(int amount) {
        if (!Preference.isFlag("TAG_FIRST_RECEIVED_GIFT")) {
            Preference.setFlag("TAG_FIRST_RECEIVED_GIFT");
            SystemServiceUtil.hideKeyBoard(mPostEditText.getWindowToken());
            Bundle data = new Bundle();
            data.putString("title", ResUtil.getStringRes(R.string.conversation_detail_gift_first_received_title));
            if (!DoctorProfile.getInstance().isInWhiteList()) {
                data.putString("message", ResUtil.getStringRes(R.string.conversation_detail_gift_first_received_message));
            }
            data.putInt("image_id", Gift.getGiftImageResource(amount));
            data.putString("positive_btn_txt", ResUtil.getStringRes(R.string.i_know));
            GlobalEvent globalEvent = new GlobalEvent("obtain_gift_dialog", data, true);
            eventBus.post(globalEvent);
        }
    }

    /**
     * The code treats position − 1 as the index in mItems, one row for the list header. Only voice
     * rows get the single item, id 1, whose label depends on the current earpiece flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Message message = null;
        if (mItems.getItem(position - 1).getData() instanceof Message) {
            message = (Message) mItems.getItem(position - 1).getData();
        }

        if (message != null && message.getMessageType() == Message.MessageType.VOE) {
            String mode;
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                mode = "使用扬声器模式";
            } else {
                mode = "使用听筒模式";
            }
            MenuItem item = menu.add(0, 1, 1, mode);
            item.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    /**
     * Item 1 flips the earpiece flag and applies the matching audio mode at once. Returning false
     * leaves the click unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Preference.clearFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Toast.makeText(getActivity(), "已切换成扬声器播放模式", Toast.LENGTH_SHORT).show();
                } else {
                    Preference.setFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    Toast.makeText(getActivity(), "已切换成听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        return false;
    }

    /**
     * Any RESULT_OK from the three detail screens rebuilds the list with the current row count;
     * that count includes date headers, so it covers at least every loaded message.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (Activity.RESULT_OK == resCode) {
            switch (reqCode) {
                case REQUEST_CODE_PRESCRIBE_DETAIL:
                    loadMessagesFirst(mItems.count(), false);
                    break;
                case REQUEST_CODE_APPOINT_DETAIL:
                    loadMessagesFirst(mItems.count(), false);
                    break;
                case REQUEST_CODE_CUSTOM_SERVICE_DETAIL:
                    loadMessagesFirst(mItems.count(), false);
                    break;
            }
        }
    }

    /**
     * Stores a picture row whose full and thumbnail paths are both the local file name, and
     * appends it. Only the image bounds are decoded, so the size is read without loading the
     * pixels; width and height are stored in dip for MessageItem to size the bubble.
     */
    private Message savePicToLocalDb(String fileName) {
        Message message = new Message();
        message.setText(ResUtil.getStringRes(R.string.conversation_pic_desc));
        message.setMessageType(Message.MessageType.PIC);
        Date date = DateTimeUtil.getNowDate();
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationDoctorType());
        message.setToUser(mChatId);
        message.setStatus(Message.READ_MASK);
        message.setTs(date.getTime() / 1000);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pic", fileName);
            jsonObject.put("pic_thumbnail", fileName);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(FileUtil.getDirPath() + fileName, bmOptions);
            jsonObject.put("width", DisplayUtil.px2dip(bmOptions.outWidth));
            jsonObject.put("height", DisplayUtil.px2dip(bmOptions.outHeight));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setPic(new Pic(jsonObject));
        message.setData(jsonObject.toString());
        message.setId(MessageRepository.saveMessage(message));
        addMessage(message);

        return message;
    }

    /**
     * savePicToLocalDb has already appended the row, so mItems.count() − 1 is its index.
     */
    public void sendPicMessage(String fileName) {
        Message message = savePicToLocalDb(fileName);
        postSendMessage(message, mItems.count() - 1, false);
    }

    /**
     * Saves the message in every case. A successful resend rebuilds the list; after a successful
     * first send the row already holds this same Message object, so nothing is notified here. A
     * failed first send puts the message back at position and redraws.
     */
    private void updateMessage(boolean isSuccess, Message message, int position, boolean isReload) {
        MessageRepository.saveMessage(message);
        if (isSuccess) {
            if (isReload) {
                loadMessagesFirst(mItems.count(), isReload);
            }
        } else {
            if (!isReload) {
                mItems.getItem(position).setData(message);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resends only when the recorded file can be opened and reports bytes available; otherwise a
     * failure toast. The resend rebuilds the list, so position 0 is not used to find the row.
     */
    public void reSendVoiceMessage(Message message) {
        FileInputStream fileInputStream = FileUtil.getFileInputStream(message.getVoice().getVoicePath());
        try {
            if (null != fileInputStream && fileInputStream.available() > 0) {
                postSendMessage(message, 0, true);
            } else {
                ToastUtil.showShort(getActivity(), R.string.send_voice_failure);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android M the record and storage permissions are requested on every touch event, and
     * recording proceeds in onGranted with that same event. Returning false leaves the button's
     * own touch handling in place.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (SystemServiceUtil.isGreaterThanLevelM()) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            recordVoice(v, event);
                        }

                        @Override
                        public void onDenied(String permission) {
                            //Toast the permission that has been denied
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });

        } else {
            recordVoice(v, event);
        }
        return false;
    }

    /**
     * Press-to-talk state machine on flag: DOWN starts a recording (1 to 2), MOVE updates the
     * overlay and the cancel state, UP finishes it (2 to 1). onTouch ignores the return value.
     */
    private boolean recordVoice(View v, MotionEvent event) {
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(getActivity(), "No SDCard", Toast.LENGTH_LONG).show();
        } else {
            int[] location = new int[2];
            mSpeakBtn.getLocationInWindow(location);
            // The button's top in window coordinates is the reference line for the cancel zone.
            final int mSpeak_Y = location[1];
            int height = SystemServiceUtil.getHeight();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new recording starts only when idle; further DOWN events during a recording
                // are ignored.
                if (flag == 1 && !mIsSpeak) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Voice_Button_Press");

                    try {
                        startVoiceT = new Date().getTime();
                        // The file name embeds the start time in ms, so each recording writes a
                        // new file.
                        voiceName = "Voice_" + startVoiceT + ".amr";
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
                    // flag 2 marks the recording as live for the release handler.
                    flag = 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && mCanMove) {
                // event.getY() is relative to the button, so the cancel test compares it against
                // the button's top minus the height from SystemServiceUtil.getHeight(); with a
                // height of 1920 and a top at 1800, cancel starts once y < −120.
                if (((int) event.getY() + height) < mSpeak_Y) {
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
                    // Back outside the cancel zone the cancel flag is cleared, so releasing sends
                    // the clip again.
                    mSpeakBtn.setSelected(true);
                    mIsCancel = false;

                    long currentT = new Date().getTime();
                    // The division truncates to whole seconds: 50 999 ms gives 50, which already
                    // switches to the time warning.
                    long elapsedSeconds = Math.round((currentT - startVoiceT)) / 1000;
                    int count = 50;
                    if (elapsedSeconds >= count) {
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
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mSpeakBtn.setSelected(false);
                mSpeakBtn.setText(R.string.speak_press);
                // Only a release that ends a live recording does more; a release after the
                // countdown already finished sees flag 1.
                if (flag == 2) {
                    flag = 1;
                    mCanMove = false;
                    mIsSpeak = false;

                    endVoiceT = new Date().getTime();
                    // Whole seconds, truncated: 999 ms gives 0 and 1500 ms gives 1.
                    mTotalTimes = Math.round((endVoiceT - startVoiceT) / 1000);

                    // Stops the 60-second cap before deciding, so it no longer fires for this
                    // clip.
                    mCountDownTimer.cancel();

                    // Clips under one whole second are discarded with a too-short notice that is
                    // hidden after 300 ms.
                    if (mTotalTimes < 1) {
                        mImage_recoding.setImageResource(R.drawable.noti_rectooshort);
                        mVolumn.setVisibility(View.GONE);
                        mTv_recoding.setBackgroundResource(0);
                        mTv_recoding.setText("说话时间太短");
                        stop();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSpeakWarningFrag.setVisibility(View.GONE);
                            }
                        }, mAnimDuration * 3);
                    } else {
                        mSpeakWarningFrag.setVisibility(View.GONE);
                        // Sending and stopping are both deferred by 300 ms; a cancelled recording
                        // is stopped at once and never sent.
                        if (!mIsCancel) {
                            mIsCancel = false;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stop();
                                    sendVoiceMessage(voiceName, mTotalTimes);
                                }
                            }, mAnimDuration * 3);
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
     * Puts the speak button and flags back to idle after a failed start; the overlay's other parts
     * are left as they were.
     */
    private void resetRecord() {
        mSpeakBtn.setSelected(false);
        mSpeakBtn.setText(R.string.speak_press);
        flag = 1;
        mCanMove = false;
        mIsSpeak = false;

        mVolumn.setVisibility(View.GONE);
    }

    /**
     * Decides what a tap on a voice bubble does. A first tap or a tap on the clip last played
     * plays it when nothing is playing, otherwise stops it, releases the player and restores the
     * icon. A tap on a different clip resets the previous clip's icon and plays the new one on the
     * same player, which playVoice resets.
     */
    private void initVoice(final ImageView imageView, final String voicePath, final boolean isMine) {
        if (null == mMediaPlayer) {
            mMediaPlayer = new MediaPlayer();
        }
        if (StringUtil.isBlank(mLastVoicePath) || voicePath.equals(mLastVoicePath)) {
            if (canPlaying) {
                mCurrentPlayingImage = imageView;
                mCurrentPlayingIsMine = isMine;
                playVoice(imageView, voicePath, isMine);
            } else {
                canPlaying = true;

                setMediaPlayerRelease();

                resetImageView(imageView, isMine);
            }
        } else {
            resetImageView(mCurrentPlayingImage, mCurrentPlayingIsMine);
            mCurrentPlayingIsMine = isMine;
            mCurrentPlayingImage = imageView;
            playVoice(imageView, voicePath, isMine);
        }
    }

    /**
     * Plays the clip from the local file derived from its voice path, with prepare() run
     * synchronously before start. canPlaying turns false before anything can fail, and an
     * IOException shows a damaged-file toast. The completion listener restores the flag and icon
     * and releases the player.
     */
    private void playVoice(final ImageView imageView, final String voicePath, final boolean isMine) {
        try {
            canPlaying = false;

            mLastVoicePath = voicePath;

            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(FileUtil.getLocalFilePath(FileUtil.getAudioFileName(voicePath)));
            mMediaPlayer.setVolume(1.0F, 1.0F);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            setVoiceAnimation(imageView, isMine);
        } catch (IOException e) {
            MLog.e(e);
            ToastUtil.showShort(getActivity(), "文件已损坏");
        }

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
     * Restores the static voice icon for the sender's side.
     */
    public static void resetImageView(final ImageView imageView, final boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.recorded_s);
        } else {
            imageView.setImageResource(R.drawable.recorded_r);
        }
    }

    /**
     * Expects the listening drawables to be AnimationDrawable and starts their frame animation on
     * the view.
     */
    public static void setVoiceAnimation(final ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.voice_listening_s);
        } else {
            imageView.setImageResource(R.drawable.voice_listening_r);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }

    // send free message to patient
    private void givePatientFreeMessage(final SystemMessageItem item) {
        // Grants the patient free messages from an FMP notice. On success the reply becomes a
        // stored message, the tapped notice leaves both mItems and the store, and the new message
        // is appended; mIsLoadMessageItem is forced true first so addMessage only notifies the
        // adapter.
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/message_charge/free_message_count/", DoctorProfile.getPK())
        ).addParameter("patient_pk", mPatientId)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        Message message = new Message(json);
                        MessageRepository.insertOrUpdate(message);
                        mItems.removeItem(item);

                        MessageRepository.deleteMessageWithId(item.getData().getId());
                        mIsLoadMessageItem = true;
                        addMessage(message);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        ToastUtil.showShort((StringUtil.isBlank(errorMsgToUser) ? "未能赠送成功,请再次赠送试试" : errorMsgToUser));
                    }
                });
    }

    private void goToMessageChargeSettings() {
        Intent intent = new Intent(myHandler.activity, PatientSettingsActivity.class);
        intent.putExtra("PATIENT_PK", mPatientId);
        startActivity(intent);
    }

    /**
     * True only for a doc user whose pk matches the signed-in doctor's; patient senders and other
     * doctors never count as mine.
     */
    private boolean messageIsMine(String fromUser) {
        boolean isMine = false;
        if (Message.UserType.doc.name().equals(Message.getTypeByUserName(fromUser))) {
            if (DoctorProfile.getPK() == Message.getPkByUserName(fromUser)) {
                isMine = true;
            }
        }
        return isMine;
    }

    /**
     * Copies the article into a non-draft Broadcast of type ART, including the first picture when
     * there is one, and opens the broadcast detail screen.
     */
    private void goToArticleDetailActivity(Article article) {
        Intent intent = new Intent(getActivity(), BroadcastArticleDetailActivity.class);
        Broadcast broadcast = new Broadcast();
        broadcast.setPk(article.getPK());
        broadcast.setTitle(article.getTitle());
        broadcast.setContent(article.getSummary());
        broadcast.setType(Message.MessageType.ART.name());
        if (StringUtil.isNotBlank(article.getPics()) && !article.getPics().isEmpty()) {
            broadcast.setPicUrl(article.getPics().get(0));
        }
        broadcast.setIsDraft(false);
        broadcast.setArticleUrl(article.getArticleUrl());
        broadcast.setSourceUrl(article.getSourceUrl());
        intent.putExtra("PARAMS_BROADCAST", broadcast);
        startActivity(intent);
    }

    /**
     * Zero-pads month and day: month 3 and day 14 give "03.14".
     */
    private String getDate(Appoint appoint) {
        String month;
        String day;

        if (appoint.getMonth() < 10) {
            month = "0" + appoint.getMonth();
        } else {
            month = String.valueOf(appoint.getMonth());
        }

        if (appoint.getDay() < 10) {
            day = "0" + appoint.getDay();
        } else {
            day = String.valueOf(appoint.getDay());
        }

        return month + "." + day;
    }

    /**
     * With no local file for fileName, the thumbnail URL is used, or the full URL when the
     * thumbnail is null; with a local file present the full URL is used.
     */
    private String selectPic(String fileName, String picThumbnail, String pic) {
        String mPic = "";
        File file = new File(FileUtil.getLocalFilePath(fileName));
        if (!file.exists()) {
            mPic = picThumbnail;
            if (mPic == null) {
                mPic = pic;
            }
        } else {
            mPic = pic;
        }

        return mPic;
    }

    /**
     * Two-item dialog: the first copies the view's text to the clipboard as plain text, the second
     * only shows a toast.
     */
    public void showMenu(final TextView textView) {
        CenterMenuDialog menuDialog = new CenterMenuDialog(getActivity());

        Menu menu1 = new Menu.Builder().setCaption("复制").setMenuCommand(new MenuCommand() {
            @Override
            public void onClick() {
                android.content.ClipboardManager myClipboard = (android.content.ClipboardManager)
                        SystemServiceUtil.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip =
                        ClipData.newPlainText("content",
                                textView.getText());
                myClipboard.setPrimaryClip(myClip);

                Toast.makeText(getActivity(), "内容已经复制", Toast.LENGTH_SHORT).show();
            }
        }).build();
        menuDialog.addMenu(menu1);


        Menu menu2 = new Menu.Builder().setCaption("取消").setMenuCommand(new MenuCommand() {
            @Override
            public void onClick() {
                Toast.makeText(getActivity(), "已经取消", Toast.LENGTH_SHORT).show();
            }
        }).build();
        menuDialog.addMenu(menu2);

        menuDialog.show();
    }

    /**
     * A non-blank template is placed into the input, after a space when text is already there,
     * with the cursor at the end; the edit is posted to the field's queue. Without a template the
     * event is a refresh request and getNewMessages runs.
     */
    public void onEvent(final UpdateConversationDetailEvent updateConversationDetailEvent) {
        if (StringUtil.isNotBlank(updateConversationDetailEvent.mTemplate)) {
            mPostEditText.post(new Runnable() {
                @Override
                public void run() {
                    String text = mPostEditText.getText().toString();
                    if (StringUtil.isBlank(text)) {
                        text = updateConversationDetailEvent.mTemplate;
                        mPostEditText.setText(text);
                    } else {
                        text = String.format("%s %s", text, updateConversationDetailEvent.mTemplate);
                        mPostEditText.setText(text);
                    }
                    mPostEditText.setSelection(text.length());
                    ConversationRepository.update(mChatId,
                            ConversationRepository.updateDraftTextContentValues(updateConversationDetailEvent.mTemplate));
                }
            });
        } else {
            getNewMessages();
        }
    }

    /**
     * GFT and ART build one message each; anything else, including a null type, sends every chosen
     * image as its own picture message.
     */
    public void onEvent(SendMessagesEvent sendMessagesEvent) {
        if (null != sendMessagesEvent.getSendMessageType() && sendMessagesEvent.getSendMessageType() == sendMessageType.GFT) {
            saveGiftToLocalDB(sendMessagesEvent.getGiftAmount());
        } else if (null != sendMessagesEvent.getSendMessageType() && sendMessagesEvent.getSendMessageType() == sendMessageType.ART) {
            saveArticleMessage(sendMessagesEvent.getJsonObject());
        } else {
            for (String picPath : sendMessagesEvent.getChoiceImages()) {
                sendPicMessage(picPath);
            }
        }
    }

    public void onEvent(HiddenChatMoreEvent hiddenChatMoreEvent) {
        showMoreFragment(MoreType.HIDE);
    }

    /**
     * Backspace applies only when the field has non-blank text; face_type inserts the emoji, and
     * send_type only records an analytics event.
     */
    public void onEvent(FaceViewEvent faceViewEvent) {
        if (faceViewEvent.getType().equals("delete_type")) {
            String text = mPostEditText.getText().toString();
            if (StringUtil.isNotBlank(text)) {
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Chat_Emoticon_Delete");
                FacesView.backspace(mPostEditText);
            }
        } else if (faceViewEvent.getType().equals("face_type")) {
            MobclickAgent.onEvent(getActivity(), "Chat_Emoticon_Click");
            FacesView.input(mPostEditText, faceViewEvent.getEmojicon());
        } else if (faceViewEvent.getType().equals("send_type")) {
            MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
        }
    }

    /**
     * Appends recognised speech to the current text and moves the cursor to the end.
     */
    public void onEvent(final VoiceInputEvent voiceInputEvent) {
        mPostEditText.setText(mPostEditText.getText() + voiceInputEvent.getContent());
        mPostEditText.setSelection(mPostEditText.getText().length());
    }

    /**
     * Empties the input, which also stores an empty draft through the TextWatcher.
     */
    public void onEvent(VoiceInputClearEvent voiceInputClearEvent) {
        mPostEditText.setText("");
    }

    /**
     * Refreshes the patient profile and action bar; no row is added to the list here.
     */
    public void onEvent(SendVisitTemplateEvent sendVisitTemplateEvent) {
        getPatientDetail();
    }

    /**
     * Returns to the keyboard panel and places the cursor at the end once voice input finishes.
     */
    public void onEvent(VoiceInputFinishedEvent voiceInputFinishedEvent) {
        setupBottomPanel(BottomPanelType.INPUT_KEYBOARD);
        mPostEditText.requestFocus();
        mPostEditText.setSelection(mPostEditText.getText().length());
    }

    /**
     * Badge on the more button; bound in initViews and updated by HideBadgeDot4AddCommodityEvent.
     */
    View mBadgeDot4AddMore;

    /**
     * Reapplies the initViews rule: hidden once the commodity flag is set, otherwise shown except
     * in the service-account chat.
     */
    public void onEvent(HideBadgeDot4AddCommodityEvent hideBadgeDot4CommodityEvent) {
        if (Preference.isFlag("badge_dot_4_commodity")) {
            mBadgeDot4AddMore.setVisibility(View.GONE);
        } else {
            if (mPatientId != MyApplication.getInstance().getKKHServicePK()) {
                mBadgeDot4AddMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-interactive row for date headers, notices, gift results, transfers and the
     * recommendation block; its TXT case is how the headers made by fillingMessages are drawn.
     */
    class SystemMessageItem extends GenericListItem<Message> {

        static final int LAYOUT = R.layout.conversation_msg_system_cell;

        public SystemMessageItem(Message data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        /**
         * Caches the view lookups; storing itself as the view tag lets recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            View transferLayout;
            View transferInnerLayout;
            TextView transferTextShow;
            TextView transferTagShow;
            TextView transferNoteMessageShow;

            View giftLayout;
            ImageView giftImage;
            TextView giftTextShow;

            TextView textShow;
            View systemLayout;
            TextView sysTextShow;

            View recommendGoodsView;
            LinearLayout recommendGoodsContainerLayout;

            ViewHolder(View view) {
                transferLayout = view.findViewById(R.id.transfer_layout);
                transferInnerLayout = view.findViewById(R.id.transfer_inner_layout);
                transferTextShow = (TextView) view.findViewById(R.id.transfer_text_show);
                transferTagShow = (TextView) view.findViewById(R.id.transfer_tag_show);
                transferNoteMessageShow = (TextView) view.findViewById(R.id.transfer_note_message_show);

                giftLayout = view.findViewById(R.id.gift_layout);
                giftImage = (ImageView) view.findViewById(R.id.gift_image);
                giftTextShow = (TextView) view.findViewById(R.id.gift_text_show);

                textShow = (TextView) view.findViewById(R.id.text_show);
                systemLayout = view.findViewById(R.id.system_layout);
                sysTextShow = (TextView) view.findViewById(R.id.sys_text_show);

                recommendGoodsView = view.findViewById(R.id.recommend_goods_layout);
                recommendGoodsContainerLayout = (LinearLayout) view.findViewById(R.id.recommend_goods_container_layout);

                view.setTag(this);
            }
        }

        /**
         * Every section is hidden and the notice click cleared first, because recycled views may
         * carry another row's state; only the section for this message type is then shown.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final Message message = getData();
            ViewHolder holder;
            // A view tagged with MessageItem's holder fails this instanceof test and gets a fresh
            // holder of this class.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            holder.transferLayout.setVisibility(View.GONE);
            holder.giftLayout.setVisibility(View.GONE);
            holder.textShow.setVisibility(View.GONE);
            holder.transferTagShow.setVisibility(View.GONE);
            holder.transferNoteMessageShow.setVisibility(View.GONE);
            holder.systemLayout.setVisibility(View.GONE);
            holder.systemLayout.setOnClickListener(null);
            holder.recommendGoodsView.setVisibility(View.GONE);

            if (message.getMessageType() == Message.MessageType.TXT) {
                holder.textShow.setVisibility(View.VISIBLE);
                holder.textShow.setText(message.getText());
            } else if (message.getMessageType() == Message.MessageType.SYS) {
                holder.systemLayout.setVisibility(View.VISIBLE);
                holder.sysTextShow.setText(message.getText());
            } else if (message.getMessageType() == Message.MessageType.GFT) {
                // A gift without gift data shows nothing.
                if (null != message.getGift()) {
                    holder.giftLayout.setVisibility(View.VISIBLE);
                    if (Gift.GiftType.RECEIVED.getStatus().equals(message.getGift().getStatus())) {
                        holder.giftImage.setImageResource(R.drawable.gifts_get);
                    } else if (Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus())) {
                        holder.giftImage.setImageResource(R.drawable.gifts_lose);
                    }
                    holder.giftTextShow.setText(message.getGift().getSystemMessageContent());
                }
            } else if (message.getMessageType() == Message.MessageType.FGT) {
                holder.giftLayout.setVisibility(View.VISIBLE);
                holder.giftTextShow.setText(message.getText());
            } else if (message.getMessageType() == Message.MessageType.TSF) {
                holder.transferLayout.setVisibility(View.VISIBLE);
                if (null != message.getTransferMessage()) {
                    holder.transferTextShow.setText(message.getText());
                    if (StringUtil.isNotBlank(message.getTransferMessage().getTagShow())) {
                        holder.transferTagShow.setVisibility(View.VISIBLE);
                        holder.transferTagShow.setText(message.getTransferMessage().getTagShow());
                    }
                    if (StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
                        holder.transferNoteMessageShow.setVisibility(View.VISIBLE);
                        holder.transferNoteMessageShow.setText(message.getTransferMessage().getNoteMessage());
                    }
                    // A transfer with a tag or a note gets a taller, shaded inner area.
                    if (StringUtil.isNotBlank(message.getTransferMessage().getTagShow()) ||
                            StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
                        holder.transferInnerLayout.setMinimumHeight(DisplayUtil.dip2px(35));
                        holder.transferInnerLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_dee0df));
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.SCS) {
                // Tapping the highlighted notice opens the charge settings screen.
                holder.systemLayout.setVisibility(View.VISIBLE);
                StringUtil.highLight(holder.sysTextShow, ResUtil.getStringRes(R.string.tips_special_charge_settings), ResUtil.getStringRes(R.string.tips_special_charge_settings_high_light));
                holder.systemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(myHandler.activity, "Chat_SystemMsg_Special_Charge_Clicked");
                        goToMessageChargeSettings();
                    }
                });
            } else if (message.getMessageType() == Message.MessageType.FMP) {
                // Tapping this notice grants free messages and replaces the row through
                // givePatientFreeMessage.
                holder.systemLayout.setVisibility(View.VISIBLE);
                StringUtil.highLight(holder.sysTextShow, ResUtil.getStringRes(R.string.tips_free_message_present), ResUtil.getStringRes(R.string.tips_free_message_present_high_light));
                holder.systemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(myHandler.activity, "Chat_SystemMsg_Add_Three_More");
                        givePatientFreeMessage(SystemMessageItem.this);
                    }
                });
            } else if (message.getMessageType() == Message.MessageType.REC) {
                // The recommendation list is read from the store on every bind, not from this
                // message. More than three entries are collapsible: collapsed shows 3 plus an
                // expand row, expanded shows up to 10 plus a close row, so 7 entries show 3 or 7
                // and 14 show 3 or 10. Three or fewer are shown in full without a toggle.
                final List<Message> recommendMessages = MessageRepository.getRecommendMessage(mChatId);
                if (null != recommendMessages && recommendMessages.size() > 0) {
                    holder.recommendGoodsView.setVisibility(View.VISIBLE);
                    holder.recommendGoodsContainerLayout.removeAllViews();

                    if (recommendMessages.size() > 3) {
                        int len = 0;
                        if (message.isExpand()) {
                            if (recommendMessages.size() <= 10) {
                                len = recommendMessages.size();
                            } else {
                                len = 10;
                            }
                        } else {
                            len = 3;
                        }

                        for (int i = 0; i < len; i++) {
                            final Message m = recommendMessages.get(i);
                            View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_4_recommend_goods_message_container, null);
                            ImageView remPicImg = (ImageView) v.findViewById(R.id.rem_pic_img);
                            TextView remTitleView = (TextView) v.findViewById(R.id.rem_title_tv);
                            TextView remDescView = (TextView) v.findViewById(R.id.rem_desc_tv);
                            View expandLayout = v.findViewById(R.id.expand_layout);
                            View closeLayout = v.findViewById(R.id.close_layout);
                            v.findViewById(R.id.item_layout).setVisibility(View.VISIBLE);
                            expandLayout.setVisibility(View.GONE);
                            closeLayout.setVisibility(View.GONE);
                            ImageManager.imageLoader(m.getRecommendImgUrl(), remPicImg);
                            remTitleView.setText(m.getRecommendTitle());
                            remDescView.setText(m.getRecommendDesc());
                            holder.recommendGoodsContainerLayout.addView(v);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MobclickAgent.onEvent(myHandler.activity, "Chat_Recommend_Commodity_Select");
                                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                                    intent.putExtra("arg_title", "商品详情");
                                    intent.putExtra("arg_url", m.getUrl());
                                    startActivity(intent);
                                }
                            });
                        }

                        // The expanded state lives on the message, so it survives rebinding, and
                        // toggling it redraws the whole list.
                        if (message.isExpand()) {
                            View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_4_recommend_goods_message_container, null);
                            View expandLayout = v.findViewById(R.id.expand_layout);
                            View closeLayout = v.findViewById(R.id.close_layout);
                            v.findViewById(R.id.item_layout).setVisibility(View.GONE);
                            expandLayout.setVisibility(View.GONE);
                            closeLayout.setVisibility(View.VISIBLE);
                            holder.recommendGoodsContainerLayout.addView(v);
                            closeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    message.setExpand(false);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_4_recommend_goods_message_container, null);
                            View expandLayout = v.findViewById(R.id.expand_layout);
                            View closeLayout = v.findViewById(R.id.close_layout);
                            v.findViewById(R.id.item_layout).setVisibility(View.GONE);
                            expandLayout.setVisibility(View.VISIBLE);
                            closeLayout.setVisibility(View.GONE);
                            holder.recommendGoodsContainerLayout.addView(v);
                            expandLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    message.setExpand(true);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // Three or fewer entries: each opens its product page on tap, with the
                        // expand and close rows hidden.
                        for (int i = 0; i < recommendMessages.size(); i++) {
                            final Message m = recommendMessages.get(i);
                            View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.item_4_recommend_goods_message_container, null);
                            ImageView remPicImg = (ImageView) v.findViewById(R.id.rem_pic_img);
                            TextView remTitleView = (TextView) v.findViewById(R.id.rem_title_tv);
                            TextView remDescView = (TextView) v.findViewById(R.id.rem_desc_tv);
                            View expandLayout = v.findViewById(R.id.expand_layout);
                            View closeLayout = v.findViewById(R.id.close_layout);
                            expandLayout.setVisibility(View.GONE);
                            closeLayout.setVisibility(View.GONE);
                            ImageManager.imageLoader(m.getRecommendImgUrl(), remPicImg);
                            remTitleView.setText(m.getRecommendTitle());
                            remDescView.setText(m.getRecommendDesc());
                            holder.recommendGoodsContainerLayout.addView(v);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MobclickAgent.onEvent(myHandler.activity, "Chat_Recommend_Commodity_Select");
                                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                                    intent.putExtra("arg_title", "商品详情");
                                    intent.putExtra("arg_url", m.getUrl());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            } else {
                holder.recommendGoodsView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Interactive chat bubble for every type not sent to SystemMessageItem. WIDTH and HEIGHT bound
     * the picture size passed to DisplayUtil.getImageSize.
     */
    class MessageItem extends GenericListItem<Message> {

        static final int LAYOUT = R.layout.conversation_msg_cell;
        static final int WIDTH = 160;
        static final int HEIGHT = 90;

        public MessageItem(Message data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Holds every section of the bubble layout; prepareView shows one of them per message
         * type.
         */
        class ViewHolder {
            View left;
            View right;
            ImageView avatarRightImg;
            ImageView avatarLeftImg;
            ImageView sendErrorLeft;
            View reSendView;
            LinearLayout content;
            ImageView imageView;
            ViewGroup.LayoutParams imageViewLayoutParams;
            ImageView giftImageAnimView;

            View textLayout;
            View giftAmountLayout;
            TextView textView;
            ImageView dashLineImageView;
            TextView giftAmountShow;

            View orderView;
            TextView statusDesc;
            TextView realNameView;
            TextView medicineNameView;
            TextView medicineCountView;
            ImageView orderPicView;

            View appointView;
            TextView mAppointStatusDesc;
            TextView mAppointRealName;
            TextView mAppointDate;
            TextView mDayOfWeek;
            TextView mAmOrPm;
            TextView mDoctorMessage;

            View voiceView;
            RelativeLayout voiceLengthView;
            View voiceTimesLeftView;
            View voiceTimesRightView;
            ImageView iv_read_left;
            TextView tv_times_left;
            ImageView iv_read_right;
            TextView tv_times_right;
            ImageView iv_voice_listening;

            View giftView;
            ImageView giftImage;
            TextView giftAmount;
            TextView giftContentView;

            View customServiceView;
            TextView customServiceStatus;
            TextView customServiceName;
            TextView patientMsg;

            View articleView;
            TextView articleTitle;
            ImageView articlePic;
            TextView articleMsg;

            View visitTemplateView;
            TextView visitTemplateNameView;

            View mdtView;
            TextView mdtContentView;

            View remView;
            ImageView remPicImg;
            TextView remTitleView;
            TextView remDescView;
            ImageView couponView;

            View servicePhoneView;
            TextView servicePhoneDescView;

            View serviceVideoView;
            TextView serviceVideoDescView;

            ViewHolder(View view) {
                left = view.findViewById(R.id.leftpadding);
                right = view.findViewById(R.id.rightpadding);
                avatarRightImg = (ImageView) view.findViewById(R.id.avatar_right_img);
                avatarLeftImg = (ImageView) view.findViewById(R.id.avatar_left_img);
                sendErrorLeft = (ImageView) view.findViewById(R.id.send_error_left);
                reSendView = view.findViewById(R.id.re_send_view);
                content = (LinearLayout) view.findViewById(R.id.content);
                imageView = (ImageView) view.findViewById(R.id.image);
                // Kept so prepareView can resize this same params object for each picture it
                // binds.
                imageViewLayoutParams = imageView.getLayoutParams();
                giftImageAnimView = (ImageView) view.findViewById(R.id.gift_image_anim);

                textLayout = view.findViewById(R.id.text_layout);
                giftAmountLayout = view.findViewById(R.id.gift_amount_layout);
                textView = (TextView) view.findViewById(R.id.text);
                dashLineImageView = (ImageView) view.findViewById(R.id.dash_line_img);
                giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);

                orderView = view.findViewById(R.id.order_view);
                statusDesc = (TextView) view.findViewById(R.id.status_desc);
                realNameView = (TextView) view.findViewById(R.id.med_real_name_show);
                medicineNameView = (TextView) view.findViewById(R.id.med_name_show);
                medicineCountView = (TextView) view.findViewById(R.id.med_count_show);
                orderPicView = (ImageView) view.findViewById(R.id.order_img);

                appointView = view.findViewById(R.id.appoint_view);
                mAppointStatusDesc = (TextView) view.findViewById(R.id.appoint_status_desc);
                mAppointRealName = (TextView) view.findViewById(R.id.app_real_name_show);
                mAppointDate = (TextView) view.findViewById(R.id.app_date_show);
                mDayOfWeek = (TextView) view.findViewById(R.id.day_of_week_show);
                mAmOrPm = (TextView) view.findViewById(R.id.am_or_pm_show);
                mDoctorMessage = (TextView) view.findViewById(R.id.doctor_message);

                voiceView = view.findViewById(R.id.voice_view);
                voiceLengthView = (RelativeLayout) view.findViewById(R.id.voice_length);
                voiceTimesLeftView = view.findViewById(R.id.voice_times_left);
                voiceTimesRightView = view.findViewById(R.id.voice_times_right);
                iv_read_left = (ImageView) view.findViewById(R.id.iv_read_left);
                tv_times_left = (TextView) view.findViewById(R.id.tv_times_left);
                iv_read_right = (ImageView) view.findViewById(R.id.iv_read_right);
                tv_times_right = (TextView) view.findViewById(R.id.tv_times_right);
                iv_voice_listening = (ImageView) view.findViewById(R.id.iv_voice_listening);

                giftView = view.findViewById(R.id.gift_view);
                giftImage = (ImageView) view.findViewById(R.id.gift_image);
                giftAmount = (TextView) view.findViewById(R.id.gift_amount);
                giftContentView = (TextView) view.findViewById(R.id.gift_content_show);

                customServiceView = view.findViewById(R.id.custom_service_layout);
                customServiceStatus = (TextView) view.findViewById(R.id.status_show);
                customServiceName = (TextView) view.findViewById(R.id.service_name_show);
                patientMsg = (TextView) view.findViewById(R.id.patient_message_show);

                articleView = view.findViewById(R.id.article_layout);
                articleTitle = (TextView) view.findViewById(R.id.article_title);
                articlePic = (ImageView) view.findViewById(R.id.article_pic);
                articleMsg = (TextView) view.findViewById(R.id.article_msg);

                visitTemplateView = view.findViewById(R.id.visit_template_view);
                visitTemplateNameView = (TextView) view.findViewById(R.id.visit_template_name_tv);

                mdtView = view.findViewById(R.id.mdt_view);
                mdtContentView = (TextView) view.findViewById(R.id.mdt_content_tv);

                remView = view.findViewById(R.id.recommend_goods_view);
                remPicImg = (ImageView) view.findViewById(R.id.rem_pic_img);
                remTitleView = (TextView) view.findViewById(R.id.rem_title_tv);
                remDescView = (TextView) view.findViewById(R.id.rem_desc_tv);
                couponView = (ImageView) view.findViewById(R.id.coupon_icon);

                servicePhoneView = view.findViewById(R.id.service_phone_view);
                servicePhoneDescView = (TextView) view.findViewById(R.id.service_phone_desc_tv);

                serviceVideoView = view.findViewById(R.id.service_video_view);
                serviceVideoDescView = (TextView) view.findViewById(R.id.service_video_desc_tv);

                view.setTag(this);
            }
        }

        /**
         * Binds one bubble: all sections are hidden first since rows are recycled, the section for
         * the type is filled, then side, avatar, background, failure marker and every click
         * handler are set for this message. isMine puts the signed-in doctor's messages on the
         * right.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final Message message = getData();
            final boolean isMine = messageIsMine(message.getFromUser());
            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            holder.customServiceView.setVisibility(View.GONE);
            holder.giftView.setVisibility(View.GONE);
            holder.orderView.setVisibility(View.GONE);
            holder.appointView.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.voiceView.setVisibility(View.GONE);
            holder.articleView.setVisibility(View.GONE);
            holder.giftAmountLayout.setVisibility(View.GONE);
            holder.visitTemplateView.setVisibility(View.GONE);
            holder.mdtView.setVisibility(View.GONE);
            holder.remView.setVisibility(View.GONE);
            holder.servicePhoneView.setVisibility(View.GONE);
            holder.serviceVideoView.setVisibility(View.GONE);
            if (message.getMessageType() == Message.MessageType.TXT) {

                holder.textLayout.setVisibility(View.VISIBLE);

                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);

                // A charged text shows a dashed divider and the charge as x followed by the
                // amount, e.g. x3.
                if (null != message.getMessageText() && message.getMessageText().getChargeAmount() > 0) {
                    holder.dashLineImageView.setVisibility(View.VISIBLE);
                    holder.giftAmountLayout.setVisibility(View.VISIBLE);
                    holder.giftAmountShow.setText("x" + message.getMessageText().getChargeAmount());
                } else {
                    holder.dashLineImageView.setVisibility(View.GONE);
                    holder.giftAmountLayout.setVisibility(View.GONE);
                }

            } else if (message.getMessageType() == Message.MessageType.PIC) {
                holder.imageView.setVisibility(View.VISIBLE);
                // Width and height come from the stored data JSON, such as the one
                // savePicToLocalDb writes; a missing key gives 0.
                int width = 0;
                int height = 0;
                try {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    if (null != jsonObject) {
                        width = jsonObject.optInt("width");
                        height = jsonObject.optInt("height");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.textView.setText("");

                String pic = "";
                // 图片
                if (message.getPic().getPicUrl().startsWith("http")) {
                    try {
                        String fileName = FileUtil.getImageFileName(new URL(message.getPic().getPicUrl()));
                        pic = selectPic(fileName, message.getPic().getPicThumbnailUrl(), message.getPic().getPicUrl());
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    }
                } else {
                    pic = message.getPic().getPicUrl();
                }

                Map<String, Integer> imageSize = DisplayUtil.getImageSize(width, height, WIDTH, HEIGHT);
                holder.imageViewLayoutParams.width = imageSize.get("width");
                holder.imageViewLayoutParams.height = imageSize.get("height");
                holder.imageView.setLayoutParams(holder.imageViewLayoutParams);

                ImageManager.imageLoader(pic, holder.imageView);

            } else if (message.getMessageType() == Message.MessageType.ORD) {
                holder.orderView.setVisibility(View.VISIBLE);
                Order order = message.getOrder();
                if (null != order) {
                    // NEW and PSB orders show their status in green, any other status in red.
                    if ("NEW".equals(order.getStatus()) || "PSB".equals(order.getStatus())) {
                        holder.statusDesc.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                    } else {
                        holder.statusDesc.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                    }
                    holder.statusDesc.setText(order.getStatusDesc());
                    holder.realNameView.setText(order.getPatientRealName());
                    // Only the first order line's name and quantity are shown.
                    if (!order.getOrderLines().getList().isEmpty()) {
                        String medName = ((OrderLines) order.getOrderLines().getList().get(0)).getItemName();
                        holder.medicineNameView.setText(medName);
                        holder.medicineCountView.setText(String.format(ResUtil.getStringRes(R.string.med_count), ((OrderLines) order.getOrderLines().getList().get(0)).getQuantity()));
                    }
                    ImageManager.imageLoader(order.getOrderPicUrl(), holder.orderPicView, R.drawable.broken_image);
                }
            } else if (message.getMessageType() == Message.MessageType.APT) {
                holder.appointView.setVisibility(View.VISIBLE);
                Appoint appoint = message.getAppoint();
                if (null != appoint) {
                    holder.mAppointStatusDesc.setText(appoint.getStatusDesc());
                    if (StringUtil.isBlank(appoint.getPatientRealName())) {
                        holder.mAppointRealName.setVisibility(View.GONE);
                    } else {
                        holder.mAppointRealName.setText(appoint.getPatientRealName());
                    }
                    holder.mAppointDate.setText(getDate(appoint));
                    holder.mDayOfWeek.setText(appoint.getWeekdayDesc());
                    holder.mAmOrPm.setText(appoint.getTimesLotDesc());
                    // An approved (APV) appointment shows the doctor's message when there is one;
                    // NEW is green, anything else red, and neither shows the message.
                    if ("APV".equals(appoint.getStatus())) {
                        holder.mAppointStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                        if (StringUtil.isBlank(appoint.getDoctorMessage())) {
                            holder.mDoctorMessage.setVisibility(View.GONE);
                        } else {
                            holder.mDoctorMessage.setVisibility(View.VISIBLE);
                            holder.mDoctorMessage.setText(appoint.getDoctorMessage());
                        }
                    } else {
                        if ("NEW".equals(appoint.getStatus())) {
                            holder.mAppointStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                        } else {
                            holder.mAppointStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                        }
                        holder.mDoctorMessage.setVisibility(View.GONE);
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.OTH) {
                final CustomService customService = message.getCustomServiceMessage();
                holder.customServiceView.setVisibility(View.VISIBLE);
                holder.customServiceStatus.setText(customService.getStatusDesc());
                holder.customServiceName.setText(customService.getName());
                // APV and NEW requests are green, others red; a blank patient message shows the
                // no-note text.
                if ("APV".equals(customService.getStatus()) || "NEW".equals(customService.getStatus())) {
                    holder.customServiceStatus.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                } else {
                    holder.customServiceStatus.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                }
                if (StringUtil.isNotBlank(customService.getPatientMessage())) {
                    holder.patientMsg.setText(customService.getPatientMessage());
                } else {
                    holder.patientMsg.setText(R.string.no_note);
                }

            } else if (message.getMessageType() == Message.MessageType.VOE) {
                holder.voiceView.setVisibility(View.VISIBLE);

                // Bubble width grows with length: 7 dp per second up to 10 s, then 1 dp per
                // second, so 1 s gives 70 dp, 10 s gives 133 dp and 30 s gives 153 dp. A blank
                // length counts as 1.
                int num = 1;
                if (StringUtil.isNotBlank(getData().getVoice().getVoiceLength())) {
                    num = Integer.parseInt(getData().getVoice().getVoiceLength());
                }

                ViewGroup.LayoutParams params = holder.voiceLengthView.getLayoutParams();
                int baseLen = 70;
                int speed1 = 7;
                int speed2 = 1;
                if (num <= 10) {
                    params.width = DisplayUtil.dip2px(baseLen + speed1 * (num - 1));
                } else {
                    params.width = DisplayUtil.dip2px(133 + speed2 * (num - 10));
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iv_voice_listening.getLayoutParams();

                // The clip that is playing keeps its animated icon through a redraw; every other
                // clip gets the static icon for its side.
                if (mLastVoicePath == null) {
                    mLastVoicePath = "";
                }
                if (!canPlaying && mLastVoicePath.equals(getData().getVoice().getVoicePath())) {

                } else {
                    if (isMine) {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_s);
                    } else {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_r);
                    }
                }
                // Own clips put the duration on the left and align the icon right; received clips
                // put it on the right with an unread dot until played.
                if (isMine) {
                    holder.voiceTimesLeftView.setVisibility(View.VISIBLE);
                    holder.voiceTimesRightView.setVisibility(View.GONE);
                    holder.tv_times_left.setText(num + "″");
                    holder.iv_read_left.setVisibility(View.GONE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_dr_d);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    holder.voiceTimesLeftView.setVisibility(View.GONE);
                    holder.voiceTimesRightView.setVisibility(View.VISIBLE);
                    holder.tv_times_right.setText(num + "″");
                    if (getData().getIsVoiceRead() != null && getData().getIsVoiceRead()) {
                        holder.iv_read_right.setVisibility(View.GONE);
                    } else {
                        holder.iv_read_right.setVisibility(View.VISIBLE);
                    }
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_pt_d);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            } else if (message.getMessageType() == Message.MessageType.GFT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (null != getData().getGift()) {
                    // The static image and its animated overlay are chosen by amount; for three of
                    // the images the animation is brought in front, otherwise the static image is.
                    int imgId = Gift.getGiftImageId(getData().getGift().getGiftAmount());
                    holder.giftImage.setImageResource(imgId);
                    holder.giftImageAnimView.setImageDrawable(ResUtil.getDrawable(Gift.getGiftImageAnimId(imgId)));
                    if (R.drawable.gifts_1_l == imgId || R.drawable.gifts_2_l == imgId ||
                            R.drawable.gifts_6_l == imgId) {
                        holder.giftImageAnimView.bringToFront();
                    } else {
                        holder.giftImage.bringToFront();
                    }
                    ((AnimationDrawable) holder.giftImageAnimView.getDrawable()).start();
                    // The service-account chat uses a different text with the amount inside it and
                    // hides the separate amount label.
                    if (MyApplication.getInstance().getKKHServicePK() == mPatientId) {
                        holder.giftContentView.setText(String.format(ResUtil.getStringRes(R.string.send_apple_2_qpgmm),
                                message.getGift().getGiftAmount()));
                        holder.giftAmount.setVisibility(View.GONE);
                    } else {
                        holder.giftContentView.setText(ResUtil.getStringRes(R.string.thanks_4_your_help));
                        holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.apple_amount_2),
                                getData().getGift().getGiftAmount()));
                        holder.giftAmount.setVisibility(View.VISIBLE);
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.ART) {
                holder.articleView.setVisibility(View.VISIBLE);
                holder.articleTitle.setText(message.getArticle().getTitle());
                String url = "";
                if (!message.getArticle().getPics().isEmpty()) {
                    url = message.getArticle().getPics().get(0);
                }
                ImageManager.imageLoader(url, holder.articlePic, R.drawable.article_nopic);
                holder.articleMsg.setText(message.getArticle().getSummary());

            } else if (message.getMessageType() == Message.MessageType.IPL) {
                holder.visitTemplateView.setVisibility(View.VISIBLE);
                holder.visitTemplateNameView.setText(message.getTemplateTitle());
            } else if (message.getMessageType() == Message.MessageType.MDT) {
                holder.mdtView.setVisibility(View.VISIBLE);
                holder.mdtContentView.setText(message.getDoctorName() + " " + message.getDoctorTitle());
            } else if (message.getMessageType() == Message.MessageType.REM) {
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                // The coupon badge appears only for DOC coupons when the doctor's membership level
                // is SNR or GEN.
                if (message.getCouponType() == Message.CouponType.DOC) {
                    if (DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())
                            || DoctorProfile.MembershipLavel.GEN.equals(DoctorProfile.getInstance().getMembershipLevel())) {
                        holder.couponView.setVisibility(View.VISIBLE);
                        holder.couponView.setImageResource(R.drawable.shop_benefit_icon_left);
                    } else {
                        holder.couponView.setVisibility(View.GONE);
                    }
                } else {
                    holder.couponView.setVisibility(View.GONE);
                }
            } else if (message.getMessageType() == Message.MessageType.RPM) {
                // RPM is drawn exactly like REM; only the click handler below tells them apart.
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                if (message.getCouponType() == Message.CouponType.DOC) {
                    if (DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel())
                            || DoctorProfile.MembershipLavel.GEN.equals(DoctorProfile.getInstance().getMembershipLevel())) {
                        holder.couponView.setVisibility(View.VISIBLE);
                        holder.couponView.setImageResource(R.drawable.shop_benefit_icon_left);
                    } else {
                        holder.couponView.setVisibility(View.GONE);
                    }
                } else {
                    holder.couponView.setVisibility(View.GONE);
                }
            } else if (message.getMessageType() == Message.MessageType.PHN) {
                holder.servicePhoneView.setVisibility(View.VISIBLE);
                holder.servicePhoneDescView.setText(message.getServiceDesc());
            } else if (message.getMessageType() == Message.MessageType.VDO) {
                holder.serviceVideoView.setVisibility(View.VISIBLE);
                holder.serviceVideoDescView.setText(message.getServiceDesc());
            } else {

                // Unlisted types, UNK among them, fall back to plain text; a tap on an UNK row
                // explains that the type is unsupported.
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);
            }

            // Own bubbles use the doctor's avatar, with a circular image made from the name, or a
            // fixed one-character fallback, as the placeholder.
            if (isMine) {
                String name = "医";
                if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
                    name = DoctorProfile.getInstance().getName();
                }
                ImageManager.imageLoader(DoctorProfile.getInstance().getPicUrl(),
                        holder.avatarRightImg,
                        BitmapUtil.createCircularImageByName(name, holder.avatarRightImg));
                if (message.getMessageType() == Message.MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.PIC) {
                    // do nothing
                } else if (message.getMessageType() == Message.MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);

                } else if (message.getMessageType() == Message.MessageType.ART) {
                    holder.articleView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.IPL) {
                    holder.visitTemplateView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.MDT) {
                    holder.mdtView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.REM) {
                    holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white_4_rem);
                } else if (message.getMessageType() == Message.MessageType.RPM) {
                    holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white_4_rem);
                } else if (message.getMessageType() == Message.MessageType.PHN) {
                    holder.servicePhoneView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == Message.MessageType.VDO) {
                    holder.serviceVideoView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else {
                    // Text-like own bubbles get white text on the right-hand background; received
                    // ones get the primary text colour on the left-hand background.
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                    holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_dr);
                }

            } else {
                // Received bubbles show the partner's avatar: the other doctor's, opening that
                // doctor's profile on tap, or the patient's, opening the patient screen except in
                // the service-account chat, which uses a fixed image.
                if (isDoc) {
                    String name = "医";
                    if (StringUtil.isNotBlank(doctor.getName())) {
                        name = doctor.getName();
                    }

                    holder.avatarLeftImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(myHandler.activity, DoctorForDoctorDetailActivity.class);
                            intent.putExtra("DOCTOR_ID_TA", doctor.getId());
                            startActivity(intent);
                        }
                    });

                    ImageManager.imageLoader(doctor.getHeaderPicUrl(),
                            holder.avatarLeftImg,
                            BitmapUtil.createCircularImageByName(name, holder.avatarLeftImg));
                } else {
                    holder.avatarLeftImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isCustomerService) {
                                MobclickAgent.onEvent(myHandler.activity, "Chat_Patient_Header_Select");
                                Intent intent = new Intent(getActivity(), PatientDetailActivity.class);
                                intent.putExtra("PATIENT_PK", mPatientId);
                                startActivity(intent);
                            }
                        }
                    });

                    if (isCustomerService) {
                        holder.avatarLeftImg.setImageResource(R.drawable.apple_mm);
                    } else {
                        ImageManager.imageLoader(follower.getPicUrl(),
                                holder.avatarLeftImg,
                                BitmapUtil.createCircularImageByName(follower.getAlias(), holder.avatarLeftImg));
                    }
                }
                if (message.getMessageType() == Message.MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == Message.MessageType.APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == Message.MessageType.GFT
                        || message.getMessageType() == Message.MessageType.FGT) {
                    holder.giftView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);

                } else if (message.getMessageType() == Message.MessageType.PIC) {
                    // do nothing
                } else if (message.getMessageType() == Message.MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == Message.MessageType.ART) {
                    holder.articleView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == Message.MessageType.PHN) {
                    holder.servicePhoneView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == Message.MessageType.VDO) {
                    holder.serviceVideoView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else {
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_primary));
                    holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_pt);
                }
            }

            // Padding on the opposite side and the content gravity push the bubble to its sender's
            // side.
            holder.left.setVisibility(isMine ? View.VISIBLE : View.GONE);
            holder.right.setVisibility(isMine ? View.GONE : View.VISIBLE);
            holder.content.setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);

            holder.avatarLeftImg.setVisibility(isMine ? View.GONE : View.VISIBLE);
            holder.avatarRightImg.setVisibility(isMine ? View.VISIBLE : View.GONE);

            // Only own failed messages, marked with the fed_0 mpk, show the resend controls.
            if ("fed_0".equals(message.getMpk())) {
                holder.reSendView.setVisibility(isMine ? View.VISIBLE : View.GONE);
                holder.sendErrorLeft.setVisibility(isMine ? View.VISIBLE : View.GONE);
            } else {
                holder.reSendView.setVisibility(View.GONE);
                holder.sendErrorLeft.setVisibility(View.GONE);
            }

            holder.imageView.setVisibility(message.getMessageType() == Message.MessageType.PIC
                    ? View.VISIBLE : View.GONE);

            // Returning false leaves a long press on the voice bubble unconsumed.
            holder.voiceLengthView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            // click listen the voice button
            holder.voiceLengthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemServiceUtil.isGreaterThanLevelM()) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                                            Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                                        }

                                        holder.iv_read_left.setVisibility(View.GONE);
                                        holder.iv_read_right.setVisibility(View.GONE);

                                        // The store is updated only on the first play; setData
                                        // keeps the row's Message in step and the notify redraws
                                        // the dots.
                                        if (message.getIsVoiceRead() == null || !message.getIsVoiceRead()) {
                                            MessageRepository.update(message.getMpk(),
                                                    MessageRepository.convertMessageReadContentValues());

                                            message.setIsVoiceRead(true);
                                            setData(message);

                                            mAdapter.notifyDataSetChanged();
                                        }
                                        initVoice(holder.iv_voice_listening, getData().getVoice().getVoicePath(), isMine);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                        String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                        ToastUtil.showShort(getActivity(), message);
                                    }
                                });
                    } else {
                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                            Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                        }

                        holder.iv_read_left.setVisibility(View.GONE);
                        holder.iv_read_right.setVisibility(View.GONE);

                        if (message.getIsVoiceRead() == null || !message.getIsVoiceRead()) {
                            MessageRepository.update(message.getMpk(), MessageRepository.convertMessageReadContentValues());

                            message.setIsVoiceRead(true);
                            setData(message);

                            mAdapter.notifyDataSetChanged();
                        }
                        initVoice(holder.iv_voice_listening, getData().getVoice().getVoicePath(), isMine);
                    }

                }
            });

            // Card click events
            holder.orderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Drug_Message_Select");
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                    Intent intent = new Intent(getActivity(), PrescribeDetailActivity.class);
                    intent.putExtra("pk", message.getOrder().getOrderPk());
                    startActivityForResult(intent, REQUEST_CODE_PRESCRIBE_DETAIL);
                }
            });
            holder.appointView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Appointment_Message_Select");
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                    Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
                    intent.putExtra("pk", message.getAppoint().getPk());
                    startActivityForResult(intent, REQUEST_CODE_APPOINT_DETAIL);
                }
            });
            // Opens the full-size picture viewer with the picture URL, its timestamp and the
            // patient pk.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Pic_Message_Select");
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PictureAlbumZoomActivity.class);
                    intent.putExtra("TAG_PIC", message.getPic().getPicUrl());
                    intent.putExtra("TAG_TS", message.getPic().getTs());
                    intent.putExtra("PATIENT_PK", mPatientId);
                    intent.putExtra("where_do_you_come_from", PictureAlbumZoomActivity.FromWhere.CONVERSATION_DETAIL.name());
                    startActivity(intent);
                }
            });
            // GFT and FGT taps show the amount and whether it has expired, each with its own texts
            // and image; nothing is shown in the service-account chat.
            holder.giftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.getMessageType() == Message.MessageType.GFT) {
                        MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Gift_Click");
                        if (!isCustomerService) {

                            String title;
                            String msg;
                            if (Gift.giftTsIsAvailable(getData().getGift().getGiftExpiredTs())) {
                                title = String.format(ResUtil.getStringRes(R.string.apple_amount),
                                        getData().getGift().getGiftAmount());
                                msg = ResUtil.getStringRes(R.string.apple_not_expired);
                            } else {
                                title = String.format(ResUtil.getStringRes(R.string.apple_amount),
                                        getData().getGift().getGiftAmount());
                                msg = ResUtil.getStringRes(R.string.apple_expired);
                            }

                            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                            alert.setTitle(title);
                            alert.setMessage(msg);
                            alert.setImageId(Gift.getGiftImageId(getData().getGift().getGiftAmount()));
                            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alert.setLayoutId(R.layout.frag_alert_custom_image);
                            alert.setSupportCancel(false);
                            getFragmentManager().beginTransaction().add(alert, "ALERT").commit();

                        }
                    } else if (message.getMessageType() == Message.MessageType.FGT) {
                        if (!isCustomerService) {
                            String title;
                            String msg;
                            if (Gift.giftTsIsAvailable(getData().getGift().getGiftExpiredTs())) {
                                title = String.format(ResUtil.getStringRes(R.string.flash_apple_amount),
                                        getData().getGift().getGiftAmount());
                                msg = ResUtil.getStringRes(R.string.flash_apple_not_expired);
                            } else {
                                title = String.format(ResUtil.getStringRes(R.string.flash_apple_amount),
                                        getData().getGift().getGiftAmount());
                                msg = ResUtil.getStringRes(R.string.flash_apple_expired);
                            }

                            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                            alert.setTitle(title);
                            alert.setMessage(msg);
                            alert.setImageId(R.drawable.popup_apples_fast);
                            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alert.setLayoutId(R.layout.frag_alert_custom_image);
                            alert.setSupportCancel(false);
                            getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                        }
                    }
                }
            });
            holder.customServiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CustomServiceDetailActivity.class);
                    intent.putExtra("pk", message.getCustomServiceMessage().getRecordPk());
                    startActivityForResult(intent, REQUEST_CODE_CUSTOM_SERVICE_DETAIL);
                }
            });

            // Cards that already carry an article URL open directly; others fetch the article
            // first.
            holder.articleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Article article = message.getArticle();
                    if (StringUtil.isNotBlank(article.getArticleUrl())) {
                        goToArticleDetailActivity(article);
                    } else {
                        getArticleDetail(article.getPK());
                    }

                }
            });

            // Resend asks for confirmation when the network is up; gifts go back through
            // postAddGift and everything else through postSendMessage, both with isReload so the
            // list is rebuilt on success.
            holder.sendErrorLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Chat_Resend_Message_Select");
                    if (SystemServiceUtil.checkNetworkStatus(getActivity())) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(ResUtil.getStringRes(R.string.confirm_send_msg_service));
                        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                        alert.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Message.MessageType.GFT == message.getMessageType()) {
                                    postAddGift(message, 0, true);
                                } else {
                                    postSendMessage(message, 0, true);
                                }
                            }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);

                    } else {
                        holder.sendErrorLeft.setEnabled(true);
                        Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.visitTemplateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long templatePk = message.getTemplatePk();
                    Intent intent = new Intent(getActivity(), VisitPlanActivity.class);
                    intent.putExtra("arg_patient_pk", mPatientId);
                    intent.putExtra("arg_template_pk", templatePk);
                    startActivity(intent);
                }
            });

            // A tap only matters for UNK messages.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isPop = false;
                    if (message.getMessageType() == Message.MessageType.UNK) {
                        isPop = true;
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
                        alert.setSupportCancel(true);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                }
            });

            final ViewHolder textHolder = holder;
            // A long press on text opens the copy menu and consumes the press.
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(textHolder.textView);
                    return true;
                }
            });

            // Opens the consultation page for this message's URL in the web view screen.
            holder.mdtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_title", "名医会诊");
                    intent.putExtra("arg_url", message.getUrl());
                    startActivity(intent);
                }
            });

            // REM opens with sina_is_show false and RPM with it true, under different titles; both
            // pass the URL, the patient pk and a fixed source value.
            holder.remView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    if (message.getMessageType() == Message.MessageType.REM) {
                        intent.putExtra("arg_title", "商品详情");
                        intent.putExtra("sina_is_show", false);
                    } else if (message.getMessageType() == Message.MessageType.RPM) {
                        intent.putExtra("arg_title", "套餐详情");
                        intent.putExtra("sina_is_show", true);
                    }
                    intent.putExtra("arg_url", message.getUrl());
                    intent.putExtra("source_4_commodity_recommend", "conversition_page");
                    intent.putExtra("patient_pk", mPatientId);
                    startActivity(intent);
                }
            });

            // Phone and video cards open ServiceVideoOrPhoneActivity with the service pk and the
            // follower's details; only the service type string differs.
            holder.servicePhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ServiceVideoOrPhoneActivity.class);
                    intent.putExtra("arg_service_type", "service_type_phone");
                    intent.putExtra("arg_service_pk", message.getServicePk());
                    intent.putExtra("PATIENT_PK", follower.getId());
                    intent.putExtra("PATIENT_NAME", follower.getAlias());
                    intent.putExtra("PATIENT_MOBILE", follower.getPhoneNum());
                    intent.putExtra("PATIENT_PIC_URL", follower.getPicUrl());
                    startActivity(intent);
                }
            });

            holder.serviceVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ServiceVideoOrPhoneActivity.class);
                    intent.putExtra("arg_service_type", "service_type_video");
                    intent.putExtra("arg_service_pk", message.getServicePk());
                    intent.putExtra("PATIENT_PK", follower.getId());
                    intent.putExtra("PATIENT_NAME", follower.getAlias());
                    intent.putExtra("PATIENT_MOBILE", follower.getPhoneNum());
                    intent.putExtra("PATIENT_PIC_URL", follower.getPicUrl());
                    startActivity(intent);
                }
            });
        }
    }

}
