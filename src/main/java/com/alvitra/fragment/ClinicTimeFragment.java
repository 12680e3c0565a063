/*
 * Shows the doctor's weekly clinic schedule as one list row per weekday, and each row lists that
 * day's time slots from the shared DoctorProfile singleton. On start it draws the rows at once if
 * the profile already has a name; otherwise it fetches the profile first and draws them in the
 * success callback. Tapping a row opens TimesLotFragment for that weekday. Leaving through the
 * back button or an UpdateClinicTimeEvent either posts the whole clinic-time map to the server and
 * then pops, or just pops, depending on the "save" argument.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateClinicTimeEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClinicTimeFragment extends BaseListFragment {
	public static final String CLINIC_TIME_FRAGMENT = "CLINIC_TIME_FRAGMENT";

	/**
	 * refreshUI rebuilds the rows, and the adapter wraps this same collection, so clearing and
	 * refilling it is what changes the list.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	/**
	 * True when the caller passed "save" as true; it decides whether leaving this screen uploads
	 * the schedule first.
	 */
	boolean mIsBackSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments Bundle the call throws, the catch swallows it, and mIsBackSave keeps
		// its default false.
		try{
			mIsBackSave = getArguments().getBoolean("save");
		}catch (Exception e){

		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_clinic_time, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}

	private void initActionBar() {
		getActivity().setTitle("出诊时间");

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// This is the same choice onEvent makes: with saving on, the pop happens only
				// after the upload request finishes.
				if(mIsBackSave){
					postUpdateInfo();
				}else{
					getFragmentManager().popBackStack();
				}

            }
        });
        View mRightView = getActivity().findViewById(R.id.right);
        mRightView.setVisibility(View.INVISIBLE);
	}
	
	private void bindData() {
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		// A non-null name is taken as the sign that the profile singleton is already loaded.
		if (doctorProfile.getName() != null) {
			refreshUI();
		} else {
			getDoctorProfile();
		}
	}
	
	private void postUpdateInfo() {
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		ClinicTime clinicTime = new ClinicTime();
		
		// Sends the profile's whole clinic-time map, converted by ClinicTime into the ct_list
		// form. Both callbacks pop back, so the screen closes whether the upload succeeds or
		// fails, and only success replaces the profile with the server's copy.
		KKHVolleyClient.newConnection(String.format("doctors/%d/updateinfo/", DoctorProfile.getPK()))
						.addParameter("ct_list", clinicTime.convertPostList(doctorProfile.getClinicTimeMap()))
						.doPost(new KKHIOAgent() {
							@Override
							public void success(JSONObject json) {
								DoctorProfile doctorProfile = DoctorProfile.getInstance();
								doctorProfile.set(json);
								MyHandlerManager.fragmentPopBackStack(myHandler);
							}

							@Override
							public void failure(boolean isTimeout,
												int errorCode, String errorMsgToUser,
												JSONObject jsonObject) {
								super.failure(isTimeout, errorCode, errorMsgToUser,
										jsonObject);
								MyHandlerManager.fragmentPopBackStack(myHandler);
							}
						});
	}

	private void refreshUI() {
		// Cleared first so a second call does not append a second set of weekday rows.
		mItems.clear();
		for (String weekDay : ResUtil.getStringArray(R.array.weekdays)) {
			mItems.addItem(new ClinicTimeItem(weekDay));
		}
		setListAdapter(mAdapter);
	}
	
	private void getDoctorProfile() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
						.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
							@Override
							public void success(JSONObject json) {
								DoctorProfile doctor = DoctorProfile.getInstance();
								doctor.set(json);
								refreshUI();
							}
						});
	}
	
	public class ClinicTimeItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.clinic_time_cell;
		
		public ClinicTimeItem(String data) {
			super(data, R.layout.clinic_time_cell, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView mWeekDay = (TextView) view.findViewById(R.id.weekday_show);
			LinearLayout mDetailLayout = (LinearLayout) view.findViewById(R.id.detail_ll);
			
			DoctorProfile profile = DoctorProfile.getInstance();
			ClinicTime clinicTime = new ClinicTime();
			// getData() is the weekday string from the resource array. It is both the source of
			// the row label and the key into the clinic-time map, so the map must hold a list,
			// possibly empty, for every such string.
			mWeekDay.setText(clinicTime.getWeekdayDesc(getData()));
			List<ClinicTime> clinicTimeList = profile.getClinicTimeMap().get(getData());
			// Row views can be reused, so the old slot lines are dropped before this day's are
			// added.
			mDetailLayout.removeAllViews();
			if (!clinicTimeList.isEmpty()) {
				for (ClinicTime cl : clinicTimeList) {
					TextView detailView = new TextView(getActivity());
					detailView.setTextSize(16);
					detailView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
					String categoryDesc = cl.getDetail();
					// A blank free-text detail falls back to the category description.
					if(StringUtil.isBlank(categoryDesc)){
						categoryDesc = cl.getCategoryDesc();
					}
					// Text longer than 10 characters becomes its first 7 plus "...", so at most 10
					// characters are shown; a 12-character detail shows as 7 characters and three
					// dots.
					if(categoryDesc.length()>10){
						categoryDesc = String.format("%s...", categoryDesc.substring(0, 7));
					}

					detailView.setText(cl.getTimesLotDesc() + " | " + categoryDesc);
					mDetailLayout.addView(detailView);
				}
			} else {
				// Days with no slots get a gray label instead of slot lines.
				mWeekDay.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Map<String, String> params = new HashMap<String, String>();
		// Analytics numbers weekdays from 1, so row 0 is sent as "1".
		params.put("week", "" + (position+1));
		MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Week_Clicked", params);

		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
		Fragment fragment = new TimesLotFragment();
		Bundle args = new Bundle();
		// TimesLotFragment receives the 0-based row index, which follows the order of the weekdays
		// array.
		args.putInt("position", position);
		fragment.setArguments(args);

		// The transaction goes on the back stack, so returning from the slot screen comes back
		// here.
		getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                .addToBackStack(null).commit();

	}

	public void onEvent(UpdateClinicTimeEvent event) {
		// Handles the update event the same way as the back button.
		if(mIsBackSave){
			postUpdateInfo();
		}else{
			MyHandlerManager.fragmentPopBackStack(myHandler);
		}

	}
}
