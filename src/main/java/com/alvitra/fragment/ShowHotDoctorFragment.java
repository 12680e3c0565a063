/*
 * Shows the hot-list honor roll in a horizontal strip that loads 20 doctors at a time. getDoctors
 * asks for the next page, using the current list size as the offset. The first non-empty response
 * replaces the list and hands the adapter to the scroll view; later ones append and only notify
 * it. The scroll view's next-page callback starts another request only when the last response
 * reported a further page, and tapping an item opens that doctor's detail screen.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.FamousDoctor;
import com.alvitra.view.HorizontalScrollViewAdapter;
import com.alvitra.view.MyHorizontalScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowHotDoctorFragment extends BaseFragmentV4 {

	private MyHorizontalScrollView mHorizontalScrollView;
	
	List<FamousDoctor> mItems = new ArrayList<FamousDoctor>();
	/**
	 * Decides between replacing and appending the list, and between initDatas and
	 * notifyDatasetChanged; it turns false only after a non-empty first response.
	 */
	boolean mIsFirstLoad = true;
	/**
	 * Cleared as a next-page request starts and set again from each response, so repeated
	 * next-page callbacks while a request is pending do not fetch the same offset twice.
	 */
	boolean mHasNextPage = false;
	
	HorizontalScrollViewAdapter mAdapter;
	String mDescription;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_show_hot_doctor, null);
		initViews(view);

		getDoctors();
		
		return view;
	}
	
	private void initViews(final View view) {
		mAdapter = new HorizontalScrollViewAdapter(getActivity(), mItems);
		mHorizontalScrollView = (MyHorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
		mHorizontalScrollView.setNextPageListener(new MyHorizontalScrollView.NextPageListener() {
			@Override
			public void onNextPage() {
				if (mHasNextPage) {
					mHasNextPage = false;
					getDoctors();
				}
			} 
		});
		
		mHorizontalScrollView.setMyOnItemClickListener(new MyHorizontalScrollView.MyOnItemClickListener() {

			@Override
			public void onClick(View view, final int position) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctor_id", String.valueOf(mItems.get(position).getPk()));
				
				MobclickAgent.onEvent(getActivity(), "Famous_Doctor_Hot_Doctor_Clicked", params);
				
				Intent intent = new Intent(getActivity(), DoctorForDoctorDetailActivity.class);
				intent.putExtra("DOCTOR_ID_TA", mItems.get(position).getPk());
				startActivity(intent);
			}
		
		});
	}
	
	
	
	private void getDoctors() {
		KKHVolleyClient
		.newConnection(
			String.format("doctors/%d/honor_roll/",
					DoctorProfile.getPK()))
			.addParameter("category", "HOT")
			.addParameter("page_size", 20)
			.addParameter("offset", mItems.size())
			.doGet(
				new KKHIOAgent(getActivity(),
				mIsFirstLoad ? 4
				: 1) {
					@Override
					public void success(JSONObject response) {
						JSONObject json = response.optJSONObject("meta");
						mDescription = json.optString("description");
						
						MyApplication.getInstance().session.put("hot_tips", mDescription);
						
						mHasNextPage = json.optBoolean("has_next_page");
						JSONArray jsonArray = response.optJSONArray("objects");
						// An empty page changes nothing, so on a first load the list and the view
						// stay as they were.
						if (jsonArray != null
								&& jsonArray.length() > 0) {
							if (mIsFirstLoad) {
								mItems.clear();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								FamousDoctor bean = new FamousDoctor(
										jsonArray.optJSONObject(i));
								mItems.add(bean);
							}
							
							if (mIsFirstLoad) {
								mIsFirstLoad = false;
								mHorizontalScrollView.initDatas(mAdapter);
							} else {
								mHorizontalScrollView.notifyDatasetChanged();
							}
						}
					}
				});
	}
}
