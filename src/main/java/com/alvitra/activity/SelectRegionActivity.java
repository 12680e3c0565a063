/*
 * Lets the user pick a province, then a city, then an area from three stacked lists filled by
 * AddressUtil from the local "countries.db" file, then posts the chosen names as a
 * RegionModifiedEvent and closes. onCreate sets up the action bar and views first, then loads
 * provinces, asking for storage permission on newer API levels. A province click loads that
 * province's cities by id, and a city click loads its areas. The province and city header bars let
 * the user step back. The click handlers and loaders share the selected-name strings and parallel
 * name lists and name-to-id maps, indexed by the same row position.
 */
package com.alvitra.activity;

import android.Manifest;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.event.RegionModifiedEvent;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.utility.AddressUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectRegionActivity extends BaseActivity implements
        OnClickListener {
    TextView mTitleView;
    ListView mProvinceListView;
    ListView mCityListView;
    ListView mZoneListView;

    TextView mProvinceText;
    TextView mCityText;

    View mProvinceView;
    View mCityView;
    /**
     * Names from entry 1 of the SparseArray AddressUtil returns, shown as rows; provinceData holds
     * the maps from entry 0, and initialCity assumes row p of the list matches map p.
     */
    List<String> provinceList;
    List<Map<String, Integer>> provinceData;
    ComplexListItemCollection<GenericListItem> mProvinceItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mProvinceAdapter = new GenericListAdapter(mProvinceItems);

    List<String> cityList;
    List<Map<String, Integer>> cityData;
    ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mCityAdapter = new GenericListAdapter(mCityItems);

    ComplexListItemCollection<GenericListItem> mZoneItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mZoneAdapter = new GenericListAdapter(mZoneItems);

    /**
     * These start empty, so the zone click's blank check fails until all three are set;
     * selectedArea stays empty when a city has no areas.
     */
    String selectedProvince = "";
    String selectedCity = "";
    String selectedArea = "";
    TextView mAddressPCZ;

    /**
     * An optional text view; initialZone writes the joined names into it only when it has been
     * set.
     */
    public void setAddressPCZ(TextView addressPCZ) {
        this.mAddressPCZ = addressPCZ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews and initActionBar look up ids in this layout, so they must run after
        // setContentView.
        this.setContentView(R.layout.frag_p_c_z);
        initActionBar();
        initViews();
        // Runs last because readProvince sets the adapter on mProvinceListView, which initViews
        // must have found first.
        initProvinceDB();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) this.findViewById(R.id.title);
        mTitleView.setText(R.string.select_province);
        this.findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mProvinceListView = (ListView) findViewById(R.id.province_listview);
        mCityListView = (ListView) findViewById(R.id.city_listviw);
        mZoneListView = (ListView) findViewById(R.id.zone_listview);
        mProvinceText = (TextView) findViewById(R.id.province);
        mCityText = (TextView) findViewById(R.id.city);
        mProvinceView = findViewById(R.id.province_view);
        mCityView = findViewById(R.id.city_view);

        // Only the province list starts visible; the other lists and the header bars appear as the
        // user drills down.
        mCityListView.setVisibility(View.GONE);
        mZoneListView.setVisibility(View.GONE);
        mProvinceView.setVisibility(View.GONE);
        mCityView.setVisibility(View.GONE);

        mProvinceListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        mTitleView.setText(R.string.select_city);
                        // selectedProvince is set before initialCity runs, because initialCity
                        // uses it as the key into the id map for this row.
                        selectedProvince = (String) mProvinceItems.getItem(
                                position).getData();
                        mProvinceListView.setVisibility(View.GONE);
                        mCityListView.setVisibility(View.VISIBLE);
                        mProvinceView.setVisibility(View.VISIBLE);
                        mProvinceText.setText(selectedProvince);
                        mProvinceView.setBackgroundColor(getResources()
                                .getColor(R.color.background_bar));
                        initialCity(position);
                    }

                });
        mCityListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // selectedCity is set before initialZone, which uses it as the key into
                        // cityData's map at this position.
                        selectedCity = (String) mCityItems.getItem(position)
                                .getData();
                        mTitleView.setText(R.string.select_area);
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
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        selectedArea = (String) mZoneItems.getItem(position)
                                .getData();
                        // If any of the three names is blank, the click does nothing and the
                        // screen stays open.
                        if (StringUtil.isNotBlank(selectedProvince)
                                && StringUtil.isNotBlank(selectedCity)
                                && StringUtil.isNotBlank(selectedArea)) {
                            // Names are joined with single spaces, so province A, city B and area
                            // C give "A B C".
                            String region = selectedProvince + " "
                                    + selectedCity + " " + selectedArea;
                            eventBus.post(new RegionModifiedEvent(region));
                            finish();
                        }
                    }
                });
        // Tapping the province bar returns to the province step. The city and zone lists keep
        // their rows until the next province click reloads them.
        mProvinceView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                mProvinceListView.setVisibility(View.VISIBLE);
                mCityListView.setVisibility(View.GONE);
                mZoneListView.setVisibility(View.GONE);
                mProvinceView.setVisibility(View.GONE);
                mCityView.setVisibility(View.GONE);
                mTitleView.setText(R.string.select_province);
            }
        });
        // Tapping the city bar returns to the city step and keeps the province bar visible, so the
        // user can still go back one more level.
        mCityView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                mProvinceListView.setVisibility(View.GONE);
                mCityListView.setVisibility(View.VISIBLE);
                mZoneListView.setVisibility(View.GONE);
                mProvinceView.setVisibility(View.VISIBLE);
                mCityView.setVisibility(View.GONE);
                mTitleView.setText(R.string.select_city);
            }
        });
    }

    /**
     * Only the action bar's left button is handled, and it closes the screen; other ids fall
     * through the switch.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
        }
    }

    /**
     * Row holding one province name; the row layout must contain a TextView with id text, which
     * prepareView fills with the name.
     */
    public static class ProvinceListItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.province_list_item;

        public ProvinceListItem(String province) {
            super(province, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    /**
     * Any exception from reading the file or filling the rows is caught and dropped, so the
     * province list stays empty or unchanged.
     */
    private void readProvince() {
        try {
            SparseArray<List> data = AddressUtil.getProvince(FileUtil
                    .getLocalFilePath("countries.db"));
            provinceList = data.get(1);
            provinceData = data.get(0);
            // Clearing first keeps a repeated load from adding every province twice.
            mProvinceItems.clear();
            for (String province : provinceList) {
                mProvinceItems.addItem(new ProvinceListItem(province));
            }
            mProvinceListView.setAdapter(mProvinceAdapter);
        } catch (Exception e) {

        }
    }

    private void initProvinceDB() {
        // On newer API levels, readProvince runs only from onGranted. On denial a toast names the
        // permission and no provinces are loaded.
        if (SystemServiceUtil.isGreaterThanLevelM()) {
            PermissionsManager.getInstance()
                    .requestPermissionsIfNecessaryForResult(
                            this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    readProvince();
                                }

                                @Override
                                public void onDenied(String permission) {
                                    // Inserts the denied permission name into the placeholder of
                                    // the message_denied string resource, using the device locale.
                                    String message = String.format(
                                            Locale.getDefault(), ResUtil
                                                    .getStringRes(R.string.message_denied),permission);
                                    ToastUtil.showShort(message);
                                }
                            });
        } else {
            readProvince();
        }
    }

    /**
     * Finds the province id by taking the map at the clicked row and looking up the selected name.
     * It then loads that province's cities and their id maps the same way readProvince does. Any
     * exception, such as a missing key, leaves the city list as it was.
     */
    private void initialCity(int position) {
        try {
            Map<String, Integer> data = provinceData.get(position);
            // data.get returns an Integer; the id is unboxed here before being passed to the city
            // query.
            int pid = data.get(selectedProvince).intValue();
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
     * Row holding one city name, built the same way as ProvinceListItem but with the city row
     * layout.
     */
    public static class CityListItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.city_list_item;

        public CityListItem(String city) {
            super(city, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }

    /**
     * Looks up the city id from cityData at the clicked row using selectedCity as the key, then
     * loads the area names for that id. getAreaByPid returns plain names, so no id map is kept for
     * areas. Exceptions are caught and leave the zone list unchanged.
     */
    private void initialZone(int position) {
        try {
            Map<String, Integer> data = cityData.get(position);
            int pid = data.get(selectedCity).intValue();
            List<String> listArea = AddressUtil.getAreaByPid(pid,
                    FileUtil.getLocalFilePath("countries.db"));
            mZoneItems.clear();
            for (String area : listArea) {
                mZoneItems.addItem(new ZoneListItem(area));
            }
            mZoneListView.setAdapter(mZoneAdapter);
            // When a city has no areas, no zone row can be clicked. The concatenated names are
            // written to mAddressPCZ when it is set, the province and city are posted, and the
            // screen closes instead of waiting for a zone selection.
            if (mZoneItems.count() == 0) {
                // Joined without separators, unlike the posted event: province X and city Y with
                // no area give "XY" here but "X Y" in the event.
                String strAdd = selectedProvince + selectedCity + selectedArea;
                if (mAddressPCZ != null) {
                    mAddressPCZ.setText(strAdd);
                }
                // Pops the activity's fragment back stack before posting the event and finishing.
                getFragmentManager().popBackStack();
                eventBus.post(new RegionModifiedEvent(selectedProvince + " "
                        + selectedCity));
                finish();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Row holding one area name. Clicking it triggers the final region post in the zone list's
     * click handler.
     */
    public static class ZoneListItem extends GenericListItem<String> {
        final static int LAYOUT = R.layout.zone_list_item;

        public ZoneListItem(String zone) {
            super(zone, LAYOUT, true);
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }

        @Override
        public boolean isInteractive() {
            return true;
        }
    }
}
