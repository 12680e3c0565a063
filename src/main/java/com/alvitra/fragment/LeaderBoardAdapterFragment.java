/*
 * Shows the doctor's leaderboards as swipeable pages under a title indicator. The board list comes
 * from the application session under LEADER_BOARD_LIST when present. Otherwise it comes from a GET
 * request whose result is cached there, so later openings skip the request. bindData turns the
 * list into the CONTENT title array, which the nested adapter reads for its page count and titles,
 * so the adapter is created only after CONTENT is filled. Each page is a new LeaderBoardFragment
 * that receives only its index as the "position" argument.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LeaderBoard;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.ViewPagerTransformer;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardAdapterFragment extends BaseFragmentV4 {

	/**
	 * Session key under which the fetched boards are cached and looked up.
	 */
	public static final String LEADER_BOARD_LIST = "LEADER_BOARD_LIST";
	/**
	 * Sent as page_size in the request, with start_pos fixed at 1.
	 */
	public static final int LEADER_BOARD_PAGE_SIZE = 20;

	/**
	 * Board titles, one per page; null until bindData runs.
	 */
	private String[] CONTENT;	 

	private FragmentManager fragmentManager;
	LeaderBoard allLeaderBoard;
	ViewPager mViewPager;
	TitlePageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A child manager, so the page fragments nest inside this fragment; it is fetched again in
		// onResume.
		fragmentManager = getChildFragmentManager();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_leader_board_titles,
				null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		allLeaderBoard = (LeaderBoard) MyApplication.getInstance().session
				.get(LEADER_BOARD_LIST);
		if (allLeaderBoard != null) {
			bindData();
		} else {
			getLeaderBoardList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		 fragmentManager = getChildFragmentManager();
		
	}

	private void bindData() {

		// Without a fragment manager nothing is bound and the pager stays empty.
		if (fragmentManager != null) {
			// Titles come from the list entries, each cast to LeaderBoard; for example, three
			// boards give a CONTENT of length 3 and three pages.
			final int count = allLeaderBoard.getLeaderBoardList().size();
			CONTENT = new String[count];
			for (int i = 0; i < count; i++) {
				CONTENT[i] = ((LeaderBoard) allLeaderBoard.getLeaderBoardList().get(i))
						.getTitle();
			}
			FragmentStatePagerAdapter adapter = new LeaderBoardAdapter(
					fragmentManager);

			mViewPager.setAdapter(adapter);
			// The true flag makes ViewPager draw pages in reverse order while the zoom-out
			// transform runs.
			mViewPager.setPageTransformer(true,
					new ViewPagerTransformer.ZoomOutPageTransformer());
			mIndicator.setViewPager(mViewPager);

			// set indicator color

			mIndicator.setFooterColor(ResUtil.getResources().getColor(
					R.color.white_bd));
			mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			// A line height of 0 hides the footer line, leaving the triangle as the only marker of
			// the selected title.
			mIndicator.setFooterLineHeight(0);
			mIndicator.setTextColor(ResUtil.getResources().getColor(
					R.color.gray_ed));
			mIndicator.setSelectedColor(ResUtil.getResources().getColor(
					R.color.text_white));
			mIndicator.setFooterIndicatorHeight(20);
			mIndicator.setBackgroundColor(ResUtil.getResources().getColor(
					R.color.text_primary));

			// The listener goes on the indicator because setViewPager makes the indicator the
			// pager's own listener. It logs one analytics event per page switch and ignores
			// scrolling.
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					MobclickAgent.onEvent(myHandler.activity,
							"Leaderboard_Switch_Board");
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});

		}
	}

	private void getLeaderBoardList() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/leaderboards/",
								DoctorProfile.getPK()))
				.addParameter("start_pos", 1)
				.addParameter("page_size", LEADER_BOARD_PAGE_SIZE)
				.doGet(new KKHIOAgent(getActivity().getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {

						// An empty JSON body is ignored, so nothing is cached or bound and a later
						// opening requests again.
						if (json.length() != 0) {
							JSONArray leaderboard = json
									.optJSONArray("leaderboards");
							allLeaderBoard = new LeaderBoard(leaderboard);
							// The fetch time is kept on the board object together with the list
							// and is cached with it.
							allLeaderBoard.setLastFetchTime(json
									.optString("last_fetch_time"));
							MyApplication.getInstance().session.put(
									LEADER_BOARD_LIST, allLeaderBoard);
							bindData();
						}
					}
				});
	}

	  class LeaderBoardAdapter extends FragmentStatePagerAdapter {

		public LeaderBoardAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new page fragment on every call; the state adapter calls this again for an
			// index whose fragment it has dropped.
			Fragment fragment = new LeaderBoardFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;

		}

		@Override
		public CharSequence getPageTitle(int position) {

			// The modulo keeps the index inside CONTENT; for example, with three titles, position
			// 4 maps to index 1. Titles are upper-cased in the default locale.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale
					.getDefault());
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		/**
		 * Empty and without a call to super, so saved page states are dropped and pages are
		 * rebuilt through getItem.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

	}
}
