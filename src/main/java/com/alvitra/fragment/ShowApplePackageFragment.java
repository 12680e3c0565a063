/*
 * Shows a gift package page in the inherited web view and lets the doctor share it. onCreate reads
 * the package key, the page URL, the opened-gift count and two flags from the arguments.
 * onActivityCreated then sets up the activity's action bar and loads the URL. The share button
 * builds a Share whose title and text depend on isFromRecruiting. The content callback logs each
 * share and, for a recruiting bag, reports completion to the server. onDestroy hides the share
 * button again, because that button belongs to the activity.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class ShowApplePackageFragment extends BaseWebViewFragment {

	View view;
	String url;
	int openedCount;
    long packagePk;
	TextView rightView;
	boolean isMissionAccomplish;
	boolean isFromRecruiting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Defaults to 0 when no PK argument is present; postShareSuccess sends it as pk.
        packagePk = getArguments().getLong("PK", 0);
		url = getArguments().getString("url");
		// A spring package with no gift opened (count 0) cannot be shared yet (initActionBar sets
		// the shared action bar's button either way); a recruiting bag passes no count and is
		// shared to complete its stage.
		openedCount = getArguments().getInt("opened_count");
        isMissionAccomplish = getArguments().getBoolean("RECRUIT_MISSION_STATUS");
        isFromRecruiting = getArguments().getBoolean("IS_FROM_RECRUITING");
	}

	@Override
	public void  onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The page starts loading only after the action bar has been set up.
		mWebView.loadUrl(url);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// rightView was assigned in initActionBar; hiding it keeps the share button from staying
		// on whichever screen comes next.
		rightView.setVisibility(View.INVISIBLE);
	}
	/**
	 * Only completion shows a toast; errors and cancellations are ignored.
	 */
	private class OneKeyShareCallback implements PlatformActionListener{
		@Override
		public void onError(Platform platform, int action, Throwable t) {

		}
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.share_success));
		}
		@Override
		public void onCancel(Platform platform, int action) {

		}
	}
	private void showShare() {
		ShareSDKManager sdkManager = new ShareSDKManager();
		Share shareObject = new Share();
		String title = "";
		// Sina Weibo is hidden from the platform choices for this share.
		sdkManager.addHiddenPlatform(SinaWeibo.NAME);

        if (isFromRecruiting) {
            title = ResUtil.getStringRes(R.string.share_recruiting_package_title);
        }else {
            title = ResUtil.getStringRes(R.string.show_apple_package_title);
        }

		shareObject.setTitle(title);
		shareObject.setTitleUrl(ResUtil.getStringRes(R.string.site_url));

        if (isFromRecruiting) {
            shareObject.setText(ResUtil.getStringRes(R.string.share_recruiting_package_text));
        }else {
            shareObject.setText(ResUtil.getStringRes(R.string.show_apple_package_text));
        }

		// Decoded again on each share, and the same drawable is used for both kinds of package.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),com.alvitra.R.drawable.gifts_monday);
		shareObject.setBitmap(bitmap);
		shareObject.setUrl(url);
		shareObject.setOneKeyShareCallback(new OneKeyShareCallback());

		shareObject.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (isFromRecruiting) {
                    // For recruiting bags, completion is posted from this callback, not from
                    // OneKeyShareCallback.onComplete.
                    postShareSuccess();
                }
				SharedLog sharedLog=new SharedLog();
				sharedLog.setTitle(paramsToShare.getTitle());
				sharedLog.setUrl(paramsToShare.getUrl());
				// Every log is typed spring_package, recruiting bags included, and keyed by the
				// doctor's PK, not the package's.
				sharedLog.setSharedType(SharedLog.SharedType.spring_package.name());
				sharedLog.setSharedPlatform(platform.getName());
				sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
				sharedLog.sharedLog();
			}
		});

		sdkManager.show(shareObject);
	}

    private void postShareSuccess() {
        // The path carries the doctor's PK and the body carries the package pk. The success
        // handler does nothing, and no other handling is set here.
        KKHVolleyClient.newConnection(String.format("doctors/%d/promotions/recruit_patients/complete/",DoctorProfile.getPK()))
                .addParameter("pk", packagePk)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jObject) {

                    }
                });
    }

    private void initActionBar() {
		getActivity().setTitle(R.string.gift_package);
		ImageView leftImageView = (ImageView) getActivity().findViewById(R.id.left);
		rightView = (TextView) getActivity().findViewById(R.id.right);
		rightView.setText(com.alvitra.R.string.share);
		rightView.setVisibility(View.VISIBLE);
		
		// Enabled when at least one gift was opened or the bag comes from recruiting. For example,
		// opened_count 0 outside recruiting leaves the button visible but disabled.
		rightView.setEnabled(openedCount != 0 || isFromRecruiting);
		leftImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		rightView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The analytics event is sent only for spring packages, never for recruiting bags.
                if (!isFromRecruiting) {
                    MobclickAgent.onEvent(myHandler.activity, "Spring_Promo_Share");
                }
				showShare();
			}
		});
		
	}
}
