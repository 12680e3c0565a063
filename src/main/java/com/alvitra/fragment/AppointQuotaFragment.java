/*
 * Lets the doctor choose the appointment limit for one clinic time, identified by the "pk"
 * argument, from the rows 1 to 5 and 999, or set it to 0 through a separate layout. A choice sets
 * mQuota and then posts the whole clinic-time list to the server with only the matching entry's
 * limit changed. If the clinic times are not loaded yet, the doctor profile is fetched first and
 * the post follows from that fetch's success. A successful post reloads the shared DoctorProfile
 * and pops this fragment off the back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointQuotaFragment extends BaseListFragment {

    /**
     * Primary key of the clinic time being edited and its current limit, both read from the
     * fragment arguments in onCreate; mQuota is later overwritten by the user's choice.
     */
    long mId;
    int mQuota;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    View mLayout;
    ImageView mTick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mId = getArguments().getLong("pk");
        mQuota = getArguments().getInt("quota");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_appoint_quota, null);
        mTick = (ImageView) v.findViewById(R.id.tick);
        mLayout = v.findViewById(R.id.not_open_layout);
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        bindData();

        // This layout sets the limit to 0, the value bindData marks with mTick, then follows the
        // same load-or-post path as a list row.
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mQuota = 0;
                // clinic times must be loaded before they can be posted
                if (DoctorProfile.getInstance().getClinicTimeList() == null) {
                    getDoctorProfile();
                } else {
                    postUpdateInfo();
                }
            }
        });
    }

    private void initActionBar() {
        getActivity().setTitle("加号名额");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);

        mLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each row holds an Integer quota, so the limit is parsed back from its string form; the
        // unlimited row gives 999. The position indexes mItems directly because this list has no
        // header.
        mQuota = Integer.parseInt(mItems.getItem(position).getData().toString());
        // get doctor info
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        if (doctorProfile.getClinicTimeList() == null) {
            getDoctorProfile();
        } else {
            postUpdateInfo();
        }
    }

    /**
     * Callers ensure the clinic time list is loaded, since it is iterated directly. Every clinic
     * time is sent with weekday, timeslot, category and limit as the ct_list string; with mId 12
     * and clinic times 11 (limit 3) and 12 (limit 5), choosing 2 sends limits 3 and 2. An entry
     * whose JSON building throws is left out of the array.
     */
    private void postUpdateInfo() {
        JSONArray array = new JSONArray();
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        List<ClinicTime> clinicTimes = doctorProfile.getClinicTimeList();
        for (ClinicTime clinicTime : clinicTimes) {
            JSONObject json = new JSONObject();
            try {
                json.put("weekday", clinicTime.getWeekday());
                json.put("timeslot", clinicTime.getTimesLot());
                json.put("category", clinicTime.getCategory());
                // update click item only.
                if (mId == clinicTime.getPk()) {
                    json.put("appointment_limit", mQuota);
                } else {
                    json.put("appointment_limit", clinicTime.getAppointmentLimit());
                }
                array.put(json);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        KKHVolleyClient.newConnection(String.format("doctors/%d/updateinfo/", DoctorProfile.getPK()))
                .addParameter("ct_list", array.toString())
                .doPost(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        // The response is loaded into the shared DoctorProfile before returning to
                        // the previous fragment through myHandler.
                        DoctorProfile doctorProfile = DoctorProfile.getInstance();
                        doctorProfile.set(json);
                        MyHandlerManager.fragmentPopBackStack(myHandler);
                    }
                });
    }

    /**
     * Fetches the doctor profile behind a LoadingDialog to fill the clinic time list that
     * postUpdateInfo iterates, then posts straight away.
     */
    private void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        postUpdateInfo();
                    }
                });
    }

    /**
     * The tick marks the 0 choice; rows for 1 to 5 and then 999 are appended in that order, and
     * each row shows its own check image when it equals mQuota.
     */
    private void bindData() {
        if (mQuota == 0) {
            mTick.setVisibility(View.VISIBLE);
        } else {
            mTick.setVisibility(View.INVISIBLE);
        }

        for (int i = 1; i < 6; i++) {
            mItems.addItem(new ListItem(i));
        }
        mItems.addItem(new ListItem(999));
        setListAdapter(mAdapter);
    }

    /**
     * Inner class, so prepareView reads the fragment's current mQuota to decide whether to show
     * its check image.
     */
    class ListItem extends GenericListItem<Integer> {

        static final int LINE_LAYOUT = R.layout.appoint_quota_item;

        public ListItem(int quota) {
            super(quota, LINE_LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            TextView textView = (TextView) view.findViewById(R.id.text);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // 999 is displayed as "不限制" (unlimited); every other value shows as its number.
            if (999 == getData()) {
                textView.setText("不限制");
            } else
                textView.setText("" + getData());

            if (getData() == mQuota) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

}
