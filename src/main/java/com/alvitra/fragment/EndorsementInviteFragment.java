/*
 * Shows the current doctor's avatar and name and lets them share an endorsement invitation. The
 * profile is bound directly if this fragment already holds one. Otherwise it is fetched from
 * "doctors/<pk>/" into the DoctorProfile singleton and then bound. The invite button builds a
 * Share with fixed title and text, a bundled image, an invite URL and a SharedLog, and opens the
 * ShareSDKManager sheet with Sina Weibo hidden.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.RoundedImageView;

import org.json.JSONObject;

public class EndorsementInviteFragment extends BaseFragment {

    RoundedImageView mAvatarImage;
    TextView mNameView;
    Button mInviteBtn;
    /**
     * Starts null, so the first onActivityCreated always takes the network path.
     */
    DoctorProfile doctor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_endorsement_invite, null);
        mAvatarImage = (RoundedImageView) view.findViewById(R.id.avatar_profile);
        mNameView = (TextView) view.findViewById(R.id.doc_name_show);
        mInviteBtn = (Button) view.findViewById(R.id.invite_btn);
        mInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Reuses an already loaded profile, for example when the view is recreated, instead of
        // requesting it again.
        if (doctor != null) {
            bindData();
        } else {
            getDoctorProfile();
        }
    }

    private void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // Fills the shared DoctorProfile instance from the response, so other
                        // readers of the singleton see the fresh data too.
                        doctor = DoctorProfile.getInstance();
                        doctor.set(jsonObject);
                        bindData();
                    }
                });
    }

    private void bindData() {
        ImageManager.imageLoader(doctor.getPicUrl(), mAvatarImage, R.drawable.ic_headpic_dor_default);
        // The doctor's name is inserted into the doctor_endorsing format string.
        mNameView.setText(String.format(ResUtil.getStringRes(R.string.doctor_endorsing), doctor.getName()));
    }

    private void initActionBar() {
        getActivity().setTitle(ResUtil.getStringRes(R.string.invitation_preview));
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mLeftView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the right view still takes up its space in the bar.
        mRightView.setVisibility(View.INVISIBLE);

        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void showShare() {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        // Sina Weibo is excluded from the share targets.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle("我给你点了赞，来示例诊所给我回个赞吧");
        share.setTitleUrl(ResUtil.getStringRes(R.string.site_url));
        share.setText("这里有很多医生朋友，也来建立你的医生圈吧！");
        Bitmap bitmap =
                BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.wechat_liked);
        share.setBitmap(bitmap);
        // Fills the share_invite_url format with the app's host, port, the doctor pk and the
        // constant 1, in that order.
        share.setUrl(String.format(ResUtil.getStringRes(R.string.share_invite_url),
                MyApplication.getInstance().getUrlhost(),
                MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK(), 1));
        // Tags the share as an endorse share whose id is the doctor pk, so the share can be logged
        // against this doctor.
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.endorse.name());
        sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }
}
