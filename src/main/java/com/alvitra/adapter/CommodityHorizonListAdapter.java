/*
 * Supplies rows for a list of specialty types, each showing its name. The row at the selected
 * position draws both its text and the line view below it in the highlight colour, and every other
 * row uses the default colours. Callers own the list: refreshData swaps the list together with the
 * selection, refreshItem moves only the selection, and both redraw every row.
 */
package com.alvitra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.SpecialtyType;

import java.util.List;

public class CommodityHorizonListAdapter extends BaseAdapter {
	private Context mContext;
	private List<SpecialtyType> mList;
	/**
	 * Index of the highlighted row; a value that matches no position, such as -1, leaves every row
	 * in the default colours.
	 */
	private int mSelection;

	public CommodityHorizonListAdapter(Context context,
			List<SpecialtyType> list, int selection) {
		mContext = context;
		mList = list;
		mSelection = selection;
	}

	public void refreshData(List<SpecialtyType> list, int selection) {
		mList = list;
		mSelection = selection;
		notifyDataSetChanged();
	}

	public void refreshItem(int selection) {
		mSelection = selection;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public SpecialtyType getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holderView;
		// Child views are inflated and looked up only for a fresh row; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			holderView = new HolderView();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.commodity_horizonlist_item, parent, false);
			holderView.textView = (TextView) convertView
					.findViewById(R.id.commdity_tab_name);
			holderView.textLine = (TextView) convertView
					.findViewById(R.id.commdity_green_line);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		SpecialtyType specialType = (SpecialtyType)this.getItem(position);
        String sc = specialType.getName();
		holderView.textView.setText(sc);
		// Both branches set every colour because a recycled view may still carry the highlight
		// from another position.
		if (mSelection == position) {
			holderView.textView.setTextColor(Color.parseColor("#54BD00"));
			holderView.textLine.setBackgroundColor(Color.parseColor("#54BD00"));
		} else {
			holderView.textView.setTextColor(Color.parseColor("#7E807D"));
			holderView.textLine.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		return convertView;
	}
	class HolderView {
		TextView textView;
		TextView textLine;
	}
}
