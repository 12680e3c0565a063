/*
 * Shows the doctor's consultations in a list grouped under month headers, with a link to the
 * history screen. After the views are set up, one GET request fills mItems, inserting a header row
 * before the first consultation of each month. Only then is the adapter attached; a missing or
 * empty result shows the empty layout instead. Header rows are Consultation objects of type
 * "title". Both the click listener and ConsultationItem.prepareView branch on that type, so one
 * row layout serves headers and entries alike.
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
import com.alvitra.model.Consultation;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyConsultationActivity extends BaseActivity implements
        View.OnClickListener {
    ListView mListView;
    View mEmptyLayout;
    /**
     * Maps a year-and-month key to the header already inserted for it. The map lives as long as
     * the activity, and onCreate loads the list only once.
     */
    Map<String, Consultation> mAddedMap = new HashMap<String, Consultation>();
    SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();
    /**
     * The adapter wraps mItems when it is constructed. Rows are later added to that same
     * collection before setAdapter is called.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_my_consultation);
        initActionBar();
        initViews();
        getDoctorsConsultations();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        TextView rightView = (TextView) findViewById(R.id.right);
        titleView.setText("我的会诊");
        rightView.setText("历史");
        rightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        findViewById(R.id.left).setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Header rows are clickable too, since isInteractive returns true for every item.
                // This type check is what keeps a header tap from opening the detail screen.
                Consultation consultation = (Consultation) mItems.getItem(position).getData();
                if (!"title".equals(consultation.getType())) {
                    Intent intent = new Intent(MyConsultationActivity.this,
                            ConsultationDetailActivity.class);
                    intent.putExtra("pk", consultation.getPk());
                    startActivity(intent);
                }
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
                Intent intent = new Intent(this, MyConsultationHistoryActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void getDoctorsConsultations() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/consultations/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                // A missing array and a zero-length array are both treated as no consultations.
                if (null != array && array.length() > 0) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    Consultation consultation;
                    for (int i = 0; i < array.length(); i++) {
                        consultation = new Consultation(array.optJSONObject(i));
                        // Headers are added in the order months first appear in the response. For
                        // consultations in March, March, April, the rows are header March, c1, c2,
                        // header April, c3. A March item that came after April would be listed
                        // under April with no new header.
                        String key = DateTimeUtil
                                .getYearAndMonthFromTs(consultation
                                        .getStartTs());
                        if (mAddedMap.containsKey(key)) {
                            mItems.addItem(new ConsultationItem(consultation));
                        } else {
                            // first consultation of a month: insert a month header row before it
                            Consultation titleConsultation = new Consultation(consultation, "title");
                            mAddedMap.put(key, titleConsultation);
                            mItems.addItem(new ConsultationItem(
                                    titleConsultation));
                            mItems.addItem(new ConsultationItem(consultation));
                        }
                    }
                    // The adapter is attached only after every row has been added.
                    mListView.setAdapter(mAdapter);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });
    }

    class ConsultationItem extends GenericListItem<Consultation> {
        static final int LAYOUT = R.layout.item_4_my_consultation;

        public ConsultationItem(Consultation data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            Consultation data = getData();
            ConsultationItem.ViewHolder holder;
            if (view.getTag() != null
                    && view.getTag() instanceof UFHAppointmentTimeActivity.TimeItem.ViewHolder) {
                holder = (ConsultationItem.ViewHolder) view.getTag();
            } else {
                holder = new ConsultationItem.ViewHolder(view);
            }
            // Both sections are hidden first because a recycled row view may last have shown the
            // other kind of row. Each branch then shows only its own section.
            holder.titleItem.setVisibility(View.GONE);
            holder.consultationItem.setVisibility(View.GONE);
            if ("title".equals(data.getType())) {
                holder.titleItem.setVisibility(View.VISIBLE);
                holder.titleItem.setText(DateTimeUtil
                        .getYearAndMonthByTs(data.getStartTs()));
            } else {
                holder.consultationItem.setVisibility(View.VISIBLE);
                holder.dateView.setText(DateTimeUtil.getDateStrByTs(data
                        .getStartTs()));
                holder.weekView.setText(DateTimeUtil.getWeekStrByTs(data
                        .getStartTs()));
                // A positive end timestamp shows the range start - end. Otherwise only the start
                // time is shown.
                if (data.getEndTs() > 0) {
                    holder.timeView.setText(DateTimeUtil
                            .getHourAndMuniteByTs(data.getStartTs())
                            + " - "
                            + DateTimeUtil.getHourAndMuniteByTs(data
                            .getEndTs()));
                } else {
                    holder.timeView.setText(DateTimeUtil
                            .getHourAndMuniteByTs(data.getStartTs()));
                }
                holder.hospitalView.setText(data.getHospitalName());
                holder.hospitalAddressView.setText(data.getHospitalAddress());
                // One line holds name, sex, age followed by 岁, and disease, separated by spaces
                // after the 患者资料 label.
                holder.patientInfoView.setText("患者资料: " + data.getPatientName()
                        + " " + data.getPatientSex() + " " + data.getPatientAge()
                        + "岁 " + data.getPatientDesease());
                // The line is made visible first because a recycled view may have hidden it. A
                // recommending doctor takes precedence over an operating doctor, and if both are
                // blank the line is hidden.
                holder.doctorInfoView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlank(data.getRecommendDoctor())) {
                    holder.doctorInfoView.setText("推荐医生: "
                            + data.getRecommendDoctor());
                } else if (StringUtil.isNotBlank(data.getOperatorDoctor())) {
                    holder.doctorInfoView
                            .setText("主刀医生: " + data.getOperatorDoctor());
                } else {
                    holder.doctorInfoView.setVisibility(View.GONE);
                }
            }
        }

        class ViewHolder {
            TextView titleItem;
            View consultationItem;
            TextView dateView, weekView, timeView, doctorInfoView;
            TextView hospitalView, hospitalAddressView, patientInfoView;

            public ViewHolder(View rootView) {
                titleItem = (TextView) rootView.findViewById(R.id.title_item);
                consultationItem = rootView
                        .findViewById(R.id.consultation_item);
                dateView = (TextView) rootView.findViewById(R.id.date_tv);
                weekView = (TextView) rootView.findViewById(R.id.week_tv);
                timeView = (TextView) rootView.findViewById(R.id.time_tv);
                hospitalView = (TextView) rootView
                        .findViewById(R.id.hospital_tv);
                hospitalAddressView = (TextView) rootView
                        .findViewById(R.id.hospital_address_tv);
                patientInfoView = (TextView) rootView
                        .findViewById(R.id.patient_info_tv);
                doctorInfoView = (TextView) rootView
                        .findViewById(R.id.doctor_info_tv);
                // The holder stores itself as the row's tag, so a recycled view can hand back its
                // holder instead of repeating findViewById.
                rootView.setTag(this);
            }
        }

    }

}
