/*
 * Confirms a finished exchange by showing the item's image, name and description, read from the
 * "OBJECT" argument that PointsExchangeFragment sets. The item is read in onCreate and the views
 * are bound in onCreateView. bindData fills them once the activity exists.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.PointsMallItem;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ThemeUtil;

public class PointsExchangeSuccessFragment extends BaseFragment {
	
	ImageView imageView;
	TextView itemNameTextView, itemDescTextView;
	PointsMallItem pointsMallItem;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pointsMallItem = getArguments().getParcelable("OBJECT");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_points_exchange_success, null);
		imageView = (ImageView)view.findViewById(R.id.item_img);
		itemNameTextView = (TextView)view.findViewById(R.id.item_name_show);
		itemDescTextView = (TextView)view.findViewById(R.id.item_desc_show);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}
	
	private void bindData() {
		// With no item, the views keep their layout defaults.
		if(pointsMallItem != null){
			ImageManager.imageLoader(pointsMallItem.getThumbPicUrl(), imageView, R.drawable.default_profilepic);
			itemNameTextView.setText(pointsMallItem.getName());
			itemDescTextView.setText(pointsMallItem.getDesc());
		}
	}
	
	private void initActionBar() {
		getActivity().setTitle(R.string.exchange_success);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		// The first pop reverses the replace that showed this screen, and the second pops the
		// entry beneath it.
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leave the exchange form as well
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
			}
		});
		// INVISIBLE keeps the space of the right slot in the bar.
		rightView.setVisibility(View.INVISIBLE);
	}
	
}
