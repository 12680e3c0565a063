/*
 * Drives a three-step picker that narrows from region to hospital to department, then hands the
 * chosen pair to whichever screen opened it. onActivityCreated wires the list listeners and starts
 * the provinces request; its success fills the region list and loads hospitals for the first
 * region. A region tap reloads hospitals, and a hospital tap loads departments into an overlay. A
 * department tap then branches on the source argument to post an event, set a result or start
 * another activity. mCurrentRegionPK and mCurrentHospitalPK are shared with the row classes, which
 * read them to highlight the current selection.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DoctorsMatchByHospitalActivity;
import com.alvitra.activity.FindHospitalByNameActivity;
import com.alvitra.activity.TransferDoctorsActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.MDTSelectHospitalAndDepartmentEvent;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Department;
import com.alvitra.model.Hospital;
import com.alvitra.model.Region;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringMatcher;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.BadNetworkPopupWindow;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.IGenericListItemCollection;
import com.alvitra.widget.IndexableListView;
import com.alvitra.widget.IndexedListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FindDoctorByHospitalFragment extends BackHandledFragment {
    /**
     * Last parsed provinces response; its getList() supplies one CityNameItem per region.
     */
    Region regions;
    Hospital hospitals;
    ListView cityListView;
    IndexableListView hospitalListView;
    View departmentLayout;
    ListView departmentListView;
    View fillingView;
    /**
     * The item collections live for the whole fragment and are refilled with clear/addItem; the
     * city and department adapters wrap them once, while HospitalAdapter is rebuilt on every
     * hospital response.
     */
    ComplexListItemCollection<CityNameItem> mCityItems = new ComplexListItemCollection<CityNameItem>();
    GenericListAdapter mCityAdapter = new GenericListAdapter(mCityItems);
    HospitalAdapter mHospitalAdapter;
    ComplexListItemCollection<GenericListItem> mHospitalItems = new ComplexListItemCollection<GenericListItem>();
    ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mDepartmentAdapter = new GenericListAdapter(mDepartmentItems);
    /**
     * Set from the last tapped rows; hospitalId and hospitalName are stored before departments are
     * requested, so a department tap always pairs with the hospital that loaded it.
     */
    long departmentId;
    String departmentName;
    String hospitalName;
    long hospitalId;
    long patientPk;
    BadNetworkPopupWindow popupWindow;

    /**
     * Patient details from the arguments, forwarded only when source is TRANSFER_SEARCH_DOCTOR.
     */
    String name;
    String headerPic;
    int age;
    String region;
    String sex;
    String source;
    /**
     * Read by HospitalNameItem and CityNameItem to decide which row is drawn highlighted.
     */
    long mCurrentHospitalPK;
    long mCurrentRegionPK;

    /**
     * Request code for the name search, matched again in onActivityResult.
     */
    static final int FIND_HOSPITAL_BY_NAME = 101;

    @Override
    public boolean onBackPressed() {
        boolean onBackPressed = false;
        if (departmentLayout.getVisibility() == View.VISIBLE) {
            departmentLayout.setVisibility(View.INVISIBLE);
            onBackPressed = true;
        }
        return onBackPressed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; missing numeric keys fall back to 0 and missing
        // strings are null.
        patientPk = getArguments().getLong("PATIENT_PK", 0);
        name = getArguments().getString("PARAMS_NAME");
        headerPic = getArguments().getString("PARAMS_HEADER_PIC");
        age = getArguments().getInt("PARAMS_AGE", 0);
        region = getArguments().getString("PARAMS_REGION");
        sex = getArguments().getString("PARAMS_SEX");
        source = getArguments().getString("SOURCE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.frag_hospital, null);
        cityListView = (ListView) mView.findViewById(R.id.city_list);
        hospitalListView = (IndexableListView) mView.findViewById(R.id.hospital_list);
        departmentListView = (ListView) mView.findViewById(R.id.department_list);
        departmentLayout = mView.findViewById(R.id.department_layout);
        fillingView = mView.findViewById(R.id.filling_view);
        ThemeUtil.applyTheme(mView);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the left and right buttons through the activity, so the activity's views must
        // already exist.
        initActionBar();
        // Each list stays disabled until its first successful response enables it, so no tap
        // reaches a collection that was never filled.
        cityListView.setEnabled(false);
        hospitalListView.setEnabled(false);
        departmentListView.setEnabled(false);

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the region before redrawing so the tapped row turns green at once, ahead
                // of its hospitals arriving.
                MobclickAgent.onEvent(myHandler.activity, "Register_Input_Province");
                Region region = mCityItems.getItem(position).getData();
                getHospitals(region.getPk());
                mCurrentRegionPK = region.getPk();
                mCityAdapter.notifyDataSetChanged();
            }
        });

        hospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Input_Hospital");
                // Section title rows carry a String rather than a Hospital, so taps on headers are
                // ignored.
                if (mHospitalItems.getItem(position).getData() instanceof Hospital) {
                    Hospital hos = (Hospital) mHospitalItems.getItem(position).getData();
                    hospitalId = hos.getPk();
                    hospitalName = hos.getName();
                    // Drops the previous hospital's departments before requesting the new ones.
                    mDepartmentItems.clear();
                    getDepartments(hospitalId);
                    mCurrentHospitalPK = hospitalId;
                    mHospitalAdapter.notifyDataSetChanged();
                }
            }
        });

        departmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Input_Department");
                // Category title rows hold a String, so only real department rows act on a tap.
                if (mDepartmentItems.getItem(position).getData() instanceof Department) {
                    Department dpt = (Department) mDepartmentItems.getItem(position).getData();
                    departmentId = dpt.getPk();
                    departmentName = dpt.getName();
                    // "select_hospital_and_department" posts names only. MY_REGISTER_FRAGMENT
                    // posts the id map as an event, and SELECT_MATCHED_DOCTOR_FRAGMENT returns it
                    // as a result. TRANSFER_SEARCH_DOCTOR opens the transfer screen with patient
                    // data, and any other source, null included, opens
                    // DoctorsMatchByHospitalActivity. The last two leave this screen open to come
                    // back to.
                    if ("select_hospital_and_department".equals(source)) {
                        eventBus.post(new MDTSelectHospitalAndDepartmentEvent(hospitalName, departmentName));
                        getActivity().finish();
                    } else if ("MY_REGISTER_FRAGMENT".equals(source) || "SELECT_MATCHED_DOCTOR_FRAGMENT".equals(source)) {
                        // Ids are boxed to Long in the map; receivers read these four keys.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("hospitalId", hospitalId);
                        map.put("hospitalName", hospitalName);
                        map.put("departmentId", departmentId);
                        map.put("departmentName", departmentName);

                        if ("MY_REGISTER_FRAGMENT".equals(source)) {
                            eventBus.post(new UpdateHospitalEvent(map));
                        } else {
                            // The result is set before finish() so the caller receives it.
                            Intent data = new Intent();
                            data.putExtra("SELECTED_HOSPITAL_AND_DEPARTMENT", map);
                            getActivity().setResult(Activity.RESULT_OK, data);
                        }
                        getActivity().finish();
                    } else if ("TRANSFER_SEARCH_DOCTOR".equals(source)) {
                        Intent intent = new Intent(getActivity(), TransferDoctorsActivity.class);
                        intent.putExtra("PATIENT_PK", patientPk);
                        intent.putExtra("PARAMS_NAME", name);
                        intent.putExtra("PARAMS_HEADER_PIC", headerPic);
                        intent.putExtra("PARAMS_AGE", age);
                        intent.putExtra("PARAMS_REGION", region);
                        intent.putExtra("PARAMS_SEX", sex);
                        intent.putExtra("HOSPITAL_ID", hospitalId);
                        intent.putExtra("HOSPITAL", hospitalName);
                        intent.putExtra("DEPARTMENT_ID", departmentId);
                        intent.putExtra("DEPARTMENT", departmentName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), DoctorsMatchByHospitalActivity.class);
                        intent.putExtra("HOSPITAL_ID", hospitalId);
                        intent.putExtra("DEPARTMENT_ID", departmentId);
                        startActivity(intent);
                    }
                }
            }
        });
        // A touch on the filler area hides the overlay; returning true consumes the touch so it
        // does not reach views beneath.
        fillingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                departmentLayout.setVisibility(View.GONE);
                return true;
            }
        });

        initData();
    }

    private void initActionBar() {
        // The host activity must contain views with ids left and right; both are cast to
        // ImageView.
        getActivity().setTitle(R.string.select_hospital_and_department);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        ImageView mRightView = (ImageView) getActivity().findViewById(R.id.right);
        // Only these two sources offer name search; for every other source the button is hidden.
        if ("MY_REGISTER_FRAGMENT".equals(source) || "SELECT_MATCHED_DOCTOR_FRAGMENT".equals(source)) {
            mRightView.setImageResource(R.drawable.register_search);
            mRightView.setVisibility(View.VISIBLE);
            mRightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(myHandler.activity, "Register_Search_Hospital_Search_Click");
                    Intent intent = new Intent(getActivity(), FindHospitalByNameActivity.class);
                    intent.putExtra("SOURCE", source);
                    startActivityForResult(intent, FIND_HOSPITAL_BY_NAME);
                }
            });
        } else {
            mRightView.setVisibility(View.GONE);
        }
    }

    private void initData() {
        getProvincesAndHospitals();
    }

    private void getProvincesAndHospitals() {
        // KKHIOAgent is given the fragment manager and LoadingDialog for the request's lifetime;
        // the same pattern is used by every request here.
        KKHVolleyClient.newConnection("provinces/").doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                cityListView.setEnabled(true);
                // Only after parsing is the adapter attached, so the list first appears already
                // filled.
                regions = new Region(json, false);

                mCityItems.clear();
                for (Region region : regions.getList()) {
                    mCityItems.addItem(new CityNameItem(region));
                }

                // Preselects the first region and loads its hospitals so the middle column fills
                // without a tap; an empty response leaves the hospital list empty and disabled.
                if (!regions.getList().isEmpty()) {
                    mCurrentRegionPK = ((Region) regions.getList().get(0)).getPk();
                    getHospitals(((Region) regions.getList().get(0)).getPk());
                }
                cityListView.setAdapter(mCityAdapter);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Only timeouts show the retry popup; other failures are left to super.failure.
                if (isTimeout) {
                    showBadNetwork();
                }
            }
        });
    }

    private void showBadNetwork() {
        // The popup is built once; its refresh handler repeats the provinces request, and later
        // timeouts reshow the same window if it is hidden.
        if (popupWindow == null) {
            popupWindow = new BadNetworkPopupWindow(myHandler.activity) {
                @Override
                protected void onRefreshImageClick() {
                    super.onRefreshImageClick();
                    getProvincesAndHospitals();
                }
            };
            popupWindow.show();
        } else if (!popupWindow.isShowing()) {
            popupWindow.show();
        }
    }

    private void getHospitals(long provincePk) {
        // The region pk is sent as the province parameter.
        KKHVolleyClient.newConnection("hospitalsforpatient/").addParameter("province", provincePk).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                hospitalListView.setEnabled(true);
                // The current hospital pk is handed to the parser along with the response.
                hospitals = new Hospital(json, mCurrentHospitalPK);

                mHospitalItems.clear();
                // Rows are laid out section by section, with a title only for non-empty sections.
                // For example, sections [A, B] with A mapped to two hospitals and B to an empty
                // list give rows A, h1, h2 and no B title. A null list is skipped.
                for (String section : hospitals.getSectionList()) {
                    List<Hospital> hops = (List<Hospital>) hospitals.getList().get(section);
                    if(hops!=null && !hops.isEmpty()) {
                        mHospitalItems.addItem(new TitleNameItem(section));
                    }
                    if (hops != null) {
                        for (Hospital hospitalItem : hops) {
                            mHospitalItems.addItem(new HospitalNameItem(hospitalItem));
                        }
                    }
                }
                
                // A new adapter is built per response so its section index matches this response's
                // sections.
                mHospitalAdapter = new HospitalAdapter(mHospitalItems, hospitals.getSectionList());
                hospitalListView.setFastScrollEnabled(true);
                hospitalListView.setAdapter(mHospitalAdapter);
            }
        });
    }

    private void getDepartments(long hospitalId) {
        // %s on a long formats it in decimal, so hospital 42 gives
        // hospitals/42/departmentsincategory/.
        KKHVolleyClient.newConnection(String.format("hospitals/%s/departmentsincategory/", hospitalId)).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
            @Override
            public void success(JSONObject json) {
                departmentListView.setEnabled(true);
                Department department = new Department(json);
                if (department != null) {
                    // Shows the overlay on each successful department response.
                    departmentListView.setVisibility(View.VISIBLE);
                    departmentLayout.setVisibility(View.VISIBLE);
                }
                mDepartmentItems.clear();
                // Each category adds its title row even when it has no departments, then its
                // departments; every category must map to a non-null list.
                for (String section : department.getCategoriesList()) {
                    mDepartmentItems.addItem(new TitleNameItem(section));
                    List<Department> departments = (List<Department>) department.getList().get(section);
                    for (Department departmentItem : departments) {
                        mDepartmentItems.addItem(new DepartmentNameItem(departmentItem));
                    }
                }
                departmentListView.setAdapter(mDepartmentAdapter);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the name search is handled. SELECT_MATCHED_DOCTOR_FRAGMENT passes the whole
        // returned Intent up, every other source posts its map as UpdateHospitalEvent, and both
        // then finish.
        if (resultCode == Activity.RESULT_OK && requestCode == FIND_HOSPITAL_BY_NAME) {
            HashMap<String, Object> selectedMap = (HashMap<String, Object>) data.getSerializableExtra("SELECTED_HOSPITAL_AND_DEPARTMENT");
            if ("SELECT_MATCHED_DOCTOR_FRAGMENT".equals(source)) {
                getActivity().setResult(Activity.RESULT_OK, data);
            } else {
                eventBus.post(new UpdateHospitalEvent(selectedMap));
            }
            getActivity().finish();
        }
    }

    /**
     * Maps the fast-scroll index to rows of the mixed title and hospital list.
     */
    static class HospitalAdapter extends IndexedListAdapter {
        private List<String> sectionList;
        private ComplexListItemCollection<GenericListItem> hospitalItems;

        public HospitalAdapter(IGenericListItemCollection items, List<String> sectionList) {
            super(items);
            this.sectionList = sectionList;
            this.hospitalItems = (ComplexListItemCollection<GenericListItem>) items;
        }

        @Override
        public Object[] getSections() {
            // Each index label is the first character of its section, so every section string must
            // be non-empty or substring throws.
            String[] sections = new String[sectionList.size()];

            for (int i = 0; i < sectionList.size(); i++) {
                sections[i] = sectionList.get(i).substring(0, 1);
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Walks back from the requested section toward 0 and returns the first row whose
            // upper-cased first character matches that section's first character. Title rows are
            // compared too, since their data is the section string. If section 3 has no matching
            // row, section 2 is tried, and so on; if nothing matches, position 0 is returned.
            for (int i = sectionIndex; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (i == 0) {
                        // the first section collects names starting with a digit
                        String item;
                        // Section 0 is matched against the digits 0 to 9; because this loop sits
                        // inside the row loop, the earliest digit-led row wins, not the lowest
                        // digit.
                        for (int k = 0; k <= 9; k++) {
                            if(hospitalItems.getItem(j).getData() instanceof Hospital){
                                item = ((Hospital)hospitalItems.getItem(j).getData()).getName().toUpperCase(Locale.getDefault());
                            }else{
                                item = ((String)hospitalItems.getItem(j).getData()).toUpperCase(Locale.getDefault());
                            }
                            if (StringMatcher.match(String.valueOf(item.charAt(0)), String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        String item;
                        if(hospitalItems.getItem(j).getData() instanceof Hospital){
                            item = ((Hospital)hospitalItems.getItem(j).getData()).getName().toUpperCase(Locale.getDefault());
                        }else{
                            item = ((String)hospitalItems.getItem(j).getData()).toUpperCase(Locale.getDefault());
                        }
                        if (StringMatcher.match(String.valueOf(item.charAt(0)), String.valueOf(sectionList.get(i).charAt(0)))) {
                            return j;
                        }
                    }
                }
            }
            
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }
    }

    /**
     * Department row, drawn with the same layout as region rows.
     */
    static class DepartmentNameItem extends GenericListItem<Department> {

        public DepartmentNameItem(Department department) {
            super(department, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.item);
            textView.setText(this.getData().getName());
        }

        static final int LAYOUT = R.layout.find_doctor_city_item;
    }

    /**
     * Header row showing a hospital section or department category name.
     */
    static class TitleNameItem extends GenericListItem<String> {

        public TitleNameItem(String title) {
            super(title, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.item);
            textView.setText(this.getData());
        }

        static final int LAYOUT = R.layout.group_list_item_tag;
    }

    /**
     * Inner class rather than static because it reads mCurrentHospitalPK from the fragment.
     */
    class HospitalNameItem extends GenericListItem<Hospital> {

        public HospitalNameItem(Hospital hospital) {
            super(hospital, LAYOUT, false);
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
            textView.setText(this.getData().getName());

            // The selected hospital gets green with white text; every other row is explicitly
            // reset to the default colours.
            if(mCurrentHospitalPK == this.getData().getPk()){
                layoutView.setBackgroundColor(ResUtil.getResources().getColor(R.color.apple_green));
                textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            }else{
                layoutView.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
                textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
            }
        }

        static final int LAYOUT = R.layout.find_doctor_hospital_item;
    }

    /**
     * Inner class so it can compare against the fragment's mCurrentRegionPK.
     */
    class CityNameItem extends GenericListItem<Region> {

        public CityNameItem(Region region) {
            super(region, LAYOUT, false);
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
            textView.setText(this.getData().getName());

            // The selected region is green with white text; the rest use the tab host background
            // with black text.
            if (mCurrentRegionPK == this.getData().getPk()){
                layoutView.setBackgroundColor(ResUtil.getResources().getColor(R.color.apple_green));
                textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
            }else{
                layoutView.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_tab_host));
                textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
            }
        }

        static final int LAYOUT = R.layout.find_doctor_city_item;
    }

}
