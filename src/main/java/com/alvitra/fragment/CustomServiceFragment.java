/*
 * Shows a doctor's custom services as a list and opens CustomServiceSettingFragment to add or edit
 * one. The first binding uses services parsed from the "SERVICES" argument string. Tapping the add
 * button or a row sets needRefresh, so the next onActivityCreated refetches from
 * doctors/{pk}/services/ instead. When the list is empty and no local ObjectTs marker of type
 * CUSTOM_SERVICE_TEMPLATE exists, bindData posts the template services, stores the marker, then
 * refetches, so bindData runs again with the server's result.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.CustomService;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomServiceFragment extends BaseListFragment {
	
	/**
	 * mAdapter wraps mItems, and bindData clears and refills mItems on every binding.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	View mAddCustomServiceView;
	View mTopDivider;
	Services services;
	JSONArray customServiceJSONArray;

	/**
	 * Set before navigating to the settings screen so that, when this fragment's view is rebuilt,
	 * onActivityCreated fetches fresh data rather than rebinding the argument data parsed in
	 * onCreate.
	 */
	boolean needRefresh;
	boolean isRefresh;

	/**
	 * Type key of the local ObjectTs record that marks the templates as already uploaded.
	 */
	final static String CUSTOM_SERVICE_TEMPLATE_TYPE = "CUSTOM_SERVICE_TEMPLATE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the argument is not valid JSON, the exception is only logged and services stays null,
		// so bindData binds an empty list.
		try {
			customServiceJSONArray = new JSONArray(getArguments().getString(
					"SERVICES"));
			if (customServiceJSONArray != null) {
				services = new Services(customServiceJSONArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_custom_service, null, false);
		mAddCustomServiceView = v.findViewById(R.id.add_custom_service_ll);
		mTopDivider = v.findViewById(R.id.top_divider);
		mAddCustomServiceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Add");
				needRefresh = true;
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new CustomServiceSettingFragment())
						.addToBackStack(null).commit();
			}
		});
		ThemeUtil.applyTheme(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		if (needRefresh) {
			getServices();
		} else {
			bindData();
		}
	}

	/**
	 * Replaces services with the server response and rebinds. It is called from onActivityCreated
	 * after navigation and after a template upload succeeds.
	 */
	private void getServices() {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/services/",
						DoctorProfile.getPK())).doGet(
				new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject obj) {
						services = new Services(obj);
						bindData();
					}
				});
	}

	private void bindData() {
		mItems.clear();
		if (services != null) {
			List<Services> customServiceList = services.getCustomServiceList();
			// With a non-null services but no custom entries, a blank marker type triggers
			// addServiceTemplate. Its success path ends in another bindData through getServices.
			if (!customServiceList.isEmpty()) {
				for (Services ss : customServiceList) {
					mItems.addItem(new CustomServiceItem(ss));
				}
			} else {
				// upload the default templates only once per local database
				if (StringUtil
						.isBlank(ObjectTsRepository.getObjectTsForType(
								CUSTOM_SERVICE_TEMPLATE_TYPE).getType())) {
					addServiceTemplate();
				}
			}
		}
		// The divider is hidden whenever nothing was bound, including when services is null.
		if (mItems.count() == 0) {
			mTopDivider.setVisibility(View.GONE);
		}
		// While isRefresh is false the adapter is set on the list; otherwise the existing adapter
		// is only notified that its items changed.
		if (!isRefresh) {
			setListAdapter(mAdapter);

		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each template becomes an object with name, fee, condition and enable set to false, so
	 * uploaded templates start disabled. An object whose put throws is left out of the array. On
	 * success the marker is stored before the refetch, so the following bindData does not upload
	 * again even if the server still returns no custom services.
	 */
	private void addServiceTemplate() {
		JSONArray jsonArray = new JSONArray();
		for (CustomService cs : CustomService.customServiceTemplate) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("name", cs.getName());
				jsonObject.put("enable", false);
				jsonObject.put("fee", cs.getPrice());
				jsonObject.put("condition", cs.getCondition());
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/services/",
								DoctorProfile.getPK()))
				.addParameter("services", jsonArray.toString())
				.doPost(
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
							@Override
							public void success(JSONObject obj) {
								insertIntoLocalDB();
								getServices();
							}
						});
	}

	/**
	 * Rechecks the marker so that a repeated success does not insert a second record.
	 */
	private void insertIntoLocalDB() {
		if (StringUtil
				.isBlank(ObjectTsRepository.getObjectTsForType(
						CUSTOM_SERVICE_TEMPLATE_TYPE).getType())) {
			ObjectTs objectTs = new ObjectTs();
			objectTs.setType(CUSTOM_SERVICE_TEMPLATE_TYPE);
			ObjectTsRepository.insertOrUpdate(objectTs);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		needRefresh = true;
		// The clicked Services is passed as a Parcelable under "SERVICES", unlike the JSON string
		// this fragment itself reads under that key.
		Services mService=(Services) mItems.getItem(position).getData();
		Map<String, String> custom_service_map = new HashMap<String, String>();
		custom_service_map.put("name",mService.getCustomServiceName());
		MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Clicked",custom_service_map);
		
		Fragment f = new CustomServiceSettingFragment(); 
		Bundle args = new Bundle();
		args.putParcelable("SERVICES", mService);
		f.setArguments(args);
		
		getFragmentManager().beginTransaction()
				.replace(R.id.main, f)
				.addToBackStack(null).commit();
	}

	
	/**
	 * Row for one custom service; isInteractive returns false.
	 */
	private static class CustomServiceItem extends GenericListItem<Services> {
		final static int LAYOUT = R.layout.custom_service_item;

		public CustomServiceItem(Services data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView serviceNameView = (TextView) view.findViewById(R.id.service_name_show);
			TextView servicePriceView = (TextView) view.findViewById(R.id.charge_for_service_show);
			serviceNameView.setText(getData().getCustomServiceName());
			// A disabled service shows the close string. An enabled one shows the free string when
			// the fee is 0; otherwise the fee, for example 30, is passed as the argument to the
			// price format string.
			if (getData().ismEnable()) {
				if (getData().getFee() == 0) {
					servicePriceView.setText(R.string.free);
				} else {
					servicePriceView.setText(String.format(
							ResUtil.getStringRes(R.string.price),
							getData().getFee()));
				}
			} else {
				servicePriceView.setText(R.string.close);
			}
		}
	}

	/**
	 * Sets the title, hides the right action-bar button and makes the left button call
	 * MyHandlerManager.finishActivityReturnResult with myHandler.
	 */
	private void initActionBar() {

		getActivity().setTitle(R.string.custom_service);
		View rightBtn = getActivity().findViewById(R.id.right);
		rightBtn.setVisibility(View.GONE);
		ImageView leftBtn = (ImageView) getActivity().findViewById(R.id.left);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyHandlerManager.finishActivityReturnResult(myHandler);
			}
		});
	}
}
