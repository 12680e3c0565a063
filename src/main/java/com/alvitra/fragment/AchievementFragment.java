/*
 * Shows one page of the doctor's achievements: medal progress or apple level progress, chosen by
 * the "PARAMS_POSITION" argument. onActivityCreated first binds the cached DoctorProfile data, but
 * only when the profile has a name. It then requests fresh data and binds again on success. Each
 * bind sets the title, image, detail text and progress bar, enables the activity's shared share
 * button only on the page that MyAchievementsActivity.currentPosition marks as current, and starts
 * a three-second timer that briefly shows a navigation arrow. The onEvent handlers rebind, restart
 * the arrow or share from outside, and the share button and rule link open share or rule screens.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.activity.MyAchievementsActivity;
import com.alvitra.activity.MyAppleAchievementActivity;
import com.alvitra.activity.ShareMyAppleActivity;
import com.alvitra.event.ShareAchievementEvent;
import com.alvitra.event.StartCountDownTimerEvent;
import com.alvitra.event.UpdateAchievementFragmentEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementFragment extends BaseFragmentV4 implements View.OnClickListener {

	View view;

	ImageView leftNavigationImageView;
	ImageView rightNavigationImageView;

	CountDownTimer countDownTimer;

	ImageView imageView;
	TextView titleTextView;
	TextView detailTextView;

	ProgressBar progress;
	TextView progressDetailTextView;
	TextView informationTextView;

	/**
	 * Counts the apple levels reached, so countForLevels[mCurrentIndex - 1] is the reached level
	 * and countForLevels[mCurrentIndex] the next target.
	 */
	int mCurrentIndex;
	int mApplesCount;

	TextView rightTextView;

	/**
	 * Page positions, compared both with this fragment's own position and with
	 * MyAchievementsActivity.currentPosition.
	 */
	public static final int MEDAL_ACHIEVEMENT = 0;
	public static final int APPLE_ACHIEVEMENT = 1;
	int position;

	/**
	 * The "objects" list from the gifts overview response; it stays null until that request
	 * succeeds, and bindAppleData shows the count fraction only once it is set.
	 */
	JSONArray array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt returns 0 when the key is absent, which selects the medal page.
		position = getArguments().getInt("PARAMS_POSITION");
		mApplesCount = DoctorProfile.getInstance().getGiftAmount();
		mCurrentIndex = DoctorProfile.getInstance().getGiftLevel();
		// Levels above 11 are treated as 11; bindAppleData applies the same cap when it rereads
		// the level.
		if (mCurrentIndex > 11) {
			mCurrentIndex = 11;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_achievement, null);
		titleTextView = (TextView) view.findViewById(R.id.title_show);
		imageView = (ImageView) view.findViewById(R.id.image);
		detailTextView = (TextView) view.findViewById(R.id.detail_show);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		progressDetailTextView = (TextView) view
				.findViewById(R.id.progress_detail_show);
		informationTextView = (TextView) view
				.findViewById(R.id.information_text_show);
		leftNavigationImageView = (ImageView) view
				.findViewById(R.id.left_navigation_img);
		rightNavigationImageView = (ImageView) view
				.findViewById(R.id.right_navigation_img);
		
		// Only the information link is wired here; the back and share buttons sit in the
		// activity's action bar and are wired in initActionBar.
		informationTextView.setOnClickListener(this);
		// 应用默认主题背景
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before any bind, because the bind methods call setRightTextView, which uses
		// rightTextView.
		initActionBar();
		if (position == MEDAL_ACHIEVEMENT) {
			if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
				bindMedalData();
			}
			getDoctorDetail();
		} else if (APPLE_ACHIEVEMENT == position){
			if (StringUtil.isNotBlank(DoctorProfile.getInstance().getName())) {
				bindAppleData();
			}
			getNextLevelPercentage();
		}
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.my_achievements);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(this);

		rightTextView = (TextView) getActivity().findViewById(R.id.right);
		rightTextView.setText(R.string.share);
		// Sharing starts disabled until a bind finds a medal or an apple level.
		setRightTextView(false);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
	}

	private void getDoctorDetail() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile.getInstance();
						// Updates the shared singleton, so a later apple bind that rereads the
						// gift amount sees the refreshed values.
						doctor.set(json);
						bindMedalData();
					}
				});
	}

	private void getNextLevelPercentage() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/gifts/overview/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						// optJSONArray returns null when "objects" is missing, which leaves the
						// fraction text unset.
						array = json
								.optJSONArray("objects");
						bindAppleData();
					}
				});
	}

	private void bindMedalData() {
		informationTextView.setText(ResUtil.getStringRes(R.string.rule_desc)
				+ ">>");
		DoctorProfile doctor = DoctorProfile.getInstance();
		// Medal level 0 means no medal yet: a tip is shown and sharing stays disabled.
		if (doctor.getMedalLevel() > 0) {
			titleTextView.setText(doctor.getMedalName());
			setRightTextView(true);
		} else {
			titleTextView.setText(R.string.none_medal_tips);
			setRightTextView(false);
		}
		imageView.setImageResource(DoctorProfile.getMedalLevelImageId(
				doctor.getMedalLevel(), false));
		detailTextView.setText(doctor.getMedalStatusDesc());

		// The bar's denominator is the current level's experience, or the next level's when that
		// is 0; for example, experience 30 with values 0 and 120 gives progress 30*100/120 = 25
		// and the text "30/120".
		int levelExperience = 0;
		if (doctor.getExperienceOfCurrentMedalLevel() != 0) {
			levelExperience = doctor.getExperienceOfCurrentMedalLevel();
		} else {
			levelExperience = doctor.getExperienceOfNextMedalLevel();
		}

		// Skips the division when both values are 0; the bar keeps its previous value while the
		// text reads "n/0".
		if (levelExperience != 0) {
			progress.setProgress(doctor.getMedalExperience() * 100
					/ levelExperience);
		}
		progressDetailTextView.setText(doctor.getMedalExperience() + "/"
				+ levelExperience);
		progressDetailTextView.setTextColor(ResUtil.getResources().getColor(
				R.color.apple_green));
		setCountDownTimer();
	}

	/**
	 * Both page fragments reach the same activity button, so only the fragment whose position
	 * equals the activity's current page changes its enabled state; an off-screen page leaves it
	 * alone.
	 */
	private void setRightTextView(boolean enable) {
		if (position == MEDAL_ACHIEVEMENT && MyAchievementsActivity.currentPosition == MEDAL_ACHIEVEMENT) {
			rightTextView.setEnabled(enable);
		} else if (APPLE_ACHIEVEMENT == position && APPLE_ACHIEVEMENT == MyAchievementsActivity.currentPosition) {
			rightTextView.setEnabled(enable);
		}
	}

	private void bindAppleData() {
		// Read again at each bind, so a count that the medal page's request refreshed since onCreate
		// is shown.
		mApplesCount = DoctorProfile.getInstance().getGiftAmount();
		mCurrentIndex = Math.min(DoctorProfile.getInstance().getGiftLevel(), 11);
		informationTextView.setText(ResUtil
				.getStringRes(R.string.achievement_desc) + ">>");
		int[] countForLevels = Gift
				.getArrayResource(Gift.ResourceType.ACHIEVEMENT);
		String[] descForLevels = ResUtil.getStringArray(R.array.DESC_FOR_LEVELS);

		// For example, index 2 shows descForLevels[1] and the image for countForLevels[1], and
		// targets countForLevels[2]; index 0 shows the no-apple tip and image.
		if (mCurrentIndex != 0) {
			titleTextView.setText(descForLevels[mCurrentIndex - 1]);
			setRightTextView(true);
			imageView.setImageDrawable(Gift.getAppleLevelImage(countForLevels[mCurrentIndex - 1]));
		} else {
			titleTextView.setText(R.string.no_apple_tips);
			setRightTextView(false);
			imageView.setImageDrawable(ResUtil.getDrawable(R.drawable.apples_level_0));
		}

		// When the index equals the array length, no next target exists, so a completion text and
		// a full bar are shown instead.
		if (mCurrentIndex != countForLevels.length) {
			String detailContent = String.format(
					ResUtil.getStringRes(R.string.apple_detail),
					countForLevels[mCurrentIndex] - mApplesCount,
					descForLevels[mCurrentIndex]);

			// Finds the remaining-apples number inside the formatted text so that only that span
			// is coloured; with target 50 and count 35, the span covers "15".
			int startIndex = detailContent
					.indexOf(String.valueOf(countForLevels[mCurrentIndex]
							- mApplesCount));
			int endIndex = startIndex
					+ String.valueOf(
							countForLevels[mCurrentIndex] - mApplesCount)
							.length();

			DisplayUtil.setColorOfTextInTextView(detailTextView, detailContent,
					startIndex, endIndex, R.color.apple_green);
			
			// With 35 apples and a target of 50, this gives 35*100/50 = 70.
			progress.setProgress(mApplesCount * 100
					/ countForLevels[mCurrentIndex]);

			if (array != null) {
				array.optJSONObject(mCurrentIndex);
				progressDetailTextView.setText(mApplesCount + "/" + countForLevels[mCurrentIndex]);
				progressDetailTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
				progressDetailTextView.setTextColor(ResUtil.getResources()
						.getColor(R.color.apple_green));
			}
		} else {
			detailTextView.setText(R.string.discovered_a_new_continent);
			progressDetailTextView.setText(R.string.waiting_for_more_achievement);
			progressDetailTextView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			progress.setProgress(100);
		}
		setCountDownTimer();
	}

	/**
	 * Each fragment creates at most one timer, and later calls do nothing. The medal page shows
	 * the right arrow; the apple page shows the left arrow only while it is the activity's current
	 * page.
	 */
	private void setCountDownTimer() {
		if (countDownTimer == null) {
			if (position == MEDAL_ACHIEVEMENT) {
				rightNavigationImageView.setVisibility(View.VISIBLE);
				createCountDownTimer();
			} else if (APPLE_ACHIEVEMENT == MyAchievementsActivity.currentPosition) {
				leftNavigationImageView.setVisibility(View.VISIBLE);
				createCountDownTimer();
			}
		}
	}
	
	private void createCountDownTimer() {
		// Runs for 3000 ms with 1000 ms ticks; the ticks are ignored, and only onFinish hides the
		// arrow shown by setCountDownTimer.
		countDownTimer = new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				if (position == MEDAL_ACHIEVEMENT) {
					rightNavigationImageView.setVisibility(View.GONE);
				} else { 
					leftNavigationImageView.setVisibility(View.GONE);
				}
			}
		};
		countDownTimer.start();
	}

	public void onEvent(StartCountDownTimerEvent event) {
		setCountDownTimer();
	}

	public void onEvent(UpdateAchievementFragmentEvent event) {
		// Both fragments set the same activity button's listener, and the last one to set it
		// receives the clicks.
		rightTextView.setOnClickListener(this);
		// The branch follows the activity's current page, not this fragment's position.
		if (APPLE_ACHIEVEMENT == MyAchievementsActivity.currentPosition) {
			setCountDownTimer();
			bindAppleData();
		} else {
			bindMedalData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.left:
			getActivity().finish();
			break;
		case R.id.right:
			// Like the rebind event, the share action follows the activity's current page.
			if (MyAchievementsActivity.currentPosition == MEDAL_ACHIEVEMENT) {
				MobclickAgent.onEvent(getActivity(), "My_Point_Level_Medal_Share");
				shareMedalDetail();
			} else if (APPLE_ACHIEVEMENT == MyAchievementsActivity.currentPosition){
				MobclickAgent.onEvent(getActivity(), "My_Point_Level_Apple_Share");
				shareAppleDetail();
			}
			break;
		case R.id.information_text_show:
			if (position == MEDAL_ACHIEVEMENT) {
				MobclickAgent.onEvent(getActivity(), "My_Point_Level_Medal_Rule");
				// The rule page URL is built from the application's host and port.
				String url = String.format(ResUtil.getStringRes(R.string.medal_rules_url), MyApplication.getInstance().getUrlhost(),
						MyApplication.getInstance().getUrlPort());
				Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
				intent.putExtra("arg_url", url);
				intent.putExtra("arg_title", ResUtil.getStringRes(R.string.rule_desc));
				intent.putExtra("arg_layer_type_none", true);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slider_in_up, 0);
			} else if (APPLE_ACHIEVEMENT == position) {
				MobclickAgent.onEvent(getActivity(), "My_Point_Level_Apple_Rule");
				Intent intent = new Intent(getActivity(), MyAppleAchievementActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slider_in_up, 0);
			}
			break;
		default:
			break;
		}
	}
	
	public void onEvent(ShareAchievementEvent event) {
		// Both fragments may receive the event; only the one whose position matches the event's
		// page shares.
		if (event.getCurrentPosition() == MEDAL_ACHIEVEMENT && position == MEDAL_ACHIEVEMENT) {
			shareMedalDetail();
		} else if (APPLE_ACHIEVEMENT == event.getCurrentPosition() && APPLE_ACHIEVEMENT == position){
			shareAppleDetail();
		}
	}

	private void shareAppleDetail() {
		MobclickAgent.onEvent(myHandler.activity,"My_Apple_Share");
		Intent intent = new Intent(getActivity(), ShareMyAppleActivity.class);
		// Sends the share screen the apple count and the capped level index from the latest bind.
		intent.putExtra("GIFT_AMOUNT", mApplesCount);
		intent.putExtra("CURRENT_LEVEL_INDEX", mCurrentIndex);
		startActivity(intent);
	}

	private void shareMedalDetail() {
		DoctorProfile doctor = DoctorProfile.getInstance();
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		// Hides the SinaWeibo platform for this share.
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle(ResUtil.getStringRes(R.string.medal_share_title));
		// The title link and the share link use the same URL, built from host, port, doctor pk and
		// medal level.
		share.setTitleUrl(String.format(
				ResUtil.getStringRes(R.string.share_medal_url),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK(),
				doctor.getMedalLevel()));
		share.setText(ResUtil.getStringRes(R.string.medal_share_content));

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				DoctorProfile.getMedalLevelImageIdToShare(doctor
								.getMedalLevel()));
		share.setBitmap(bitmap);
		share.setUrl(String.format(
				ResUtil.getStringRes(R.string.share_medal_url),
				MyApplication.getInstance().getUrlhost(),
				MyApplication.getInstance().getUrlPort(), DoctorProfile.getPK(),
				doctor.getMedalLevel()));
		// Logs the share as type medal, with the doctor pk as its id.
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.medal.name());
		sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}

}
