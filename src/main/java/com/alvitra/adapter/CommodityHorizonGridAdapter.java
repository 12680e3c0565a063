/*
 * Reuses the tab strip adapter's cells and selection for a grid, changing only the underline view
 * of each cell.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alvitra.R;
import com.alvitra.model.SpecialtyType;

import java.util.List;

/**
 * Grid of all SpecialtyType tabs, opened from the tab strip: the tab strip's cells, the item at
 * the selection drawn highlighted, without the strip's underline.
 */
public class CommodityHorizonGridAdapter extends CommodityHorizonListAdapter {

	public CommodityHorizonGridAdapter(Context context,
			List<SpecialtyType> list, int selection) {
		super(context, list, selection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent builds or refills the cell first; hiding it afterwards, on every call,
		// overrides whatever visibility the parent set, recycled views included.
		View view = super.getView(position, convertView, parent);
		// Grid cells are marked by their text colour only; the underline of the tab strip
		// is not shown.
		view.findViewById(R.id.commdity_green_line).setVisibility(View.GONE);
		return view;
	}
}
