/*
 * Lists the doctor's UFH clinic times fetched from the server and opens the editor to add a time
 * or change one. The list is reloaded in each onResume, so returning from
 * UFHCRUDAppointmentTimeActivity after a create, edit or delete shows the current server list.
 * mAllTimes and mItems are filled together, so a row position indexes the same time in both. The
 * full list goes to the editor for its duplicate check.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UFHAppointmentTime;
import com.alvitra.utility.ResUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UFHAppointmentTimeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept in step with mItems: index i in both refers to the same time. It is sent whole to the
     * editor as a parcelable list extra.
     */
    ArrayList<UFHAppointmentTime> mAllTimes = new ArrayList<>();
    SimpleListItemCollection<TimeItem> mItems = new SimpleListItemCollection<>();
    /**
     * Wraps mItems. It is attached to the ListView only after a load returns at least one time.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    ListView mListView;

    View mEmptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_ufh_appointment_time);
        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate also refreshes the list after the editor finishes
        // and this screen resumes.
        getDoctorAppointmentTime();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(ResUtil.getStringRes(R.string.appointment_time));
        TextView right = (TextView) findViewById(R.id.right);
        right.setText(ResUtil.getStringRes(R.string.add));
        right.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        right.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mEmptyLayout = findViewById(R.id.empty_layout);
        mListView = (ListView) findViewById(R.id.list);
        // position can index mAllTimes directly because rows are added in the same order as the
        // times.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UFHAppointmentTimeActivity.this, UFHCRUDAppointmentTimeActivity.class);
                intent.putExtra(UFHCRUDAppointmentTimeActivity.ARG_IS_EDIT, true);
                // The full list lets the editor reject a week and hour already used by another
                // entry.
                intent.putExtra(UFHCRUDAppointmentTimeActivity.ARG_ALL_APPOINTMENT_TIMES, mAllTimes);
                intent.putExtra(UFHCRUDAppointmentTimeActivity.ARG_SELECTED_APPOINTMENT_TIMES, mAllTimes.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                Intent intent = new Intent(this, UFHCRUDAppointmentTimeActivity.class);
                intent.putExtra(UFHCRUDAppointmentTimeActivity.ARG_ALL_APPOINTMENT_TIMES, mAllTimes);
                startActivity(intent);
                break;
        }
    }

    private void getDoctorAppointmentTime() {
        // The doctor key is formatted with %d. For example, key 42 gives the path
        // doctors/42/services/UFH/clinictime/.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/UFH/clinictime/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray array = json.optJSONArray("objects");
                        // Both lists are cleared before filling, so repeated onResume loads
                        // replace the entries instead of appending to them.
                        mItems.clear();
                        mAllTimes.clear();
                        // A missing or empty "objects" array shows the empty layout and hides the
                        // list.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                UFHAppointmentTime time = new UFHAppointmentTime(array.optJSONObject(i));
                                mAllTimes.add(time);
                                mItems.addItem(new TimeItem(time));
                            }
                            mListView.setAdapter(mAdapter);
                            mEmptyLayout.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * One list row for a clinic time, built from item_4_ufh_appointment_time.
     */
    class TimeItem extends GenericListItem<UFHAppointmentTime> {

        final static int LAYOUT = R.layout.item_4_ufh_appointment_time;

        public TimeItem(UFHAppointmentTime data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            UFHAppointmentTime time = getData();
            ViewHolder holder;
            // A holder is created on first bind and stored as the view tag. Recycled views reuse
            // it and skip the findViewById calls.
            if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The stored week value is converted to its display label here. The editor converts
            // labels back the other way.
            holder.weekView.setText(UFHAppointmentTime.getWeekString(time.getWeek()));
            holder.timeView.setText(time.getTime());
        }

        class ViewHolder {
            TextView weekView, timeView;

            public ViewHolder(View view) {
                weekView = (TextView) view.findViewById(R.id.week_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                view.setTag(this);
            }
        }
    }
}
