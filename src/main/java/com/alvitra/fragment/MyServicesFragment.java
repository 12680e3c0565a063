/*
 * Lists the doctor's services from the server and opens a dedicated settings fragment for the
 * tapped service. getServices loads the service list first. If the shared DoctorProfile has no
 * name yet, getDoctorProfile fills it before bindData runs, because the phone row reads its fee
 * from that profile. A nonzero TASK_ID argument shows an animated hint until the first row tap,
 * and the tap forwards that id to the next fragment.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyServicesFragment extends BaseListFragment {

	/**
	 * Holds the row models that mAdapter renders. bindData clears and refills it on every load.
	 */
	ComplexListItemCollection<GenericListItem> mItems = 
			new ComplexListItemCollection<GenericListItem>();

	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	Services services;
	/**
	 * Task id from the arguments, where 0 means none. It is forwarded once and then reset to 0
	 * after a tap.
	 */
	int mTaskId;
	ImageView mImageView_Myservice;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Absent arguments default to 0, so the hint image stays hidden.
		mTaskId = getArguments().getInt("TASK_ID", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_services, null);
		mImageView_Myservice = (ImageView) v.findViewById(R.id.imageView_Myservice);
		ThemeUtil.applyTheme(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The service list is requested on every activity creation, including on return from the
		// back stack, so the rows reflect the server's current state.
		getListView().setDividerHeight(1);	
		getServices();
		if (mTaskId != 0) {
			mImageView_Myservice.setVisibility(View.VISIBLE);
			((AnimationDrawable)mImageView_Myservice.getDrawable()).start();
		}
	}

	private void initActionBar() {
		Activity activity = getActivity();
		activity.setTitle(R.string.my_services);
		TextView mLeftView = (TextView) activity.findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}
	
	void getServices() {
		KKHHttpClient.newConnection(
				String.format("doctors/%d/services/",
						DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				// The failure callback is empty, so a failed request leaves the list without rows
				// and shows no message here.
				services =  new Services(json);
				DoctorProfile dpf = DoctorProfile.getInstance();
				if (dpf.getName() == null) {
					getDoctorProfile();
				} else {
					bindData();
				}
				
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mImageView_Myservice.setVisibility(View.GONE);
		Fragment newFragment;
		Bundle args = new Bundle();
		args.putInt("TASK_ID", mTaskId);
		// Row data is the map built in bindData, so its "code", "enable" and other keys come from
		// there.
		Map<String, Object> map = (Map<String, Object>) mItems.getItem(position).getData();
		// Each known code opens its own fragment with "code" and "is_checked" (the service's
		// enable flag). APT also passes "condition", "fee" and "message_template" and uses a tag.
		// Any other code navigates nowhere, but the hint is still hidden and the task id is still
		// cleared.
		if ("DRG".equals(map.get("code"))) {
			FlurryAgent.logEvent("Services_Drug_Clicked");
			newFragment = new PrescribeServiceFragment();
			args.putString("code", map.get("code").toString());
			args.putBoolean("is_checked", Boolean.valueOf(map.get("enable").toString()));
			newFragment.setArguments(args);
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, newFragment)
			.addToBackStack(null)
			.commit();
		} else if ("MSG".equals(map.get("code"))) {
			FlurryAgent.logEvent("Services_Chat_Clicked");
			newFragment = new MessageServiceFragment();
			args.putString("code", map.get("code").toString());
			args.putBoolean("is_checked", Boolean.valueOf(map.get("enable").toString()));
			newFragment.setArguments(args);
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, newFragment)
			.addToBackStack(null)
			.commit();
			
		} else if ("PHN".equals(map.get("code"))){
			FlurryAgent.logEvent("Services_Call_Clicked");
			newFragment = new CallServicesFragment();
			args.putString("code", map.get("code").toString());
			args.putBoolean("is_checked", Boolean.valueOf(map.get("enable").toString()));
			newFragment.setArguments(args);
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, newFragment)
			.addToBackStack(null)
			.commit();
		} else if ("APT".equals(map.get("code"))) {
			FlurryAgent.logEvent("Services_Appointment_Clicked");
			newFragment = new AppointServiceFragment();
			args.putString("condition", map.get("condition").toString());
			args.putString("code", map.get("code").toString());
			args.putBoolean("is_checked", Boolean.valueOf(map.get("enable").toString()));
			args.putInt("fee", Integer.valueOf(map.get("fee").toString()));
			args.putString("message_template", map.get("message_template").toString());
			newFragment.setArguments(args);
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.main, newFragment, "APPOINT_SERVICE_FRAGMENT")
			.addToBackStack(null)
			.commit();
		}
		// Clearing the id means only the first tap carries the task forward, and later taps pass
		// TASK_ID 0.
		mTaskId = 0;
	}
	
	void bindData() {
		mItems.clear();
		List<Services> serviceList = services.getList();
		for (Services service : serviceList) {
			Map<String, Object> data = new HashMap<String, Object>();
			// The description defaults to "免费" (free) when the service is enabled and "关闭" (off)
			// when it is not. PHN and APT then override it.
			data.put("hasAction", true);
			data.put("hasNew", false);
			data.put("text", service.getCodeDesc());
			data.put("code", service.getCode());
			data.put("enable", service.ismEnable());
			data.put("condition", service.getCondition());
			data.put("message_template", service.getMessageTemplate());
			// A service without an icon of its own (VDO, TSF, the doctor's own) shows none.
			data.put("iconId", 0);
			// For PHN, an enabled service shows the doctor's fee per time unit instead. For
			// example, a fee of 10 with unit 5 gives "10元/5分钟".
			if (service.ismEnable()) {
				data.put("desc", "免费");
			} else {
				data.put("desc", "关闭");
			}
			if ("DRG".equals(service.getCode())) {
				data.put("iconId", R.drawable.service_pharm);
			} else if ("MSG".equals(service.getCode())){
				data.put("iconId", R.drawable.service_msg);
			} else if ("PHN".equals(service.getCode())){
				data.put("iconId", R.drawable.service_call);
				DoctorProfile docprofile = DoctorProfile.getInstance();
				if (service.ismEnable()) {
					data.put("desc", String.format("%s元/%s分钟", docprofile.getPhoneFee(),
							docprofile.getPhoneFeeUnit()));
				} else {
					data.put("desc", "关闭");
				}				
			} else if ("APT".equals(service.getCode())) {
				data.put("iconId", R.drawable.service_appt);
				// For APT, an enabled service with a nonzero fee, such as 50, shows "50元". With a
				// fee of 0 it keeps "免费".
				data.put("fee", service.getFee());
				if (service.ismEnable()) {
					if (service.getFee() != 0)
					data.put("desc", service.getFee()+"元");
				}
				
			}
			mItems.addItem(new MyProfileFragment.ListItem(data));
		}
		// The adapter is set after the rows are filled, so the list displays the freshly built
		// items.
		setListAdapter(mAdapter);
	}
	
	void getDoctorProfile() {
		KKHHttpClient.newConnection(
				String.format("doctors/%d/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
			@Override
			public void success(JSONObject json) {
				// This fills the shared profile before binding, so the PHN row can read the phone
				// fee and unit.
				DoctorProfile dpf = DoctorProfile.getInstance();
				dpf.set(json);
				bindData();
			}
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {}
		});
	}
	
}
