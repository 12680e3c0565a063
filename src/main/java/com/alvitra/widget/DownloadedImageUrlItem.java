/*
 * List item holding a String that ImageManager.imageLoader loads into the layout's image view. It
 * is enabled but reports itself non-interactive.
 */
package com.alvitra.widget;

import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.ImageManager;

public class DownloadedImageUrlItem extends GenericListItem<String> {

	@Override
	public boolean isInteractive() {
		return false;
	}

	public DownloadedImageUrlItem(String pic, int layoutResId) {
		super(pic, layoutResId, true);
	}

	@Override
	public void prepareView(View convertView) {
		super.prepareView(convertView);
		ImageView img = (ImageView) convertView.findViewById(R.id.image);
		ImageManager.imageLoader(getData(), img);
	}

}
