/*
 * Shows one picture full screen, taken from the PATIENT_DETAIL_PIC argument, and wires up the host
 * activity's action bar. The left button finishes the activity. The right button is hidden when
 * DO_NOT_NEED_TO_DOWNLOAD is true; otherwise it loads the image again in the background, saves it
 * to the gallery and shows a toast for success or failure.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;

public class SinglePicGallery extends Fragment {

	ImageView mImageView;
	String mPic = "";
	boolean doNotNeedToDownload;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments must be present; a missing picture string falls back to empty, and a missing
		// flag reads as false, so the download button shows.
		mPic = getArguments().getString(
				"PATIENT_DETAIL_PIC", "");
		doNotNeedToDownload = getArguments().getBoolean("DO_NOT_NEED_TO_DOWNLOAD");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.single_pic_gallery, null);
		mImageView = (ImageView) view.findViewById(R.id.image);
		
		ThemeUtil.applyTheme(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();

		// onCreateView has already run by this point, so mImageView is set before the picture is
		// requested.
		ImageManager.imageLoader(mPic, mImageView);

	}

	private void initActionBar() {
		
		// These buttons belong to the activity's layout, not this fragment's, so they are looked
		// up through getActivity() and set up again each time the activity is created.
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setVisibility(View.VISIBLE);
		TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setVisibility(doNotNeedToDownload ? View.GONE : View.VISIBLE);
		mRightView.setText("下载");
		mRightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Loads the bitmap off the UI thread; a null result is reported as a failed
				// download. The context is taken now, as the screen may be gone when it ends.
				final Context context = getActivity().getApplicationContext();
				new AsyncTask<String, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(String... params) {
						return ImageManager.loadImageSync(params[0]);
					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						if(bmp != null){
							BitmapUtil.saveImageToGallery(context, bmp);
							Toast.makeText(context,
									"下载图片成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,
									"下载图片失败", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute(mPic);
			}
		});
		
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getActivity().finish();
			}
		});
	}
}
