/*
 * Groups list item types built on GenericListItem; SimpleTitleItem shows its String data as a
 * non-interactive title row using the simple_title_item layout.
 */
package com.alvitra.manager;

import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.widget.GenericListItem;

public class ItemManager {

    public static class SimpleTitleItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.simple_title_item;

        public SimpleTitleItem (String title) {
            super(title, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);
            // The base preparation runs first, then the string goes into title_show; the layout
            // must contain that id, or findViewById returns null.
            TextView titleV = (TextView) v.findViewById(R.id.title_show);
            titleV.setText(getData());
        }
    }
}
