/*
 * Shows the doctor's pending tasks as a tabbed pager with one tab per task category that has
 * items. When the activity is ready it uses a Task cached in the application session under
 * "UNFINISHED_LIST", or else fetches one from the server. bindData turns the Task's counts into
 * CONTENT, the ordered list of tab titles, and only then installs the adapter. The inner adapter
 * reads CONTENT for its page count and titles, and maps each title back to its list fragment
 * through its index in titles.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Task;
import com.alvitra.utility.ThemeUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Locale;

import org.json.JSONObject;

public class MyTaskFragment extends BaseFragmentV4 {
	TabPageIndicator mTabPageIndicator;

	ViewPager mViewPager;
	/**
	 * Titles of the visible tabs, in the order of titles, holding only categories with a non-zero
	 * count; it is null until bindData runs.
	 */
	private String[] CONTENT;
	Task mTask;
	View mToDoNullView;

	/**
	 * A title's index here chooses the list fragment in getItem, so this order must match the
	 * branches there.
	 */
	private final String[] titles = new String[] { "咨询", "加号", "配药", "其他" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_tabs, null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mTabPageIndicator = (TabPageIndicator) view
				.findViewById(R.id.tab_indicator);
		mToDoNullView = view.findViewById(R.id.todo_null_layout);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTask = (Task) MyApplication.getInstance().session
				.get("UNFINISHED_LIST");
		if (mTask != null) {
			bindData();
		} else {
			getAgencyMattersList();
		}
	}

	private void bindData() {
		// count is both the next free tab position and, at the end, the number of tabs. For
		// example, counts of 0, 3, 0 and 1 give titleMap {0: titles[1], 1: titles[3]} and count 2.
		int count = 0;
		SparseArray<String> titleMap = new SparseArray<String>();
		if (mTask.getCallCount() != 0) {
			titleMap.put(count, titles[0]);
			count++;
		}
		if (mTask.getAppointCount() != 0) {
			titleMap.put(count, titles[1]);
			count++;
		}
		if (mTask.getOrderCount() != 0) {
			titleMap.put(count, titles[2]);
			count++;
		}
		if (mTask.getElseCount() != 0) {
			titleMap.put(count, titles[3]);
			count++;
		}
		CONTENT = new String[count];
		for (int i = 0; i < count; i++) {
			CONTENT[i] = titleMap.get(i);
		}
		// With no pending items only the empty-state view is made visible, and the pager gets no
		// adapter.
		if (count == 0) {
			mToDoNullView.setVisibility(View.VISIBLE);
		} else {
			// Pages are fragments nested inside this fragment, so they use the child fragment
			// manager.
			MyTaskAdapter adapter = new MyTaskAdapter(getChildFragmentManager());

			mViewPager.setAdapter(adapter);
			mTabPageIndicator.setVisibility(View.VISIBLE);
			mTabPageIndicator.setViewPager(mViewPager);
		}
	}

	/**
	 * The result is stored in the session before binding, so the next time this fragment is
	 * created it binds from the cache instead of requesting again. A reply that comes after the
	 * fragment has left its activity is stored but not bound.
	 */
	private void getAgencyMattersList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format(
				"doctors/%d/todos/", DoctorProfile.getPK()));
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				mTask = new Task(json);
				MyApplication.getInstance().session.put("UNFINISHED_LIST",
						mTask);
				if (getActivity() != null) {
					bindData();
				}
			}
		});
	}

	class MyTaskAdapter extends FragmentPagerAdapter {

		public MyTaskAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Each CONTENT entry is copied from titles, so exactly one index matches. For example,
			// with CONTENT {titles[1], titles[3]}, position 1 matches i = 3 and yields a
			// CustomServiceListFragment.
			for (int i = 0; i < titles.length; i++) {
				if (titles[i].equals(CONTENT[position])) {
					if (i == 0) {
						fragment = new CallListFragment();
					} else if (1 == i) {
						fragment = new AppointListFragment();
					} else if (2 == i) {
						fragment = new PrescribeListFragment();
					} else {
						fragment = new CustomServiceListFragment();
					}
				}
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT; with two tabs, position 1 maps to index
			// 1.
			return CONTENT[position % CONTENT.length].toUpperCase(Locale
					.getDefault());
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

	}
}
