/*
 * Lists the doctor's clinic times with each slot's appointment quota and opens a quota editor for
 * the tapped slot. On each resume it either loads DoctorProfile from the server or rebuilds its
 * clinic time map from the cached list, then refills mItems from the shared profile. A button
 * opens ClinicTimeActivity to edit the times themselves, and the list is rebuilt when this
 * fragment resumes. The back arrow pops this fragment off the back stack.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ClinicTimeActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class AppointTimeFragment extends BaseListFragment {
	Button mEditClinicTimeBtn;
	/**
	 * mAdapter wraps this collection, so bindData changes it in place before setting the adapter.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.appoint_time_list, null);
		mEditClinicTimeBtn = (Button)view.findViewById(R.id.edit_clinic_time);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	 @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
       mEditClinicTimeBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MobclickAgent.onEvent(AppointTimeFragment.this.myHandler.activity, "Services_Appointment_Change_ClinicTime");
			Intent intent = new Intent(getActivity(), ClinicTimeActivity.class);
			// The "save" extra is passed as true to ClinicTimeActivity.
			intent.putExtra("save", true);
			startActivity(intent);
		}
	});
    }
	 
	 @Override
	public void onResume() {
		super.onResume();
		DoctorProfile doctorProfile = DoctorProfile.getInstance();
		 // A null name is treated as an unloaded profile, so the list is filled only after the GET
		 // returns.
		 if (null == doctorProfile.getName()){
			 getDoctorProfile();
		 }else{
			 ClinicTime clinicTime = new ClinicTime();
			 // Rebuilds the cached map from the current list on every resume, so the map follows
			 // edits made in ClinicTimeActivity.
			 doctorProfile.setClinicTimeMap(clinicTime.convertToMap(doctorProfile.getClinicTimeList()));
		     bindData();
		 }
	}

	private void bindData(){
    	// Clearing first keeps repeated resumes from adding each clinic time twice. The clinic
    	// time list is iterated directly, so it must not be null.
    	mItems.clear();
    	DoctorProfile doctorProfile = DoctorProfile.getInstance();
    	List<ClinicTime> clinicTimes = doctorProfile.getClinicTimeList();
		for (ClinicTime clinicTime :clinicTimes){
			mItems.addItem(new ListItem(clinicTime));
		}
        
        setListAdapter(mAdapter);
    }

    private void getDoctorProfile() {
		// The KKHIOAgent here is given the fragment manager and LoadingDialog.class.
		KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				DoctorProfile doctor = DoctorProfile.getInstance();
				doctor.set(json);
				bindData();
			}
		});
	}

	    private void initActionBar() {
	        getActivity().setTitle("加号时段");
	        ImageView mLeftView = (ImageView)getActivity().findViewById(R.id.left);
	        mLeftView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	           	  getFragmentManager().popBackStack();
	            }
	        });
	    }
	    
	    @Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	super.onListItemClick(l, v, position, id);
			MobclickAgent.onEvent(myHandler.activity, "Services_Appointment_Set");
			ClinicTime clinicTime = (ClinicTime)mItems.getItem(position).getData();
			Fragment fragment = new AppointQuotaFragment();
			Bundle args = new Bundle();
			// AppointQuotaFragment gets the slot's pk and current limit, for example pk 7 with
			// quota 999 for an unlimited slot.
			args.putLong("pk", clinicTime.getPk());
			args.putInt("quota", clinicTime.getAppointmentLimit());
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
	    }

	static class ListItem extends GenericListItem<ClinicTime> {
		/**
		 * Same layout as the one passed to the super constructor.
		 */
		static final int LINE_LAYOUT = R.layout.appoint_time_item;

		public ListItem(ClinicTime clinicTime) {
			super(clinicTime, R.layout.appoint_time_item, true);
		}
		@Override
		public boolean isInteractive() {
			return true;
		}
		@Override
		public void prepareView(View view){
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text);
			TextView countText = (TextView) view.findViewById(R.id.count);
			TextView hospitalView = (TextView) view.findViewById(R.id.hospital_tv);
			textView.setText(String.format("%s %s", getData().getWeekdayDesc(), getData().getTimesLotDesc()));
			hospitalView.setText(getData().getHospitalName());
			// A zero limit greys out both texts and marks the slot as not open. Any other value
			// shows the count, e.g. a limit of 5 becomes "5个名额".
			if (0 != getData().getAppointmentLimit()) {
				textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
				countText.setTextColor(ResUtil.getResources().getColor(R.color.text_primary));
				// 999 stands for an unlimited quota
				if (999 == getData().getAppointmentLimit()) {
					countText.setText("不限制");
				} else {
					countText.setText(String.format("%d个名额", getData().getAppointmentLimit()));
				}
			} else {
				textView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				countText.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				countText.setText("不开通");
			}
		}
	}
}
