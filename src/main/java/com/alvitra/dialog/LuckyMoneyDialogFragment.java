/*
 * Shows a lucky-money popup in one of two states, chosen by a boolean argument. In the won state
 * it shows the total amount, a face image and a share button; in the empty state its image is
 * fetched from the server. While building the dialog it also requests share text and a picture,
 * which the callback stores in fields that showShare reads later. Closing the dialog by any route
 * ends in onDismiss, which posts two global events.
 */
package com.alvitra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.GlobalEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.LuckyMoney;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class LuckyMoneyDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Argument keys: the caller puts a boolean under ARGS_HAS_LUCKY_MONEY, read as false when
	 * absent, and for the won state a parcelable LuckyMoney under ARGS_LUCKY_MONEY_MODEL.
	 */
	public static final String ARGS_LUCKY_MONEY_MODEL = "lucky_money";
	public final static String ARGS_HAS_LUCKY_MONEY = "has_lucky_money";
	LuckyMoney mLucky;
	Dialog dialog;
	Activity mActivity;
	View mShareView;
	/**
	 * Share title, text and image URL are written by the getShareInfo callback; showShare uses
	 * resource defaults whenever they are blank.
	 */
	String title;
	String content;
	String picUrl;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean hasLuckyMoney;
		// getArguments must be non-null here, so the fragment has to be created with an argument
		// bundle.
		hasLuckyMoney = getArguments().getBoolean(ARGS_HAS_LUCKY_MONEY, false);
		mLucky = getArguments().getParcelable(ARGS_LUCKY_MONEY_MODEL);

		dialog = new Dialog(getActivity(), R.style.Dialog);
		View layout = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.dialog_lucky_money, null);

		ThemeUtil.applyTheme(layout);

		mShareView = layout.findViewById(R.id.red_bag);
		layout.findViewById(R.id.lucky_money_background).setOnClickListener(
				this);

		View hasLuckyMoneyLayout = layout.findViewById(R.id.lucky_money_layout);
		View noLuckyMoneyLayout = layout
				.findViewById(R.id.no_lucky_money_layout);

		final ImageView faceImg = (ImageView) layout.findViewById(R.id.face);
		ImageView dismissImg = (ImageView) layout.findViewById(R.id.dismiss);
		dismissImg.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		// Drawable id handed to imageLoader for the face; it starts as the won image and is
		// switched to the empty image in the else branch before the remote load, so each state
		// loads with its own picture.
		int faceImgId = R.drawable.has_lucky_money;
		if (hasLuckyMoney) {

			hasLuckyMoneyLayout.setVisibility(View.VISIBLE);
			noLuckyMoneyLayout.setVisibility(View.GONE);
			Button shareBtn = (Button) layout.findViewById(R.id.share_btn);
			shareBtn.setOnClickListener(this);

			TextView totalMoney = (TextView) layout
					.findViewById(R.id.total_money);
			// Concatenating with an empty string turns the total into its text form; mLucky must
			// be present in this branch.
			totalMoney.setText(mLucky.getTotalMoney() + "");

			faceImg.setImageDrawable(getResources().getDrawable(
					R.drawable.has_lucky_money));
			
			// The local drawable is set first, so a picture shows at once; only a non-blank model
			// picUrl starts a remote load into the same view.
			if (StringUtil.isNotBlank(mLucky.getPicUrl())) {
				ImageManager.imageLoader(mLucky.getPicUrl(),
						faceImg, faceImgId);
			}

		} else {
			faceImgId = R.drawable.no_lucky_money;
			hasLuckyMoneyLayout.setVisibility(View.GONE);
			noLuckyMoneyLayout.setVisibility(View.VISIBLE);

			faceImg.setImageDrawable(getResources().getDrawable(
					R.drawable.no_lucky_money));

			// The empty state has no model picture, so its image URL comes from the promotion
			// endpoint.
			getLuckyMoneyOutImg(faceImg, faceImgId);

		}

		// An outside touch cancels, and like the close icon and the background tap this ends in
		// onDismiss.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		// Requested when the dialog is built rather than on tap, so the fields may already be
		// filled when showShare runs; showShare never waits for this request.
		getShareInfo();
		return dialog;
	}

	@Override
	public void onClick(View v) {

		// The share button is wired only in the won state, so the share case relies on mLucky
		// being set.
		switch (v.getId()) {
		case R.id.lucky_money_background:
			dialog.cancel();

			break;
		case R.id.share_btn:
			MobclickAgent.onEvent(getActivity(), "Lucky_Money_Share");
			showShare();
			break;
		case R.id.dismiss:
			MobclickAgent.onEvent(getActivity(), "Lucky_Money_Close");
			dialog.cancel();
			break;

		default:
			break;

		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Posted on every dismissal, whichever control closed the dialog, with the reset event
		// first and the launch event second.
		EventBus.getDefault().post(
				new GlobalEvent("reset_running_state"));

		EventBus.getDefault().post(
				new GlobalEvent("launch_a_global_event"));
	}

	private void getLuckyMoneyOutImg(final ImageView faceImg,
			final int faceImgId) {
		// Asks for a picture with category NPG; optString yields an empty string when url is
		// missing, and that value is passed to imageLoader as is.
		KKHVolleyClient.newConnection("promotion/red_package_pic/")
				.addParameter("category", "NPG")
				.doGet(new KKHIOAgent() {
					public void success(org.json.JSONObject json) {
						String url = json.optString("url");
						ImageManager.imageLoader(url, faceImg, faceImgId);
					};
				});
	}

	private void showShare() {

		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();

		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

		share.setTitle(StringUtil.isBlank(title) ? getResources().getString(
				R.string.lucky_money_share_title) : title);
		// Title URL and link URL use one format filled with host, port and the lucky money pk, so
		// both point at the same page.
		share.setTitleUrl(String.format(
				ResUtil.getStringRes(R.string.share_lucky_money_url),
				MyApplication.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort(), mLucky.getPk()));
		share.setText(StringUtil.isBlank(content) ? getResources().getString(
				R.string.lucky_money_share_content) : content);
		// Without a server picture, the bundled drawable is decoded and shared as a bitmap;
		// otherwise only the URL is sent.
		if (StringUtil.isBlank(picUrl)) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.lucky_money_weixin);
			share.setBitmap(bitmap);
		} else {
			share.setImageUrl(picUrl);
		}
		share.setUrl(String.format(
				ResUtil.getStringRes(R.string.share_lucky_money_url),
				MyApplication.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort(), mLucky.getPk()));

		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.qr_code.name());
		share.setSharedLog(sharedLog);

		shareSDKManager.show(share);
	}

	private void getShareInfo() {
		KKHVolleyClient.newConnection("share/info/")
				.addParameter("share_type", "red_package")
				.doGet(new KKHIOAgent() {
					public void success(JSONObject json) {
						picUrl = json.optString("pic_url");
						// share_url 未使用
						json.optString("share_url");
						title = json.optString("title");
						content = json.optString("content");

					};
				});

	}
}
