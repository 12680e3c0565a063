/*
 * Displays rank information as an overlay that closes when the outer layout is touched. The touch
 * listener is attached in onActivityCreated, once the view from onCreateView exists.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.utility.ThemeUtil;

public class RankInfoFragment extends BaseFragment {

	/**
	 * A public constant holding a tag string for this fragment.
	 */
	public static final String RANK_INFO_FRAGMENT = "RANK_INFO_FRAGMENT";
	
	View mOutLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rank_info, null);
		mOutLayout = v.findViewById(R.id.out_layout);
		ThemeUtil.applyTheme(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// touching anywhere outside closes the rank info
		mOutLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The close waits for the finger to lift, so pressing and moving does not pop
				// early.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getFragmentManager().popBackStack();
				}
				// Returning true consumes every touch, so views beneath the outer layout receive
				// none.
				return true;
			}
		});
	}
}
