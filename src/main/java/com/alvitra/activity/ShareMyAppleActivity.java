/*
 * Shows the doctor's apple count and achievement level on a card, then opens a share panel for
 * that card. onCreate reads the count and a 1-based level index from the intent, builds the views
 * and calls bindData. bindData fills the card only when the shared DoctorProfile has a name.
 * Otherwise it fetches the profile and calls itself again from the response, and it gives up with
 * a toast if the name is still blank after that. Once the card is filled, a delayed task opens the
 * share panel, and completing or cancelling the share closes the screen.
 */
package com.alvitra.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.RoundedImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareMyAppleActivity extends BaseActivity {

    int mApplesCount;
    int mCurrentIndex;

    View mOutLayout;
    RoundedImageView mAvatarImage;
    TextView mNameView;
    TextView mHospitalAndDepartmentView;
    TextView mApplesCountView;
    ImageView mCurrentLevelImage;
    TextView mCurrentLevelDesc;

    /**
     * Set once the profile request has come back, so bindData takes the toast-and-finish branch
     * instead of requesting again.
     */
    boolean hasLoadedDoctorDetail;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.activity_share_my_apple, null);
        ThemeUtil.applyTheme(v);
        setContentView(v);
        mApplesCount = getIntent().getIntExtra("GIFT_AMOUNT", 0);
        mCurrentIndex = getIntent().getIntExtra("CURRENT_LEVEL_INDEX", 0);
        // A tap anywhere on the root view closes the screen.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardHideManager.hideKeyboardByForce();
    }

    private void initView() {
        mOutLayout = findViewById(R.id.out_layout);
        mAvatarImage = (RoundedImageView) findViewById(R.id.avatar);
        mNameView = (TextView) findViewById(R.id.name_show);
        mHospitalAndDepartmentView = (TextView) findViewById(R.id.hospital_and_department_show);
        mApplesCountView = (TextView) findViewById(R.id.my_apple_count_show);
        mCurrentLevelImage = (ImageView) findViewById(R.id.current_level_img);
        mCurrentLevelDesc = (TextView) findViewById(R.id.current_level_desc_show);
    }

    private void bindData() {

        // A level index of 7 or more (index minus 1 reaching 6) switches the card to golden
        // colours.
        if (mCurrentIndex - 1 >= 6) {
            mOutLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.golden_apple_color));
            findViewById(R.id.doctor_detail_rl).setBackgroundColor(ResUtil.getResources().getColor(R.color.golden_apple_share_color));
        }

        if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
            ImageManager.imageLoader(
                    DoctorProfile.getInstance().getPicUrl(),
                    mAvatarImage,
                    BitmapUtil.createCircularImageByName(DoctorProfile
                            .getInstance().getName(), mAvatarImage));
            mNameView.setText(DoctorProfile.getInstance().getName() + "  ");
            mHospitalAndDepartmentView.setText(DoctorProfile.getInstance()
                    .getHospital() + "  " + DoctorProfile.getInstance().getDepartment());
            mApplesCountView.setText(String.valueOf(mApplesCount));
            // The level index is 1-based: index 3 reads element 2 of this array and element 2 of
            // DESC_FOR_LEVELS.
            int[] applesCount = Gift.getArrayResource(Gift.ResourceType.ACHIEVEMENT);
            mCurrentLevelImage.setImageDrawable(Gift.getAppleLevelImage(applesCount[mCurrentIndex - 1]));
            mCurrentLevelDesc.setText(ResUtil.getStringArray(R.array.DESC_FOR_LEVELS)[mCurrentIndex - 1]);
            // The share panel opens 1.5 seconds after the card is bound, posted on the activity's
            // handler.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShare();
                }
            }, 1500);
        } else if (!hasLoadedDoctorDetail) {
            getDoctorProfile(LoadingDialog.class);
        } else {
            // Reached only when hasLoadedDoctorDetail is true and the name is still blank.
            ToastUtil.showMidLong(this, "您的信息不完整,无法分享");
            finish();
        }
    }

    private void showShare() {

        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        // Sina Weibo is left out of the panel's platforms.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle("青苹果健康");
        share.setText("");
        // The share is built from the card layout mOutLayout rather than from text, since the text
        // is empty.
        share.setView(mOutLayout);

        SharedLog sharedLog = new SharedLog();
        // Tags the share log with the my_apple type.
        sharedLog.setSharedType(SharedLog.SharedType.my_apple.name());
        share.setSharedLog(sharedLog);

        share.setOneKeyShareCallback(new OneKeyShareCallback());
        shareSDKManager.show(share);
    }

    /**
     * Finishes the screen when a share completes or is cancelled; onError has no body, so after an
     * error the screen stays open.
     */
    private class OneKeyShareCallback implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int i,
                               HashMap<String, Object> stringObjectHashMap) {
            finish();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
        }

        @Override
        public void onCancel(Platform platform, int i) {
            finish();
        }
    }

    private void getDoctorProfile(final Class<? extends DialogFragment> dialog) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/",
                DoctorProfile.getPK())).doGet(
                new KKHIOAgent(getFragmentManager(), dialog) {

                    @Override
                    public void success(JSONObject response) {
                        DoctorProfile doctorProfile = DoctorProfile
                                .getInstance();
                        // The response overwrites the shared profile, and bindData then reads the
                        // name from it again.
                        doctorProfile.set(response);
                        bindData();
                        hasLoadedDoctorDetail = true;
                    }
                });
    }
}
