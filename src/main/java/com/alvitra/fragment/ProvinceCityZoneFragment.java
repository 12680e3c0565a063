/*
 * Walks the user through choosing a province, then a city, then an area, from names read out of
 * the local "countries.db" through AddressUtil. Only one of the three lists is visible at a time.
 * Picking a province loads its cities, picking a city loads its areas, and picking an area posts a
 * RegionModifiedEvent with the three names joined, then pops the back stack. The province and city
 * header views show the current choices and step the user back when tapped. The selected names and
 * the parallel provinceData/cityData lists are shared across the click handlers. For each pick,
 * the clicked position looks up a name-to-id map, and that id drives the next database query.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.utility.AddressUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProvinceCityZoneFragment extends BaseFragment {
	TextView mAddressPCZ;
	ListView mProvinceListView;
	ListView mCityListView;
	ListView mZoneListView;
	TextView mProvinceText;
	TextView mCityText;
	View mProvinceView;
	View mCityView;
	/**
	 * Province names for display; provinceData below holds, at the same index, a map from that
	 * name to its id.
	 */
	List<String> provinceList;
	List<String> cityList;
	/**
	 * Parallel to provinceList and cityList: entry i maps the name at index i to the id used to
	 * query the next level.
	 */
	List<Map<String, Integer>> provinceData;
	List<Map<String, Integer>> cityData;
	ComplexListItemCollection<GenericListItem> mProvinceItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mProvinceAdapter;
	ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mCityAdapter;
	ComplexListItemCollection<GenericListItem> mZoneItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mZoneAdapter;

	/**
	 * Start empty so the blank checks in the area click handler fail until all three levels have
	 * been chosen.
	 */
	String selectedProvince = "";
	String selectedCity = "";
	String selectedArea = "";

	/**
	 * The adapters are bound to their item collections once here; the read methods only refill the
	 * collections and reattach the adapters.
	 */
	public ProvinceCityZoneFragment() {
		super();
		mProvinceAdapter = new GenericListAdapter(mProvinceItems);
		mCityAdapter = new GenericListAdapter(mCityItems);
		mZoneAdapter = new GenericListAdapter(mZoneItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_p_c_z, null);
		initActionBar();
		mProvinceListView = (ListView) view.findViewById(R.id.province_listview);
		mCityListView = (ListView) view.findViewById(R.id.city_listviw);
		mZoneListView = (ListView) view.findViewById(R.id.zone_listview);
		mProvinceText = (TextView) view.findViewById(R.id.province);
		mCityText = (TextView) view.findViewById(R.id.city);
		mProvinceView = view.findViewById(R.id.province_view);
		mCityView = view.findViewById(R.id.city_view);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initial state: only the province list is shown, with no header rows.
		mCityListView.setVisibility(View.GONE);
		mZoneListView.setVisibility(View.GONE);
		mProvinceView.setVisibility(View.GONE);
		mCityView.setVisibility(View.GONE);
		mProvinceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						getActivity().setTitle(R.string.select_city);
						// Each item's data is its display name; the position is passed on to
						// initialCity to find the matching id.
						selectedProvince = (String) mProvinceItems.getItem(position).getData();
						mProvinceListView.setVisibility(View.GONE);
						mCityListView.setVisibility(View.VISIBLE);
						mProvinceView.setVisibility(View.VISIBLE);
						mProvinceText.setText(selectedProvince);
						// The header row gets a background colour when it is shown.
						mProvinceView.setBackgroundColor(getResources()
								.getColor(R.color.background_bar));
						initialCity(position);
					}
				});

		mCityListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					    // The name is saved before initialZone runs, because initialZone looks it
					    // up in cityData.
					    selectedCity = (String) mCityItems.getItem(position).getData();
						getActivity().setTitle(R.string.select_area);
						mCityListView.setVisibility(View.GONE);
						mZoneListView.setVisibility(View.VISIBLE);
						mCityView.setVisibility(View.VISIBLE);
						mCityText.setText(selectedCity);
						mCityView.setBackgroundColor(getResources().getColor(
								R.color.background_bar));
						initialZone(position);
					}
				});

		mZoneListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedArea = (String) mZoneItems.getItem(position).getData();
				// The event is posted only when all three names are non-blank, but the back stack
				// is popped in either case.
				if(StringUtil.isNotBlank(selectedProvince) 
						&& StringUtil.isNotBlank(selectedCity)
						&& StringUtil.isNotBlank(selectedArea)){
					// Names are joined with no separator, e.g. "A" + "B" + "C" gives "ABC".
					String strAdd = selectedProvince + selectedCity + selectedArea;
					eventBus.post(new RegionModifiedEvent(strAdd));
				}
				getFragmentManager().popBackStack();
			}
		});
		// Returns to the province step; the city and area lists keep their old items until a new
		// province is picked.
		mProvinceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mProvinceListView.setVisibility(View.VISIBLE);
				mCityListView.setVisibility(View.GONE);
				mZoneListView.setVisibility(View.GONE);
				mProvinceView.setVisibility(View.GONE);
				mCityView.setVisibility(View.GONE);
				getActivity().setTitle(R.string.select_province);

			}
		});
		// Returns to the city step for the province already chosen, keeping the province header
		// visible.
		mCityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mProvinceListView.setVisibility(View.GONE);
				mCityListView.setVisibility(View.VISIBLE);
				mZoneListView.setVisibility(View.GONE);
				mProvinceView.setVisibility(View.VISIBLE);
				mCityView.setVisibility(View.GONE);
				getActivity().setTitle(R.string.select_city);
			}
		});

		// Called last so the click listeners are in place before the province list fills.
		initProvinceDB();

	}

	private void initActionBar() {
		getActivity().setTitle(R.string.select_province);
	}

	private void readProvince() {
		try {
			// The returned SparseArray carries the name list under key 1 and the name-to-id maps
			// under key 0.
			SparseArray<List> data = AddressUtil.getProvince(FileUtil
					.getLocalFilePath("countries.db"));
			provinceList = data.get(1);
			provinceData = data.get(0);

			// Cleared first so that a repeated read does not add the provinces twice.
			mProvinceItems.clear();
			for (String Province : provinceList) {
				mProvinceItems.addItem(new ProvinceListItem(Province));
			}
			mProvinceListView.setAdapter(mProvinceAdapter);
		} catch (Exception e) {
		}
	}
	/**
	 * 初始化省市县的数据库
	 */
	private void initProvinceDB(){
		// When this check holds, the storage permission is requested first and the province list
		// is read only in onGranted.
		if (SystemServiceUtil.isGreaterThanLevelM()) {
			PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},new PermissionsResultAction() {
				@Override
				public void onGranted() {
					readProvince();
				}

				@Override
				public void onDenied(String permission) {
					// Puts the denied permission's name into the R.string.message_denied format
					// text; the province list stays empty.
					String message = String.format(Locale.getDefault(), ResUtil.getStringRes(R.string.message_denied), permission);
					ToastUtil.showShort(message);
				}
			});
		}else{
			readProvince();
		}
	}

	private void initialCity(int position) {
		try {
			// The index matches the clicked row because provinceList and provinceData come from
			// the same getProvince result.
			Map<String, Integer> data = provinceData.get(position);
			// Unboxing throws if the name is missing from the map; the catch below then leaves the
			// city list unchanged.
			int pid = data.get(selectedProvince);
			SparseArray<List> citymap = AddressUtil.getCityByPid(pid,
					FileUtil.getLocalFilePath("countries.db"));
			cityList = citymap.get(1);
			cityData = citymap.get(0);

			mCityItems.clear();
			for (String city : cityList) {
				mCityItems.addItem(new CityListItem(city));
			}
			mCityListView.setAdapter(mCityAdapter);
		} catch (Exception e) {

		}

	}

	/**
	 * Same lookup as initialCity, one level down: cityData entry at the clicked position gives the
	 * city id for the area query.
	 */
	private void initialZone(int position) {
		try {
			Map<String, Integer> data = cityData.get(position);
			int pid = data.get(selectedCity);
			List<String> listArea = AddressUtil.getAreaByPid(pid, FileUtil
					.getLocalFilePath("countries.db"));

			mZoneItems.clear();
			for (String area : listArea) {
				mZoneItems.addItem(new ZoneListItem(area));
			}
			mZoneListView.setAdapter(mZoneAdapter);
			// A city with no areas ends the picker here. The joined names go into the TextView
			// given through setAddressPCZ instead of being posted as an event.
			if (mZoneItems.count() == 0) {
				String strAdd = selectedProvince + selectedCity + selectedArea;
				// Relies on setAddressPCZ having been called before; otherwise the exception is
				// caught and the picker stays open.
				mAddressPCZ.setText(strAdd);
				getFragmentManager().popBackStack();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Sets the TextView that receives the address when the chosen city has no areas.
	 */
	public void setAddressPCZ(TextView textViewAddress) {
		this.mAddressPCZ = textViewAddress;
	}

	/**
	 * The three item classes differ only in the layout they inflate; each shows its name string in
	 * R.id.text.
	 */
	public static class ZoneListItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.zone_list_item;

		public ZoneListItem(String name) {
			super(name, R.layout.zone_list_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			// Fills the row view with the stored name.
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(getData());
		}
	}

	public static class CityListItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.city_list_item;

		public CityListItem(String name) {
			super(name, R.layout.city_list_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(getData());
		}
	}

	public static class ProvinceListItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.province_list_item;

		public ProvinceListItem(String name) {
			super(name, R.layout.province_list_item, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(getData());
		}
	}
}
