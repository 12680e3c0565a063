/*
 * Shows a call's attached pictures as a thumbnail Gallery above one large ImageView. onCreate
 * reads a parcelled Call and a start position from the arguments. onActivityCreated builds one
 * gallery item per attached picture and sets the adapter and the selection. Selecting an item
 * loads its picture into the large view, and horizontal swipes on the large view move the
 * selection. mDownX and isScaling carry state from one touch event to the next.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.model.Album;
import com.alvitra.model.Call;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.DownloadedImageItem;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.SimpleListItemCollection;

public class CallDetailPicGallery extends Fragment implements View.OnTouchListener{

	Call mCall;
	int mPosition;
	Gallery mGallery;
	ImageView mImageSwitcher;
	/**
	 * The position to select; it can be stored before the gallery has an adapter.
	 */
	int mInitalSelectedIndex = 0;
	int mDownX;
	int mUpX;
	boolean isScaling = false;
	SimpleListItemCollection<DownloadedImageItem> mItems = new SimpleListItemCollection<DownloadedImageItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCall = getArguments().getParcelable("call");
		mPosition = getArguments().getInt("position");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_pics_gallery, null);
		mImageSwitcher = (ImageView)view.findViewById(R.id.imageswitch);
		mGallery = (Gallery)view.findViewById(R.id.gallery);
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	public void setInitialSelectedIndex(int initialSelectedIndex) {
		mInitalSelectedIndex = initialSelectedIndex;
		// Before the view exists or the adapter is set, the index is only stored; it is applied
		// later at the end of onActivityCreated.
		if (mGallery != null && mGallery.getAdapter() != null) {
			mGallery.setSelection(mInitalSelectedIndex);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mImageSwitcher.setOnTouchListener(this);
		mItems.clear();
		for(String imageUrl : mCall.getAttachedPics()) {
			Album pic = new Album(imageUrl);
			mItems.addItem(new DownloadedImageItem(pic, R.layout.call_image_template2));
		}
		// At this point the adapter is not yet set, so this call only records mPosition.
		setInitialSelectedIndex(mPosition);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection, including the initial one, loads that item's full picture into
				// the large view, showing the panel drawable as a placeholder.
				ImageManager.imageLoader(mItems.getItem(position).getData().getPicUrl(),
						mImageSwitcher, R.drawable.background_panel_corners);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The stored index is applied after the listener is registered, so the initial selection
		// can load its picture.
		mGallery.setSelection(mInitalSelectedIndex, true);
	}
	// A horizontal swipe wider than three fifths of the view selects the previous or next picture, wrapping around.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean hasChanged = true;
		// For a view 500 px wide, fraction is 100 and margin is 300, so a swipe must travel more
		// than 300 px.
		int fraction = v.getWidth()/5;
		int margin = fraction*3;
        // A second finger marks a pinch; the next ACTION_UP then only clears the flag instead of
        // changing the picture.
        if (event.getPointerCount() >= 2) {
        	isScaling = true;
        	return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = (int) event.getX();
			
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isScaling) {
					isScaling = false;
				} else {
					// The starting value is overwritten in both swipe branches.
					int selected = mInitalSelectedIndex;
					mUpX = (int) event.getX();
					// A rightward swipe goes to the previous item; from position 0 it wraps to the
					// last, for example index 3 when there are four pictures.
					if (mUpX - mDownX > margin) {
						if (mGallery.getSelectedItemPosition() == 0) {
							selected = mGallery.getCount() - 1;
						} else {
							selected = mGallery.getSelectedItemPosition() - 1;
						}
						mGallery.setSelection(selected, true);
						return hasChanged;
					} else if (mDownX - mUpX > margin) {
						// A leftward swipe goes to the next item, and from the last one it wraps
						// back to 0.
						if (mGallery.getSelectedItemPosition() == mGallery.getCount() - 1) {
							selected = 0;
						} else {
							selected = mGallery.getSelectedItemPosition() + 1;
						}
						mGallery.setSelection(selected, true);
						return hasChanged;
					} return false;
				}
			}
			return false;
		}
		return false;
	}

}
