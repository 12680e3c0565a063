/*
 * Lets the user pick and edit a greeting that is either text ("TXT") or a recorded voice clip
 * ("VOE"), starting from values in the fragment arguments and saving to the
 * doctors/<pk>/services/message/greeting_message/ endpoint. Every real edit sets isChanged. A back
 * press finishes when nothing changed and otherwise runs postGreetingMessage, which leaves the
 * screen open on any validation failure. Voice input is hold-to-talk on the speak button:
 * actionDown, actionMove and actionUp drive a SoundMeter recording, a 60 second CountDownTimer and
 * a 300 ms volume poll, and flag keeps them in order. A kept clip's name is stored in Preference,
 * and a MediaPlayer created on demand plays it.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.SaveGreetingEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.http.DownLoadVoiceTask;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UploadFile;
import com.alvitra.receiver.RemoteControlReceiver;
import com.alvitra.sensor.SoundMeter;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyGreetingsFragment extends BackHandledFragment {
    /**
     * Set by typing, by keeping or deleting a clip, or by picking a type other than
     * originGreetingType; switching back to the original type does not clear it.
     */
    boolean isChanged = false;
    long startRecordTime;
    long endRecordTime;
    /**
     * Whole seconds of the last finished recording, computed in actionUp and sent as voice_length
     * on upload.
     */
    int totalTime;
    /**
     * Local file name of the clip recorded here, built as "Voice_<millis>.amr"; reset to ""
     * whenever a recording is dropped, rejected or deleted.
     */
    String voiceFileName;
    /**
     * Type at open, after the blank-to-"TXT" fallback. It decides whether switching type counts as
     * a change and which save path postGreetingMessage takes.
     */
    String originGreetingType;
    MediaPlayer mediaPlayer;
    /**
     * True when the next tap on the voice bubble should start playback; false while a clip plays,
     * so the same tap stops it.
     */
    boolean mPlayable = true;
    AudioManager audioManager;
    OnAudioFocusChangeListener afterChangeListener;
    /**
     * Set while the finger sits in the cancel zone during a recording; actionUp then discards the
     * clip instead of keeping it.
     */
    boolean mIsCancel;
    /**
     * Guards actionDown together with flag, so a second down event while recording starts nothing.
     */
    boolean mIsSpeaking;
    /**
     * Move events are processed only between a successful actionDown and the following actionUp.
     */
    boolean mCanMove;
    /**
     * Recording state: 1 is idle, 2 is recording. actionDown only acts at 1 and actionUp only at
     * 2, so a stray up or a repeated down is ignored.
     */
    int flag = 1;
    CountDownTimer mCountDownTimer;
    String greetingText;
    String greetingType;
    String greetingVoiceUrl;
    int greetingVoiceLength;
    /**
     * Text limit in units of StringUtil.getLength; the remaining count is shown only once
     * LENGTH_TIPS_LIMIT (10) or fewer remain.
     */
    static final int MAX_LENGTH_OF_TEXT = 140;
    static final int LENGTH_TIPS_LIMIT = 10;

    TextView mTypeTextView;
    TextView mTextSizeView;
    ImageView mTextTickImage;
    ImageView mVoiceTickImage;
    EditText mGreetingTextEdit;
    View mVoiceEditView;
    Button mSpeakBtn;
    View mRecordNormalView;
    TextView mCountDownView;
    ImageView mVolumeImage;
    View mResultView;
    TextView mTimeView;
    RoundedImageView mAvatarView;
    RelativeLayout mVoiceLengthView;
    ImageView mVoiceListeningImage;
    View mVoiceView;
    View mTextView;

    @Override
    public boolean onBackPressed() {
        backPressed();
        return true;
    }

    /**
     * With no change there is nothing to save, so the activity just finishes; otherwise the
     * outcome of the save attempt decides whether the screen closes.
     */
    private void backPressed() {
        if (isChanged == false) {
            getActivity().finish();
        } else {
            postGreetingMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, since getArguments() is read without a null check.
        greetingType = getArguments().getString("GREETING_TYPE");
        greetingText = getArguments().getString("GREETING_TEXT");
        // A blank type falls back to text so every later comparison has a value.
        if (StringUtil.isBlank(greetingType)) {
            greetingType = "TXT";
        }
        greetingVoiceUrl = getArguments().getString("GREETING_URL");
        // Bundle.getInt returns 0 when GREETING_LENGTH is absent.
        greetingVoiceLength = getArguments().getInt("GREETING_LENGTH");
        originGreetingType = greetingType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_greeting, null);
        audioManager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        mSoundMeter = new SoundMeter();
        // Only a permanent focus loss is acted on, by abandoning focus; transient loss and regain
        // leave playback unchanged.
        afterChangeListener = new OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioManager.abandonAudioFocus(afterChangeListener);

                }
            }
        };
        mTextView = view.findViewById(R.id.text_rl);
        mTextTickImage = (ImageView) view.findViewById(R.id.text_tick_img);
        mVoiceView = view.findViewById(R.id.voice_rl);
        mVoiceTickImage = (ImageView) view.findViewById(R.id.voice_tick_img);
        mTypeTextView = (TextView) view.findViewById(R.id.type_show);
        mTextSizeView = (TextView) view.findViewById(R.id.text_size_show);
        mGreetingTextEdit = (EditText) view.findViewById(R.id.greeting_text_edit);
        mVoiceEditView = view.findViewById(R.id.voice_edit_ll);
        mSpeakBtn = (Button) view.findViewById(R.id.speak_btn);
        mRecordNormalView = view.findViewById(R.id.record_normal_rl);
        mVolumeImage = (ImageView) view.findViewById(R.id.volume_img);
        mCountDownView = (TextView) view.findViewById(R.id.count_down_show);
        mResultView = view.findViewById(R.id.result_rl);
        mAvatarView = (RoundedImageView) view.findViewById(R.id.avatar_img);
        mVoiceLengthView = (RelativeLayout) view.findViewById(R.id.voice_length_rl);
        mVoiceListeningImage = (ImageView) view.findViewById(R.id.voice_listening_img);
        mTimeView = (TextView) view.findViewById(R.id.time_show);
        // Switching to text marks a change only if the greeting did not start as text. It
        // refreshes the remaining-length hint from the current greetingText and swaps the editor
        // in for the voice panel.
        mTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "TXT");
                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Type_Select", params);
                if (!("TXT").equals(originGreetingType)) {
                    isChanged = true;
                }
                setLeftLength();
                greetingType = "TXT";
                mTypeTextView.setText(R.string.greeting_TXT);
                mTextTickImage.setVisibility(View.VISIBLE);
                mVoiceTickImage.setVisibility(View.GONE);
                mGreetingTextEdit.setVisibility(View.VISIBLE);
                mVoiceEditView.setVisibility(View.GONE);
            }
        });
        // Switching to voice hides the text counter. It shows the playback result if a server clip
        // or a local recording exists, and the press-to-record prompt otherwise.
        mVoiceView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "VOE");
                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Type_Select", params);
                if (!("VOE").equals(originGreetingType)) {
                    isChanged = true;
                }
                greetingType = "VOE";
                mTextSizeView.setVisibility(View.GONE);
                mTypeTextView.setText(R.string.greeting_VOE);
                mTextTickImage.setVisibility(View.GONE);
                mVoiceTickImage.setVisibility(View.VISIBLE);
                mVoiceEditView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlank(greetingVoiceUrl) || StringUtil.isNotBlank(voiceFileName)) {
                    mResultView.setVisibility(View.VISIBLE);
                    mRecordNormalView.setVisibility(View.GONE);
                } else {
                    mResultView.setVisibility(View.GONE);
                    mRecordNormalView.setVisibility(View.VISIBLE);
                }
                mGreetingTextEdit.setVisibility(View.GONE);
            }
        });
        mGreetingTextEdit.addTextChangedListener(new TextWatcher() {
            // Runs for every edit, including the setText in bindData, which is why bindData
            // restores isChanged. The text is trimmed, so leading and trailing spaces are neither
            // counted toward the limit nor saved.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Text_Edit");
                isChanged = true;
                greetingText = s.toString().trim();
                setLeftLength();

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mSpeakBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Read once, before any permission callback, so the return value reflects the
                // state at the moment of the touch.
                final boolean resultShown = mResultView.getVisibility() == View.VISIBLE;
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    // When isGreaterThanLevelM() holds, recording first needs RECORD_AUDIO and
                    // WRITE_EXTERNAL_STORAGE. The down, move and up handling then runs inside
                    // onGranted with the captured event and rechecks the result view at callback
                    // time.
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    if (mResultView.getVisibility() != View.VISIBLE) {
                                        // Without external storage only a toast appears and no
                                        // recording starts.
                                        if (!Environment.getExternalStorageDirectory().exists()) {
                                            ToastUtil.showMidLong(getActivity(), "No SDCard");
                                        } else {
                                            int[] location = new int[2];
                                            mSpeakBtn.getLocationInWindow(location);
                                            // speak_y is the button's top edge in window
                                            // coordinates; actionMove compares it with the event Y
                                            // plus the height from SystemServiceUtil to decide
                                            // cancellation.
                                            int speak_y = location[1];
                                            int height = SystemServiceUtil.getHeight();

                                            // A move counts only while mCanMove is set, that is
                                            // after actionDown actually began recording.
                                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                                actionDown();
                                            else if (event.getAction() == MotionEvent.ACTION_MOVE
                                                    && mCanMove)
                                                actionMove(event, speak_y, height);
                                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Record_Release");
                                                actionUp();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onDenied(String permission) {
                                    // The denied permission's name is formatted into the
                                    // message_denied string.
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), message);
                                }
                            });
                } else {
                    // Same handling as the granted path, run directly when no runtime permission
                    // request is made.
                    if (mResultView.getVisibility() != View.VISIBLE) {
                        if (!Environment.getExternalStorageDirectory().exists()) {
                            ToastUtil.showMidLong(getActivity(), "No SDCard");
                        } else {
                            int[] location = new int[2];
                            mSpeakBtn.getLocationInWindow(location);
                            int speak_y = location[1];
                            int height = SystemServiceUtil.getHeight();

                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                actionDown();
                            else if (event.getAction() == MotionEvent.ACTION_MOVE
                                    && mCanMove)
                                actionMove(event, speak_y, height);
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Record_Release");
                                actionUp();
                            }
                        }
                    }
                }
                // Returning false while a result is shown lets the button also get its click, which
                // the delete flow relies on.
                return !resultShown;
            }
        });
        // A click arrives only when onTouch returned false, which happens while the result view is
        // visible; it then offers to delete the clip.
        mSpeakBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mResultView.getVisibility() == View.VISIBLE) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Record_Delete");
                    deleteVoiceFile();
                }
            }
        });
        // Tapping the length bubble toggles playback; on the newer-API path reading the file first
        // needs READ_EXTERNAL_STORAGE.
        mVoiceLengthView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }, new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    initAudioPlayer();
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), message);
                                }
                            });
                } else {
                    initAudioPlayer();
                }
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregister in onStop.
        getActivity().registerReceiver(RemoteControlReceiver.getInstance(), new IntentFilter("android.intent.action.MEDIA_BUTTON"));
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(mTextView, false);
        KeyboardHideManager.addClickableView(mVoiceView, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // getActivity() can be null after detaching, in which case unregistering is skipped.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(RemoteControlReceiver.getInstance());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees a player still held when leaving mid-playback; a finished play has already
        // released and nulled it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Remaining = 140 minus the measured length. A length of 132 leaves 8, which is shown because
     * 8 <= 10; a length of 129 leaves 11 and hides the counter.
     */
    private void setLeftLength() {
        int leftLength = MAX_LENGTH_OF_TEXT - StringUtil.getLength(greetingText);
        if (leftLength <= LENGTH_TIPS_LIMIT) {
            mTextSizeView.setVisibility(View.VISIBLE);
            mTextSizeView.setText(String.valueOf(leftLength));
        } else {
            mTextSizeView.setVisibility(View.GONE);
        }
    }


    private void bindData() {
        // setText below triggers onTextChanged, which would set isChanged; saving and restoring it
        // keeps prefilled text from counting as an edit.
        boolean changed = isChanged;
        mGreetingTextEdit.setText(greetingText);
        isChanged = changed;
        if (greetingText != null) {
            // The cursor is placed at the end of the prefilled text; skipped for null, which has
            // no length.
            mGreetingTextEdit.setSelection(greetingText.length());
        }
        // With a server clip the button starts in delete-to-rerecord mode. The bubble width and
        // seconds label come from the passed length, so 15 shows as 15''.
        if (StringUtil.isNotBlank(greetingVoiceUrl)) {
            DownLoadVoiceTask task = new DownLoadVoiceTask(greetingVoiceUrl);
            task.run();
            mSpeakBtn.setText(R.string.delete_to_rerecord);
            mSpeakBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_delete_color));
            setVoiceLength(greetingVoiceLength);
            mTimeView.setText(greetingVoiceLength + "\'\'");
        }
        // Only the panel of the starting type is revealed. For voice, the result view is shown
        // whether or not a clip exists.
        if (("TXT").equals(greetingType)) {
            mTypeTextView.setText(R.string.greeting_TXT);
            mTextTickImage.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mGreetingTextEdit.setVisibility(View.VISIBLE);
        } else if (("VOE").equals(greetingType)) {
            mTypeTextView.setText(R.string.greeting_VOE);
            mTextSizeView.setVisibility(View.GONE);
            mVoiceTickImage.setVisibility(View.VISIBLE);
            mVoiceEditView.setVisibility(View.VISIBLE);
            mResultView.setVisibility(View.VISIBLE);
        }
        // A known profile name means the profile is loaded, so the avatar is drawn at once;
        // otherwise the profile is fetched first.
        if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
            ImageManager.imageLoader(DoctorProfile.getInstance().getPicUrl(), mAvatarView, R.drawable.ic_headpic_dor_default);
        } else {
            getDoctorProfile();
        }
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.my_greeting);
        // The activity's left action-bar view goes through backPressed, so it follows the same
        // save-or-finish rule as the back key.
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                backPressed();
            }
        });
    }

    /**
     * Validates the chosen type and saves it, using four paths. Text is posted with its content. A
     * voice greeting is only finished when its server clip is unchanged. A voice greeting switched
     * back to with its server clip kept posts just the type. A fresh recording is uploaded with
     * its length. All paths that reach the server share the same success and failure handling.
     */
    private void postGreetingMessage() {
        String uri = String.format("doctors/%d/services/message/greeting_message/",
                DoctorProfile.getPK()
        );
        KKHVolleyClient client = KKHVolleyClient.newConnection(uri);
        client.addParameter("type", greetingType);
        // Analytics parameters only, separate from the request parameters.
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", greetingType);
        if (("TXT").equals(greetingType)) {
            // Over-length text is refused with a toast and nothing is sent.
            if (StringUtil.getLength(greetingText) > 140) {
                ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.beyond_140));
            } else {
                MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Save", params);
                // The save event is logged before the blank check, so an empty attempt is still
                // counted.
                if (StringUtil.isBlank(greetingText)) {
                    ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.forget_to_enter_text));
                } else {
                    client.addParameter("text", greetingText);
                    client
                            .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                                @Override
                                public void success(JSONObject json) {
                                    // On success the activity finishes through MyHandlerManager,
                                    // and SaveGreetingEvent tells other listeners that the
                                    // greeting changed.
                                    MyHandlerManager.finishActivity(myHandler);
                                    eventBus.post(new SaveGreetingEvent());
                                }

                                @Override
                                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                                    // Base failure handling runs first; an error code of -1 then
                                    // adds the save_failed_cause_bad_network toast.
                                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                                    if (-1 == errorCode) {
                                        ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.save_failed_cause_bad_network));
                                    }

                                }
                            });
                }
            }
        } else if (greetingType.equals(originGreetingType) && StringUtil.isNotBlank(greetingVoiceUrl)) {
            // Voice with the original type and the server clip still present leaves nothing to
            // send. Once deleteVoiceFile clears greetingVoiceUrl this branch no longer matches.
            getActivity().finish();
        } else if (!greetingType.equals(originGreetingType) && StringUtil.isNotBlank(greetingVoiceUrl)) {
            // Voice chosen after starting as text while a server clip is kept: only the type is
            // posted, with no file.
            MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Save", params);
            client
                    .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                        @Override
                        public void success(JSONObject json) {
                            MyHandlerManager.finishActivity(myHandler);
                            eventBus.post(new SaveGreetingEvent());
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                            if (-1 == errorCode) {
                                ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.save_failed_cause_bad_network));
                            }

                        }
                    });
        } else {
            // Reached only when greetingVoiceUrl is blank, since the two branches above cover
            // every non-blank URL. The check below therefore depends on voiceFileName alone.
            MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Save", params);
            if (StringUtil.isBlank(voiceFileName) && StringUtil.isBlank(greetingVoiceUrl)) {
                ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.forget_to_record));
            } else {
                // totalTime and voiceFileName both come from the last kept recording in actionUp.
                client.addParameter("voice_length", totalTime);
                UploadFile uploadFile = new UploadFile(voiceFileName);
                client.doUploadFile(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        MyHandlerManager.finishActivity(myHandler);
                        eventBus.post(new SaveGreetingEvent());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (-1 == errorCode) {
                            ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.save_failed_cause_bad_network));
                        }

                    }
                }, uploadFile);
            }
        }
    }


    /**
     * Fetches doctors/<pk>/, stores the JSON in the shared DoctorProfile and then draws the avatar
     * from its picture URL.
     */
    void getDoctorProfile() {
        String rest = String.format("doctors/%d/", DoctorProfile.getPK());
        KKHVolleyClient client = KKHVolleyClient.newConnection(rest);
        client.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                DoctorProfile doctor = DoctorProfile.getInstance();
                doctor.set(json);
                ImageManager.imageLoader(DoctorProfile.getInstance().getPicUrl(), mAvatarView, R.drawable.ic_headpic_dor_default);
            }
        });
    }

    /**
     * Width grows by 100/60 dip per second over a 65 dip base. 30 s gives 65 + 50 = 115 dip and 60
     * s gives 165 dip, converted with dip2px. The value is written into the view's existing
     * LayoutParams object.
     */
    private void setVoiceLength(int time) {
        LayoutParams para = mVoiceLengthView.getLayoutParams();
        int BASE_LEN = 65;
        float MAX_LEN_VOICE = 100;
        float MAX_TIME = 60;
        float proportion = MAX_LEN_VOICE / MAX_TIME;
        para.width = DisplayUtil.dip2px(BASE_LEN + (proportion) * time);
    }

    /**
     * The player is created on demand because every completed play and every stop releases it and
     * sets it to null.
     */
    private void initAudioPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mPlayable) {
            playAudio();
        } else {
            stopPlaying();
        }
    }

    /**
     * Playback starts only if permanent music-stream focus is granted; otherwise nothing plays and
     * mPlayable stays true.
     */
    private void playAudio() {
        MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Record_Play");
        try {
            int result = audioManager.requestAudioFocus(afterChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer.reset();
                // Source priority: the clip name saved in Preference by actionUp, then the local
                // copy named after the server URL, then voiceFileName.
                String tmptVoiceFileName = Preference.getString("GREETING_RECORD_FILE_NAME", "");
                if (StringUtil.isNotBlank(tmptVoiceFileName)) {
                    mediaPlayer.setDataSource(FileUtil
                            .getLocalFilePath(tmptVoiceFileName));
                } else if (StringUtil.isNotBlank(greetingVoiceUrl)) {
                    mediaPlayer.setDataSource(FileUtil
                            .getLocalFilePath(FileUtil.getAudioFileName(greetingVoiceUrl)));
                } else {
                    mediaPlayer.setDataSource(FileUtil
                            .getLocalFilePath(voiceFileName));
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                // prepare() is the synchronous MediaPlayer call, so the file is ready before
                // start().
                mediaPlayer.prepare();
                mediaPlayer.start();
                mPlayable = false;
                mVoiceLengthView.setSelected(true);
                mVoiceListeningImage.setImageDrawable(ResUtil.getDrawable(R.drawable.greeting_record_playing));
                ((AnimationDrawable) mVoiceListeningImage.getDrawable()).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable or missing source lands here; only a toast is shown and mPlayable
            // stays true.
            ToastUtil.showShort(getActivity(), "文件已损坏");
        }

        // Attached after the try on the player initAudioPlayer created. When playback ends it
        // gives focus back, restores the idle icon and releases the player so the next tap builds
        // a new one.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                audioManager.abandonAudioFocus(afterChangeListener);
                mPlayable = true;
                mVoiceLengthView.setSelected(false);
                mVoiceListeningImage.setImageResource(R.drawable.greeting_record_listening_3);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });
    }

    private void launchCountDown() {
        // This local totalTime shadows the field, which is why onFinish writes the field through
        // MyGreetingsFragment.this.
        int totalTime = 60000;
        int countInterval = 1000;
        mCountDownTimer = new CountDownTimer(totalTime, countInterval) {

            @Override
            public void onTick(long millisUntilFinished) {
                int timeStartDisplaying = 10;
                // Digits appear only in the last 10 seconds; at 10500 ms left, 10500 / 1000 = 10
                // and "10" is shown in place of the normal view.
                if ((millisUntilFinished / 1000) <= timeStartDisplaying) {
                    mRecordNormalView.setVisibility(View.GONE);
                    mCountDownView.setVisibility(View.VISIBLE);
                    mCountDownView.setText(String.valueOf((millisUntilFinished / 1000)));
                }
            }

            @Override
            public void onFinish() {
                // When time runs out, flag is set to 2 so actionUp ends the recording as if
                // released, and metering stops at once instead of after actionUp's 300 ms delay.
                flag = 2;
                MyGreetingsFragment.this.totalTime = 60;
                actionUp();
                stop();
            }
        }.start();
    }


    SoundMeter mSoundMeter;
    /**
     * Milliseconds between volume samples while recording.
     */
    static final int POLL_INTERVAL = 300;

    Handler mHandler = new Handler();

    Runnable mSleepTask = new Runnable() {
        public void run() {
            stop();
        }
    };
    /**
     * Samples the meter, updates the volume icon and reposts itself, so it keeps running until
     * stop() removes it.
     */
    Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = mSoundMeter.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };

    /**
     * The first sample comes POLL_INTERVAL ms after the meter starts.
     */
    private void start(String name) {
        mSoundMeter.start(name);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    private void stop() {
        // Pending callbacks are removed before the meter stops, so no queued poll runs against a
        // stopped meter on this handler.
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        mSoundMeter.stop();

    }

    /**
     * Starts a recording only from the idle state. The flags are set after start() succeeds, so a
     * failed start leaves move and up events ignored.
     */
    private void actionDown() {
        if (flag == 1 && !mIsSpeaking) {
            MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Record_Click");
            try {
                startRecordTime = new Date().getTime();
                // The start timestamp names the file, so a start at 123456 ms writes
                // Voice_123456.amr.
                voiceFileName = "Voice_" + startRecordTime + ".amr";
                start(voiceFileName);
            } catch (Exception e) {
                // Any exception from starting the meter shows a toast and resets the recording UI
                // to idle.
                ToastUtil.showMidLong(myHandler.activity, "录音权限被禁止，无法使用录音功能。");
                resetRecord();
                return;
            }
            mCanMove = true;
            mIsSpeaking = true;
            mIsCancel = false;
            // The countdown is started before flag becomes 2, which ensures actionUp always has a
            // timer to cancel.
            launchCountDown();
            mRecordNormalView.setVisibility(View.VISIBLE);
            mCountDownView.setVisibility(View.GONE);
            mResultView.setVisibility(View.GONE);
            mVolumeImage.setVisibility(View.VISIBLE);
            mSpeakBtn.setText(R.string.release_to_finish);
            flag = 2;
        }
    }

    /**
     * Returns every recording flag and view to idle and forgets the file name.
     */
    private void resetRecord() {
        mSpeakBtn.setSelected(false);
        mSpeakBtn.setText(R.string.press_to_speak);
        flag = 1;
        mIsSpeaking = false;
        mCanMove = false;
        voiceFileName = "";
        mRecordNormalView.setVisibility(View.VISIBLE);
        mVolumeImage.setVisibility(View.GONE);
        mCountDownView.setVisibility(View.GONE);
        mResultView.setVisibility(View.GONE);
    }

    /**
     * Chooses between the cancel zone and the normal recording area on each move, updating the
     * button text and the visible panel.
     */
    private void actionMove(MotionEvent event, int speak_y, int height) {
        mSpeakBtn.setText(R.string.release_to_finish);
        // The event Y, relative to the button, plus height is compared with the button's window
        // top. With speak_y 1500 and height 1600, a Y of -150 gives 1450 < 1500 and marks cancel,
        // while a Y of 0 gives 1600 and keeps recording.
        if (((int) event.getY() + height) < speak_y) {
            mSpeakBtn.setSelected(true);
            mSpeakBtn.setText(R.string.release_to_cancel);
            mIsCancel = true;
            mRecordNormalView.setVisibility(View.VISIBLE);
            mCountDownView.setVisibility(View.GONE);
            mResultView.setVisibility(View.GONE);

        } else {
            mSpeakBtn.setSelected(true);
            mIsCancel = false;
            // From 50 s elapsed the countdown area replaces the normal view; 50 000 ms / 1000 = 50
            // qualifies.
            if (Math.round(
                    (new Date().getTime() - startRecordTime))
                    / 1000 >= 50) {
                mRecordNormalView.setVisibility(View.GONE);
                mCountDownView.setVisibility(View.VISIBLE);
                mResultView.setVisibility(View.GONE);
            } else {
                mRecordNormalView.setVisibility(View.VISIBLE);
                mCountDownView.setVisibility(View.GONE);
                mResultView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends a recording and keeps or drops the clip. Calls in the idle state only reset the button.
     */
    private void actionUp() {
        mSpeakBtn.setSelected(false);
        mSpeakBtn.setText(R.string.press_to_speak);
        if (flag == 2) {
            flag = 1;
            mIsSpeaking = false;
            mCanMove = false;
            endRecordTime = new Date().getTime();
            // The division is on longs before rounding, so 1999 ms gives 1 s and 900 ms gives 0 s.
            totalTime = Math
                    .round((endRecordTime - startRecordTime) / 1000);
            mCountDownTimer.cancel();
            // Under one second the clip is rejected and the name is forgotten.
            if (totalTime < 1) {
                ToastUtil
                        .showMidShortView(
                                R.drawable.noti_rectooshort,
                                R.string.too_short);
                voiceFileName = "";
                mRecordNormalView.setVisibility(View.VISIBLE);
                mVolumeImage.setVisibility(View.GONE);
                mCountDownView.setVisibility(View.GONE);
                mResultView.setVisibility(View.GONE);
            } else {
                // A release in the cancel zone drops the clip and clears the cancel flag for the
                // next recording.
                if (mIsCancel) {
                    mIsCancel = false;
                    voiceFileName = "";
                    mRecordNormalView.setVisibility(View.VISIBLE);
                    mVolumeImage.setVisibility(View.GONE);
                    mCountDownView.setVisibility(View.GONE);
                    mResultView.setVisibility(View.GONE);
                } else {
                    // The kept name is persisted so playAudio prefers it, and the button switches
                    // to delete-to-rerecord.
                    Preference.putString("GREETING_RECORD_FILE_NAME", voiceFileName);
                    isChanged = true;
                    mRecordNormalView.setVisibility(View.GONE);
                    mCountDownView.setVisibility(View.GONE);
                    mResultView.setVisibility(View.VISIBLE);
                    mSpeakBtn.setText(R.string.delete_to_rerecord);
                    mSpeakBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_delete_color));
                    mTimeView.setText(totalTime + "\'\'");
                    setVoiceLength(totalTime);

                }
            }
            // Metering stops 300 ms after release.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    stop();
                }
            }, 300);
        }
    }

    /**
     * Confirms before deleting; only the positive button does anything, and the dialog is built
     * with setSupportCancel(false).
     */
    private void deleteVoiceFile() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(ResUtil.getStringRes(R.string.sure_to_delete));
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before the file check, so confirming marks a change even when no file
                // exists.
                isChanged = true;
                File f;
                // A server clip's local copy wins over the session recording, following the order
                // used in the save paths.
                if (StringUtil.isNotBlank(greetingVoiceUrl)) {
                    f = new File(FileUtil
                            .getLocalFilePath(FileUtil.getAudioFileName(greetingVoiceUrl)));
                } else {
                    f = new File(FileUtil
                            .getLocalFilePath(voiceFileName));
                }
                // A missing file changes nothing but isChanged; a failed delete only shows the
                // retry toast.
                if (f.exists()) {
                    boolean isDeleted = f.delete();
                    if (isDeleted) {
                        Preference.putString("GREETING_RECORD_FILE_NAME", "");
                        stopPlaying();
                        mSpeakBtn.setText(R.string.press_to_speak);
                        mSpeakBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                        mRecordNormalView.setVisibility(View.VISIBLE);
                        mVolumeImage.setVisibility(View.GONE);
                        mCountDownView.setVisibility(View.GONE);
                        mResultView.setVisibility(View.GONE);
                        voiceFileName = "";
                        // Clearing the URL makes postGreetingMessage require a new recording and
                        // makes the voice tab show the record prompt.
                        greetingVoiceUrl = null;
                        ToastUtil.showMidShort(getActivity(), ResUtil.getStringRes(R.string.delete_success));
                    } else {
                        ToastUtil.showMidShort(getActivity(), ResUtil.getStringRes(R.string.retry));
                    }
                }
            }
        });
        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }


    /**
     * Resets the toggle to play-next and releases any player, so a later tap creates a fresh one.
     */
    private void stopPlaying() {
        mPlayable = true;
        mVoiceLengthView.setSelected(false);
        mVoiceListeningImage.setImageResource(R.drawable.greeting_record_listening_3);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void updateDisplay(double signalEMA) {

        // The amplitude is truncated to int and mapped in pairs. 0–1 gives volume_1 and 2–3 gives
        // volume_2, up to 10–11 giving volume_6. A reading of 7.9 becomes 7 and gives volume_4,
        // and anything over 11 or below 0 falls to volume_6.
        switch ((int) signalEMA) {
            case 0:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_1);
                break;
            case 1:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_1);
                break;
            case 2:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_2);
                break;
            case 3:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_2);
                break;
            case 4:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_3);
                break;
            case 5:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_3);
                break;
            case 6:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_4);
                break;
            case 7:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_4);
                break;
            case 8:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_5);
                break;
            case 9:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_5);
                break;
            case 10:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_6);
                break;
            case 11:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_6);
                break;
            default:
                mVolumeImage.setImageResource(R.drawable.greeting_mic_volume_6);
                break;
        }
    }
}
