/*
 * Shows the signed-in doctor's avatar and name with an invite button, and opens a share menu that
 * recommends the app to others. Once the host activity exists, the fragment sets up the activity's
 * title bar. It binds the profile if one is already held, or fetches it from the server. It then
 * opens the share menu by itself 200 ms later, and the button reopens it. The share links and the
 * share log both use the doctor key from DoctorProfile.getPK().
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
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class InvitationFragment extends BaseFragment {
	
	RoundedImageView mAvatarImage;
	TextView  mNameView;	
	Button mInviteBtn;	
	/**
	 * Stays null until the profile request succeeds, so the first onActivityCreated always fetches
	 * it.
	 */
	DoctorProfile doctor;
	 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) 
    { 
        View view = inflater.inflate(R.layout.frag_invitation, null);   
        mAvatarImage = (RoundedImageView) view.findViewById(R.id.avatar_profile);			
		mNameView  = (TextView) view.findViewById(R.id.doc_name_show);
        mInviteBtn = (Button) view.findViewById(R.id.invite_btn);	
        mInviteBtn.setOnClickListener(new View.OnClickListener() {          
             public void onClick(View arg0) {	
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
   		if (doctor != null) {
			bindData();
		} else {
			getDoctorProfile();
		}	
		// Opens the share menu without a tap shortly after setup; it does not wait for the profile
		// request, since the share content uses only the doctor key.
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				showShare();
			}
		}, 200);
   	}
    
    private void bindData() {
		// Falls back to the broken-image drawable for the avatar and fills the name into the
		// doctor_invite format string.
		ImageManager.imageLoader(doctor.getPicUrl(), mAvatarImage, R.drawable.broken_image);		
		mNameView.setText(String.format(ResUtil.getStringRes(R.string.doctor_invite), doctor.getName()));
	}
    
    private void initActionBar() {
		// The title and side buttons belong to the host activity's layout, not this fragment's
		// view. The left one closes the whole activity, and the right one is hidden but keeps its
		// space.
		getActivity().setTitle(R.string.invitation);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);		
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		leftView.setVisibility(View.VISIBLE);	
		rightView.setVisibility(View.INVISIBLE);
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
    
    
    private void showShare() {
		
		// Every opening of the menu, automatic or from the button, logs one analytics event.
		MobclickAgent.onEvent(myHandler.activity, "Invite_Doctor_Share");
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		
		// 弹出分享菜单后，隐藏新浪微博
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle("发现一款叫青苹果医生的APP，很好用，推荐给你！");
		// The link fills the share_invite_url format with the configured host, port, doctor key
		// and a fixed 0; the same link is built again for setUrl below.
		share.setTitleUrl(String.format(ResUtil
				.getStringRes(R.string.share_invite_url),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(),
				DoctorProfile.getPK(), 0));
		share.setText("这是帮助医生随访的手机软件，和患者沟通既方便又安全，你也下载试试吧！");
		// 调用图片分享
		Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.wechat_invite);
		// A new bitmap is decoded from resources on each call.
		share.setBitmap(bitmap);
		share.setUrl(String.format(ResUtil
				.getStringRes(R.string.share_invite_url),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(),
				DoctorProfile.getPK(), 0));
		// The log tags the share as a doctor recommendation keyed by the doctor key and travels
		// with the share content to the manager.
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.recommend_doctor.name());
		sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}
    
    void getDoctorProfile() {
		// Requests doctors/<key>/ and handles only success. On success the shared DoctorProfile
		// instance is refreshed from the body and becomes this fragment's doctor before the views
		// are bound.
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/",
						DoctorProfile.getPK())).doGet(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject body) {
				doctor = DoctorProfile.getInstance();
				doctor.set(body);
				bindData();
			}
			
		});
	}
   
}
