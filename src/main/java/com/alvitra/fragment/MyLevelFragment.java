/*
 * Shows the doctor's point level: it requests the total-points record, wraps it in PointLevel, and
 * fills the level image, name, points text and progress toward the next level. After each
 * successful reply it also loads the points-rules page into R.id.web_view_layout as a child
 * BaseWebViewFragment. The action bar's right button opens the achievements screen, and the
 * points-today text opens the points detail screen.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.LevelPointsDetailActivity;
import com.alvitra.activity.MyAchievementsActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PointLevel;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyLevelFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The text view for showing level's name
	 */
	TextView levelNameTextView;

	/**
	 * The text view for showing level's points
	 */
	TextView levelPointsTextView;

	/**
	 * The text view for showing points detail
	 */
	TextView pointsDetailTextView;

	/**
	 * The text view for showing progress detail
	 */
	TextView progressDetailTextView;

	/**
	 * The progress bar
	 */
	ProgressBar progressBar;

	/**
	 * The image view for showing level's image
	 */
	ImageView levelImageView;

	/**
	 * The object for storing point level's data
	 */
	PointLevel pointLevel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_my_level, null);
		levelImageView = (ImageView) view.findViewById(R.id.level_image);
		levelNameTextView = (TextView) view.findViewById(R.id.level_name_show);
		levelPointsTextView = (TextView) view
				.findViewById(R.id.level_points_show);
		pointsDetailTextView = (TextView) view
				.findViewById(R.id.points_detail_show);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressDetailTextView = (TextView) view
				.findViewById(R.id.progress_detail_show);
		view.findViewById(R.id.points_today_text_show).setOnClickListener(this);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Runs after initActionBar and relies on the views found in onCreateView, since bindData
		// writes into them.
		getLevelDetail();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.my_level);
		ImageView leftImageView = (ImageView) getActivity().findViewById(
				R.id.left);
		TextView rightTextView = (TextView) getActivity().findViewById(
				R.id.right);
		leftImageView.setOnClickListener(this);
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText(R.string.my_achievements);
		rightTextView.setOnClickListener(this);
	}

	/**
	 * The function for getting level's data
	 */
	private void getLevelDetail() {
		KKHVolleyClient kkhVolleyClient = KKHVolleyClient.newConnection(String
				.format("leaderboard/doctors/%d/doctor_total_points/",
						DoctorProfile.getPK()));
		kkhVolleyClient.doGet(new KKHIOAgent(getActivity(),
				4) {
			@Override
			public void success(JSONObject json) {
				// Replaces any earlier PointLevel with the one from this reply.
				pointLevel = new PointLevel(json);
				bindData();
			}
		});
	}

	/**
	 * The function for binding view and data
	 */
	private void bindData() {
		if (pointLevel != null) {
			levelImageView.setImageResource(DoctorProfile
					.getPointsLevelImage(pointLevel.getCurrentLevel()));
			levelNameTextView.setText(pointLevel.getCurrentLevelName());
			String matchStr1 = String.format(
					ResUtil.getStringRes(R.string.doctor_points),
					pointLevel.getTotalPoint());
			int start1 = 0;
			// Highlights the first N characters at 3 times size in apple green, N being the digit
			// count of the total; for 1250 points that is indices 0 to 4, which matches the number
			// only when the formatted text begins with it.
			int end1 = String.valueOf(pointLevel.getTotalPoint()).length();
			DisplayUtil.setSizeAndColorOfTextInTextView(levelPointsTextView,
					matchStr1, start1, end1, 3f, R.color.apple_green);
			// A next-level threshold of 0 is treated as the top level: fixed text and a full bar,
			// with progressDetailTextView left unchanged.
			if (pointLevel.getNextLevelPoints() == 0) {
				pointsDetailTextView
						.setText(R.string.doctor_points_top_level);
				progressBar.setProgress(100);
			} else {
				// Example: 350 points with the next level at 500 gives needPoints 150, progress
				// 350*100/500 = 70 and detail text 350/500.
				int needPoints = pointLevel.getNextLevelPoints()
						- pointLevel.getTotalPoint();
				String matchStr2 = String.format(
						ResUtil.getStringRes(R.string.doctor_points_detail),
						needPoints, pointLevel.getNextLevelName());
				// Highlights the first occurrence of the needed number in the formatted text; if
				// it does not appear, pointsDetailTextView is not set at all in this branch.
				int start2 = matchStr2.indexOf(String.valueOf(needPoints));
				int end2 = start2 + String.valueOf(needPoints).length();
				if (start2 != -1) {
					DisplayUtil.setSizeAndColorOfTextInTextView(
							pointsDetailTextView, matchStr2, start2, end2,
							1.5f, R.color.apple_green);
				}
				// Caps the bar at 100 when the total has already reached the threshold.
				if (pointLevel.getTotalPoint() >= pointLevel
						.getNextLevelPoints()) {
					progressBar.setProgress(100);
				} else {
					progressBar.setProgress(pointLevel.getTotalPoint() * 100
							/ pointLevel.getNextLevelPoints());
				}
				progressDetailTextView.setText(pointLevel.getTotalPoint() + "/"
						+ pointLevel.getNextLevelPoints());
			}
		}
		// Called after binding on every successful reply, so each reply reloads the rules page.
		goToWebViewFragment();
	}

	/**
	 * The function for directing to BaseWebViewFragment
	 */
	private void goToWebViewFragment() {
		BaseWebViewFragment webViewFragment = new BaseWebViewFragment();
		Bundle bundle = new Bundle();
		// The URL comes from formatting the doctor_points_rule string with the app's host and
		// port.
		bundle.putString("WEB_VIEW_URL", String.format(
				ResUtil.getStringRes(R.string.doctor_points_rule),
				MyApplication.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort()));
		bundle.putBoolean("LAYER_TYPE_NONE", true);
		webViewFragment.setArguments(bundle);
		// A reply that comes after the screen was left finds it detached, and adds nothing; one that
		// comes while the app is in the background still adds the page, which a recreated screen
		// asks for again.
		if (isAdded()) {
			getFragmentManager().beginTransaction()
					.replace(R.id.web_view_layout, webViewFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			getActivity().finish();
			break;
		case R.id.right:
			MobclickAgent.onEvent(getActivity(), "My_Point_Level_Achievement");
			Intent intent = new Intent(getActivity(),
					MyAchievementsActivity.class);
			startActivity(intent);
			break;
		case R.id.points_today_text_show:
			MobclickAgent.onEvent(getActivity(), "Profile_My_Point_Level");
			// The intent declared in the R.id.right case stays in scope for the whole switch, so
			// this case only assigns it.
			intent = new Intent(getActivity(), LevelPointsDetailActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
