/*
 * Builds the extra-actions panel under a chat. The panel is a ViewPager of icon grids whose
 * buttons open pickers, the camera, templates, articles, calls, video, visit plans, MDT and
 * commodity screens, plus an inline voice-input mode. onCreate reads the chat id, the chat-more
 * type and the patient key from the arguments and loads the patient record. onCreateView then
 * builds the grid pages, choosing a smaller set when the patient key equals the application's
 * service key. onClick dispatches every button, and most actions start an activity and then post
 * HiddenChatMoreEvent so the host collapses the panel. Camera capture keeps a temp file path and
 * URI that onActivityResult decodes, rescales into a new file, posts as SendMessagesEvent and
 * deletes, while recognized voice text leaves through EventBus events.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ChannelActivity;
import com.alvitra.activity.CommodityCollectionActivity;
import com.alvitra.activity.ConversationChoosePicsActivity;
import com.alvitra.activity.FreeCallActivity;
import com.alvitra.activity.ReleaseMDTFirstStepActivity;
import com.alvitra.activity.SendArticleListActivity;
import com.alvitra.activity.TemplateActivity;
import com.alvitra.activity.TransferPatientPreviewActivity;
import com.alvitra.activity.VisitPlanActivity;
import com.alvitra.activity.VisitTemplatesActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.CloseVoiceInputEvent;
import com.alvitra.event.DismissPopupWindowEvent;
import com.alvitra.event.HiddenChatMoreEvent;
import com.alvitra.event.HideBadgeDot4AddCommodityEvent;
import com.alvitra.event.SendMessagesEvent;
import com.alvitra.event.VoiceInputClearEvent;
import com.alvitra.event.VoiceInputEvent;
import com.alvitra.event.VoiceInputFinishedEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One switch on the view id routes every grid icon and voice control, because this fragment
 * registers itself as the click listener for all of them.
 */
