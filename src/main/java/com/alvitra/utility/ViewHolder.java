/*
 * Looks up a row's child views by id through a SparseArray kept in the row view's tag, so the
 * row's tag must be left free for it. The cast assumes any existing tag is that array.
 */
package com.alvitra.utility;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a list row in the row's tag, so findViewById runs once per row view.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		// The unchecked cast means a wrong T fails with ClassCastException where the caller
		// assigns the result.
		return (T) childView;
	}
}
