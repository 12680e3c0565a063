/*
 * Lets a doctor pick, preview and upload a picture for one of two verification levels, shown as an
 * advanced tab and a normal tab. bindData reads the shared DoctorProfile's advanced and general
 * picture statuses to build the tabs, select one, and put each tab either in picking mode (sample
 * image) or in preview mode (uploaded picture). Tapping a sample opens a context menu that, after
 * runtime permission checks, starts a camera preview screen or a photo picker. onActivityResult
 * scales the returned image, saves it under a new name, and showPic switches the tab to preview
 * mode with a commit button. The commit uploads the file with a membership level and copies the
 * returned statuses and URLs back into DoctorProfile. mCurrentTab, set in onTabChanged, decides
 * which tab's fields every later step reads and writes.
 */
package com.alvitra.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.AuthLimitsDialogFragment;
import com.alvitra.dialog.UploadSuccessDialogFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadVerifyDataActivity extends BaseActivity implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener, TabHost.OnTabChangeListener {
    /**
     * Request codes that onActivityResult uses to tell a camera result (100) from a gallery result
     * (101).
     */
    static final int PICK_PHOTO_REQUEST = 101;
    static final int TAKE_PHOTO_REQUEST = 100;

    /**
     * Tab tags. onTabChanged switches on these strings, and buildTabSpec compares against ADVANCED
     * to decide which status field to fill.
     */
    private static final String NORMAL = "normal";
    private static final String ADVANCED = "advanced";
    /**
     * Tab indexes, in the order setupTabs adds the tabs (advanced first, normal second); these are
     * also the values mCurrentTab holds.
     */
    static final int ADVANCED_TAB = 0;
    static final int NORMAL_TAB = 1;

    /**
     * Camera temp file name: %d takes the doctor PK and %s a timestamp from DateTimeUtil;
     * createFileName repeats the same pattern inline.
     */
    static final String TMP_FILE_PATH_SEED = "upload_identification_%d_%s.jpg";

    /**
     * Advanced tab's camera output URI. It is saved in onSaveInstanceState so the file can still
     * be found if the activity is recreated while the camera screen is open.
     */
    Uri mAdvancedTempFileUri;
    Bitmap mAdvancedTempBitmap;
    /**
     * Saved picture name for the advanced tab. showPic sets it and postAuthenticationPicture reads
     * it; it is null until a picture has been picked.
     */
    String mAdvancedFileName;
    ImageView mAdvancedSampleImageView;
    Button mAdvancedCommitBtn;
    Button mAdvancedDeleteBtn;
    /**
     * Status label inside the advanced tab indicator. It is assigned only in buildTabSpec, so it
     * stays null until setupTabs has run.
     */
    TextView mAdvancedVerifyStatusView;
    View mAdvancedShowIdentifyView;
    ImageView mAdvancedShowPicImageView;
    View mAdvancedBottomTips;

    Uri mNormalTempFileUri;
    Bitmap mNormalTempBitmap;
    String mNormalFileName;
    TextView mNormalVerifyStatusView;
    Button mNormalDeleteBtn;
    /**
     * Info icon on the normal tab indicator. It is set only when buildTabSpec builds the normal
     * tab, so onTabChanged null-checks it.
     */
    ImageView mNormalLimitationsView;

    TabHost mTabHost;
    View mNormalView;
    View mAdvancedView;
    ImageView mNormalSampleImageView;
    View mNormalBottomTips;
    Button mNormalCommitBtn;
    View mNormalShowIdentifyView;
    ImageView mNormalShowPicImageView;
    /**
     * 0 for the advanced tab and 1 for the normal tab. It starts at the Java default 0 and changes
     * only in onTabChanged.
     */
    int mCurrentTab;

    boolean mIsToastLuckyMoney;
    /**
     * Absolute path of the latest camera temp file. On N and above it is used in place of the URI
     * path, and it is saved across recreation.
     */
    String mTempFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here because onActivityResult can arrive after the activity was recreated, and
        // it needs these paths to read and delete the temp file.
        if (savedInstanceState != null) {
            mTempFilePath = savedInstanceState.getString("temp_file_path");
            mAdvancedTempFileUri = savedInstanceState.getParcelable("advanced_temp_file_uri");
            mNormalTempFileUri = savedInstanceState.getParcelable("normal_temp_file_uri");
        }
        MyApplication.getInstance().addActivity(this);
        // Order matters: the layout must exist before initViews looks up views, and bindData
        // writes view visibility and calls setupTabs on mTabHost, so initViews has to run first.
        setContentView(R.layout.activity_upload_verify_data_tab_up);
        initActionBar();
        initViews();
        initData();
        bindData();
    }

    private void initActionBar() {
        // Uses the back-style action bar: left finishes the screen, and right is a skip link shown
        // only on the visit where the new_user flag is still set.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        TextView title = (TextView) this.findViewById(R.id.title);
        ImageView left = (ImageView) this.findViewById(R.id.left);
        TextView right = (TextView) this.findViewById(R.id.right);
        title.setText(getResources().getString(R.string.upload_certificate_picture));
        right.setText(getResources().getString(R.string.jump_over));
        right.setTextColor(getResources().getColor(R.color.text_gray));
        left.setOnClickListener(this);
        right.setOnClickListener(this);

        if (Preference.isFlag("new_user")) {
            right.setVisibility(View.VISIBLE);
            // The flag is cleared as soon as it is read, so the skip link appears on one visit
            // only.
            Preference.clearFlag("new_user");
        } else {
            right.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the views of both tab layouts and routes their clicks to onClick. The sample images
     * are registered for a context menu so that onClick can open it with openContextMenu.
     */
    private void initViews() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        mAdvancedView = findViewById(R.id.advanced_layout);
        mNormalView = findViewById(R.id.normal_layout);
        mAdvancedSampleImageView = (ImageView) findViewById(R.id.advaced_sample_img);
        mNormalSampleImageView = (ImageView) findViewById(R.id.normal_sample_img);
        mAdvancedBottomTips = findViewById(R.id.tips_advanced_bottom);
        mNormalBottomTips = findViewById(R.id.tips_normal_bottom);
        mAdvancedCommitBtn = (Button) findViewById(R.id.advanced_commit_btn);
        mNormalCommitBtn = (Button) findViewById(R.id.normal_commit_btn);
        mAdvancedShowIdentifyView = findViewById(R.id.advanced_show_identification_pic);
        mNormalShowIdentifyView = findViewById(R.id.normal_show_identification_pic);
        mAdvancedShowPicImageView = (ImageView) findViewById(R.id.advanced_show_pic_iv);
        mNormalShowPicImageView = (ImageView) findViewById(R.id.normal_show_pic_iv);

        mAdvancedDeleteBtn = (Button) findViewById(R.id.advaced_delete_btn);
        mNormalDeleteBtn = (Button) findViewById(R.id.normal_delete_btn);

        registerForContextMenu(mAdvancedSampleImageView);
        registerForContextMenu(mNormalSampleImageView);

        mTabHost.setOnTabChangedListener(this);
        mAdvancedCommitBtn.setOnClickListener(this);
        mAdvancedSampleImageView.setOnClickListener(this);
        mAdvancedDeleteBtn.setOnClickListener(this);
        mNormalCommitBtn.setOnClickListener(this);
        mNormalSampleImageView.setOnClickListener(this);
        mNormalDeleteBtn.setOnClickListener(this);
    }

    private void initData() {
        mIsToastLuckyMoney = getIntent().getBooleanExtra("is_first", false);
    }

    /**
     * Picks the tab setup from two statuses: the outer branch checks the advanced status, the
     * inner branch the general one. Combinations not matched, such as advanced VRF or both UPL,
     * never call setupTabs and change no visibility. Example: advanced DCL with general UPL
     * selects the normal tab, shows the uploaded general picture, and puts the approving label on
     * the normal tab.
     */
    private void bindData() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getAdvancedAuthPicStatus())) {
            mTabHost.setVisibility(View.VISIBLE);
            if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getGeneralAuthPicStatus())) {
                // An empty status with hide set to true hides the status label in that tab's
                // indicator.
                setupTabs("", true, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                mAdvancedSampleImageView.setVisibility(View.VISIBLE);
                mAdvancedShowIdentifyView.setVisibility(View.GONE);
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.VISIBLE);
            } else if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getGeneralAuthPicStatus())) {
                // The general picture is UPL, so the normal tab shows the approving label and
                // loads the uploaded picture from its URL, passing along a circular image made
                // from the doctor's name, with no commit button.
                setupTabs("", true, getResources().getString(R.string.approving), false);
                mTabHost.setCurrentTab(NORMAL_TAB);
                mNormalSampleImageView.setVisibility(View.GONE);
                mNormalShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(doctor.getGeneralAuthPicUrl(), mNormalShowPicImageView,
                        BitmapUtil.createCircularImageByName(doctor.getName(), mNormalShowPicImageView));
                mNormalCommitBtn.setVisibility(View.GONE);
                mNormalBottomTips.setVisibility(View.GONE);
            } else if (DoctorProfile.AuthPicStatus.DCL.equals(doctor.getGeneralAuthPicStatus())) {
                // The general picture is DCL, so the normal tab is selected in picking mode and
                // its label shows the upload-again text.
                setupTabs("", true, getResources().getString(R.string.upload_again_4_4), false);
                mTabHost.setCurrentTab(NORMAL_TAB);
                mNormalSampleImageView.setVisibility(View.VISIBLE);
                mNormalShowIdentifyView.setVisibility(View.GONE);
                mNormalCommitBtn.setVisibility(View.GONE);
                mNormalBottomTips.setVisibility(View.VISIBLE);
            } else if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs("", true, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                // With the general picture VRF, the tab bar is hidden and only the advanced layout
                // can be used, in picking mode.
                mTabHost.setVisibility(View.GONE);
                mAdvancedSampleImageView.setVisibility(View.VISIBLE);
                mAdvancedShowIdentifyView.setVisibility(View.GONE);
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.VISIBLE);
            }
        } else if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getAdvancedAuthPicStatus())) {
            // The advanced picture is UPL while the general one is NOU or DCL. The advanced tab
            // shows its uploaded picture, and onTabChanged then refuses to switch to the normal
            // tab while that preview is visible.
            if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getGeneralAuthPicStatus())
                    || DoctorProfile.AuthPicStatus.DCL.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs(getResources().getString(R.string.approving), false, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                mTabHost.setVisibility(View.VISIBLE);
                mAdvancedSampleImageView.setVisibility(View.GONE);
                mAdvancedShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(doctor.getAdvancedAuthPicUrl(), mAdvancedShowPicImageView,
                        BitmapUtil.createCircularImageByName(doctor.getName(), mAdvancedShowPicImageView));
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.GONE);
            } else if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs("", true, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                mTabHost.setVisibility(View.GONE);
                mAdvancedSampleImageView.setVisibility(View.GONE);
                mAdvancedShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(doctor.getAdvancedAuthPicUrl(), mAdvancedShowPicImageView,
                        BitmapUtil.createCircularImageByName(doctor.getName(), mAdvancedShowPicImageView));
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.GONE);
            }
        } else if (DoctorProfile.AuthPicStatus.DCL.equals(doctor.getAdvancedAuthPicStatus())) {
            // The advanced picture is DCL, so the tab bar stays visible and the inner branch
            // decides which tab opens and which label shows.
            mTabHost.setVisibility(View.VISIBLE);
            if (DoctorProfile.AuthPicStatus.NOU.equals(doctor.getGeneralAuthPicStatus())
                    || DoctorProfile.AuthPicStatus.DCL.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs(getResources().getString(R.string.upload_again_4_4), false, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                mAdvancedSampleImageView.setVisibility(View.VISIBLE);
                mAdvancedShowIdentifyView.setVisibility(View.GONE);
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.VISIBLE);
            } else if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs("", true, getResources().getString(R.string.approving), false);
                mTabHost.setCurrentTab(NORMAL_TAB);
                mNormalSampleImageView.setVisibility(View.GONE);
                mNormalShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(doctor.getGeneralAuthPicUrl(), mNormalShowPicImageView,
                        BitmapUtil.createCircularImageByName(doctor.getName(), mNormalShowPicImageView));
                mNormalCommitBtn.setVisibility(View.GONE);
                mNormalBottomTips.setVisibility(View.GONE);
            } else if (DoctorProfile.AuthPicStatus.VRF.equals(doctor.getGeneralAuthPicStatus())) {
                setupTabs("", true, "", true);
                mTabHost.setCurrentTab(ADVANCED_TAB);
                mTabHost.setVisibility(View.GONE);
                mAdvancedSampleImageView.setVisibility(View.VISIBLE);
                mAdvancedShowIdentifyView.setVisibility(View.GONE);
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                UploadVerifyDataActivity.this.finish();
                break;
            case R.id.right:
                // Skipping opens MainActivity with a tab id extra of 3 and finishes this screen so
                // back does not return here.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("TAG_CURRENT_TAB_ID", 3);
                startActivity(intent);
                finish();
                break;
            case R.id.advaced_sample_img:
                MobclickAgent.onEvent(myHandler.activity, "Register_Upload_Pic_Select");
                // Opens the take-photo or choose-album menu built in onCreateContextMenu for the
                // tapped sample image.
                openContextMenu(v);
                break;
            case R.id.advaced_delete_btn:
                MobclickAgent.onEvent(myHandler.activity, "Register_General_Upload_Pic_Delete");
                delete(v);
                break;
            case R.id.advanced_commit_btn:
                MobclickAgent.onEvent(myHandler.activity, "Register_Upload_Pic_Submit");
                // The requested tab id is passed along, and postAuthenticationPicture also checks
                // it against mCurrentTab.
                postAuthenticationPicture(ADVANCED_TAB);
                break;
            case R.id.normal_sample_img:
                MobclickAgent.onEvent(myHandler.activity, "Register_General_Upload_Pic_Select");
                openContextMenu(v);
                break;
            case R.id.normal_delete_btn:
                MobclickAgent.onEvent(myHandler.activity, "Register_Upload_Pic_Delete");
                delete(v);
                break;
            case R.id.normal_commit_btn:
                MobclickAgent.onEvent(myHandler.activity, "Register_General_Upload_Pic_Submit");
                postAuthenticationPicture(NORMAL_TAB);
                break;
            // This id exists only on the normal tab indicator, whose click listener is set in
            // buildTabSpec.
            case R.id.info_limitations:
                MobclickAgent.onEvent(myHandler.activity, "Register_General_Upload_Pic_i_Click");
                getGeneralAuthLimitations();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        DoctorProfile doctor = DoctorProfile.getInstance();

        switch (tabId) {
            case ADVANCED:
                // While the normal picture is under review, stay on the normal tab
                if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getGeneralAuthPicStatus())
                        && mNormalShowIdentifyView.getVisibility() == View.VISIBLE) {
                    ToastUtil.showMidLong(this, getResources().getString(R.string.tips_normal_verifying));
                    // Calling setCurrentTab here re-enters this method with the NORMAL tag, and
                    // that run sets mCurrentTab and the visible layout.
                    mTabHost.setCurrentTab(NORMAL_TAB);
                    break;
                }

                // mCurrentTab is set only after the guard passes, so a refused switch never
                // changes which tab later picture handling targets.
                mCurrentTab = 0;
                // The info icon is shown only while the normal tab is active. It is null if
                // setupTabs has not built the normal indicator.
                if (mNormalLimitationsView != null) {
                    mNormalLimitationsView.setVisibility(View.GONE);
                }
                mAdvancedView.setVisibility(View.VISIBLE);
                mNormalView.setVisibility(View.GONE);
                break;
            case NORMAL:
                // While the advanced picture is under review, stay on the advanced tab
                if (DoctorProfile.AuthPicStatus.UPL.equals(doctor.getAdvancedAuthPicStatus())
                        && mAdvancedShowIdentifyView.getVisibility() == View.VISIBLE) {
                    ToastUtil.showMidLong(this, getResources().getString(R.string.tips_advanced_verifying));
                    mTabHost.setCurrentTab(ADVANCED_TAB);
                    break;
                }

                mCurrentTab = 1;
                if (mNormalLimitationsView != null) {
                    mNormalLimitationsView.setVisibility(View.VISIBLE);
                }
                mAdvancedView.setVisibility(View.GONE);
                mNormalView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the tapped tab back into picking mode. The stored file name is not cleared, but the
     * commit button stays hidden until showPic sets a new name.
     */
    private void delete(View v) {
        switch (v.getId()) {
            case R.id.advaced_delete_btn:
                mAdvancedShowIdentifyView.setVisibility(View.GONE);
                mAdvancedSampleImageView.setVisibility(View.VISIBLE);
                mAdvancedCommitBtn.setVisibility(View.GONE);
                mAdvancedBottomTips.setVisibility(View.VISIBLE);
                // The verify status view comes from buildTabSpec, so this relies on setupTabs
                // having built the indicators.
                mAdvancedVerifyStatusView.setVisibility(View.GONE);
                break;
            case R.id.normal_delete_btn:
                mNormalShowIdentifyView.setVisibility(View.GONE);
                mNormalSampleImageView.setVisibility(View.VISIBLE);
                mNormalCommitBtn.setVisibility(View.GONE);
                mNormalBottomTips.setVisibility(View.VISIBLE);
                mNormalVerifyStatusView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the general-level limitation texts and shows them in a dialog as a numbered list.
     * Example: ["a","b"] becomes "1.a\n2.b". A missing or empty array still opens the dialog, with
     * an empty string.
     */
    private void getGeneralAuthLimitations() {
        KKHVolleyClient.newConnection("doctors/general_auth_limitations/").doGet(new KKHIOAgent() {
            @Override
            public void success(final JSONObject json) {
                JSONArray objects = json.optJSONArray("objects");
                StringBuilder sb = new StringBuilder();

                if (objects != null && objects.length() > 0) {
                    for (int i = 0; i < objects.length(); i++) {
                        sb.append(i+1).append(".").append(objects.optString(i));
                        // A newline goes only between items, so the text has no trailing line
                        // break.
                        if (i != objects.length() - 1) {
                            sb.append("\n");
                        }
                    }
                }

                AuthLimitsDialogFragment dialogFragment = new AuthLimitsDialogFragment();
                Bundle args = new Bundle();
                args.putString("normal_auth_limitations", sb.toString());
                dialogFragment.setArguments(args);
                MyHandlerManager.showDialog(UploadVerifyDataActivity.this.myHandler, dialogFragment);
            }
        });
    }

    /**
     * Uploads the chosen picture. The level is SNR only when both the current tab and the
     * requested tab are advanced; any other pair sends GEN with the normal tab's file. Example:
     * mCurrentTab 0 with tabId 1 sends GEN.
     */
    private void postAuthenticationPicture(int tabId) {
        String level;
        UploadFile file;

        if (mCurrentTab == ADVANCED_TAB && tabId == ADVANCED_TAB) {
            level = "SNR";
            file = new UploadFile(mAdvancedFileName);
        } else {
            level = "GEN";
            file = new UploadFile(mNormalFileName);
        }
        // The endpoint path embeds the doctor PK, and membership_level goes along as a request
        // parameter with the file.
        KKHVolleyClient.newConnection(String.format("doctors/%d/addauthpic/", DoctorProfile.getPK()))
                .addParameter("membership_level", level).doUploadFile(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(final JSONObject json) {
                final DoctorProfile doctor = DoctorProfile.getInstance();
                // Copies the server's view back into the shared profile: senior_* keys fill the
                // advanced fields and general_* keys the general ones. optString yields "" for a
                // missing key.
                JSONObject authStatus = json.optJSONObject("auth_status");

                doctor.setAdvancedAuthPicStatus(authStatus.optString("senior_auth_pic_status"));
                doctor.setGeneralAuthPicStatus(authStatus.optString("general_auth_pic_status"));
                doctor.setAdvancedAuthPicUrl(authStatus.optString("senior_auth_pic"));
                doctor.setGeneralAuthPicUrl(authStatus.optString("general_auth_pic"));

                UploadSuccessDialogFragment dialogFragment = new UploadSuccessDialogFragment();
                MyHandlerManager.showDialog(UploadVerifyDataActivity.this.myHandler, dialogFragment);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // The agent's default failure handling runs first, then a generic upload-failed
                // toast.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showShort(UploadVerifyDataActivity.this.getResources().getString(R.string.upload_failed));
            }
        }, file);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids Menu.FIRST and Menu.FIRST + 1 are what onMenuItemClick switches on; the order
        // values 1 and 2 put the camera first.
        MenuItem addPhoto = menu.add(Menu.NONE, Menu.FIRST, 1, R.string.take_photo);
        addPhoto.setOnMenuItemClickListener(this);
        MenuItem choosePhoto = menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.choose_album);
        choosePhoto.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                // Example: PK 42 and timestamp T give "upload_identification_42_T.jpg", created
                // through FileUtil as a temp file.
                final String filePath = String.format(TMP_FILE_PATH_SEED, DoctorProfile.getPK(),
                        DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
                final File file = FileUtil.createTempFile(filePath);
                // Stored before the permission request because the grant callback and
                // onActivityResult both read it.
                mTempFilePath = file.getAbsolutePath();
                // On M and above the camera intent is built only inside onGranted, after camera
                // and storage permissions are granted; a denial shows a toast naming the
                // permission.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    final String[] permissions =
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, permissions,
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    Intent intent = new Intent(UploadVerifyDataActivity.this, CameraPreviewActivity.class);
                                    // The URI goes into the field of the tab current at grant
                                    // time. onActivityResult reads the same tab's field, so
                                    // mCurrentTab must still match when the result comes back.
                                    if (mCurrentTab == ADVANCED_TAB) {
                                        mAdvancedTempFileUri = FileUtil.getUriFromFile(UploadVerifyDataActivity.this, file);
                                        intent.putExtra("TEMP_FILE_URI", mAdvancedTempFileUri);
                                        // On N and above the path extra is the absolute file path
                                        // rather than the URI path, matching the same choice when
                                        // onActivityResult reads the file.
                                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                                            intent.putExtra("path", mTempFilePath);
                                        } else {
                                            intent.putExtra("path", mAdvancedTempFileUri.getPath());
                                        }
                                    } else {
                                        mNormalTempFileUri = FileUtil.getUriFromFile(UploadVerifyDataActivity.this, file);
                                        intent.putExtra("TEMP_FILE_URI", mNormalTempFileUri);
                                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                                            intent.putExtra("path", mTempFilePath);
                                        } else {
                                            intent.putExtra("path", mNormalTempFileUri.getPath());
                                        }
                                    }
                                    intent.putExtra("current_tab", mCurrentTab);

                                    startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(UploadVerifyDataActivity.this, message);
                                }
                            });
                } else {
                    Intent intent = new Intent(this, CameraPreviewActivity.class);
                    if (mCurrentTab == ADVANCED_TAB) {
                        mAdvancedTempFileUri = FileUtil.getUriFromFile(this, file);
                        intent.putExtra("TEMP_FILE_URI", mAdvancedTempFileUri);
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            intent.putExtra("path", mTempFilePath);
                        } else {
                            intent.putExtra("path", mAdvancedTempFileUri.getPath());
                        }
                    } else {
                        mNormalTempFileUri = FileUtil.getUriFromFile(this, file);
                        intent.putExtra("TEMP_FILE_URI", mNormalTempFileUri);
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            intent.putExtra("path", mTempFilePath);
                        } else {
                            intent.putExtra("path", mNormalTempFileUri.getPath());
                        }
                    }
                    intent.putExtra("current_tab", mCurrentTab);
                    intent.putExtra("path", mTempFilePath);
                    startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                }
                break;
            case Menu.FIRST + 1:
                // The gallery only needs storage read permission, again requested only on M and
                // above.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, permissions,
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    Intent intent = IntentUtil.createIntentPhotoPicker();
                                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(UploadVerifyDataActivity.this, message);
                                }
                            });
                } else {
                    Intent intent = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST: {
                if (mCurrentTab == ADVANCED_TAB) {
                    // Reads the temp file from the same place the camera was told to write: the
                    // absolute path on N and above, the URI path below.
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        mAdvancedTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                    } else {
                        mAdvancedTempBitmap = BitmapUtil.getScaledBitmap(mAdvancedTempFileUri.getPath());
                    }
                    // The scaled copy is saved under a fresh name built like the temp name but
                    // with the current time, and showPic points the tab at it.
                    String carmaFile = createFileName();
                    BitmapUtil.saveBitmapToSD(mAdvancedTempBitmap, carmaFile);
                    showPic(carmaFile);
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        // The temp file is deleted only after the scaled copy has been saved.
                        new File(mTempFilePath).delete();
                    } else {
                        new File(mAdvancedTempFileUri.getPath()).delete();
                    }
                } else {
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        mNormalTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                    } else {
                        mNormalTempBitmap = BitmapUtil.getScaledBitmap(mNormalTempFileUri.getPath());
                    }
                    String carmaFile = createFileName();
                    BitmapUtil.saveBitmapToSD(mNormalTempBitmap, carmaFile);
                    showPic(carmaFile);
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        new File(mTempFilePath).delete();
                    } else {
                        new File(mNormalTempFileUri.getPath()).delete();
                    }
                }
                break;
            }
            case PICK_PHOTO_REQUEST: {
                // Resolves the picked URI to a file path through the MediaStore DATA column before
                // scaling and saving a copy.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);

                    String picFile;
                    if (mCurrentTab == ADVANCED_TAB) {
                        mAdvancedTempBitmap = BitmapUtil.getScaledBitmap(filePath);
                        picFile = createFileName();
                        BitmapUtil.saveBitmapToSD(mAdvancedTempBitmap, picFile);
                    } else {
                        mNormalTempBitmap = BitmapUtil.getScaledBitmap(filePath);
                        picFile = createFileName();
                        BitmapUtil.saveBitmapToSD(mNormalTempBitmap, picFile);
                    }
                    showPic(picFile);
                } catch (Exception e) {
                    LogWrapper.getInstance().e("", e);
                } finally {
                    // The cursor is closed in finally so it is released even after an exception.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the new file name as the one to commit for the current tab and switches that tab to
     * preview mode with its commit button. Values other than 0 and 1 do nothing.
     */
    private void showPic(String fileName) {
        switch (mCurrentTab) {
            case ADVANCED_TAB:
                mAdvancedFileName = fileName;
                mAdvancedSampleImageView.setVisibility(View.GONE);
                mAdvancedShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(fileName, mAdvancedShowPicImageView);
                mAdvancedCommitBtn.setVisibility(View.VISIBLE);
                mAdvancedBottomTips.setVisibility(View.GONE);
                break;
            case NORMAL_TAB:
                mNormalFileName = fileName;
                mNormalSampleImageView.setVisibility(View.GONE);
                mNormalShowIdentifyView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(fileName, mNormalShowPicImageView);
                mNormalCommitBtn.setVisibility(View.VISIBLE);
                mNormalBottomTips.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same pattern as TMP_FILE_PATH_SEED, filled with the doctor PK and the current time.
     */
    private String createFileName() {
        return String.format("upload_identification_%d_%s.jpg", DoctorProfile.getPK(),
                DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
    }

    // Tabs only toggle the existing layouts, so each tab's content is an empty view
    TabHost.TabContentFactory dummyTabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            // Built from the application context, so it holds no reference to this activity.
            return new View(MyApplication.getInstance());
        }
    };

    /**
     * setup() must run before addTab on a TabHost that is not hosted by a TabActivity. Adding
     * advanced and then normal gives the indexes ADVANCED_TAB 0 and NORMAL_TAB 1.
     */
    private void setupTabs(String advancedStatus, boolean advancedStuatusHide, String normalStatus, boolean normalStuatusHide) {
        mTabHost.setup();

        TabHost.TabSpec tab = buildTabSpec(mTabHost, ADVANCED, getResources().getString(R.string.advanced_verify),
                advancedStatus, advancedStuatusHide);
        mTabHost.addTab(tab);

        tab = buildTabSpec(mTabHost, NORMAL, getResources().getString(R.string.normal_verify),
                normalStatus, normalStuatusHide);
        mTabHost.addTab(tab);
    }

    /**
     * Builds one tab indicator from a layout and keeps its status view in the field for that tag.
     * hideStatus true hides the label and ignores the status text.
     */
    protected TabHost.TabSpec buildTabSpec(TabHost tabHost, String tag, String lable, String status, boolean hideStatus) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        View tabIndicator = SystemServiceUtil.getLayoutInflater().inflate(R.layout.tab_upload_verify_data, null);
        ThemeUtil.applyTheme(tabIndicator);
        TextView textView = (TextView) tabIndicator.findViewById(R.id.verify_lable);
        textView.setText(lable);

        TextView verifyStatusView = (TextView) tabIndicator.findViewById(R.id.verify_status);
        ImageView infoLimitationsView = (ImageView) tabIndicator.findViewById(R.id.info_limitations);
        // Hidden on both tabs here. onTabChanged later shows only the normal tab's icon.
        infoLimitationsView.setVisibility(View.GONE);

        if (tag.equals(ADVANCED)) {
            mAdvancedVerifyStatusView = verifyStatusView;
        } else {
            mNormalVerifyStatusView = verifyStatusView;
            mNormalLimitationsView = (ImageView) tabIndicator.findViewById(R.id.info_limitations);
            // Routed to onClick's info_limitations case, which loads the limitations dialog.
            mNormalLimitationsView.setOnClickListener(this);
        }
        if (hideStatus) {
            verifyStatusView.setVisibility(View.GONE);
        } else {
            verifyStatusView.setText(status);
        }
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(dummyTabContentFactory);
        return tabSpec;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("temp_file_path", mTempFilePath);
        outState.putParcelable("advanced_temp_file_uri", mAdvancedTempFileUri);
        outState.putParcelable("normal_temp_file_uri", mNormalTempFileUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