public class ChatMoreFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read once from the fragment arguments in initParams. mChatMoreType defaults to an empty
     * string, so only an explicit CTS value changes what the phone button does.
     */
    private String mChatId, mChatMoreType;
    private long mPatientId;
    /**
     * Loaded from the repository by mPatientId. The visit-plan, MDT and free-call actions read its
     * template key, name, alias, phone and picture URL.
     */
    private Follower mPatient;
    /**
     * Argument key for the chat-more type; onClick compares the value stored under it with
     * ChatMoreType names.
     */
    public static final String CHAT_MORE_TYPE = "CHAT_MORE_TYPE";

    /**
     * Grid pages built by initViewpager and handed to the adapter: one page for the service
     * patient, two for anyone else.
     */
    private ArrayList<View> mPageViews;
    ViewPager mViewpager;
    /**
     * Index of the page the user last selected, kept in step by onPageSelected.
     */
    int mCurrentPagePosition = 0;
    /**
     * Voice-input panel, shown in place of the ViewPager during dictation. Every place that shows
     * one of these two views hides the other.
     */
    View mVoiceInputLayout;
    ImageView mVoiceBtn, mVoiceVolumeImg;
    /**
     * Created on the first voice-input start and reused afterwards; voice_btn calls voiceInput
     * again only while this is still null.
     */
    SpeechRecognizer mSpeechRecognizer;
    RecognizerListener mRecoListener;
    /**
     * Found only on the normal first page, so it is assigned only when the non-service page set is
     * built.
     */
    View mBadgeDot4AddCommodity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The output URI and mTempFilePath survive a process restart, so after recreation the
        // API-N branch of onActivityResult can still read the captured file.
        super.onCreate(savedInstanceState);
        // Restores the camera output location written by onSaveInstanceState; the keys must match
        // the ones used there.
        if (savedInstanceState != null) {
            mTempFileUri = savedInstanceState.getParcelable("TmpFileUri");
            mTempFilePath = savedInstanceState.getString("TmpFilePath");
        }

        // initParams runs here, before onCreateView, so initViewpager already has mPatientId when
        // it picks the page set.
        initParams();
    }

    /**
     * Set just before the camera intent is launched. A null value in onActivityResult selects the
     * directory fallback branch.
     */
    Uri mTempFileUri;
    /**
     * Absolute path of the temp file created on each camera tap, assigned before any permission
     * prompt.
     */
    String mTempFilePath;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved only when a URI exists, so a path assigned without a launched
        // camera is not kept.
        if (mTempFileUri != null) {
            outState.putParcelable("TmpFileUri", mTempFileUri);
            outState.putString("TmpFilePath", mTempFilePath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout_ attributes are not applied and
        // the container decides the size.
        View root = inflater.inflate(R.layout.view_chat_more_layout, null);
        initViews(root);
        return root;
    }

    private void initParams() {
        mChatMoreType = getArguments().getString(
                CHAT_MORE_TYPE, "");
        mChatId = getArguments().getString("CHAT_ID", "");
        mPatientId = getArguments().getLong("PATIENT_PK", 0L);
        mPatient = FollowerRepository.getFollowerForId(mPatientId);

    }

    private void initViews(View root) {
        mViewpager = (ViewPager) root.findViewById(R.id.pager);

        mVoiceInputLayout = root.findViewById(R.id.voice_input_layout);
        mVoiceBtn = (ImageView) root.findViewById(R.id.voice_btn);
        mVoiceVolumeImg = (ImageView) root.findViewById(R.id.voice_volume_img);
        mVoiceBtn.setOnClickListener(this);

        root.findViewById(R.id.clear_btn).setOnClickListener(this);
        root.findViewById(R.id.finish_btn).setOnClickListener(this);

        // initViewpager must fill mPageViews before the adapter is created, because the adapter
        // keeps that same list and reads its size in getCount.
        initViewpager();
        mViewpager.setAdapter(new ViewPagerAdapter(mPageViews));


        // Only onPageSelected does any work: it records the page index.
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPagePosition = position;
            }
        });
    }

    /**
     * Chooses the page set by patient key. Any patient other than the service key gets two pages
     * with ten actions: eight on the first page and visit plan plus MDT on the second. The service
     * key gets one page with six actions and no video, commodity, visit plan or MDT.
     */
    private void initViewpager() {
        mPageViews = new ArrayList<View>();
        if (mPatientId != MyApplication.getInstance().getKKHServicePK()) {
            View first = SystemServiceUtil.getLayoutInflater().inflate(R.layout.grid_layout_4_chat_more_normal_first, null);
            View second = SystemServiceUtil.getLayoutInflater().inflate(R.layout.grid_layout_4_chat_more_normal_second, null);
            mBadgeDot4AddCommodity = first.findViewById(R.id.badge_dot_4_add_commodity);
            // The badge stays visible until the commodity action has been opened once; onClick
            // sets this flag at that point.
            if (Preference.isFlag("badge_dot_4_commodity")) {
                mBadgeDot4AddCommodity.setVisibility(View.GONE);
            } else {
                mBadgeDot4AddCommodity.setVisibility(View.VISIBLE);
            }
            first.findViewById(R.id.add_photo).setOnClickListener(this);
            first.findViewById(R.id.add_camera).setOnClickListener(this);
            first.findViewById(R.id.add_template).setOnClickListener(this);
            first.findViewById(R.id.add_video).setOnClickListener(this);
            first.findViewById(R.id.add_phone).setOnClickListener(this);
            first.findViewById(R.id.add_article).setOnClickListener(this);
            first.findViewById(R.id.add_voice_input).setOnClickListener(this);
            first.findViewById(R.id.add_commodity).setOnClickListener(this);
            second.findViewById(R.id.add_visit_plan).setOnClickListener(this);
            second.findViewById(R.id.add_mdt).setOnClickListener(this);
            mPageViews.add(first);
            mPageViews.add(second);
        } else {
            View first = SystemServiceUtil.getLayoutInflater().inflate(R.layout.grid_layout_4_chat_more_kkhservice, null);
            first.findViewById(R.id.add_photo).setOnClickListener(this);
            first.findViewById(R.id.add_camera).setOnClickListener(this);
            first.findViewById(R.id.add_template).setOnClickListener(this);
            first.findViewById(R.id.add_phone).setOnClickListener(this);
            first.findViewById(R.id.add_article).setOnClickListener(this);
            first.findViewById(R.id.add_voice_input).setOnClickListener(this);
            mPageViews.add(first);
        }
    }

    /**
     * Pager over a fixed list of pre-built views. Each page object is the View itself, which is
     * why isViewFromObject compares by identity.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private List<View> pageViews;

        public ViewPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        public int getCount() {
            return pageViews.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Defers to the base class, which reports every page as unchanged, so changing mPageViews
         * would not refresh pages already shown.
         */
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the view stored at that position, which is the same object instantiateItem
         * returned for it.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        /**
         * Adds the pre-inflated view to the pager and returns it as the page key; the same view
         * can be added again after destroyItem removed it.
         */
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Creates a recognizer set up for Mandarin dictation and starts listening at once. The
     * listener is kept in mRecoListener so voice_btn can restart the same recognizer later.
     */
    private void voiceInput() {
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(getActivity(), null);
        mSpeechRecognizer.setParameter("domain", "iat");
        mSpeechRecognizer.setParameter("language", "zh_cn");
        mSpeechRecognizer.setParameter("accent", "mandarin ");
        mRecoListener = new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] bytes) {
                // Maps the reported volume onto six microphone images. For example, volume 6 fails
                // the 15 and 8 checks, passes the 5 check and shows rec_mic_4, while 0 or any
                // negative value shows rec_mic_1.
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

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                try {
                    String text = "";
                    JSONTokener tokener = new JSONTokener(results.getResultString());
                    JSONObject json = new JSONObject(tokener);
                    JSONArray words = json.optJSONArray("ws");
                    if (words != null && words.length() > 0) {
                        for (int i = 0; i < words.length(); i++) {
                            JSONArray cws = words.optJSONObject(i).optJSONArray("cw");
                            text = text + cws.optJSONObject(0).optString("w");
                        }
                    }
                    EventBus.getDefault().post(new VoiceInputEvent(text));
                } catch (Exception e) {

                }
            }

            @Override
            public void onEndOfSpeech() {
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
            }

            @Override
            public void onError(SpeechError error) {
                error.getPlainDescription(true);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onBeginOfSpeech() {

            }
        };
        mSpeechRecognizer.startListening(mRecoListener);
    }

    @Override
    public void onClick(View v) {
        // Drops taps that CommonUtils reports as a fast double click, so one gesture cannot start
        // an action twice.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.add_photo:
                MobclickAgent.onEvent(myHandler.activity, "Chat_More_Photo_Select");

                // On levels where the helper reports runtime permissions, read access to storage
                // is requested first and the picker opens only when it is granted; on older levels
                // the picker opens directly. The hide event below is posted at once either way,
                // without waiting for the permission result.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(getActivity(), ConversationChoosePicsActivity.class);
                            intent.putExtra("CONVERSATION_PK", mChatId);
                            startActivity(intent);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                }else{
                    Intent intent = new Intent(getActivity(), ConversationChoosePicsActivity.class);
                    intent.putExtra("CONVERSATION_PK", mChatId);
                    startActivity(intent);
                }
                eventBus.post(new HiddenChatMoreEvent());
                break;

            case R.id.add_camera:
                MobclickAgent.onEvent(myHandler.activity, "Chat_More_Camera_Select");
                // The temp file and its path are created before the permission check, so
                // mTempFilePath is set even if permission is then denied.
                String path = FileUtil.createFileName("message");
                final File file = FileUtil.createTempFile(path);
                mTempFilePath = file.getAbsolutePath();

                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            try {
                                Intent intent = IntentUtil.createIntentCamera();
                                // mTempFileUri is assigned only here, just before launch; request
                                // code 100 is what routes the capture back to onActivityResult.
                                mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                startActivityForResult(intent, 100);
                            } catch (Exception e) {
                                ToastUtil.showMidLong(myHandler.activity,
                                        "拍照权限可能被禁止了，无法正常使用拍照功能");
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                }else {
                    try {
                        Intent intent = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(intent, 100);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity,
                                "拍照权限可能被禁止了，无法正常使用拍照功能");
                    }
                }
                eventBus.post(new HiddenChatMoreEvent());
                break;

            case R.id.add_template:
                MobclickAgent.onEvent(getActivity(), "Chat_Template_Select");
                Intent intent = new Intent(getActivity(), TemplateActivity.class);
                startActivity(intent);
                eventBus.post(new HiddenChatMoreEvent());
                break;

            case R.id.add_article:
                MobclickAgent.onEvent(getActivity(), "Chat_Article_Click");
                Intent intent1 = new Intent(getActivity(),
                        SendArticleListActivity.class);
                startActivity(intent1);
                eventBus.post(new HiddenChatMoreEvent());
                break;
            case R.id.add_phone:
                // Only the CTS type dials the configured number. Every other type, including the
                // default empty string, opens the free-call screen for the patient.
                if (ChatMoreType.CTS.name().equals(mChatMoreType)) {
                    callCustomerService();
                } else {
                    goToFreeCallActivity();
                }
                eventBus.post(new HiddenChatMoreEvent());
                break;
            case R.id.finish_btn:
                // Stops listening if a recognizer exists, then swaps the grid back in and
                // announces that dictation has finished.
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                mViewpager.setVisibility(View.VISIBLE);
                mVoiceInputLayout.setVisibility(View.GONE);
                EventBus.getDefault().post(new VoiceInputFinishedEvent());
                break;

            case R.id.voice_btn:
                // The first tap creates and starts the recognizer; later taps restart it only when
                // it is idle, so tapping while it is listening does nothing.
                if (mSpeechRecognizer == null) {
                    voiceInput();
                } else if (!mSpeechRecognizer.isListening()) {
                    mSpeechRecognizer.startListening(mRecoListener);
                }
                break;
            case R.id.clear_btn:
                // This fragment keeps no text itself; clearing is left to whoever handles
                // VoiceInputClearEvent.
                EventBus.getDefault().post(new VoiceInputClearEvent());
                break;

            case R.id.add_voice_input:
                MobclickAgent.onEvent(myHandler.activity, "Chat_More_SpeechInput");

                // Requests audio, phone-state, network and storage permissions together, and
                // starts recognition and swaps in the voice panel only once they are granted. No
                // HiddenChatMoreEvent is posted for this action, so the panel stays visible with
                // the voice layout.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            try {
                                voiceInput();
                                mViewpager.setVisibility(View.GONE);
                                mVoiceInputLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                ToastUtil.showMidLong(myHandler.activity,
                                        "语音权限可能被禁止了，无法正常使用拍照功能");
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                }else{
                    try {
                        voiceInput();
                        mViewpager.setVisibility(View.GONE);
                        mVoiceInputLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity,
                                "语音权限可能被禁止了，无法正常使用拍照功能");
                    }
                }
                break;

            case R.id.add_video:
                // Opens the channel screen for this patient; this button exists only on the normal
                // page set.
                Intent i = new Intent(getActivity(), ChannelActivity.class);
                i.putExtra("PATIENT_PK", mPatientId);
                startActivity(i);
                eventBus.post(new HiddenChatMoreEvent());
                break;

            case R.id.add_visit_plan:
                // A template key of 0 sends the user to the template screen in create mode for
                // this patient. Any other value opens the visit plan for that template.
                if (mPatient.getTemplatePk() == 0) {
                    Intent templateIntent = new Intent(getActivity(),
                            VisitTemplatesActivity.class);
                    templateIntent.putExtra("arg_edit_type", "edit_type_create_4_patient");
                    templateIntent.putExtra("arg_patient_pk", mPatientId);
                    startActivity(templateIntent);
                } else {
                    Intent planIntent = new Intent(getActivity(),
                            VisitPlanActivity.class);
                    planIntent.putExtra("arg_patient_pk", mPatientId);
                    planIntent.putExtra("arg_template_pk", mPatient.getTemplatePk());
                    startActivity(planIntent);
                }

                eventBus.post(new HiddenChatMoreEvent());
                break;

            case R.id.add_mdt:
                Intent mdtIntent = new Intent(getActivity(),
                        ReleaseMDTFirstStepActivity.class);
                // The MDT screen gets the patient's name, not the alias that the free-call screen
                // receives.
                mdtIntent.putExtra("arg_patient_name", mPatient.getName());
                mdtIntent.putExtra("arg_patient_pk", mPatientId);
                mdtIntent.putExtra("arg_from_type", "type_conversation");
                startActivity(mdtIntent);
                eventBus.post(new HiddenChatMoreEvent());
                break;
            case R.id.add_commodity:
                MobclickAgent.onEvent(myHandler.activity, "Chat_More_Recommend_Commodity");
                // On first use this sets the flag, hides the local badge and posts
                // HideBadgeDot4AddCommodityEvent so other listeners re-check the flag; later taps
                // skip the block. This action posts no HiddenChatMoreEvent.
                if (!Preference.isFlag("badge_dot_4_commodity")) {
                    Preference.setFlag("badge_dot_4_commodity");
                    mBadgeDot4AddCommodity.setVisibility(View.GONE);
                    eventBus.post(new HideBadgeDot4AddCommodityEvent());
                }
                Intent newIntent = new Intent(getActivity(), CommodityCollectionActivity.class)
                        .putExtra("source_4_commodity_recommend", "conversition_page")
                        .putExtra("patient_pk", mPatientId);
                startActivity(newIntent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;
        // Only request 100 with RESULT_OK is handled; other codes and results are ignored.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 100:
                    if (mTempFileUri == null) {
                        // No saved output URI: fall back to the last file in the app directory
                        String path = "";
                        // Takes the last name in the directory listing and resolves it through
                        // FileUtil. If the directory does not exist, path stays empty.
                        File dir = FileUtil.getDir();
                        if (dir.exists()) {
                            String[] files = dir.list();
                            path = FileUtil.getLocalFilePath(files[dir.list().length - 1]);
                        }
                        // The scaled copy is saved under a fresh name and that name is what gets
                        // sent; the source file at path is deleted afterwards.
                        bmp = BitmapUtil.getScaledBitmap(path);
                        String fileName = FileUtil.createFileName();
                        BitmapUtil.saveBitmapToSD(bmp, fileName);
                        List<String> fileNames = new ArrayList<String>();
                        fileNames.add(fileName);
                        eventBus.post(new SendMessagesEvent(fileNames));
                        File file = new File(path);
                        file.delete();
                    } else {
                        // On N and above the saved absolute path is decoded instead of the URI's
                        // path. The same check later decides which of the two locations is
                        // deleted.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            bmp = BitmapUtil.getScaledBitmap(mTempFilePath);
                        } else {
                            bmp = BitmapFactory.decodeFile(mTempFileUri.getPath());
                        }
                        String fileName = FileUtil.createFileName();
                        BitmapUtil.saveBitmapToSD(bmp, fileName);
                        List<String> fileNames = new ArrayList<String>();
                        fileNames.add(fileName);
                        eventBus.post(new SendMessagesEvent(fileNames));
                        // Recycled only after saveBitmapToSD has written it; the sent message
                        // refers to the saved file, not to this bitmap.
                        bmp.recycle();
                        if (SystemServiceUtil.isGreaterThanLevelN()){
                            File file = new File(mTempFilePath);
                            file.delete();
                        } else {
                            File file = new File(mTempFileUri.getPath());
                            file.delete();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Passes the patient's id, alias, phone and picture URL to the call screen, then posts
     * DismissPopupWindowEvent. onClick still posts HiddenChatMoreEvent after this returns.
     */
    private void goToFreeCallActivity() {
        MobclickAgent.onEvent(myHandler.activity, "Chat_More_Free_Phone_Call");
        Intent intent = new Intent(myHandler.activity,
                FreeCallActivity.class);
        intent.putExtra("PATIENT_PK", mPatient.getId());
        intent.putExtra("PATIENT_NAME", mPatient.getAlias());
        intent.putExtra("PATIENT_MOBILE", mPatient.getPhoneNum());
        intent.putExtra("PATIENT_PIC_URL", mPatient.getPicUrl());
        startActivity(intent);
        eventBus.post(new DismissPopupWindowEvent());
    }

    /**
     * Dials the number held in the string resource; unlike goToFreeCallActivity it needs no
     * patient record.
     */
    private void callCustomerService() {
        startActivity(
                IntentUtil.createIntentPhoneCall(ResUtil.getStringRes(R.string.third_party_customer_phone_num))
        );
    }

    /**
     * Asks the server whether this patient may be transferred. On true it opens the transfer
     * preview. On false it shows the server's error_msg in a dialog that cannot be cancelled, or
     * nothing when that message is blank.
     */
    private void checkIsTransferAvailable() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/check_available/", DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientId)
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // A missing available field reads as false, which leads to the error
                        // branch.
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
                                alert.setSupportCancel(false);
                                MyHandlerManager.showDialog(myHandler, alert);
                            }
                        }
                    }
                });
    }

    /**
     * Its only constant's name is compared with the CHAT_MORE_TYPE argument in onClick.
     */
    public enum ChatMoreType {
        CTS
    }

    /**
     * EventBus handler, found by its name and event type. It resets the panel to the grid the same
     * way finish_btn does, but posts no VoiceInputFinishedEvent.
     */
    public void onEvent(CloseVoiceInputEvent event) {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
        }
        mViewpager.setVisibility(View.VISIBLE);
        mVoiceInputLayout.setVisibility(View.GONE);
    }

    /**
     * Re-reads the flag rather than hiding outright, so the badge matches the stored state
     * whichever screen set it.
     */
    public void onEvent(HideBadgeDot4AddCommodityEvent event) {
        if (Preference.isFlag("badge_dot_4_commodity")) {
            mBadgeDot4AddCommodity.setVisibility(View.GONE);
        } else {
            mBadgeDot4AddCommodity.setVisibility(View.VISIBLE);
        }
    }
}
