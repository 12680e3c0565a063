/*
 * Shows a doctor's business card: the signed-in doctor's own card when the DOCTOR_ID argument is 0
 * or matches DoctorProfile.getPK(), otherwise another doctor's card. Data for the own card is read
 * from the DoctorProfile singleton, while another doctor's card is read from a DoctorDetail parsed
 * from a doctors/{pk}/ GET, and bindData copies either source into the views. On the own card a
 * right action-bar button toggles between a share mode and an edit mode whose rows open editor
 * screens, and leaving edit mode posts clinic times, feature and bio through postUpdateInfo. An
 * avatar context menu starts the camera or gallery, and onActivityResult scales, saves and uploads
 * the chosen image. Sharing first fetches text templates from the server and then hands a Share to
 * ShareSDK, while the QR code is drawn locally from a URL the server returns.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.zxing.WriterException;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BioActivity;
import com.alvitra.activity.ClinicTimeActivity;
import com.alvitra.activity.FeatureActivity;
import com.alvitra.activity.MyMedalDetailActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.MedalDialogFragment;
import com.alvitra.event.UpdateMyCardBioEvent;
import com.alvitra.event.UpdateMyCardFeatureEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorDetail;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMenuItemClickListener so that every context-menu item added in onCreateContextMenu
 * reports its clicks to onMenuItemClick through setOnMenuItemClickListener(this).
 */
