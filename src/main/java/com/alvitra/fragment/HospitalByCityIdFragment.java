/*
 * Lets the user pick a hospital and then a department in three columns: a province list loaded
 * from "provinces/" when the fragment starts, a hospital list for the chosen province grouped
 * under section titles, and a department list grouped by category. Picking a province collapses
 * the department column and reloads hospitals. Picking a hospital shows the department column and
 * loads its departments. Picking a department posts an UpdateHospitalEvent with the chosen ids and
 * names, then pops this fragment. mCurrentRegionPK and mCurrentHospitalPK are read by the row
 * views to highlight the current choice.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.Department;
import com.alvitra.model.Hospital;
import com.alvitra.model.Region;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HospitalByCityIdFragment extends BaseFragment {
	ListView cityListView;
	ListView hospitalListView;
	ListView departmentListView;
	RelativeLayout mCanNotFindHospital;
	View mView;

	TextView mLeftView;
	TextView mTitleView;
	TextView mRightView;

	String cityName;
	String hospitalName;
	String departmentName;

	long hospitalId;
	long departmentId;
	/**
	 * Primary key of the selected region; CityNameItem compares each row against it to paint that
	 * row light_gray and the rest gray_ed. The first load sets it to the first region returned.
	 */
	long mCurrentRegionPK;
	/**
	 * Starts at 0 and is not reset when the province changes; it is passed into the Hospital
	 * parser and compared by HospitalNameItem to highlight the current hospital.
	 */
	long mCurrentHospitalPK;

	/**
	 * Each column has its own collection and adapter. Every successful response clears the
	 * collection, refills it and sets the adapter on its ListView again.
	 */
	ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mCityAdapter = new GenericListAdapter(mCityItems);

	ComplexListItemCollection<GenericListItem> mHospitalItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mHospitalAdapter = new GenericListAdapter(mHospitalItems);

	ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mDepartmentAdapter = new GenericListAdapter(
			mDepartmentItems);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_hospital, null);

		cityListView = (ListView) mView.findViewById(R.id.city_list);
		mLeftView = (TextView) mView.findViewById(R.id.left);
		mTitleView = (TextView) mView.findViewById(R.id.title);
		mRightView = (TextView) mView.findViewById(R.id.right);
		mCanNotFindHospital = (RelativeLayout) mView
				.findViewById(R.id.can_not_find_hospital);
		hospitalListView = (ListView) mView.findViewById(R.id.hospital_list);
		departmentListView = (ListView) mView
				.findViewById(R.id.department_list);

		ThemeUtil.applyTheme(mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The "can not find hospital" row puts HospitalAndDepartmentDraftFragment in R.id.main and
		// adds it to the back stack, so Back returns to this picker.
		mCanNotFindHospital.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("Register_Custom_Hospital_Click");
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_right,
								R.anim.slide_out_left, R.anim.slide_in_left,
								R.anim.slide_out_right)
						.replace(R.id.main,
								new HospitalAndDepartmentDraftFragment())
						.addToBackStack(null).commit();
			}
		});
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				FlurryAgent.logEvent("Register_Input_Province");
				hospitalListView
						.setBackgroundResource(R.color.light_gray);
				// Every city row is a CityNameItem, so casting its data to Region holds for any
				// index.
				Region currentItem = (Region) mCityItems.getItem(index)
						.getData();
				cityName = currentItem.getName();
				// Collapses the department column first, because departments of a hospital from
				// the previous province no longer apply.
				setLayoutParamsDefault();
				getHospitals(currentItem.getPk());
				mCurrentRegionPK = currentItem.getPk();
				// Redraws the city rows so the light_gray highlight follows the new
				// mCurrentRegionPK.
				mCityAdapter.notifyDataSetChanged();
			}

		});
		hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				FlurryAgent.logEvent("Register_Input_Hospital");
				hospitalListView
						.setBackgroundResource(R.color.gray_ed);
				// The hospital list also holds TitleNameItem section headers whose data is a
				// String; this check makes clicks on headers do nothing.
				if (mHospitalItems.getItem(index).getData() instanceof Hospital) {
					Hospital currentItem = (Hospital) mHospitalItems.getItem(
							index).getData();
					hospitalId = currentItem.getPk();
					hospitalName = currentItem.getName();
					setLayoutParams();
					getDepartments(hospitalId);
					mCurrentHospitalPK = hospitalId;
					mHospitalAdapter.notifyDataSetChanged();
				}
			}

		});
		departmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				FlurryAgent.logEvent("Register_Input_Department");
				// Category headers sit in the same list, so only rows carrying a Department react.
				if (mDepartmentItems.getItem(index).getData() instanceof Department) {
					Department currentItem = (Department) mDepartmentItems
							.getItem(index).getData();
					departmentId = currentItem.getPk();
					departmentName = currentItem.getName();
					// hospitalId and hospitalName come from the last hospital click. They are sent
					// together with the department under these four keys, and the fragment then
					// leaves the back stack.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("hospitalId", hospitalId);
					map.put("hospitalName", hospitalName);
					map.put("departmentId", departmentId);
					map.put("departmentName", departmentName);
					EventBus bus = EventBusManager.getInstance();
					bus.post(new UpdateHospitalEvent(map));
					getFragmentManager().popBackStack();
				}
			}

		});

		initData();
	}

	/**
	 * Cancel pops the fragment without posting any event.
	 */
	private void initActionBar() {
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setText(R.string.cancel);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		mTitleView.setText(R.string.select_hospital);
	}

	private void initData() {
		getProvincesAndHospitals();
	}

	/**
	 * Shows the department column and narrows the city column. The weight is parsed from a string
	 * resource with Float.valueOf, so that string must hold a number, and city_list must sit in a
	 * LinearLayout for the cast to succeed.
	 */
	private void setLayoutParams() {
		departmentListView.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cityListView
				.getLayoutParams();
		params.weight = Float
				.valueOf(ResUtil.getStringRes(R.string.weight_city_modify));
		cityListView.setLayoutParams(params);
	}

	/**
	 * Runs only while the department column is not GONE, so repeated province clicks after the
	 * first do not reapply the default weight.
	 */
	private void setLayoutParamsDefault() {
		if (departmentListView.getVisibility() != View.GONE) {
			departmentListView.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cityListView
					.getLayoutParams();
			params.weight = Float
					.valueOf(ResUtil.getStringRes(R.string.weight_city_default));
			cityListView.setLayoutParams(params);
		}
	}

	/**
	 * On success, fills the city column and selects the first region, loading its hospitals so the
	 * middle column is not blank. An empty list selects nothing and leaves the hospital column
	 * untouched. Failures are ignored, so the columns keep their previous contents.
	 */
	private void getProvincesAndHospitals() {
		KKHHttpClient.newConnection("provinces/").doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject jsonObject) {
				Region regions = new Region(jsonObject, false);
				mCityItems.clear();
				for (Region item : regions.getList()) {
					mCityItems.addItem(new CityNameItem(item));
				}
				if (!regions.getList().isEmpty()) {
					cityName = regions.getList().get(0).getName();
					mCurrentRegionPK = regions.getList().get(0).getPk();
					getHospitals(regions.getList().get(0).getPk());
				}
				cityListView.setAdapter(mCityAdapter);
			}

			@Override
			public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
			}
		});
	}

	/**
	 * Requests "hospitalsforpatient/" with the province pk as the "province" parameter, passing
	 * LoadingDialog to the agent. Sections are walked in getSectionList order, and a section with
	 * a null or empty list gets no header. For example, sections A and B where B has no hospitals
	 * yield header A followed by A's hospitals only.
	 */
	private void getHospitals(long provincePk) {
		KKHHttpClient
				.newConnection("hospitalsforpatient/")
				.addParameter("province", provincePk)
				.doGet(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject jsonObject) {
						Hospital hospitals = new Hospital(jsonObject, mCurrentHospitalPK);
						mHospitalItems.clear();
						for (String key : hospitals.getSectionList()) {
							List<Hospital> hList = hospitals.getList().get(key);
							if (hList != null && !hList.isEmpty()) {
								mHospitalItems.addItem(new TitleNameItem(key));
								for (Hospital item : hList) {
									mHospitalItems.addItem(new HospitalNameItem(
											item));
								}
							}
						}
						hospitalListView.setAdapter(mHospitalAdapter);
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}

	/**
	 * The id is formatted into the path, so hospital 42 requests
	 * "hospitals/42/departmentsincategory/". Unlike hospital sections, every category gets a
	 * header before its departments.
	 */
	private void getDepartments(long hospitalId) {
		KKHHttpClient
				.newConnection(
						String.format("hospitals/%s/departmentsincategory/",
								hospitalId))
				.doGet(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject jsonObject) {
						Department departments = new Department(jsonObject);
						mDepartmentItems.clear();
						for (String category : departments.getCategoriesList()) {
							mDepartmentItems.addItem(new TitleNameItem(category));
							List<Department> dList = departments.getList().get(
									category);
							for (Department item : dList) {
								mDepartmentItems
										.addItem(new DepartmentNameItem(item));
							}
						}
						departmentListView.setAdapter(mDepartmentAdapter);
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}

	/**
	 * Province row. The selected region is drawn light_gray, which is the same color the hospital
	 * column is given on a province click.
	 */
	class CityNameItem extends GenericListItem<Region> {

		static final int LAYOUT = R.layout.frag_list_left_item;

		public CityNameItem(Region data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			View layoutView = view.findViewById(R.id.layout);
			TextView textView = (TextView) view.findViewById(R.id.item);

			textView.setText(getData().getName());
			if (mCurrentRegionPK == getData().getPk()) {
				layoutView.setBackgroundColor(ResUtil.getResources()
						.getColor(R.color.light_gray));
			} else {
				layoutView.setBackgroundColor(ResUtil.getResources()
						.getColor(R.color.gray_ed));
			}
		}
	}

	/**
	 * Header row for a hospital section key or a department category; its data is a plain String,
	 * which the click handlers skip.
	 */
	class TitleNameItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.group_list_item_tag;

		public TitleNameItem(String data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.item);
			textView.setText(getData());
		}
	}

	/**
	 * Hospital row, highlighted when its pk equals mCurrentHospitalPK.
	 */
	class HospitalNameItem extends GenericListItem<Hospital> {

		static final int LAYOUT = R.layout.group_list_item;

		public HospitalNameItem(Hospital data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			View layoutView = view.findViewById(R.id.layout);
			TextView textView = (TextView) view.findViewById(R.id.item);
			textView.setText(getData().getName());
			if (mCurrentHospitalPK == getData().getPk()) {
				layoutView.setBackgroundColor(ResUtil.getResources()
						.getColor(R.color.light_gray));
			} else {
				layoutView.setBackgroundColor(ResUtil.getResources()
						.getColor(R.color.gray_ed));
			}
		}

	}

	/**
	 * Department row with no highlight, because choosing a department closes the picker.
	 */
	class DepartmentNameItem extends GenericListItem<Department> {

		static final int LAYOUT = R.layout.group_list_item;

		public DepartmentNameItem(Department data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.item);
			textView.setText(getData().getName());
		}

	}
}
