/*
 * Shows a doctor's weekly clinic hours: one row per entry of R.array.weekdays, each listing that
 * day's slots from the clinic-time map of the DoctorProfile singleton. Every onResume re-renders
 * from the cached profile, or fetches the profile from the server first when it has no name yet.
 * Tapping a row logs an analytics event and opens ClinicTimeDetailActivity for that position. When
 * the "save" extra is true, leaving the screen by the back button or an UpdateClinicTimeEvent
 * first posts the whole clinic-time map to the server. Otherwise the back button just finishes,
 * and the event pops the fragment back stack.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdateClinicTimeEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClinicTimeActivity extends BaseActivity implements View.OnClickListener {
    public final static String CLINIC_TIME_FRAGMENT = "CLINIC_TIME_FRAGMENT";
    ListView mListView;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Read from the "save" intent extra. It decides whether leaving the screen uploads the clinic
     * times first.
     */
    boolean mIsBackSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_clinic_time);
        // initData runs first so mIsBackSave is set before any click can reach onClick.
        initData();
        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume means that returning from the detail screen rebuilds the rows
        // from the possibly edited profile map.
        bindData();
    }

    private void initData() {
        Intent intent = getIntent();
        mIsBackSave = intent.getBooleanExtra("save", false);


    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("出诊时间");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //记录统计信息，点击出诊信息的星期
                Map<String, String> params = new HashMap<>();
                // Positions are logged one-based, so the first row is recorded as "1".
                params.put("week", "" + (position + 1));
                MobclickAgent.onEvent(myHandler.activity, "Clinic_Time_Week_Clicked", params);


                MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                Intent intent = new Intent(ClinicTimeActivity.this, ClinicTimeDetailActivity.class);
                // Only the row index is passed. It follows the order of R.array.weekdays, because
                // refreshUI builds the rows in that order.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }

    private void bindData() {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        if (doctorProfile.getName() != null) { //用来区分初始状况
            refreshUI();
        } else {
            // The fetch's success callback stores the response in the profile and then calls
            // refreshUI itself.
            getDoctorProfile();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                if (mIsBackSave) {
                    postUpdateInfo();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Sends the converted clinic-time map as "ct_list" to doctors/{pk}/updateinfo/. The screen
     * finishes on both success and failure; failure first runs the agent's default handling. On
     * success, the profile is overwritten from the response.
     */
    private void postUpdateInfo() {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        // This ClinicTime instance is only a helper for converting the map, not a slot.
        ClinicTime clinicTime = new ClinicTime();
        KKHVolleyClient.newConnection(String.format("doctors/%d/updateinfo/", DoctorProfile.getPK()))
                .addParameter("ct_list", clinicTime.convertPostList(doctorProfile.getClinicTimeMap())).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                DoctorProfile doctorProfile = DoctorProfile.getInstance();
                doctorProfile.set(json);
                finish();
            }

            @Override
            public void failure(boolean timeout, int statusCode, String msg, JSONObject errorJSON) {
                super.failure(timeout, statusCode, msg, errorJSON);
                finish();
            }
        });
    }

    private void refreshUI() {
        // Clearing first stops repeated onResume calls from stacking duplicate rows. The adapter
        // is reattached on each refresh.
        mItems.clear();
        for (String weekDay : ResUtil.getStringArray(R.array.weekdays)) {
            mItems.addItem(new ClinicTimeItem(weekDay));
        }
        mListView.setAdapter(mAdapter);
    }


    public class ClinicTimeItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.clinic_time_cell;
        TextView mWeekDay;
        LinearLayout mDetailLayout;

        public ClinicTimeItem(String data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            mWeekDay = (TextView) view.findViewById(R.id.weekday_show);
            mDetailLayout = (LinearLayout) view.findViewById(R.id.detail_ll);

            DoctorProfile profile = DoctorProfile.getInstance();
            ClinicTime clinicTime = new ClinicTime();

            // getData() is the raw weekdays-array entry, which also serves as the key into the
            // clinic-time map below.
            mWeekDay.setText(clinicTime.getWeekdayDesc(getData()));

            List<ClinicTime> clinicTimeList = (List<ClinicTime>) profile.getClinicTimeMap().get(getData());

            // Row views can be reused, so detail lines from an earlier binding are removed before
            // this day's slots are added.
            mDetailLayout.removeAllViews();
            if (!clinicTimeList.isEmpty()) {
                for (ClinicTime cl : clinicTimeList) {
                    TextView detailView = new TextView(ClinicTimeActivity.this);
                    detailView.setTextSize(16f);
                    detailView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                    String categoryDesc = cl.getDetail();
                    // The free-text detail is preferred, and the slot's category description is
                    // the fallback.
                    if (StringUtil.isBlank(categoryDesc)) {
                        categoryDesc = cl.getCategoryDesc();
                    }
                    // Descriptions over 10 characters are cut to 7 plus "...". A 12-character text
                    // becomes 10 characters, while exactly 10 stays whole.
                    if (categoryDesc.length() > 10) {
                        categoryDesc = String.format("%s...", categoryDesc.substring(0, 7));
                    }
                    // Each slot becomes one gray line, shown as "time slot | description".
                    detailView.setText(cl.getTimesLotDesc() + " | " + categoryDesc);
                    mDetailLayout.addView(detailView);
                }
            } else {
                // A day with no slots has its weekday label grayed.
                mWeekDay.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }
        }
    }

    private void getDoctorProfile() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(json);
                        refreshUI();
                    }
                });
    }

    /**
     * Receives UpdateClinicTimeEvent and mirrors the back button: it saves and finishes when
     * mIsBackSave is set. Otherwise it pops the fragment back stack through myHandler instead of
     * finishing.
     */
    public void onEvent(UpdateClinicTimeEvent event) {
        if (mIsBackSave) {
            postUpdateInfo();
        } else {
            MyHandlerManager.fragmentPopBackStack(myHandler);
        }
    }
}
