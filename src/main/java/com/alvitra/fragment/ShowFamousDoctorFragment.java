/*
 * Shows the doctor's famous-list honor roll as a card carousel that seems to have no end.
 * getDoctors fetches up to 100 entries once the view is built and fills mItems.
 * FamousFragmentPagerAdapter then maps each of its Integer.MAX_VALUE pages back onto that list by
 * position modulo list size. The pager starts near the middle of that range so the user can swipe
 * either way. Card taps come back through onFragmentClick, which opens the detail screen only for
 * the card currently in the center.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.ShowFamousDoctorActivity;
import com.alvitra.adapter.MyFragmentPagerAdapter;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.FamousDoctor;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.view.FamousDoctorViewPager;
import com.alvitra.view.ViewPagerTransformer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowFamousDoctorFragment extends BaseFragmentV4 {

	FamousDoctorViewPager mViewPager;
	/**
	 * Shared by the adapter and the click handler; it stays empty until the first non-empty
	 * response arrives, and each such response replaces its whole contents.
	 */
	List<FamousDoctor> mItems = new ArrayList<FamousDoctor>();
	FamousFragmentPagerAdapter mAdapter;

	String mDescription;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.frag_show_famous_doctor, null);

		initViews(view);

		getDoctors();

		return view;
	}

	private void initViews(View v) {
		mViewPager = (FamousDoctorViewPager) v.findViewById(R.id.famous_pager);
		// hidden until the doctors have been loaded
		mViewPager.setVisibility(View.GONE);
		mAdapter = new FamousFragmentPagerAdapter(getFragmentManager());
		mViewPager.setAdapter(mAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				MobclickAgent
						.onEvent(myHandler.activity,
								"Famous_Doctor_Famous_Doctor_Slide");
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Side margins leave a centered band as wide as dip2px(250) for the pager; e.g. with a
		// 1080 px wide screen and dip2px(250) returning 750, each margin is (1080 - 750) / 2 = 165
		// px.
		int mergin = (SystemServiceUtil.getWidth() - DisplayUtil.dip2px(250)) / 2;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager
				.getLayoutParams();
		lp.setMargins(mergin, 0, mergin, 0);
		mViewPager.setLayoutParams(lp);

		// Keeps up to four pages on each side of the current one attached, so nearby cards are not
		// rebuilt on every swipe.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setPageMargin(DisplayUtil.dip2px(40));
		mViewPager.setPageTransformer(true,
				new ViewPagerTransformer.ScaleInAndOutTransformer());

	}

	private void getDoctors() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/honor_roll/",
								DoctorProfile.getPK()))
				.addParameter("category", "FAM")
				.addParameter("page_size", 100)
				.doGet(new KKHIOAgent(getActivity(),
						4) {
					@Override
					public void success(JSONObject response) {
						JSONObject metaJson = response.optJSONObject("meta");
						mDescription = metaJson.optString("description");
						
						//有热点榜没有名人榜的医生自动跳到热点榜
						boolean isHot = metaJson.optBoolean("is_hot");
						boolean isFamous = metaJson.optBoolean("is_famous");
						// The first-in flag lives in the host activity, so only the first response
						// after it is set may switch tabs; later loads leave the chosen tab alone.
						if (((ShowFamousDoctorActivity)getActivity()).getIsFirstIn()) {
							((ShowFamousDoctorActivity)getActivity()).setIsFirstIn(false);
							if (isHot && !isFamous) {
								((ShowFamousDoctorActivity)getActivity()).selectTab(ShowFamousDoctorActivity.TabHostType.HOT_TAB);
							}
						}
						
						boolean hasNextPage = metaJson
								.optBoolean("has_next_page");
						JSONArray jsonArray = response.optJSONArray("objects");
						// An empty or missing objects array leaves the old list and the pager's
						// visibility as they were.
						if (jsonArray != null && jsonArray.length() > 0) {
							mItems.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								FamousDoctor bean = new FamousDoctor(
										jsonArray.optJSONObject(i));
								mItems.add(bean);
							}
							mAdapter.notifyDataSetChanged();
							// Starts on a multiple of the list size near the middle of the page
							// range, so position % size is 0 and the first doctor shows with room
							// to swipe both ways; for 3 doctors, 2147483647 / 3 / 2 * 3 =
							// 1073741823, and 1073741823 % 3 = 0.
							mViewPager.setCurrentItem(Integer.MAX_VALUE
									/ mItems.size() / 2 * mItems.size());
							mViewPager.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Called by a card with its doctor's pk and a position; mPk is compared with the doctor on the
	 * current page, found with the same modulo the adapter uses, so only the centered card opens
	 * the detail screen, while a tap on any other card scrolls the pager to x, y instead.
	 */
	public void onFragmentClick(long mPk, int x, int y) {

		if (mItems.size() > 0) {
			if (mItems.get(mViewPager.getCurrentItem() % mItems.size())
					.getPk() == mPk) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("doctor_id", String.valueOf(mPk));

				MobclickAgent.onEvent(getActivity(),
						"Famous_Doctor_Famous_Doctor_Clicked",
						params);

				Intent intent = new Intent(getActivity(),
						DoctorForDoctorDetailActivity.class);
				intent.putExtra("DOCTOR_ID_TA",
						mPk);
				startActivity(intent);
			} else {
				mViewPager.scrollTo(x, y);
			}
		}

	}

	class FamousFragmentPagerAdapter extends MyFragmentPagerAdapter {

		public FamousFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Pages requested before any doctors arrive get an empty item fragment.
			if (mItems != null && mItems.size() > 0) {
				fragment = new FamousDoctorItemFragment(
						ShowFamousDoctorFragment.this,
						mItems.get(position % mItems.size()));
			} else {
				fragment = new FamousDoctorItemFragment();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Reported as practically endless; getItem and getIdentifier fold every position onto
			// mItems with a modulo.
			return Integer.MAX_VALUE;
		}

		@Override
		public String getIdentifier(int position) {
			String identifier;
			if (mItems != null && mItems.size() > 0) {
				FamousDoctor bean = mItems
						.get(position % mItems.size());
				// Joins the doctor's fields with the position, so two pages showing the same
				// doctor still get distinct identifiers, and a page's identifier changes once real
				// data replaces the empty list.
				identifier = bean.getPk() + bean.getName()
						+ bean.getDepartment() + bean.getHospital() + position;
			} else {
				identifier = position + "";
			}
			return identifier;
		}

	}
}