public class MyCardFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {
    /**
     * Looked up in the host activity's layout, not in the card's own view; its text switches
     * between save and edit, and it is visible only on the own card.
     */
    TextView mRightView;
    View mDoctorHeaderLayout;
    ImageView mAvatar;
    TextView mPageViews;
    TextView mDoctorName;
    TextView mTitleTV;
    TextView mHospitalAndDepartmentView;
    TextView mApprovedView;
    ImageView mMedalImageView;
    TextView mClinicTimeNullTips;
    /**
     * Starts false, so onActivityCreated opens the card in share mode; the right button flips it,
     * and the back arrow posts pending edits while it is true.
     */
    boolean isEditCard;
    View mClinicView;
    LinearLayout mClinicTimeView;
    View mFeatureView;
    /**
     * The four indicators are shown only in edit mode and set INVISIBLE in share mode, so they
     * keep their space in the layout.
     */
    ImageView mIndicator1;
    ImageView mIndicator2;
    ImageView mIndicator3;
    ImageView mIndicator4;
    TextView mFeatureText;
    TextView mBioText;
    View mBioView;
    View mAvatarView;
    TextView mAvatarText;
    View mQRCodeView;//扫一扫二维码分享
    View mShareView;
    TextView mShareBtn;
    ImageView mAvatarSmall;
    ImageView mQRCodeImage;//二维码图片
    /**
     * Stays null for another doctor's card until getDoctorProfile succeeds; bindData and showShare
     * dereference it whenever mIsMine is false.
     */
    DoctorDetail mDoctorDetail;
    /**
     * Holds the dynamic_text object from the last getDynamicText response, keyed by the template
     * ids that were sent; the share callback reads the title template from it.
     */
    JSONObject dynamicObj;
    /**
     * Last scaled avatar from the camera or gallery; uploadFile's success callback displays
     * whatever it holds when the response arrives.
     */
    Bitmap mLoadBitmap = null;
    /**
     * The camera's output location, set just before the capture intent starts; it is saved in
     * onSaveInstanceState and restored in onCreate so the result can still be found if the
     * activity is recreated while the camera app runs.
     */
    Uri mTempFileUri;
    String mTempFilePath;
    /**
     * Request codes that onActivityResult uses to tell a camera capture (100) from a gallery pick
     * (101).
     */
    static final int TAKE_PHOTO_REQUEST = 100;
    static final int PICK_PHOTO_REQUEST = 101;
    //设置true为自查看，false为查看别人
    boolean mIsMine;
    /**
     * Id of the doctor being shown; after onCreate it is never 0 and it goes into the card, QR
     * code and share URLs and into the share log.
     */
    long mPK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that onActivityResult, which runs after recreation,
        // sees the same camera output Uri and path that were set before launch.
        if (savedInstanceState != null) {
            mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }
        // Requires non-null arguments; a missing key reads as 0L. Example: DOCTOR_ID 0 or the
        // signed-in id selects the own card with mPK set to DoctorProfile.getPK(); any other id,
        // say 42, leaves mIsMine false and mPK 42.
        mPK = getArguments().getLong("DOCTOR_ID");
        if (0L == mPK || mPK==DoctorProfile.getPK()) {
            mPK = DoctorProfile.getPK();
            mIsMine = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_doctor_card, null);
        // R.id.right must exist in the host activity's layout, since it is not part of the
        // inflated card view.
        mRightView = (TextView) getActivity().findViewById(R.id.right);
        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mPageViews = (TextView) view.findViewById(R.id.page_views);
        mDoctorName = (TextView) view.findViewById(R.id.doctor_name);
        mHospitalAndDepartmentView = (TextView) view
                .findViewById(R.id.hospital_and_department_show);
        mApprovedView = (TextView) view.findViewById(R.id.approved_show);
        mMedalImageView = (ImageView) view.findViewById(R.id.medal_img);
        mClinicTimeNullTips = (TextView) view
                .findViewById(R.id.clinic_time_null_tips_show);
        mIndicator1 = (ImageView) view.findViewById(R.id.indicator);
        mIndicator2 = (ImageView) view.findViewById(R.id.indicator2);
        mIndicator3 = (ImageView) view.findViewById(R.id.indicator3);
        mIndicator4 = (ImageView) view.findViewById(R.id.indicator4);
        mFeatureText = (TextView) view.findViewById(R.id.feature);
        mBioText = (TextView) view.findViewById(R.id.bio);
        mClinicView = view.findViewById(R.id.clinic_layout);
        mClinicTimeView = (LinearLayout) view.findViewById(R.id.clinic_time_ll);
        mAvatarView = view.findViewById(R.id.avatar_layout);
        mAvatarText = (TextView) view.findViewById(R.id.avatar_text);
        mDoctorHeaderLayout = view.findViewById(R.id.doctor_header_layout);
        mFeatureView = view.findViewById(R.id.feature_layout);
        mBioView = view.findViewById(R.id.bio_layout);
        mQRCodeView = view.findViewById(R.id.qr_code_layout);
        mTitleTV = (TextView) view.findViewById(R.id.title);
        mAvatarSmall = (ImageView) view.findViewById(R.id.avatar_small);
        mQRCodeImage = (ImageView) view.findViewById(R.id.qr_code);
        mShareView = view.findViewById(R.id.share_card_rl);
        mShareBtn = (TextView) view.findViewById(R.id.share_card_btn);
        ThemeUtil.applyTheme(view);
        return view;
    }

    /**
     * Enabling the header, clinic, feature, bio and avatar rows lets their click listeners
     * respond; the share row is removed while editing.
     */
    private void setEditView() {
        mRightView.setText(R.string.save);
        mIndicator1.setVisibility(View.VISIBLE);
        mIndicator2.setVisibility(View.VISIBLE);
        mIndicator3.setVisibility(View.VISIBLE);
        mIndicator4.setVisibility(View.VISIBLE);
        mDoctorHeaderLayout.setEnabled(true);
        mClinicView.setEnabled(true);
        mFeatureView.setEnabled(true);
        mBioView.setEnabled(true);
        mAvatarView.setEnabled(true);
        mAvatarText.setVisibility(View.VISIBLE);
        mShareView.setVisibility(View.GONE);
    }

    /**
     * Mirror of setEditView: the rows are disabled so touches on them do nothing, the avatar hint
     * is GONE, and the share row comes back.
     */
    private void setShareView() {
        mIndicator1.setVisibility(View.INVISIBLE);
        mIndicator2.setVisibility(View.INVISIBLE);
        mIndicator3.setVisibility(View.INVISIBLE);
        mIndicator4.setVisibility(View.INVISIBLE);
        mDoctorHeaderLayout.setEnabled(false);
        mClinicView.setEnabled(false);
        mFeatureView.setEnabled(false);
        mBioView.setEnabled(false);
        mRightView.setText(R.string.edit);
        mAvatarView.setEnabled(false);
        mAvatarText.setVisibility(View.GONE);
        mShareView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title by card type and hides the right button for another doctor, so edit mode can
     * only be entered on the own card.
     */
    private void initActionBar() {
        if (mIsMine) {
            getActivity().setTitle(R.string.my_card);
            mRightView.setVisibility(View.VISIBLE);
        } else {
            getActivity().setTitle(R.string.doctor_card);
            mRightView.setVisibility(View.INVISIBLE);
        }
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditCard) {
                    // Unsaved edits are posted when leaving by the back arrow; finish() follows at
                    // once and does not wait for the request's response.
                    postUpdateInfo();
                }
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the avatar row for a context menu so that openContextMenu in its click
        // listener can show the photo options.
        registerForContextMenu(mAvatarView);
        // isEditCard is false here on a fresh fragment, so this normally selects share mode; the
        // mode views are set before initActionBar decides the right button's visibility.
        if (isEditCard) {
            setEditView();
        } else {
            setShareView();
        }
        initActionBar();
        bindEvent();
        // The QR layout gets its own context menu, which offers only saving the image.
        registerForContextMenu(mQRCodeView);
        // The QR code is requested once per activity creation, not on every resume.
        getWXQRPicUrl();
    }

    @Override
    public void onResume() {
        super.onResume();
        // For the own card the cached singleton is used when a name is already present, so a
        // resume after returning from an editor screen only rebinds from DoctorProfile; a missing
        // name means the profile was never loaded and triggers a fetch.
        if (mIsMine) {
            DoctorProfile profile = DoctorProfile.getInstance();
            if (profile.getName() == null) {
                getDoctorProfile();
            } else {
                bindData();
            }
        } else {
            // Another doctor's card is always refetched on resume. Until the first response
            // arrives mDoctorDetail is null, so the medal click checks it and sharing stays disabled.
            getDoctorProfile();
        }
    }

    private void bindEvent() {
        mRightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // In share mode the tap enters edit mode; in edit mode it returns to share mode
                // and posts the edited fields; either way isEditCard is inverted afterwards.
                if (!isEditCard) {
                    MobclickAgent.onEvent(myHandler.activity, "My_Card_Save_Button");
                    setEditView();
                    isEditCard = isEditCard ? false : true;
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "My_Card_Edit_Button");
                    setShareView();
                    postUpdateInfo();
                    isEditCard = isEditCard ? false : true;
                }
            }
        });
        mMedalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Medal");
                // The own card always opens the medal detail screen, whatever the level; another
                // doctor's medal opens a dialog only once the detail has loaded and the level is
                // above 0.
                if (mIsMine) {
                    Intent intent = new Intent(getActivity(),
                            MyMedalDetailActivity.class);
                    startActivity(intent);
                } else {
                    if (mDoctorDetail != null && mDoctorDetail.getMedalLevel() > 0) {
                        MedalDialogFragment alert = new MedalDialogFragment();
                        alert.setMedalImageId(DoctorProfile.getMedalLevelImageId(mDoctorDetail.getMedalLevel(), false));
                        alert.setMedalName(mDoctorDetail.getMedalName());
                        alert.setMedalDesc(mDoctorDetail.getMedalDesc());
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                }
            }
        });
        // The clinic, feature and bio editors open without checking mIsMine; they are reachable
        // only because edit mode, the only mode in which these rows are enabled, exists only on
        // the own card.
        mClinicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Edit_ClinicTime");
                Intent intent = new Intent(getActivity(),
                        ClinicTimeActivity.class);
                startActivity(intent);
            }
        });
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap opens the menu built in onCreateContextMenu's avatar branch, so the
                // photo choices do not need a long press.
                getActivity().openContextMenu(v);
            }
        });
        mFeatureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Edit_Feature");
                Intent intent = new Intent(getActivity(),
                        FeatureActivity.class);
                // The editor receives the current text from the singleton; the onEvent handlers at
                // the end of this class update the displayed text when an UpdateMyCardFeatureEvent
                // or UpdateMyCardBioEvent is delivered.
                intent.putExtra("text",
                        DoctorProfile.getInstance().getFeature());
                startActivity(intent);
            }
        });
        mBioView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Edit_Bio");
                Intent intent = new Intent(getActivity(), BioActivity.class);
                intent.putExtra("text", DoctorProfile.getInstance().getBio());
                startActivity(intent);
            }
        });
        mDoctorHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Edit_Basic_Info");
                // Replaces the activity's R.id.main container with the personal-info editor and
                // adds it to the back stack, so Back returns to this card.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new MyProfile_UpdatePersonal())
                        .addToBackStack(null).commit();
            }
        });
        mShareBtn.setEnabled(false);//数据绑定后才可分享
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Share_Button");
                if (mIsMine) {
                    DoctorProfile doctor = DoctorProfile.getInstance();
                    List<ClinicTime> clinicTimeList = doctor.getClinicTimeList();
                    // Because && binds tighter than ||, this is (list non-null and non-empty) or
                    // feature non-blank or bio non-blank. Example: no clinic times, blank feature,
                    // bio "x" gives true and sharing proceeds.
                    if (clinicTimeList != null && !clinicTimeList.isEmpty() || !StringUtil.isBlank(doctor.getFeature()) || !StringUtil.isBlank(doctor.getBio())) {
                        getDynamicText();
                    } else {
                        // None of the three parts is filled, so a non-cancelable dialog is shown
                        // whose single button closes it and does nothing else.
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(ResUtil.getStringRes(R.string.please_complete_name_card));
                        alert.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                        alert.setNegativeButton(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                } else {
                    // Another doctor's card is shared without the completeness check.
                    getDynamicText();
                }
            }
        });
    }

    /**
     * Sends the two template ids, taken from string resources, to the batch endpoint; showShare
     * runs only from the success callback, so nothing is shown unless the request succeeds.
     */
    private void getDynamicText() {
        JSONArray array = new JSONArray();
        if (mIsMine) {
            array.put(ResUtil.getStringRes(R.string.doctor_share_profile_email_text));
            array.put(ResUtil.getStringRes(R.string.doctor_share_profile_sns_title));
        } else {
            array.put(ResUtil.getStringRes(R.string.doctor_share_profile_email_text_others));
            array.put(ResUtil.getStringRes(R.string.doctor_share_profile_sns_title_others));
        }
        KKHVolleyClient.newConnection(String.format("dynamictext/%s/", "batch")).addParameter("id_list", array.toString()).doPost(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Replaced on every share tap, so the share callback always reads the
                        // templates from the most recent request.
                        dynamicObj = json.optJSONObject("dynamic_text");
                        showShare();
                    }
                });
    }

    private void showShare() {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        String mPicUrl, mName, mDepartment, mHospital, mFeature, mTitle;
        // Sina Weibo is removed from the share platform list for this card.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        if (mIsMine) {
            DoctorProfile doctor = DoctorProfile.getInstance();
            mPicUrl = doctor.getPicUrl();
            mName = doctor.getName();
            mDepartment = doctor.getDepartment();
            mHospital = doctor.getHospital();
            mFeature = doctor.getFeature();
            mTitle = doctor.getTitle();
        } else {
            mPicUrl = mDoctorDetail.getPicUrl();
            mName = mDoctorDetail.getName();
            mDepartment = mDoctorDetail.getDepartment();
            mHospital = mDoctorDetail.getHospital();
            mFeature = mDoctorDetail.getFeature();
            mTitle = mDoctorDetail.getTitle();
        }
        // Blank hospital and feature are replaced with fixed placeholder texts so the formatted
        // share text never contains an empty slot.
        mHospital = StringUtil.isBlank(mHospital) ? "暂无医院" : mHospital;
        mFeature = StringUtil.isBlank(mFeature) ? "暂无信息" : mFeature;
        share.setTitle("关注我的示例医疗：" + String.format("%s %s", mName, mDepartment));
        // Formatted with host, port and mPK in that order; the same string is used for the title
        // link and for the page URL below.
        share.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_url), MyApplication.getInstance()
                .getUrlhost(), MyApplication.getInstance().getUrlPort(), mPK));
        String text;
        // Exactly three title strings choose share_text, which takes hospital, title and feature;
        // any other title, including null, uses share_text1 with hospital and feature only, so the
        // title is left out.
        if ("主任医师".equals(mTitle) || "副主任医师".equals(mTitle) || "主治医师".equals(mTitle)) {
            text = String.format(ResUtil
                    .getStringRes(R.string.share_text), mHospital, mTitle, mFeature);
        } else {
            text = String.format(ResUtil
                    .getStringRes(R.string.share_text1), mHospital, mFeature);
        }
        share.setText(text);
        if (StringUtil.isBlank(mPicUrl)) {
            // Without an avatar URL a bundled drawable is decoded and sent as the image.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        } else {
            // The share manager loads the avatar off the UI thread. If it fails, the URL is passed
            // so the share SDK can fetch it itself.
            share.setImageUrl(mPicUrl);
        }
        share.setUrl(String.format(ResUtil.getStringRes(R.string.share_url), MyApplication.getInstance()
                .getUrlhost(), MyApplication.getInstance().getUrlPort(), mPK));
        // Final copies that the anonymous share callback captures to fill the title template.
        final String finalMName = mName;
        final String finalMDepartment = mDepartment;
        share.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                String shareText;
                if (mIsMine) {
                    shareText = dynamicObj.optString(ResUtil.getStringRes(R.string.doctor_share_profile_sns_title));
                    paramsToShare.setTitle(String.format(shareText, finalMName, finalMDepartment));
                } else {
                    shareText = dynamicObj.optString(ResUtil.getStringRes(R.string.doctor_share_profile_sns_title_others));
                    paramsToShare.setTitle(String.format(shareText, finalMName, finalMName, finalMDepartment));
                }
                //分享完统计医生端“名片”的分享量
                SharedLog sharedLog = new SharedLog();
                // The log is filled after setTitle above, so it records the customized title
                // together with the platform name, the name_card type and mPK as its id.
                sharedLog.setTitle(paramsToShare.getTitle());
                sharedLog.setUrl(paramsToShare.getUrl());
                sharedLog.setSharedType(SharedLog.SharedType.name_card.name());
                sharedLog.setSharedPlatform(platform.getName());
                sharedLog.setSharedTypeId(String.valueOf(mPK));
                sharedLog.sharedLog();
            }
        });
        shareSDKManager.show(share);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both menus use item id 1 (save for the QR view, take photo for the avatar), so
        // onMenuItemClick has to tell them apart by title; the album item alone uses id 2.
        if (mQRCodeView.getId() == v.getId()) {
            MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.save);
            item.setOnMenuItemClickListener(this);
        }else {
            MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.take_photo);
            item.setOnMenuItemClickListener(this);
            MenuItem item2 = menu.add(Menu.NONE, 2, 2, R.string.choose_album);
            item2.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only delegates; the real handling happens in onMenuItemClick, which returns false, so
        // the click carries on to this method and ends in the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Shared id 1 is resolved by comparing the title with the save string. Example:
                // the take-photo item has a different title, so it falls to the camera branch.
                if (ResUtil.getStringRes(R.string.save).equals(item.getTitle())) {
                    MobclickAgent.onEvent(myHandler.activity, "My_Card_Save_QR_Code");
                    // Snapshots the whole QR layout view as a bitmap and stores it in the gallery;
                    // a null snapshot shows a short failure toast.
                    Bitmap bitmap = BitmapUtil.convertViewToBitmap(mQRCodeView);
                    if (null != bitmap) {
                        BitmapUtil.saveImageToGallery(getActivity(), bitmap);
                    }else {
                        Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "My_Card_Upload_Avatar");
                    // The temp file is created and its path recorded before any permission prompt,
                    // so mTempFilePath is set by the time the asynchronous grant callback builds
                    // the Uri.
                    final File file = FileUtil.createTempFile(FileUtil.createFileName());
                    mTempFilePath = file.getAbsolutePath();
                    // On M and above camera and storage permissions are requested at runtime, and
                    // a denial toasts a message formatted with the permission name; below M the
                    // capture intent starts directly. In both paths an exception while building or
                    // starting the intent is swallowed and nothing happens.
                    if (SystemServiceUtil.isGreaterThanLevelM()) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                try {
                                    Intent camera = IntentUtil.createIntentCamera();
                                    mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                    camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                    startActivityForResult(camera, TAKE_PHOTO_REQUEST);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onDenied(String permission) {
                                String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(getActivity(), message);
                            }
                        });
                    } else {
                        try {
                            Intent camera = IntentUtil.createIntentCamera();
                            mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                            startActivityForResult(camera, TAKE_PHOTO_REQUEST);
                        } catch (Exception e) {
                        }
                    }

                }
                break;
            case 2:
                MobclickAgent.onEvent(myHandler.activity, "My_Card_Upload_Avatar");
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    // The gallery needs only the storage permission; the picker result arrives as
                    // PICK_PHOTO_REQUEST.
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent picker = IntentUtil.createIntentPhotoPicker();
                            startActivityForResult(picker, PICK_PHOTO_REQUEST);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                } else {
                    Intent picker = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(picker, PICK_PHOTO_REQUEST);
                }
                break;
            default:
                break;
        }
        // Returning false lets the framework keep dispatching the item, which ends in
        // onContextItemSelected.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so onCreate's reads return null when nothing was
        // captured.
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
        // Cancelled or failed results are ignored entirely, and any temp file created for the
        // camera stays on disk.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST:
                    // Without a saved Uri the newest capture is taken as the entry at the last
                    // index of FileUtil.getDir()'s listing. Example: three entries gives child[2].
                    if (mTempFileUri == null) {
                        String filePath = "";
                        File files = FileUtil.getDir();
                        if (files.exists()) {
                            String[] child = files.list();
                            filePath = FileUtil.getLocalFilePath(child[files.list().length-1]);
                        }
                        if (StringUtil.isNotBlank(filePath)) {
                            // Scales the capture, saves it under a new file name, points the
                            // singleton's picUrl at that name before the upload responds, uploads
                            // it, and then deletes the original capture.
                            mLoadBitmap = BitmapUtil.getScaledBitmap(filePath);
                            String cameraFile = FileUtil.createFileName();
                            BitmapUtil.saveBitmapToSD(mLoadBitmap, cameraFile);
                            DoctorProfile doctorProfile = DoctorProfile.getInstance();
                            doctorProfile.setPicUrl(cameraFile);
                            uploadFile(cameraFile);
                            File file = new File(filePath);
                            file.delete();
                        }
                        // This break leaves the switch, so the Uri branch below runs only when
                        // mTempFileUri is set.
                        break;
                    }
                    if (mTempFileUri != null) {
                        // On N and above the URI comes from FileUtil.getUriFromFile and may not be
                        // a plain file path, so the absolute path captured before launch is read
                        // instead. mTempFilePath is saved in the Bundle alongside the URI, so it
                        // survives process recreation.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            mLoadBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                        } else {
                            mLoadBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
                        }
                        String cameraFile = FileUtil.createFileName();
                        BitmapUtil.saveBitmapToSD(mLoadBitmap, cameraFile);
                        DoctorProfile doctorProfile = DoctorProfile.getInstance();
                        doctorProfile.setPicUrl(cameraFile);
                        uploadFile(cameraFile);
                        // The deleted file is chosen by the same version test as the read above,
                        // so the file that was read is the one removed.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            File file = new File(mTempFilePath);
                            file.delete();
                        } else {
                            File file = new File(mTempFileUri.getPath());
                            file.delete();
                        }
                    }
                    break;
                case PICK_PHOTO_REQUEST:
                    // The picked Uri is resolved to a file path through the MediaStore DATA column
                    // of the first cursor row; any failure, including a null cursor, is logged,
                    // and the finally block closes the cursor.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = myHandler.activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        mLoadBitmap = BitmapUtil.getScaledBitmap(filePath);
                        String pickerFile = FileUtil.createFileName();
                        // The picked image is copied to a new scaled file and only that copy is
                        // uploaded; the gallery original is left in place.
                        BitmapUtil.saveBitmapToSD(mLoadBitmap, pickerFile);
                        DoctorProfile doctorProfile = DoctorProfile.getInstance();
                        doctorProfile.setPicUrl(pickerFile);
                        if (pickerFile != null) {
                            uploadFile(pickerFile);
                        }
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    } finally {
                        if (null != cursor && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Uploads to the signed-in doctor's endpoint using DoctorProfile.getPK(), which equals mPK on
     * the own card, the only card whose avatar menu leads here; a LoadingDialog is shown through
     * the fragment manager while the request runs.
     */
    public void uploadFile(String fileName) {
        UploadFile uploadFile = new UploadFile(fileName);
        KKHVolleyClient.newConnection(String.format("doctors/%d/uploadheaderpic/", DoctorProfile.getPK())).doUploadFile(
                new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        // Posted to the avatar view so the bitmap is set on the UI thread; it is
                        // the image in mLoadBitmap when the response arrives.
                        mAvatar.post(new Runnable() {
                            @Override
                            public void run() {
                                mAvatar.setImageBitmap(mLoadBitmap);

                            }
                        });
                    }
                }, uploadFile);
    }

    /**
     * Posts the singleton's clinic times, converted by ClinicTime.convertPostList, together with
     * feature and bio for the signed-in doctor; the response replaces the singleton's data and the
     * card is rebound from it.
     */
    private void postUpdateInfo() {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        ClinicTime clinicTime = new ClinicTime();
        KKHVolleyClient.newConnection(
                String.format("doctors/%d/updateinfo/",
                        DoctorProfile.getPK()))
                .addParameter("ct_list",
                        clinicTime.convertPostList(doctorProfile.getClinicTimeMap()))
                .addParameter(
                        "feature",
                        DoctorProfile.getInstance().getFeature())
                .addParameter(
                        "bio",
                        DoctorProfile
                                .getInstance().getBio())
                .doPost(new KKHIOAgent(getFragmentManager(), null) {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        // The DOC_INFO state is captured before doctor.set(json) overwrites the
                        // mission list, so the event fires only on the save that completes the
                        // profile.
                        boolean mHasDocInfo = false;
                        mHasDocInfo = doctor.getMissionCompletionList()
                                .contains("DOC_INFO");
                        doctor.set(json);
                        // UpdateProfileEvent is posted only when DOC_INFO was missing before and
                        // picture, at least one clinic time, feature and bio are all present now.
                        // Example: three of them filled and a blank bio gives no event.
                        if (!mHasDocInfo
                                && StringUtil.isNotBlank(doctor.getPicUrl())) {
                            if (!doctor.getClinicTimeList().isEmpty()
                                    && doctor.getClinicTimeList().size() > 0) {
                                if (StringUtil.isNotBlank(doctor.getFeature())
                                        && StringUtil.isNotBlank(doctor.getBio())) {
                                    eventBus.post(new UpdateProfileEvent());
                                }
                            }
                        }
                        bindData();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // Failure adds nothing to KKHIOAgent's own handling, and the card keeps
                        // showing the local values.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    /**
     * GETs doctors/{mPK} with a loading title; the own card writes the response into the
     * singleton, another doctor's card replaces mDoctorDetail with a new DoctorDetail, and both
     * paths then rebind.
     */
    private void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", mPK)).doGet(
                new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (mIsMine) {
                            DoctorProfile doctor = DoctorProfile.getInstance();
                            doctor.set(json);
                        } else {
                            mDoctorDetail = new DoctorDetail(json);
                        }
                        bindData();
                    }
                });
    }

    private void bindData() {
        // Sharing is enabled here, so it stays off until data from one of the two sources has been
        // bound at least once.
        mShareBtn.setEnabled(true);
        String mPicUrl, mName, mDepartment, mHospital, mFeature, mBio, mTitle;
        int mNumOfBrowse, mMedalLevel;
        Map<String, List<ClinicTime>> mClinicTimeMap;
        if (mIsMine) {
            DoctorProfile doctor = DoctorProfile.getInstance();
            mPicUrl = doctor.getPicUrl();
            mNumOfBrowse = doctor.getNumOfBrowse();
            mName = doctor.getName();
            mMedalLevel = doctor.getMedalLevel();
            mDepartment = doctor.getDepartment();
            mHospital = doctor.getHospital();
            mClinicTimeMap = doctor.getClinicTimeMapByPlace();
            mFeature = doctor.getFeature();
            mBio = doctor.getBio();
            mTitle = doctor.getTitle();
        } else {
            mPicUrl = mDoctorDetail.getPicUrl();
            mNumOfBrowse = mDoctorDetail.getNumOfBrowse();
            mName = mDoctorDetail.getName();
            mMedalLevel = mDoctorDetail.getMedalLevel();
            mDepartment = mDoctorDetail.getDepartment();
            mHospital = mDoctorDetail.getHospital();
            mClinicTimeMap = mDoctorDetail.getClinicTimeMapByPlace();
            mFeature = mDoctorDetail.getFeature();
            mBio = mDoctorDetail.getBio();
            mTitle = mDoctorDetail.getTitle();
        }
        String doctorName = mName;
        if (StringUtil.isBlank(doctorName)) {
            doctorName = ResUtil.getStringRes(R.string.default_doctor_name);
        }
        // When the URL is blank or the load fails, a circular placeholder drawn from the name is
        // shown, with a default name used if the real one is blank.
        ImageManager.imageLoader(mPicUrl, mAvatar,
                BitmapUtil.createCircularImageByName(doctorName, mAvatar));
        if (StringUtil.isNotBlank(mPicUrl)) {
            // The hint reads as change-avatar when a picture URL exists and as upload-avatar
            // otherwise; it is only visible in edit mode.
            mAvatarText.setText("更改头像");
        } else {
            mAvatarText.setText("上传头像");
        }
        ImageManager.imageLoader(mPicUrl, mAvatarSmall, BitmapUtil.createCircularImageByName(doctorName, mAvatarSmall));
        // Appending "" turns the int count into text. Example: 0 views shows "0".
        mPageViews.setText(new StringBuilder().append(mNumOfBrowse).append("").toString());
        mDoctorName.setText(mName);
        mMedalImageView.setImageResource(DoctorProfile.getMedalLevelImageId(mMedalLevel, true));
        // 查看别人时不显示0级勋章
        if (!mIsMine && mMedalLevel <= 0) {
            mMedalImageView.setVisibility(View.GONE);
        } else {
            mMedalImageView.setVisibility(View.VISIBLE);
        }
        // Hospital and department are joined with two spaces on one line.
        mHospitalAndDepartmentView.setText(new StringBuilder().append(mHospital).append("  ").append(mDepartment).toString());
        mTitleTV.setText(mTitle);
        if (mIsMine) {
            // The approved badge is shown for VRF or LNK status on the own card, or when
            // DoctorDetail reports verified; nothing here hides it again, so once shown it stays
            // visible for the life of the view.
            if (DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()) || DoctorProfile.AccountStatus.LNK.name().equals(DoctorProfile.getStatus())) {
                mApprovedView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mDoctorDetail.isVerified()) {
                mApprovedView.setVisibility(View.VISIBLE);
            }
        }
        // Clearing first keeps repeated binds, such as one on every resume, from adding duplicate
        // clinic rows.
        mClinicTimeView.removeAllViews();
        if (mClinicTimeMap != null) {
            for (String key : mClinicTimeMap.keySet()) {
                List<ClinicTime> clinicTimes = mClinicTimeMap.get(key);
                // Places with an empty list add no row; if no row was added the empty-schedule tip
                // replaces the list.
                if (!clinicTimes.isEmpty()) {
                    addClinicTime(key, clinicTimes);
                }
            }
        }
        if (mClinicTimeView.getChildCount() == 0) {
            mClinicTimeView.setVisibility(View.GONE);
            mClinicTimeNullTips.setVisibility(View.VISIBLE);
        } else {
            mClinicTimeView.setVisibility(View.VISIBLE);
            mClinicTimeNullTips.setVisibility(View.GONE);
        }
        // Feature and bio are overwritten only when non-blank, so a blank value leaves whatever
        // text the view already shows.
        if (StringUtil.isNotBlank(mFeature)) {
            mFeatureText.setText(mFeature);
        }
        if (StringUtil.isNotBlank(mBio)) {
            mBioText.setText(mBio);
        }
    }

    /**
     * Builds one inflated item per place: a first line with the place, then one line per
     * ClinicTime made of weekday, time slot and category in parentheses. Example: a place with two
     * entries gives three lines.
     */
    private void addClinicTime(String place, List<ClinicTime> clinicTimes) {
        View layout = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.clinic_time_item, null);
        StringBuffer sb = new StringBuffer();
        sb.append("地点: " + place);
        TextView showView = (TextView) layout.findViewById(R.id.show_tv);
        for (ClinicTime ct : clinicTimes) {
            sb.append("\n").append(ct.getWeekdayDesc()).append(
                    ct.getTimesLotDesc()).append(" (").append(ct.getCategoryDesc()).append(")");
        }
        showView.setText(sb.toString());
        mClinicTimeView.addView(layout);
    }

    /**
     * Requests a URL for mPK and encodes that URL string itself into a 2D-code bitmap on the
     * device, rather than downloading an image; a blank URL leaves the QR view unchanged.
     */
    private void getWXQRPicUrl() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/wxqrpicurl/", mPK)).doGet(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        final String qrUrl = json.optString("qr_url");
                        if (StringUtil.isNotBlank(qrUrl)) {
                            // Posted to the image view so the bitmap is set on the UI thread; a
                            // WriterException is printed and leaves the previous image.
                            mQRCodeImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mQRCodeImage.setImageBitmap(BitmapUtil.create2DCode(qrUrl));
                                    } catch (WriterException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Shows the event's feature text directly, without touching DoctorProfile or refetching.
     */
    public void onEvent(UpdateMyCardFeatureEvent event) {
        mFeatureText.setText(event.getText());
    }

    /**
     * Shows the event's bio text directly, without touching DoctorProfile or refetching.
     */
    public void onEvent(UpdateMyCardBioEvent event) {
        mBioText.setText(event.getText());
    }
}
