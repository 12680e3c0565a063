/*
 * Medal detail screen. It requests the doctor's record, stores it in the DoctorProfile singleton
 * and binds the medal name, image, status text and experience progress from it. A web view
 * fragment below loads the medal rules page built from the app's host and port. The share action
 * builds a Share with medal title, link, image and a log entry, and opens the share panel without
 * Sina Weibo.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.BaseWebViewFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyMedalDetailActivity extends BaseActivity {
    TextView medalLevelTextView;
    ImageView medalLevelImageView;
    TextView nextLevelTipsTextView;
    ProgressBar progressBar;
    TextView progressDetailTextView;
    /**
     * Kept as a field so bindData can enable or disable sharing once the medal level is known.
     */
    TextView rightView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medal_detail);
        initActionBar();
        initViews();
        // Views are bound before the request starts because the success callback writes into them.
        initData();
    }
    
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ImageView leftView = (ImageView)findViewById(R.id.left);
        TextView titleView = (TextView)findViewById(R.id.title);
        rightView = (TextView)findViewById(R.id.right);
        leftView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(R.string.my_medal);
        rightView.setText(R.string.share);
        rightView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Records an analytics event before opening the share panel.
                MobclickAgent.onEvent(myHandler.activity, "Medal_Share");
                showShare();
            }
        });
    }

    private void initViews() {
        medalLevelTextView = (TextView)findViewById(R.id.medal_level);
        medalLevelImageView = (ImageView)findViewById(R.id.medal_img);
        nextLevelTipsTextView = (TextView)findViewById(R.id.next_level_tips);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        progressDetailTextView = (TextView)findViewById(R.id.progress_detail_show);
    }
    
    private void initData() {
        getDoctorDetail();
        // The rules URL resource is a format string filled with the app's host and port.
        String url = String.format(ResUtil.getStringRes(R.string.medal_rules_url), MyApplication.getInstance().getUrlhost(),MyApplication.getInstance().getUrlPort());
        Fragment f = new BaseWebViewFragment();
        Bundle bundle = new Bundle();
        // Arguments read by BaseWebViewFragment: the page URL and a flag for its layer type.
        bundle.putBoolean("LAYER_TYPE_NONE", true);
        bundle.putString("WEB_VIEW_URL", url);
        f.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.web_view_layout, f).commit();
    }
    
    private void getDoctorDetail() {
        String doctorUrl = String.format("doctors/%d/", DoctorProfile.getPK());
        KKHIOAgent agent = new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                DoctorProfile doctor = DoctorProfile.getInstance();
                // The response is written into the singleton, and bindData then reads everything
                // back from it.
                doctor.set(json);
                bindData();
            }

        };
        KKHVolleyClient.newConnection(doctorUrl).doGet(agent);
    }
    
    private void bindData() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        // Sharing is enabled only when the medal level is above 0; otherwise a no-medal tip
        // replaces the name.
        if (doctor.getMedalLevel() > 0) {
            rightView.setEnabled(true);
            medalLevelTextView.setText(doctor.getMedalName());
        } else {
            rightView.setEnabled(false);
            medalLevelTextView.setText(R.string.none_medal_tips);
        }
        medalLevelImageView.setImageResource(DoctorProfile.getMedalLevelImageId(doctor.getMedalLevel(), false));
        nextLevelTipsTextView.setText(doctor.getMedalStatusDesc());
        // The denominator is the current level's experience when nonzero, else the next level's.
        // Example: experience 30, current 0, next 120 gives progress 30*100/120 = 25 and text
        // "30/120". Integer division truncates.
        int medalExperience = 0;
        if (doctor.getExperienceOfCurrentMedalLevel() != 0) {
            medalExperience = doctor.getExperienceOfCurrentMedalLevel();
        } else {
            medalExperience = doctor.getExperienceOfNextMedalLevel();
        }
        // A zero denominator skips the progress update to avoid dividing by zero, but the text
        // still shows it, for example "30/0".
        if (medalExperience != 0) {
            progressBar.setProgress(doctor.getMedalExperience() * 100/ medalExperience);
        }
        progressDetailTextView.setText(doctor.getMedalExperience() + "/" + medalExperience);
    }
    
    private void showShare() {
        DoctorProfile doctor =DoctorProfile.getInstance();
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share someShare = new Share();
        // Hides Sina Weibo from the platforms offered in the share panel.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        someShare.setTitle(ResUtil.getStringRes(R.string.medal_share_title));
        // The title link and the share URL use the same format: host, port, doctor pk and medal
        // level.
        someShare.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_medal_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK(), doctor.getMedalLevel()));
        someShare.setText(ResUtil.getStringRes(R.string.medal_share_content));
        // The shared image is decoded from a drawable chosen for the current medal level.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DoctorProfile.getMedalLevelImageIdToShare(doctor.getMedalLevel()));
        someShare.setBitmap(bitmap);
        someShare.setUrl(String.format(ResUtil.getStringRes(R.string.share_medal_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK(), doctor.getMedalLevel()));
        SharedLog sharedLog=new SharedLog();
        // The log marks this share as a medal share, with the doctor pk as its id.
        sharedLog.setSharedType(SharedLog.SharedType.medal.name());
        sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
        someShare.setSharedLog(sharedLog);
        shareSDKManager.show(someShare);
    }

}
