/*
 * Shown after an article broadcast is posted, offering to close or to share the article. The
 * article id, title and content come from the fragment arguments. Cancel logs an analytics event
 * and finishes the activity with a result. Share builds a Share that links to the article, using
 * the app's host, port and article id, with either the doctor's avatar or a bundled image,
 * attaches a SharedLog naming the article, and hands it to ShareSDKManager.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class BroadcastPostSuccessFragment extends BaseFragment {
	public static final String BROADCAST_POST_SUCCESS = "BROADCAST_POST_SUCCESS";
	public static final String PARAMS_ARTICLE_ID = "PARAMS_ARTICLE_ID";
	public static final String PARAMS_ARTICLE_TITLE = "PARAMS_ARTICLE_TITLE";
	public static final String PARAMS_ARTICLE_CONTENT = "PARAMS_ARTICLE_CONTENT";

	long mPK;
	String mTitle;
	String mContent;


	Button mCancelBtn;
	Button mShareBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLong returns 0 when PARAMS_ARTICLE_ID is absent, and that 0 would then be used in the
		// share links and the log.
		mPK = getArguments().getLong(PARAMS_ARTICLE_ID);
		mTitle = getArguments().getString(PARAMS_ARTICLE_TITLE);
		mContent = getArguments().getString(PARAMS_ARTICLE_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.frag_broadcast_post_success, null);
		mCancelBtn = (Button) view.findViewById(R.id.cancel);
		mShareBtn = (Button) view.findViewById(R.id.share);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Analytics event name is kept as spelled, since it identifies the event in
				// reports.
				MobclickAgent.onEvent(myHandler.activity, "Group_Article_Share_Cancle");
				MyHandlerManager.finishActivityReturnResult(myHandler);
			}

		});

		mShareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Group_Article_Share");
				showShare();
			}

		});

	}

	private void showShare() {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// Sina Weibo is hidden from the share panel whenever isClientValid reports false for it.
		if (!weibo.isClientValid()) {
			shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		}

		share.setTitle(mTitle);
		// The same URL serves as the title link and as the share URL: share_art_url formatted with
		// host, port and the article pk.
		share.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), mPK));// 标题的超链接
		share.setText(mContent);

		DoctorProfile doctor = DoctorProfile.getInstance();

		// With a blank avatar URL the bundled wechat_invite drawable is decoded as the share
		// image; otherwise only the avatar URL is passed.
		if (StringUtil.isBlank(doctor.getPicUrl())) {
			Bitmap imgBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.wechat_invite);
			share.setBitmap(imgBitmap);
		} else {
			// The share manager loads the avatar off the UI thread and passes the URL on when it
			// fails to load.
			share.setImageUrl(doctor.getPicUrl());

		}

		share.setUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), MyApplication.getInstance().getUrlhost(), MyApplication.getInstance().getUrlPort(), mPK));
		
		SharedLog sharedLog = new SharedLog();
		// The log records an article share whose id is the pk as text, e.g. pk 57 becomes "57".
		sharedLog.setSharedType(SharedLog.SharedType.article.name());
		sharedLog.setSharedTypeId(String.valueOf(mPK));
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}
}
