/*
 * Shows one page of the guide pager, whose "CURRENT_PAGE_NO" argument (0 if absent) picks the
 * title, tip text and image from three parallel resource arrays. The views are looked up in
 * onCreateView and filled in onActivityCreated.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;

public class GuidePageFragment extends BaseFragmentV4 {

	int currentPosition;
	ImageView mGuideImage;
	TextView mTitleView;
	TextView mTipsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPosition=getArguments().getInt("CURRENT_PAGE_NO", 0);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.frag_guide_page, null);
		mTitleView = (TextView)view.findViewById(R.id.title_show);
		mTipsView = (TextView)view.findViewById(R.id.tips_show);
		mGuideImage = (ImageView)view.findViewById(R.id.guide_image);
		
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All three arrays use the same index, so each needs an entry for every page number passed
		// in; page 2 shows the third title, tip and image.
		mTitleView.setText(ResUtil.getStringArray(R.array.GUIDE_PAGE_TITLES)[currentPosition]);
		mTipsView.setText(ResUtil.getStringArray(R.array.GUIDE_PAGE_TIPS)[currentPosition]);
		mGuideImage.setImageResource(ResUtil.getDrawableArray(R.array.GUIDE_PAGE_IMAGES)[currentPosition]);
	}
	
}
