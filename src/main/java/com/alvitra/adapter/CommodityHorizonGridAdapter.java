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

/**
 * Grid of all SpecialtyType tabs, opened from the tab strip; the item at mSelection is drawn
 * highlighted, the others plain.
 */
public class CommodityHorizonGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<SpecialtyType> mList;
	private int mSelection;

	public CommodityHorizonGridAdapter(Context context,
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
		if (convertView == null) {
			holderView = new HolderView();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.commodity_horizonlist_item, parent, false);
			holderView.textView = (TextView) convertView
					.findViewById(R.id.commdity_tab_name);
			// Grid cells are marked by their text colour only; the underline of the tab strip
			// is not shown.
			convertView.findViewById(R.id.commdity_green_line).setVisibility(View.GONE);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		holderView.textView.setText(getItem(position).getName());
		if (mSelection == position) {
			holderView.textView.setTextColor(Color.parseColor("#54BD00"));
		} else {
			holderView.textView.setTextColor(Color.parseColor("#7E807D"));
		}
		return convertView;
	}

	class HolderView {
		TextView textView;
	}
}
