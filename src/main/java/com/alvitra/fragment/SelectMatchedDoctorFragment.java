/*
 * Collects a doctor choice, or a new hospital and department, and reports it through the shared
 * eventBus. onCreate unpacks a MatchedDoctor parcel whose list holds the candidates.
 * onActivityCreated, which runs after onCreateView has built the ListView, sets up the action bar
 * and then adds one row per candidate. Tapping a row posts SelectMatchedDoctorEvent. The right
 * button launches FindDoctorByHospitalActivity for a result, and an OK result is posted as
 * UpdateHospitalEvent. Both paths also pop this fragment.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.event.SelectMatchedDoctorEvent;
import com.alvitra.event.UpdateHospitalEvent;
import com.alvitra.model.MatchedDoctor;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Lists the doctors matched to the submitted hospital and department.
 * If none of them fits, the action bar's right button leads to a hospital search instead.
 *
 */
public class SelectMatchedDoctorFragment extends BaseFragment {
    /**
     * This value is sent under the SOURCE extra when the hospital search is launched.
     */
    public static final String SELECT_MATCHED_DOCTOR_FRAGMENT = "SELECT_MATCHED_DOCTOR_FRAGMENT";
    ListView mMatchedDoctorListView;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    /**
     * The adapter wraps this same collection, so the items added in bindData are exactly what the
     * list shows.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    MatchedDoctor matchedDoctor = new MatchedDoctor();

    static final int REQUEST_CODE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default instance with the MATCHED_DOCTORS parcel. Arguments must have been
        // set on the fragment, and a missing parcel leaves the field null for bindData.
        matchedDoctor = (MatchedDoctor) getArguments().getParcelable("MATCHED_DOCTORS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_matched_doctors, null);
        mMatchedDoctorListView = (ListView)view.findViewById(R.id.matched_doctor_list_view);
        mMatchedDoctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Choose_Candidate");
                // Position i maps straight into mItems, because bindData adds exactly one item per
                // candidate, in list order, with nothing in between. The item's data is that
                // candidate's MatchedDoctor.
                MatchedDoctor selectedDoctor = (MatchedDoctor)mItems.getItem(i).getData();
                // popBackStack only queues the pop, so the event below is posted while this
                // fragment is still attached.
                getFragmentManager().popBackStack();
                eventBus.post(new SelectMatchedDoctorEvent(selectedDoctor));
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        bindData();
    }


    private void bindData() {
        // Each call appends to mItems, which lives as long as the fragment object.
        for (int i = 0; i < matchedDoctor.getMatchedDoctorList().size(); i++) {
            mItems.addItem(new MatchedDoctorItem(matchedDoctor.getMatchedDoctorList().get(i)));
        }
        // The adapter is set after the loop, so the list first appears already filled.
        mMatchedDoctorListView.setAdapter(mAdapter);
    }

    private void initActionBar() {
        getActivity().setTitle(ResUtil.getStringRes(R.string.select_matched_doctor));
        // The back view belongs to the activity; pressing it pops this fragment without posting
        // any event.
        TextView leftTextView = (TextView) getActivity().findViewById(R.id.left_back);
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        // The right text view is the activity's; it is made visible here and relabelled for this
        // screen.
        TextView rightTextView = (TextView) getActivity().findViewById(R.id.right_txt);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.without_me);
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSearchHospital();
            }
        });

    }

    private void gotoSearchHospital() {
        Intent intent = new Intent(getActivity(), FindDoctorByHospitalActivity.class);
        intent.putExtra("SOURCE", SELECT_MATCHED_DOCTOR_FRAGMENT);
        // REQUEST_CODE tags the launch, while onActivityResult below acts on resultCode alone.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; any other result leaves this fragment on screen with nothing
        // posted.
        if (resultCode == Activity.RESULT_OK){
            /**
             * Pass the newly selected hospital and department on through the event bus
             */
            HashMap<String, Object> hashMap = (HashMap<String, Object>) data.getSerializableExtra("SELECTED_HOSPITAL_AND_DEPARTMENT");
            // The map is handed on to subscribers unchanged.
            eventBus.post(new UpdateHospitalEvent(hashMap));
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Declared with raw GenericListItem, so getData returns Object and prepareView has to cast it
     * back to MatchedDoctor.
     */
    private static class MatchedDoctorItem extends GenericListItem {
        static final int LAYOUT = R.layout.matched_doctor_item;

        public MatchedDoctorItem(MatchedDoctor matchedDoctor) {
            super(matchedDoctor, R.layout.matched_doctor_item, true);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            // The row shows four fields of the candidate: name, title, hospital and department.
            MatchedDoctor matchedDoctor = (MatchedDoctor) getData();

            TextView nameShowTextView = (TextView) view.findViewById(R.id.name_show);
            TextView titleShowTextView = (TextView) view.findViewById(R.id.title_show);
            TextView hospitalShowTextView = (TextView) view.findViewById(R.id.hospital_show);
            TextView departmentShowTextView = (TextView) view.findViewById(R.id.department_show);

            nameShowTextView.setText(matchedDoctor.getName());
            titleShowTextView.setText(matchedDoctor.getTitle_name());
            hospitalShowTextView.setText(matchedDoctor.getHospital_name());
            departmentShowTextView.setText(matchedDoctor.getDepartment_name());
        }
    }
}
