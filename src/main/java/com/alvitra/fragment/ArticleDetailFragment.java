/*
 * Shows one article, chosen by the int "pk" argument, together with the profile in the
 * DoctorProfile singleton, and lets the user share it. onActivityCreated sets up the activity's
 * back and share buttons, then requests the article. When the article arrives, the doctor profile
 * is fetched first if its name is still null. bindData fills the views only once both are present.
 * Sharing reads mArticleDetail, so it works only after the article request has succeeded.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.flurry.android.FlurryAgent;
import com.alvitra.GADApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.ArticleDetail;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

import org.json.JSONObject;

public class ArticleDetailFragment extends BaseFragment {

	public static final String SHARE_ARTICLE = "SHARE_ARTICLE";

	TextView mTitleText;
	TextView mNameText;
	TextView mHospitalText;
	TextView mDepartmentText;

	TextView mRightView;

	ImageView mAvatarImage;

	TextView mArticleTitleText;
	TextView mArticleDateText;
	TextView mArticleContentText;
	TextView mBrowseCount;
	ImageView mArticle_pic;
	/**
	 * Article id taken from the "pk" argument; it is used in the request path, every share URL and
	 * the share log.
	 */
	int mPK;
	/**
	 * Null until the article request succeeds; bindData and showShare both read it.
	 */
	ArticleDetail mArticleDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null; a missing "pk" key yields 0, which then goes into the
		// request as "articles/0/".
		mPK = getArguments().getInt("pk");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The share button belongs to the activity layout, not this fragment's view, so it
			// would stay visible after this fragment is gone unless hidden here. The try block
			// keeps onDestroy from failing when mRightView was never assigned.
			mRightView.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_article_detail, null);

		mArticleTitleText = (TextView) view.findViewById(R.id.article_title);
		mArticleDateText = (TextView) view.findViewById(R.id.article_date);
		mArticleContentText = (TextView) view.findViewById(R.id.article_msg);
		mArticle_pic = (ImageView) view.findViewById(R.id.article_pic);
		mBrowseCount = (TextView) view.findViewById(R.id.browse_count);

		mAvatarImage = (ImageView) view.findViewById(R.id.avatar);
		mNameText = (TextView) view.findViewById(R.id.name);
		mTitleText = (TextView) view.findViewById(R.id.title);
		mHospitalText = (TextView) view.findViewById(R.id.hospital);
		mDepartmentText = (TextView) view.findViewById(R.id.department);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because both steps need the host activity: the action bar views are looked up
		// in it, and the loading dialog uses the fragment manager.
		initActionBar();
		getArticleDetail();
	}

	/**
	 * Called only from the two success callbacks, so mArticleDetail is non-null here and the
	 * singleton profile has been loaded.
	 */
	private void bindData() {
		DoctorProfile doctor = DoctorProfile.getInstance();
		ImageManager.imageLoader(doctor.getPicUrl(), mAvatarImage);
		mNameText.setText(doctor.getName());
		mTitleText.setText(doctor.getTitle());
		mHospitalText.setText(doctor.getHospital());
		mDepartmentText.setText(doctor.getDepartment());

		mArticleTitleText.setText(mArticleDetail.getTitle());
		mArticleDateText.setText(DateTimeUtil.convertTsToString(mArticleDetail
				.getTs()));
		mArticleContentText.setText(mArticleDetail.getContent());
		mBrowseCount.setText(String.format("阅读:%d",
				mArticleDetail.getBrowseCount()));
		// The picture loads only when the list has a first entry that is not blank; otherwise
		// nothing is loaded into mArticle_pic.
		if (!mArticleDetail.getPics().isEmpty() && StringUtil.isNotBlank(
				mArticleDetail.getPics().get(0)))
			ImageManager.imageLoader(mArticleDetail.getPics().get(0), mArticle_pic,
					R.drawable.ic_launcher);

	}

	private void getArticleDetail() {
		// This agent gets the fragment manager and LoadingDialog class, unlike the profile request
		// below. Its failure callback is empty, so on failure the views stay unfilled.
		KKHHttpClient.newConnection(String.format("articles/%d/", mPK))
				.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						mArticleDetail = new ArticleDetail(json);
						DoctorProfile doctor = DoctorProfile.getInstance();
						// A null name is taken to mean the shared profile is not loaded yet. In
						// that case it is fetched first, and bindData runs from that callback
						// instead of here.
						if (doctor.getName() == null) {
							getDoctorProfile();
						} else {
							bindData();
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}
				});
	}

	private void getDoctorProfile() {
		KKHHttpClient.newConnection(
				String.format("doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile.getInstance();
						// Stores the response in the shared singleton, which bindData then reads
						// for the doctor fields.
						doctor.set(json);
						bindData();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					}
				});
	}

	private void initActionBar() {
		getActivity().setTitle("文章");
		// Both views are found in the activity and are shared with other screens. Only the share
		// view is kept in a field, so that onDestroy can hide it again.
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);

		mRightView = (TextView) getActivity().findViewById(R.id.share);

		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		mRightView.setVisibility(View.VISIBLE);
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The event is logged on every tap, even when showShare then returns without
				// opening anything.
				FlurryAgent.logEvent("Group_Detail_Article_Share");
				showShare();
			}
		});

	}

	/**
	 * Opening the share before the article loads does nothing, as mArticleDetail is still null.
	 * The share button is shown as soon as the action bar is set up.
	 */
	private void showShare() {
		if (getActivity() != null && mArticleDetail != null) {
			// The share library is initialised on each tap, with the key held by the application
			// object, before the dialog is built.
			ShareSDK.initSDK(getActivity(), GADApplication.getInstance().shareSDKKey);
			OnekeyShare oks = new OnekeyShare();

			// 分享时Notification的图标和文字
			oks.setNotification(R.drawable.ic_launcher, ResUtil.getStringRes(R.string.app_name));
			// title标题
			oks.setTitle(mArticleDetail.getTitle());
			// titleUrl跳转链接
			oks.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), GADApplication.getInstance().urlhost, GADApplication.getInstance().urlPort, mPK));
			// text是分享文本，内容最多取前100个字符，再附上文章链接
			String content = mArticleDetail.getContent();
			// Text is cut only when it is longer than 100 characters. A 250-character text becomes
			// its first 100, while one of exactly 100 stays whole; the link is appended
			// afterwards, so the final text exceeds 100.
			if(mArticleDetail.getContent().length()>100)
				content=mArticleDetail.getContent().substring(0, 100);
			oks.setText(content+String.format(ResUtil.getStringRes(R.string.share_art_url), GADApplication.getInstance().urlhost, GADApplication.getInstance().urlPort, mPK));
			// 优先使用文章图片，如果没有则使用医生头像，如果头像为空，则使用app default 头像
			if (!mArticleDetail.getPics().isEmpty()) {
				// Only emptiness of the list is checked here, whereas bindData also requires the
				// first entry to be non-blank.
				oks.setImageUrl(mArticleDetail.getPics().get(0));
			} else {
				DoctorProfile doctor = DoctorProfile.getInstance();
				if (StringUtil.isBlank(doctor.getPicUrl())) {
					// With neither an article picture nor an avatar URL, a bitmap decoded from a
					// bundled drawable is passed instead of a URL.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_60);
					oks.setViewToShare(bitmap);
				} else {
					oks.setImageUrl(doctor.getPicUrl());
				}
			}
			// The same URL, built from the application's host and port plus mPK, serves as the
			// title link, the appended text link, the url and the site url.
			oks.setUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), GADApplication.getInstance().urlhost, GADApplication.getInstance().urlPort, mPK));
			// site是分享此内容的网站名称
			oks.setSite(ResUtil.getStringRes(R.string.app_name));
			// siteUrl是分享此内容的网站地址
			oks.setSiteUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), GADApplication.getInstance().urlhost, GADApplication.getInstance().urlPort, mPK));

			// Runs when a platform is picked. It tags the share parameters, then records a
			// SharedLog with the title and URL as finally set in paramsToShare, the platform name,
			// and the article id as a string.
			oks.setShareContentCustomizeCallback(
					new ShareContentCustomizeCallback() {
						@Override
						public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
							String[] tag = new String[]{"Article_share"};
							paramsToShare.setCustomFlag(tag);
							SharedLog sharedLog = new SharedLog();
							sharedLog.setTitle(paramsToShare.getTitle());
							sharedLog.setUrl(paramsToShare.getUrl());
							sharedLog.setSharedType(SharedLog.SharedType.article.name());
							sharedLog.setSharedPlatform(platform.getName());
							sharedLog.setSharedTypeId(String.valueOf(mPK));
							sharedLog.sharedLog();
						}
					});
			// 启动分享GUI
			oks.show(getActivity());
		}
	}

}
