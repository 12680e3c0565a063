/*
 * Computes a ListView's full content height by measuring every adapter row at its natural size and
 * adding the dividers between rows, then writes that total into the list's layout params so the
 * list stops scrolling by itself.
 */
package com.alvitra.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView to the full height of its rows, for lists placed inside a scroll view.
 */
public class ListViewUtil {

	public static void setListViewHeight(ListView listView) {
		getListViewHeight(listView);
	}

	/**
	 * Measures every row and the dividers, sets that total as the list's height and returns it.
	 */
	public static int getListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Unspecified specs let each row report its natural size without a limit.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (adapter.getCount() > 0) {
			// n rows have n - 1 dividers; e.g. 3 rows of 50 px with 2 px dividers give 150 + 4 =
			// 154.
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
		return totalHeight;
	}
}
