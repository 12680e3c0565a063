/*
 * Shows a doctor's leaderboard card, filled from intent extras, and opens a share panel built
 * around the card layout. When IS_MINE is set, share and avatar buttons appear and the share panel
 * waits for a tap. Otherwise the panel opens by itself after 1.5 seconds. An avatar change goes
 * from a context menu (camera or album), through a permission request, to onActivityResult, and
 * then to uploadPic, which scales the picture, saves a copy under a timestamped name, shows it and
 * uploads it. The camera target path and URI are kept in fields and saved in the instance state,
 * because the result arrives in a later callback.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.RandShareEvent;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.Constant;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.utility.UploadImageManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class RankShareActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {

    /**
     * Intent extra keys the caller fills. CURRENT_CROWN carries a drawable resource id and IS_MINE
     * a boolean. All the other keys carry strings.
     */
    public static final String LEADER_BROAD_NAME = "LEADER_BROAD_NAME";
    public static final String DOCTOR_SLOGAN = "DOCTOR_SLOGAN";
    public static final String DOCTOR_NAME = "DOCTOR_NAME";
    public static final String DOCTOR_HOSPITAL = "DOCTOR_HOSPITAL";
    public static final String DOCTOR_DEPARTMENT = "DOCTOR_DEPARTMENT";
    public static final String DOCTOR_TITLE = "DOCTOR_TITLE";
    public static final String CURRENT_CROWN = "CURRENT_CROWN";
    public static final String MY_POSITION = "MY_POSITION";
    public static final String DOCTOR_PIC_URL = "DOCTOR_PIC_URL";
    public static final String IS_MINE = "IS_MINE";

    /**
     * Views and flags read once in onCreate and reused by showShare and onEvent to hide and show
     * the owner-only controls.
     */
    ImageView doctorAvatarImg;
    TextView uploadAvatarTV;
    TextView shareTV;
    View mOutLayout;
    String leaderBroadName;
    boolean isMine;

    /**
     * Target of the current camera capture. onActivityResult reads mTempFilePath above level N and
     * mTempFileUri's path below it. mTempBitmap holds the last scaled avatar from uploadPic.
     */
    Uri mTempFileUri;
    Bitmap mTempBitmap;
    String mTempFilePath;

    /**
     * Format for avatar file names. The single %s takes the current time string from
     * createFileName.
     */
    final static String TMP_FILE_PATH_SEED = "upload_avatar_%s.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        this.setContentView(R.layout.rank_share_activity);

        // Kept in a field because showShare later builds the share title and text from it.
        leaderBroadName = this.getIntent().getStringExtra(LEADER_BROAD_NAME);

        // Text extras are copied straight into the layout. A missing crown extra falls back to
        // resource id 0, which leaves that ImageView without an image.
        mOutLayout = findViewById(R.id.out_layout);
        ((TextView) findViewById(R.id.leader_broad_name)).setText(leaderBroadName);
        ((TextView) findViewById(R.id.doctor_slogan)).setText(this.getIntent().getStringExtra(DOCTOR_SLOGAN));
        ((TextView) findViewById(R.id.doctor_name)).setText(this.getIntent().getStringExtra(DOCTOR_NAME));
        ((TextView) findViewById(R.id.doctor_hospital)).setText(this.getIntent().getStringExtra(DOCTOR_HOSPITAL));
        ((TextView) findViewById(R.id.doctor_department)).setText(this.getIntent().getStringExtra(DOCTOR_DEPARTMENT));
        ((TextView) findViewById(R.id.doctor_title)).setText(this.getIntent().getStringExtra(DOCTOR_TITLE));
        ((ImageView) findViewById(R.id.image_crown)).setImageResource(this.getIntent().getIntExtra(CURRENT_CROWN, 0));

        doctorAvatarImg = (ImageView) findViewById(R.id.doctor_avatar);
        uploadAvatarTV = (TextView) findViewById(R.id.upload_avatar);
        shareTV = (TextView) findViewById(R.id.share);
        // Loads the remote avatar, with the default doctor picture as the placeholder.
        ImageManager.imageLoader(this.getIntent().getStringExtra(DOCTOR_PIC_URL), doctorAvatarImg, R.drawable.ic_headpic_dor_default);

        final TextView myPositionTV = (TextView) findViewById(R.id.my_position);

        // The position line is filled and made visible only for a non-blank MY_POSITION. Otherwise
        // it keeps the visibility the layout gives it.
        if (StringUtil.isNotBlank(this.getIntent().getStringExtra(MY_POSITION))) {
            myPositionTV.setVisibility(View.VISIBLE);
            myPositionTV.setText(this.getIntent().getStringExtra(MY_POSITION));
        }

        isMine = this.getIntent().getBooleanExtra(IS_MINE, false);
        if (isMine) {
            shareTV.setVisibility(View.VISIBLE);
            uploadAvatarTV.setVisibility(View.VISIBLE);
            // Both views are registered, so a tap on either one opens the same camera/album menu
            // built in onCreateContextMenu.
            registerForContextMenu(doctorAvatarImg);
            registerForContextMenu(uploadAvatarTV);

            // Each tap records an analytics event and then opens the menu. The avatar and the
            // upload label record the same event name.
            doctorAvatarImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Leaderboard_Share_Change_Avatar");
                    openContextMenu(v);
                }
            });
            uploadAvatarTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Leaderboard_Share_Change_Avatar");
                    RankShareActivity.this.openContextMenu(v);
                }
            });
            // Sharing only starts on an explicit tap for the owner, so the avatar can be changed
            // first.
            shareTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Leaderboard_Share_Share");
                    showShare();
                }
            });
        } else {
            // A non-owner never sees the controls. The share panel opens on its own after 1500 ms,
            // posted through the base class handler.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShare();
                }
            }, 1500);
        }

        // Brings back the camera target after the activity is recreated, so a camera result that
        // arrives after recreation can still locate its file.
        if (savedInstanceState != null) {
            mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTempFileUri != null) {
            outState.putParcelable("mTempFileUri", mTempFileUri);
        }
        if (mTempFilePath != null) {
            outState.putString("mTempFilePath", mTempFilePath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, which leaves any temp camera file in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constant.TAKE_PHOTO_REQUEST:
                    // Each branch uploads first and deletes afterwards. This order matters because
                    // uploadPic writes its own scaled copy, so the camera file is no longer needed
                    // once it returns.
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        uploadPic(mTempFilePath);
                        new File(mTempFilePath).delete();
                    } else {
                        uploadPic(mTempFileUri.getPath());
                        new File(mTempFileUri.getPath()).delete();
                    }
                    break;
                case Constant.PICK_PHOTO_REQUEST:
                    // Resolves the picked content URI to a file path through the DATA column of
                    // the first row. A null cursor, an empty result or a missing column throws
                    // inside the try block, and the exception is only logged.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);

                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        uploadPic(picturePath);
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    } finally {
                        // The null check covers a query that returned no cursor at all.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Produces a name such as upload_avatar_<timestamp>.jpg, using the full date format from
     * DateTimeUtil.
     */
    private String createFileName() {
        return String.format(TMP_FILE_PATH_SEED, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
    }

    /**
     * Takes a source file path. It writes a scaled copy under a fresh timestamped name, shows that
     * copy in the avatar view, and uploads it. The source file itself is never changed.
     */
    private void uploadPic(String path) {
        mTempBitmap = BitmapUtil.getScaledBitmap(path);
        String carmaFile = createFileName();
        BitmapUtil.saveBitmapToSD(mTempBitmap, carmaFile);
        ImageManager.imageLoader(carmaFile, doctorAvatarImg, R.drawable.ic_headpic_dor_default);
        UploadImageManager.uploadAvatar(carmaFile);
    }

    /**
     * Builds a fresh share request each time it is called. Weibo is hidden from the platform list,
     * and the card layout is passed as the shared view.
     */
    private void showShare() {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

        share.setTitle(String.format("示例平台%s", leaderBroadName));
        share.setTitleUrl(ResUtil.getStringRes(R.string.site_url));
        share.setText(String.format("示例平台%s", leaderBroadName));
        // The owner-only buttons are hidden before the layout is passed to the share panel.
        // onEvent makes them visible again.
        if (isMine) {
            shareTV.setVisibility(View.GONE);
            uploadAvatarTV.setVisibility(View.GONE);
        }
        share.setView(mOutLayout);
        share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (Wechat.NAME.equals(platform.getName()) || WechatMoments.NAME.equals(platform.getName())) {
                    paramsToShare.setTitle("发现一款叫示例助手的APP，很好用，推荐给你！");
                    paramsToShare.setText("这是帮助医生随访的手机软件，和患者沟通既方便又安全，你也下载试试吧！");
                }
                SharedLog sharedLog = new SharedLog();
                sharedLog.setTitle(paramsToShare.getTitle());
                sharedLog.setUrl(paramsToShare.getUrl());
                sharedLog.setSharedType(SharedLog.SharedType.leaderboard.name());
                sharedLog.setSharedPlatform(platform.getName());
                sharedLog.sharedLog();
            }
        });

        shareSDKManager.show(share);
    }

    /**
     * Shows the owner's buttons again after showShare hid them. Non-owners never had the buttons,
     * so nothing changes for them.
     */
    public void onEvent(RandShareEvent event) {
        if (isMine) {
            shareTV.setVisibility(View.VISIBLE);
            uploadAvatarTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two items are added. Menu.FIRST is take photo and Menu.FIRST + 1 is choose album;
     * onMenuItemClick matches on these ids. Both items use this activity as their click listener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuItem menuItemTakePhoto = menu.add(Menu.NONE, Menu.FIRST, 1, R.string.take_photo);
        menuItemTakePhoto.setOnMenuItemClickListener(this);
        MenuItem menuItemChooseAlbum = menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.choose_album);
        menuItemChooseAlbum.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                // The temp file and mTempFilePath are set before any permission prompt.
                // mTempFileUri is set only when the camera is actually launched.
                final String filePath = createFileName();
                final File file = FileUtil.createTempFile(filePath);
                mTempFilePath = file.getAbsolutePath();
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    // On runtime-permission levels, the camera needs both CAMERA and
                    // READ_EXTERNAL_STORAGE. A denial shows a toast naming the refused permission,
                    // and no camera is started.
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intentCamera = IntentUtil.createIntentCamera();
                            mTempFileUri = FileUtil.getUriFromFile(RankShareActivity.this, file);
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                            // A failure to start the camera app, such as when no app handles the
                            // intent, is only printed. No result then arrives.
                            try {
                                startActivityForResult(intentCamera, Constant.TAKE_PHOTO_REQUEST);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(RankShareActivity.this, message);
                        }
                    });
                } else {
                    // Below the runtime-permission level, the same camera launch runs directly,
                    // without a prompt.
                    Intent intentCamera = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(this, file);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                    try {
                        startActivityForResult(intentCamera, Constant.TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case Menu.FIRST + 1:
                // The album path asks only for READ_EXTERNAL_STORAGE. Its result is handled by the
                // PICK_PHOTO_REQUEST branch of onActivityResult.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent i = IntentUtil.createIntentPhotoPicker();
                            startActivityForResult(i, Constant.PICK_PHOTO_REQUEST);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(RankShareActivity.this, message);
                        }
                    });
                } else {
                    Intent i = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(i, Constant.PICK_PHOTO_REQUEST);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first pops any fragment on the activity's back stack. The activity finishes only
        // when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
