/*
 * List item for an Album that loads the album's thumbnail into the image view of its layout. It is
 * always enabled and reports itself interactive.
 */
package com.alvitra.widget;

import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.model.Album;
import com.alvitra.utility.ImageManager;

public class DownloadedImageItem extends GenericListItem<Album> {

    public DownloadedImageItem(Album pic, int layoutResId) {
        super(pic, layoutResId, true);
    }

    @Override
    public void prepareView(View convertView) {
        // The base call first records the view and applies the theme.
        super.prepareView(convertView);
        ImageView img = (ImageView) convertView.findViewById(R.id.image);
        ImageManager.imageLoader(getData().getPicThumbnail(), img);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

}
