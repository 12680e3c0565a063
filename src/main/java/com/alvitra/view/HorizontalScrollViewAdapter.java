/*
 * Builds the item views for a horizontal row of doctors from a list, shaped like a list adapter
 * and called directly by MyHorizontalScrollView. By position parity, items alternate between an
 * upper and a lower card inside one layout. Negative horizontal margins make neighbouring items
 * overlap, giving a staggered row. The list is held by reference, so later changes to it show up
 * in getCount and getItem.
 */
package com.alvitra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.FamousDoctor;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.SystemServiceUtil;

import java.util.List;

public class HorizontalScrollViewAdapter {

	private Context mContext;  
	private LayoutInflater mInflater;  
	private List<FamousDoctor> mDatas;  
	
	public HorizontalScrollViewAdapter(Context context, List<FamousDoctor> mDatas){  
		mContext = context;  
		mInflater = LayoutInflater.from(mContext);  
		this.mDatas = mDatas;  
	}  

	public int getCount(){   
		return mDatas.size();  
	}  

	public FamousDoctor getItem(int position){   
		return mDatas.get(position);  
	}  

	/**
	 * The position doubles as the id, so ids shift if items are inserted or removed.
	 */
	public long getItemId(int position){   
		return position;  
	}  

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;  
		// A passed convertView is reused through its tag; MyHorizontalScrollView always passes
		// null, so there each call inflates a new view.
		if (convertView == null) {    
			convertView = mInflater.inflate(R.layout.item_show_hot_doctor, parent, false);    
			viewHolder = new ViewHolder(convertView);    
			convertView.setTag(viewHolder); 
		} else {    
			viewHolder = (ViewHolder) convertView.getTag();    
		}
		//设置Item边距
		int justify=(SystemServiceUtil.getWidth()-DisplayUtil.dip2px(250))/2;
		// The first item gets a left margin of justify and the last a right margin of justify,
		// padding the row ends. Every other side gets -justify, so adjacent items overlap by 2 *
		// justify.
		if(position==0){
			// The cast relies on inflating with a LinearLayout parent and attachToRoot false,
			// which gives the view LinearLayout.LayoutParams.
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) convertView.getLayoutParams();
			params.setMargins(justify, 0, -justify, 0);
			convertView.setLayoutParams(params);
		}else if(position==getCount()-1){
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) convertView.getLayoutParams();
			params.setMargins(-justify, 0, justify, 0);
			convertView.setLayoutParams(params);
		}else{
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) convertView.getLayoutParams();
			params.setMargins(-justify, 0, -justify, 0);
			convertView.setLayoutParams(params);
		}
		//设置数据
		FamousDoctor doctor = mDatas.get(position);
		// Even positions fill the upper card and hide the lower one, and odd positions do the
		// reverse. Both branches set both visibilities because a reused view may arrive in the
		// other state.
		if(position % 2 == 0){
		    viewHolder.upView.setVisibility(View.VISIBLE);
		    viewHolder.downView.setVisibility(View.GONE);
		    ImageManager.imageLoader(doctor.getPicUrl(), viewHolder.upAvatar, 
		            R.drawable.ic_headpic_dor_default);
		    viewHolder.upNameTv.setText(doctor.getName());
		    viewHolder.upDepartmentTv.setText(doctor.getDepartment());
		    viewHolder.upHospitalTv.setText(doctor.getHospital());
		} else{
		     viewHolder.upView.setVisibility(View.GONE);
             viewHolder.downView.setVisibility(View.VISIBLE);
             ImageManager.imageLoader(doctor.getPicUrl(), viewHolder.downAvatar, 
                     R.drawable.ic_headpic_dor_default);
             viewHolder.downNameTv.setText(doctor.getName());
             viewHolder.downDepartmentTv.setText(doctor.getDepartment());
             viewHolder.downHospitalTv.setText(doctor.getHospital());
		}
		return convertView;  
	}  

	/**
	 * Caches the lookups for both card variants so a reused view needs no further findViewById
	 * calls.
	 */
	private class ViewHolder {
	    View upView;
	    View downView;
	    RoundedImageView upAvatar;
	    RoundedImageView downAvatar;
	    TextView upNameTv;
	    TextView downNameTv;
	    TextView upDepartmentTv;
	    TextView downDepartmentTv;
	    TextView upHospitalTv;
	    TextView downHospitalTv;
	    
	    ViewHolder(View convertView) {
	        upView = convertView.findViewById(R.id.item_up_layout);
	        downView = convertView.findViewById(R.id.item_down_layout);
	        upAvatar = (RoundedImageView)convertView.findViewById(R.id.avatar_up);
	        downAvatar = (RoundedImageView)convertView.findViewById(R.id.avatar_down);
	        upNameTv = (TextView)convertView.findViewById(R.id.name_up_tv);
	        downNameTv = (TextView)convertView.findViewById(R.id.name_down_tv);
	        upDepartmentTv = (TextView)convertView.findViewById(R.id.department_up_tv);
	        downDepartmentTv = (TextView)convertView.findViewById(R.id.department_down_tv);
	        upHospitalTv = (TextView)convertView.findViewById(R.id.hospital_up_tv);
	        downHospitalTv = (TextView)convertView.findViewById(R.id.hospital_down_tv);
	    }
	}
}
