/*
 * Fetches the doctor's leaderboards in one request behind a loading dialog and shows each board as
 * a titled ViewPager page under a title indicator. The fetched LeaderBoard is kept in the
 * application session under LEADER_BOARD_LIST, while each page fragment receives only its index as
 * an argument. Network failures open a retry popup that repeats the same request. The page
 * selected first comes from the LEADER_BOARD_POSITION intent extra.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.dialog.RankInfoDialogFragment;
import com.alvitra.fragment.LeaderBoardFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.LeaderBoard;
import com.alvitra.view.BadNetworkPopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardActivity extends BaseActivity {

	/**
	 * Page titles, one per board in server order; the adapter's count and titles are read from
	 * this array.
	 */
	private String[] CONTENT;
	public static final String LEADER_BOARD_LIST = "LEADER_BOARD_LIST";
	public static final int LEADER_BOARD_PAGE_SIZE = 20;
	LeaderBoard allLeaderBoard;
	ViewPager mViewPager;
	TitlePageIndicator mIndicator;
	int mPosition;
	BadNetworkPopupWindow popupWindow;
	FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);

		setContentView(R.layout.activity_leader_board_titles);
		initActionBar();
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fragmentManager = getSupportFragmentManager();
	}

	private void initView() {
		fragmentManager = getSupportFragmentManager();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
	}

	private void initData() {
		mPosition = getIntent().getIntExtra("LEADER_BOARD_POSITION", 0);
		getLeaderBoardList();
	}

	private void getLeaderBoardList() {
		KKHVolleyClient volleyClient = KKHVolleyClient.newConnection(String
				.format("doctors/%d/leaderboards/", DoctorProfile.getPK()));
		// Only the first page is requested, starting at position 1 with LEADER_BOARD_PAGE_SIZE
		// entries.
		volleyClient.addParameter("start_pos", 1)
				.addParameter("page_size", LEADER_BOARD_PAGE_SIZE)
				.doGet(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						// An empty JSON object binds nothing, leaving the pager without an
						// adapter.
						if (json.length() != 0) {
							JSONArray jsonArray = json
									.optJSONArray("leaderboards");
							allLeaderBoard = new LeaderBoard(jsonArray);
							allLeaderBoard.setLastFetchTime(json
									.optString("last_fetch_time"));
							// The boards are stored in the session before binding, so they are
							// there by the time the pager builds its fragments.
							MyApplication.getInstance().session.put(LEADER_BOARD_LIST,
									allLeaderBoard);
							bindData();
						} 
					}

					@Override
					public void failure(boolean networkError, int rc,
										String errString, JSONObject errObject) {
						super.failure(networkError, rc, errString, errObject);
						// Only network errors open the retry popup; other failures are left to the
						// base agent's handling.
						if (networkError) {
							showBadNetwork();
						}
					}
						
				});
	}
	
	private void showBadNetwork() {
		// The popup is created once and reused; its refresh button repeats the fetch, and show is
		// skipped while it is already visible.
		if (popupWindow == null) {
			popupWindow = new BadNetworkPopupWindow(this) {
				@Override
				protected void onRefreshImageClick() {
					super.onRefreshImageClick();
					getLeaderBoardList();
				}
			};
			popupWindow.show();
		} else if (!popupWindow.isShowing()) {
			popupWindow.show();
		}
		
	}

	/**
	 * Title count equals board count. For three boards, CONTENT has three entries and the pager
	 * shows three pages.
	 */
	private void bindData() {
		int size = allLeaderBoard.getLeaderBoardList().size();
		CONTENT = new String[size];
		for (int i = 0; i < size; i++) {
			CONTENT[i] = allLeaderBoard.getLeaderBoardList().get(i).getTitle();
		}

		LeaderBoardAdapter adapter = new LeaderBoardAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each page selection only records an analytics event; the indicator handles
				// switching the page itself.
				MobclickAgent.onEvent(myHandler.getActivity(),
						"Leaderboard_Switch_Board");
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Selects the page from the intent extra, which defaults to 0, once the adapter and
		// indicator are wired.
		mIndicator.setCurrentItem(mPosition);
	}

	class LeaderBoardAdapter extends FragmentStatePagerAdapter {
		public LeaderBoardAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built per page with only its index, and FragmentStatePagerAdapter
			// may discard and rebuild it as pages scroll.
			Fragment fragment = new LeaderBoardFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo wraps the index into the title array, and the title is upper-cased in the
			// default locale.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale
					.getDefault());
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_leader_board);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.leader_board);
		ImageView mLeftView = (ImageView) findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView mRightView = (ImageView) findViewById(R.id.right);
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rank info dialog is added as a fragment under the tag rank_info on each tap.
				RankInfoDialogFragment dialogFragment = new RankInfoDialogFragment();
				getSupportFragmentManager().beginTransaction()
						.add(dialogFragment, "rank_info").commit();
			}
		});
	}
}
