/*
 * Shows and edits the clinic time slots of one weekday, picked by the "position" extra, against
 * the clinic time map held by the shared DoctorProfile singleton. If the profile has no name yet
 * it is fetched first; refreshUI then builds one list row per entry of timesLotsDesc from that
 * day's ClinicTime list. Row switches and the type and place screens change the row's TimesLot,
 * and updateClinicList writes the selected rows back into the map for that weekday on every
 * toggle, update event, back click and destroy. A place-deleted event reloads the doctor's places
 * and moves slots on every weekday whose place is gone back to the default hospital.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.DeleteServicePlaceEvent;
import com.alvitra.event.UpdateTimesLotEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ServicePlace;
import com.alvitra.model.TimesLot;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.view.SwitchButtonView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClinicTimeDetailActivity extends BaseActivity implements View.OnClickListener
{
	ImageView mLeftView;
	ListView mListView;
	
	/**
	 * Rows are stored in timesLotsDesc order, and the update event finds a row by
	 * ClinicTime.getTimesLotPosition, so that lookup and this order have to agree.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>(); 
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	
	// position表示周一到周日
	int position;
	/**
	 * Read from resources in initData.
	 */
	String[] clinicArray;
	// <名称，下标>
	Map<String, Integer> clinicMap = new HashMap<String, Integer>();
	/**
	 * Pks of the doctor's current service places, filled by getDoctorServicePlaces and read once
	 * by refreshUI(true), which then clears them.
	 */
	ArrayList<Long> mPlacePks = new ArrayList<Long>();
	
	/**
	 * weekdaysDesc and the weekdays resource array are both indexed by position, so entry i of
	 * each has to name the same day.
	 */
	String[] weekdaysDesc = ResUtil.getStringArray(R.array.weekdaysDesc);
	String[] timesLotsDesc = ResUtil.getStringArray(R.array.timesLotsDesc);
	String[] categorys = ResUtil.getStringArray(R.array.categorys);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_clinic_time_detail);
		
		initData();
		initActionBar();
		initViews();
		bindData();	
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// 此时要更新数据，因为用户可能没有点击返回按钮，而是点击手机上的返回按钮
		// 则没有进onClick，则不会更新数据，所以要在销毁的时候保存数据
		updateClinicList(false);
	}
	
	private void initData()
	{
		// A missing extra falls back to index 0, the first entry of the weekday arrays.
		position = getIntent().getIntExtra("position", 0);
		clinicArray = getResources().getStringArray(R.array.clinic_array);
		
		for (int i = 0; i < clinicArray.length; i++)
			clinicMap.put(clinicArray[i], Integer.valueOf(i));
	}

	private void initActionBar()
	{
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
    	// The title is the readable name of the chosen day.
    	titleView.setText(weekdaysDesc[position]);
    	findViewById(R.id.left).setOnClickListener(this);
	}
	
	private void initViews()
	{
		mListView = (ListView) findViewById(R.id.list);
	}
	
	private void bindData()
	{
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		// 如果已查过一次服务信息了
		if (doctorProfile.getName() != null)
		{
			refreshUI(false);
		}
		else
		{
			// 获取一次服务信息
			getDoctorProfile();
		}
	}
	
	/**
	 * With resetPlaces true, every weekday's slots are checked against mPlacePks before the chosen
	 * day's rows are rebuilt.
	 */
	private void refreshUI(boolean resetPlaces)
	{
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		// The map is keyed by the weekdays resource value, not by its readable description.
		List<ClinicTime> clinicTimes = doctorProfile.getClinicTimeMap().get(ResUtil.getStringArray(R.array.weekdays)[position]);
		
		mItems.clear();
		if (resetPlaces)
		{
			// 遍历每天的时段信息，过滤是否是已经存在的地点
			for (int i = 0; i < ResUtil.getStringArray(R.array.weekdays).length; i++)
			{
				List<ClinicTime> einfo = doctorProfile.getClinicTimeMap().get(ResUtil.getStringArray(R.array.weekdays)[i]);
				for (ClinicTime clinicTime : einfo)
				{
					// mPlacePks holds the reloaded place list here, so an empty list resets
					// every slot back to the default hospital.
					if (!mPlacePks.contains(clinicTime.getPlacePk()))
					{
						// 不存在，要重置为默认地址
						clinicTime.setPlacePk(0);
						clinicTime.setHospitalName(doctorProfile.getHospital());
						clinicTime.setDepartmentName(doctorProfile.getDepartment());
					}
				}
			}
			// Cleared so a later reset cannot reuse an old place list.
			mPlacePks.clear(); // 清空地址
		}
		
		for (String desc : timesLotsDesc)
		{
			// Defaults for a slot with no ClinicTime: category text categorys[1], place pk 0,
			// switch off and empty names.
			String categoryDescription = categorys[1];
			long placePk = 0;
			
			boolean select = false;
			String hospitalName = "";
			String departmentName = "";
	    	// Only the first ClinicTime whose desc matches is used; detail wins over categoryDesc,
	    	// so detail "Night clinic" with categoryDesc "General" shows "Night clinic".
	    	for (ClinicTime einfo : clinicTimes)
	    	{
	    		if (desc.equals(einfo.getTimesLotDesc()))
	    		{
	    			if (StringUtil.isNotBlank(einfo.getDetail()))
	    				categoryDescription = einfo.getDetail();
	    			else if (StringUtil.isNotBlank(einfo.getCategoryDesc()))
	    				categoryDescription = einfo.getCategoryDesc();
	    				
	    			if (StringUtil.isNotBlank(einfo.getTimesLot()))
	    				select = true;
	    			
	    			if (StringUtil.isNotBlank(einfo.getHospitalName()))
	    				hospitalName = einfo.getHospitalName();
	    			
	    			if (StringUtil.isNotBlank(einfo.getDepartmentName()))
	    				departmentName = einfo.getDepartmentName();
	    			
	    			placePk = einfo.getPlacePk();
	    			break;	
	    		}
	    	}
	    	
	    	mItems.addItem(new TimeDetailItem(
	    			new TimesLot(placePk, desc, select, categoryDescription, hospitalName, departmentName)));
		}
		
		// The adapter is set again on each rebuild so the list shows the new rows.
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * One list row for a single time slot of the chosen day, holding its TimesLot.
	 */
	public class TimeDetailItem extends GenericListItem<TimesLot>
	{
		static final int LAYOUT = R.layout.item_4_clinic_time_detail;

		/**
		 * Caches the row's child views in the view tag so a reused view skips the findViewById
		 * lookups.
		 */
		class ViewHolder
		{
			View detailLayout;
			
			View typeLayout;
			View placeLayout;
			
			TextView typeView;	
			TextView addressView;
			
			TextView timeView;
			SwitchButtonView selectSbv;
			
			public ViewHolder(View v)
			{
				detailLayout = v.findViewById(R.id.detail_layout);
				
				typeLayout = v.findViewById(R.id.type_layout);
				placeLayout = v.findViewById(R.id.place_layout);
				
				typeView = (TextView) v.findViewById(R.id.type_tv);
				addressView = (TextView) v.findViewById(R.id.address_tv);
				
				timeView = (TextView) v.findViewById(R.id.time_tv);
				selectSbv = (SwitchButtonView) v.findViewById(R.id.select_switch_btn);
				
				v.setTag(this);
			}
		}
		
		public TimeDetailItem(TimesLot timesLot)
		{
			super(timesLot, LAYOUT, true);
		}
		
		@Override
		public boolean isInteractive() 
		{
			return true;
		}
		
		@Override
		public void prepareView(View view) 
		{
			super.prepareView(view);
			final TimesLot lot = getData();
			
			ViewHolder viewHolder = null;
			// A reused row view brings its holder in the tag; a new view gets one built and
			// tagged.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder)
				viewHolder = (ViewHolder) view.getTag();
			else
				viewHolder = new ViewHolder(view);
			
			viewHolder.timeView.setText(lot.getTimesLotDesc());
			// A slot with no hospital name shows the profile's default hospital.
			if (StringUtil.isNotBlank(lot.getHospitalName()))
				viewHolder.addressView.setText(lot.getHospitalName());
			else
				viewHolder.addressView.setText(DoctorProfile.getInstance().getHospital());
			// The type and place area is shown only for a selected slot, and its category text is
			// cut to 7 characters with an ellipsis.
			if (lot.isSelected())
			{
				viewHolder.detailLayout.setVisibility(View.VISIBLE);
				viewHolder.selectSbv.setCheckedOnlyChangeView(true);
				viewHolder.typeView.setText(StringUtil.maxLengthWithEllipsis(lot.getCategoryDesc(), 7));
			}
			else
			{
				viewHolder.detailLayout.setVisibility(View.GONE);
				viewHolder.selectSbv.setCheckedOnlyChangeView(false);
			}
			
			// 选择看诊类型
			viewHolder.typeLayout.setOnClickListener(v -> {
                Intent intent = new Intent(ClinicTimeDetailActivity.this, SelectClinicTypeActivity.class);
                intent.putExtra("timesLot_desc", getData().getTimesLotDesc());
                intent.putExtra("category_desc", getData().getCategoryDesc());
                startActivity(intent);
            });

			// 选择服务地点
			viewHolder.placeLayout.setOnClickListener(v -> {
                Intent intent = new Intent(ClinicTimeDetailActivity.this, SelectServicePlaceActivity.class);
                intent.putExtra("timesLot_desc", getData().getTimesLotDesc());
                intent.putExtra("category_desc", getData().getCategoryDesc());
                intent.putExtra("arg_place_pk", lot.getPk());
                startActivity(intent);
            });

			// 选择开关
			viewHolder.selectSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() 
			{	
				@Override
				public void onChange(SwitchButtonView sb, boolean state) 
				{
					// Logs an analytics event tagged with the slot description before the state
					// changes.
					Map<String, String> exDurationMap = new HashMap<>();
					exDurationMap.put("timeslot", getData().getTimesLotDesc());
					MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Time_Slot_Clicked", exDurationMap);
					
					if (state)
						lot.setSelected(true);
					else
						lot.setSelected(false);
					// Redraws the rows to show or hide the detail area, then saves at once so the
					// profile map matches the switches.
					mAdapter.notifyDataSetChanged();
					updateClinicList(false);
				}
			});
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.left:
			// Saves this day's slots and closes the screen; onDestroy then saves the same rows
			// again.
			updateClinicList(true);
			break;
		default:
			break;
		}
	}
	
	private void getDoctorServicePlaces()
	{
		// Asks for the doctor's appointment service places and keeps only each place's pk.
		KKHVolleyClient.newConnection(String.format("doctors/%d/services/appointment/places/", DoctorProfile.getPK()))
		.doGet(new KKHIOAgent()
		{
			@Override
			public void success(JSONObject json) 
			{
				// A response without an "objects" array leaves mPlacePks empty and does not
				// redraw.
				JSONArray array = json.optJSONArray("objects");
				mPlacePks.clear(); // 清除原来的
				if (array != null)
				{
					ServicePlace servicePlace = null;
					for (int i = 0; i < array.length(); i++)
					{
						servicePlace = new ServicePlace(array.optJSONObject(i));
						mPlacePks.add(servicePlace.getPk());
					}
					// Refreshes whenever the list is returned. With an empty array, every slot
					// falls back to the default hospital.
					refreshUI(true);
				}
			}
		});
	}
	
	/**
	 * Rebuilds this weekday's list in the profile map from the selected rows only, so turning a
	 * slot off removes it from the map.
	 */
	private void updateClinicList(boolean isPopBackStack)
	{
		List<ClinicTime> clinicTimes = new ArrayList<ClinicTime>();
		for (int i = 0; i < mItems.count(); i++) 
		{
			GenericListItem item = mItems.getItem(i);
			TimesLot timesLot = (TimesLot) item.getData();
			if (timesLot.isSelected())
			{
				ClinicTime clinicTime = new ClinicTime();
				clinicTime.setTimesLotDesc(timesLot.getTimesLotDesc());
				// The slot's code is found from its readable desc.
				clinicTime.setTimesLot(ClinicTime.getTimesLotCode(timesLot.getTimesLotDesc()));
				// 若category_desc为“自定义”类型的文字，则不设置category
				if (-1 == ClinicTime.getCategoryPosition(timesLot.getCategoryDesc()))
				{
					// 自定义内容显示在detail里
					clinicTime.setDetail(timesLot.getCategoryDesc());
					clinicTime.setCategoryDesc(timesLot.getCategoryDesc());
				}
				else
				{
					// category为数字代码
					clinicTime.setCategory(ClinicTime.getCategoryCode(timesLot.getCategoryDesc()));
					clinicTime.setCategoryDesc(timesLot.getCategoryDesc());
					// 非自定义类型，detail置空
					clinicTime.setDetail("");
				}
				clinicTime.setWeekdayDesc(weekdaysDesc[position]);
				clinicTime.setWeekday(ResUtil.getStringArray(R.array.weekdays)[position]);
				// 若医院名字为空，则使用默认的
				String hospitalName = (StringUtil.isNotBlank(timesLot.getHospitalName())) ? timesLot.getHospitalName() : DoctorProfile.getInstance().getHospital();
				clinicTime.setHospitalName(hospitalName);
				clinicTime.setDepartmentName(timesLot.getDepartmentName());
				clinicTime.setPlacePk(timesLot.getPk());
				clinicTimes.add(clinicTime);
			}
		}
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		// The whole day's list is replaced, so anything set for slots left off is dropped.
		doctorProfile.getClinicTimeMap().put(ResUtil.getStringArray(R.array.weekdays)[position], clinicTimes);
		// 点击返回时关闭界面
		if (isPopBackStack)
			finish();
	}
	
	private void getDoctorProfile()
	{
		// Loads the full doctor record, handing the fragment manager and the LoadingDialog class
		// to the request agent, then fills the singleton and draws the rows.
		KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
		.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class)
		{
			@Override
			public void success(JSONObject json) 
			{
				DoctorProfile doctor = DoctorProfile.getInstance();
				doctor.set(json);
				refreshUI(false);
			}
		});
	}

	/**
	 * Swaps in the edited TimesLot for its slot, saves the day, then rebuilds the rows from the
	 * saved map.
	 */
	public void onEvent(UpdateTimesLotEvent event) 
	{
		mItems.getItem(ClinicTime.getTimesLotPosition(event.mTimesLot.getTimesLotDesc())).setData(event.mTimesLot);
		updateClinicList(false);
		refreshUI(false);
    }
	
	/**
	 * A deleted place can still be named by slots, so the place list is fetched again; its
	 * response then resets those slots.
	 */
	public void onEvent(DeleteServicePlaceEvent event)
	{
		getDoctorServicePlaces(); //　需要重新获取服务地点
	}
}
