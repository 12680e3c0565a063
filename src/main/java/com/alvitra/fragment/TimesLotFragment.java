/*
 * Lets a doctor choose, for one weekday picked by the "position" argument, which time slots they
 * hold clinic in and what category each slot has, by editing the clinic-time map of the shared
 * DoctorProfile instance. bindData fills the list from that profile, or fetches the profile over
 * HTTP first if no name is loaded yet, and refreshUI then builds one row per slot description.
 * Tapping a row toggles it and writes the selection back through updateClinicList. Tapping a row's
 * category opens TimesLotDetailActivity, and a later UpdateTimesLotEvent replaces that row, writes
 * back and rebuilds the list. The back button and onDestroy also write back, and the back button
 * then pops this fragment.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.TimesLotDetailActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateTimesLotEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.TimesLot;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TimesLotFragment extends BaseListFragment {
	/**
	 * Index into weekdaysDesc and the weekdays resource array, read from the "position" argument
	 * in onCreate, so that argument must be set before the fragment is created.
	 */
	int position;
	String[] clinicArray;
	Map<String, Integer> clinicMap = new HashMap<String, Integer>();
	String[] weekdaysDesc = ResUtil.getStringArray(R.array.weekdaysDesc);
	String[] timesLotsDesc = ResUtil.getStringArray(R.array.timesLotsDesc);
	String[] categorys = ResUtil.getStringArray(R.array.categorys);
	/**
	 * After refreshUI, holds one item per entry of timesLotsDesc in the same order; onEvent
	 * depends on that order to find a row by its slot position.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	ImageView mLeftView;

	public TimesLotFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_timeslot, null);
		// The left view is part of the activity's layout, not this fragment's, so it is looked up
		// through getActivity(); its click listener is attached later, in onActivityCreated.
		mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateClinicList(true);
			}

		});
		clinicArray = getResources().getStringArray(R.array.clinic_array);
		for (int i = 0; i < clinicArray.length; i++) {
			clinicMap.put(clinicArray[i], i);
		}
		bindData();
	}

	/**
	 * A non-null profile name is taken to mean the profile is already loaded, so the list is built
	 * at once; otherwise the list waits for the network fetch.
	 */
	private void bindData() {
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		if (doctorProfile.getName() != null) {
			refreshUI();
		} else {
			getDoctorProfile();
		}
	}

	private void refreshUI() {
		if (getActivity() != null) {
			getActivity().setTitle(weekdaysDesc[position]);
		}
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		// The profile's map is keyed by the weekday code from the weekdays array, not by the
		// display text in weekdaysDesc.
		List<ClinicTime> clinicTimes = doctorProfile.getClinicTimeMap().get(ResUtil.getStringArray(R.array.weekdays)[position]);
		mItems.clear();
		// Each slot starts unselected with categorys[1]; the first ClinicTime with a matching
		// description overrides it. A non-blank detail wins over the category description, and a
		// non-blank slot code marks the row selected. For example, a match with blank detail,
		// category description "A" and a slot code gives a selected row showing "A".
		for (String iter : timesLotsDesc) {
			String category = categorys[1];
			boolean isSelect = false;
			for (ClinicTime clinicTime : clinicTimes) {
				if (iter.equals(clinicTime.getTimesLotDesc())) {
					if (StringUtil.isNotBlank(clinicTime.getDetail())) {
						category = clinicTime.getDetail();
					} else if (StringUtil.isNotBlank(clinicTime.getCategoryDesc())) {
						category = clinicTime.getCategoryDesc();
					}
					if (StringUtil.isNotBlank(clinicTime.getTimesLot())) {
						isSelect = true;
					}
					break;
				}
			}
			mItems.addItem(new TimesLotItem(new TimesLot(iter, isSelect, category)));
		}
		setListAdapter(mAdapter);
	}

	/**
	 * Rebuilds the weekday's list from the selected rows only and replaces the map entry, so a
	 * deselected slot is dropped from the profile.
	 */
	private void updateClinicList(boolean isPopBackStack) {
		List<ClinicTime> clinicTimes = new ArrayList<ClinicTime>();
		for (int i = 0; i < mItems.count(); i++) {
			TimesLot timesLot = (TimesLot)mItems.getItem(i).getData();
			if (timesLot.isSelected()) {
				ClinicTime clinicTime = new ClinicTime();
				clinicTime.setTimesLotDesc(timesLot.getTimesLotDesc());
				clinicTime.setTimesLot(ClinicTime.getTimesLotCode(timesLot.getTimesLotDesc()));
				// A category text that getCategoryPosition does not recognise (-1) is stored as
				// free-text detail; a known one stores its code and description and clears the
				// detail.
				if (-1 == ClinicTime.getCategoryPosition(timesLot.getCategoryDesc())) {
					clinicTime.setDetail(timesLot.getCategoryDesc());
				} else {
					clinicTime.setCategory(ClinicTime.getCategoryCode(timesLot.getCategoryDesc()));
					clinicTime.setCategoryDesc(timesLot.getCategoryDesc());
					clinicTime.setDetail("");
				}
				clinicTime.setWeekdayDesc(weekdaysDesc[position]);
				clinicTime.setWeekday(ResUtil.getStringArray(R.array.weekdays)[position]);
				clinicTimes.add(clinicTime);
			}
		}
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		doctorProfile.getClinicTimeMap().put(ResUtil.getStringArray(R.array.weekdays)[position], clinicTimes);
		// Only the back-button listener passes true; row taps, events and onDestroy just save.
		if (isPopBackStack) {
			MyHandlerManager.fragmentPopBackStack(myHandler);
		}
	}

	public class TimesLotItem extends GenericListItem<TimesLot> {
		static final int LAYOUT = R.layout.times_lot_cell;

		public TimesLotItem(TimesLot timesLot) {
			super(timesLot, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			View outLayout = view.findViewById(R.id.out_layout);
			TextView timesLot = (TextView) view.findViewById(R.id.timesLot);
			ImageView tickOptions = (ImageView) view.findViewById(R.id.tick_options);
			View dividing_line = view.findViewById(R.id.dividing_line);
			TextView category = (TextView) view.findViewById(R.id.category);
			timesLot.setText(getData().getTimesLotDesc());
			String categoryDesc = getData().getCategoryDesc();
			// A category longer than seven characters is cut to its first seven plus "..."; a
			// ten-character text shows seven characters and the dots, and a seven-character text
			// is left as it is.
			if (categoryDesc.length() > 7) {
				categoryDesc = String.format("%s...", categoryDesc.substring(0, 7));
			}
			category.setText(categoryDesc);
			// Unselected rows hide the tick, the divider and the category, so a category can only
			// be tapped on a selected slot.
			if (getData().isSelected()) {
				timesLot.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
				tickOptions.setVisibility(View.VISIBLE);
				dividing_line.setVisibility(View.VISIBLE);
				category.setVisibility(View.VISIBLE);
			} else {
				timesLot.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				tickOptions.setVisibility(View.GONE);
				dividing_line.setVisibility(View.GONE);
				category.setVisibility(View.GONE);
			}
			category.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Category_Clicked");
					Intent intent = new Intent(getActivity(), TimesLotDetailActivity.class);
					intent.putExtra("timesLot_desc", getData().getTimesLotDesc());
					intent.putExtra("category_desc", getData().getCategoryDesc());
					startActivity(intent);
				}
			});
			outLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("timeslot", getData().getTimesLotDesc());
					MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Time_Slot_Clicked", params);
					if (getData().isSelected()) {
						getData().setSelected(false);
					} else {
						getData().setSelected(true);
					}
					// The adapter is refreshed so the row redraws with its new state, and the
					// change is then saved to the profile without leaving the screen.
					mAdapter.notifyDataSetChanged();
					updateClinicList(false);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saving here keeps the selection even when the fragment goes away without the back
		// button.
		updateClinicList(false);
	}

	/**
	 * On success the fetched JSON fills the shared profile, and the list is then built from it.
	 */
	private void getDoctorProfile() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/", DoctorProfile.getPK())
				).doGet(
				new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						DoctorProfile doctor = DoctorProfile.getInstance();
						doctor.set(json);
						refreshUI();
					}
        });
	}

	public void onEvent(UpdateTimesLotEvent event) {
		// The row is found by the slot's position and its data is replaced; the change is written
		// back to the profile before refreshUI rebuilds the rows from that same map.
		mItems.getItem(ClinicTime.getTimesLotPosition(event.mTimesLot.getTimesLotDesc())).setData(event.mTimesLot);
		updateClinicList(false);
		refreshUI();
	}
}
