/*
 * Pages through the photos passed in the intent, one PhotoItemFragment per photo, and counts the
 * checked ones for its send button. A PhotoSelectStatusChangeEvent updates the flag of the photo
 * at its position and the count. The back button asks PhotoChooseActivity to redraw its grid, the
 * send button asks it to send its selection, and both then close this screen.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.PhotoSelectStatusChangeEvent;
import com.alvitra.event.PostPhotosInDetailEvent;
import com.alvitra.event.UpdatePhotoChooseActivityEvent;
import com.alvitra.fragment.PhotoItemFragment;
import com.alvitra.model.PhotoLocal;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;

public class PhotoDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private static final int MAX_CHOOSE_PHOTOS = 6; // 最多选取的照片数
	
	ViewPager mViewPager;
	TextView mCompleteBtn;
	
	int mMaxPhotoCount;
	/**
	 * Starts from the checked_num extra and follows selection events; the send button is hidden
	 * while it is zero.
	 */
	int mCheckedCount = 0;
	boolean mIsPreviewMode = false;
	
	ArrayList<PhotoLocal> mPhotos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_photo_detail);
		// initViews must run first because initData writes to the button and pager it finds.
		initViews();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is the intent's own: a screen recreated on turning reads it again.
		if (mPhotos != null && isFinishing()) {
			mPhotos.clear();
		}
		mPhotos = null;
		mViewPager = null;
	}
	
	private void initViews() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mCompleteBtn = (TextView) findViewById(R.id.right_btn);
		mCompleteBtn.setOnClickListener(this);
		findViewById(R.id.left_btn).setOnClickListener(this);
	}
	
	private void initData() {
		mMaxPhotoCount = getIntent().getIntExtra(PhotoChooseActivity.ARG_MAX_PHOTO_COUNT, MAX_CHOOSE_PHOTOS);
		mPhotos = getIntent().getParcelableArrayListExtra("photos");
		// finish() does not stop execution, so return before the adapter is set with
		// the null or empty list.
		if (mPhotos == null || mPhotos.size() == 0) {
			finish();
			return;
		}
		
		mIsPreviewMode = getIntent().getBooleanExtra("preview_mode", false);
		// The starting page, taken as an index into the same photo list.
		int position = getIntent().getIntExtra("position", 0);
		mCheckedCount = getIntent().getIntExtra("checked_num", 0);
		if (mCheckedCount == 0) {
			mCompleteBtn.setVisibility(View.GONE);
		} else {
			mCompleteBtn.setVisibility(View.VISIBLE);
			mCompleteBtn.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mCheckedCount));
		}
		mViewPager.setAdapter(new PhotoFragmentPagerAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(position);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.left_btn:
			// Lets the chooser redraw its tick icons before this screen closes.
			eventBus.post(new UpdatePhotoChooseActivityEvent());
			finish();
			break;
		case R.id.right_btn:
			mCompleteBtn.setEnabled(false);
			// PhotoChooseActivity handles this event by sending its own selection and finishing.
			eventBus.post(new PostPhotosInDetailEvent());
			finish();
			break;
		}
	}
	
	/**
	 * True while fewer photos are checked than the limit: with a limit of 6, five checked gives
	 * true and six gives false.
	 */
	public boolean notReachMax() {
		return mCheckedCount < mMaxPhotoCount;
	}
	
	class PhotoFragmentPagerAdapter extends FragmentPagerAdapter {

		public PhotoFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter keeps the fragments it creates in the manager and calls getItem
			// only for positions that have none yet.
			Fragment fragment = new PhotoItemFragment(mPhotos.get(position), 
					position, mMaxPhotoCount, PhotoDetailActivity.this);
			return fragment;
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}
		
	}
	
	public void onEvent(PhotoSelectStatusChangeEvent event) {
		// The event's position must be a valid index into mPhotos.
		PhotoLocal localImg = mPhotos.get(event.getPosition());
		if (event.isChecked()) {//选择图片时需要关联的Activity图片添加状态记录
			localImg.setChecked(true);
			mCheckedCount++;
		} else { // 取消选择图片时需要关联的Activity图片移除状态记录
			localImg.setChecked(false);
			mCheckedCount--;
		}
		
		if (mCheckedCount == 0) {
			mCompleteBtn.setVisibility(View.GONE);
		} else {
			mCompleteBtn.setVisibility(View.VISIBLE);
			mCompleteBtn.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mCheckedCount));
		}
	}
}
