/*
 * Shows the signed-in doctor's past consultations, grouped by month. On create it requests the
 * history, then fills mItems with one header row per new year-month key, followed by that
 * consultation's row. It shows the list, or the empty layout when there are no entries.
 * ConsultationItem draws either a header or a consultation row in the same layout by toggling two
 * sub-views. Tapping a non-header row opens the detail screen for that consultation's pk.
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
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.alvitra.widget.SimpleListItemCollection;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyConsultationHistoryActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Keyed by the year-month string of each consultation's timestamp. A present key means that
     * month's header row was already added, so each key gets at most one header per screen.
     */
    Map<String, Consultation> mAddedMap = new HashMap<String, Consultation>();
    SimpleListItemCollection<ConsultationItem> mItems = new SimpleListItemCollection<ConsultationItem>();
    /**
     * The adapter wraps mItems itself, so rows added to the collection are what the list shows and
     * what onItemClick indexes.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ListView mListView;
    View mEmptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_consultation_history);
        
        // Views must be looked up before the request starts, because the response callback writes
        // to mEmptyLayout and mListView.
        initActionBar();
        initViews();
        
        getDoctorsConsultationHistory();
    }
    
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("\u5386\u53f2\u4f1a\u8bca");
        findViewById(R.id.left).setOnClickListener(this);
    }


    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mEmptyLayout = findViewById(R.id.empty_layout);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes mItems directly because the adapter is built on that
                // collection. Header rows carry type "title" and are ignored here.
                Consultation consultation = mItems.getItem(position).getData();
                if (! "title".equals(consultation.getType())) {
                    Intent intent = new Intent(MyConsultationHistoryActivity.this, ConsultationDetailActivity.class);
                    // The detail screen gets the consultation pk and a flag saying it was opened
                    // from history.
                    intent.putExtra("pk", consultation.getPk());
                    intent.putExtra("arg_is_from_history", true);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.left:
            finish();
            break;
        }
    }


    private void getDoctorsConsultationHistory() {
        // The doctor pk is formatted with %d into a path relative to the client's base, so it must
        // be an integral value.
        String url = String.format("doctors/%d/consultations/history/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url).doGet(
            new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    // optJSONArray gives null when "objects" is missing or not an array, and that
                    // case takes the same empty-layout branch as an empty array.
                    JSONArray array = json.optJSONArray("objects");
                    if (array != null && array.length() > 0) {
                        mEmptyLayout.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < array.length(); ++i) {
                            Consultation consultation = new Consultation(array.optJSONObject(i));
                            String dateStr = DateTimeUtil.getYearAndMonthFromTs(consultation.getTs());
                            // Example: consultations in months A, A, B give rows header A, c1, c2,
                            // header B, c3. A later consultation whose month key was already seen
                            // is appended at the current end with no new header.
                            if (mAddedMap.containsKey(dateStr)) {
                                mItems.addItem(new ConsultationItem(consultation));
                            } else {
                                // first entry of a month gets a month header row before it
                                Consultation title = new Consultation(consultation, "title");
                                // The key is recorded before the rows are added, so the next
                                // consultation of the same month goes straight to the first
                                // branch.
                                mAddedMap.put(dateStr, title);
                                mItems.addItem(new ConsultationItem(title));
                                mItems.addItem(new ConsultationItem(consultation));
                            }
                        }
                        // The adapter is attached only after all rows are added, so the list is
                        // first drawn with the complete set.
                        mListView.setAdapter(mAdapter);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                };
        });
    }
    
    /**
     * A single row type serves both headers and consultations. Its layout holds both a title view
     * and a consultation block, and prepareView shows exactly one of them.
     */
    class ConsultationItem extends GenericListItem<Consultation> {
        final static int LAYOUT = R.layout.item_4_consultation_history;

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
            
            final Consultation consultation = getData();
            ViewHolder viewHolder;
            Object tag = view.getTag();
            // A recycled view already carries its holder as its tag. A fresh view gets a new
            // holder, and the holder's constructor tags the view with itself.
            if (tag != null && (tag instanceof ViewHolder)) {
                viewHolder = (ViewHolder) tag;
            } else {
                viewHolder = new ViewHolder(view);
            }
            
            // Both variants are hidden first because a recycled view may still show the other
            // variant from its previous row.
            viewHolder.titleItem.setVisibility(View.GONE);
            viewHolder.consultationItem.setVisibility(View.GONE);
            
            if ("title".equals(consultation.getType())) {
                viewHolder.titleItem.setVisibility(View.VISIBLE);
                viewHolder.titleItem.setText(DateTimeUtil.getYearAndMonthByTs(consultation.getTs()));
            } else {
                viewHolder.consultationItem.setVisibility(View.VISIBLE);
                
                viewHolder.weekView.setText(DateTimeUtil.getWeekStrByTs(consultation.getTs()));
                viewHolder.dateView.setText(DateTimeUtil.getDateStrByTs(consultation.getTs()));
                viewHolder.patientInfoView.setText(consultation.getPatientName() + " " + consultation.getPatientSex() + " " + consultation.getPatientAge() + "岁 " + consultation.getPatientDesease());
                viewHolder.hospitalView.setText(consultation.getHospitalName());
            }
        }
        
        /**
         * Caches the child view lookups for one row view so that repeated prepareView calls skip
         * findViewById.
         */
        class ViewHolder {
            TextView titleItem;
            View consultationItem;
            TextView weekView;
            TextView dateView;
            TextView patientInfoView;
            TextView hospitalView;
            
            public ViewHolder(View itemView) {
                titleItem = (TextView) itemView.findViewById(R.id.title_item);
                consultationItem = itemView.findViewById(R.id.consultation_item);
                
                weekView = (TextView) itemView.findViewById(R.id.week_tv);
                dateView = (TextView) itemView.findViewById(R.id.date_tv);
                patientInfoView = (TextView) itemView.findViewById(R.id.patient_info_tv);
                hospitalView = (TextView) itemView.findViewById(R.id.hospital_tv);
                itemView.setTag(this);
            }
        }
    }

}
