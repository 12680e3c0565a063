/*
 * Lists the MDT records created by the current doctor and opens a record's URL in a web view when
 * its row is tapped. onCreateView inflates the layout, wires the row click handler and then starts
 * the request to the doctor's mdt history endpoint with type by_create. The success callback
 * rebuilds mItems from the response's objects array and attaches mAdapter, which wraps that same
 * collection. Each record becomes an MDTItem, whose prepareView fills the row widgets through a
 * ViewHolder kept in the row's tag.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.MDT;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCreatedMDTFragment extends BaseFragment{

    ListView mListView;
    /**
     * The adapter below reads this same collection, so clearing or adding here changes what the
     * list shows once the adapter is attached.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_4_my_created_mdt, null);
        initViews(view);
        // The request starts only after initViews has set mListView, which the success callback
        // uses.
        getDoctorCreatedMDT();
        return view;
    }

    private void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into mItems because the list shows the adapter
                // built over it; the cast holds because getDoctorCreatedMDT adds only MDTItem
                // entries.
                MDT mdt = (MDT) mItems.getItem(position).getData();
                // A row whose URL fails the isNotBlank check does nothing when tapped.
                if(StringUtil.isNotBlank(mdt.getUrl())){
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_url",mdt.getUrl());
                    intent.putExtra("arg_title","线上会诊详情");
                    startActivity(intent);
                }
            }
        });
    }

    private void getDoctorCreatedMDT(){
        // The doctor's primary key fills the %d, so a PK of 42 gives
        // doctors/42/services/mdt/history/.
        String url = String.format("doctors/%d/services/mdt/history/", DoctorProfile.getPK());
        KKHVolleyClient.newConnection(url)
                .addParameter("type","by_create")
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray mdtList = json.optJSONArray("objects");
                        // The list is cleared on each success, so a repeat load replaces rows
                        // rather than appending them; a missing or empty objects array leaves the
                        // list empty.
                        mItems.clear();
                        if(mdtList!=null && mdtList.length()>0) {
                            for (int i = 0; i < mdtList.length(); i++) {
                                MDT MDT = new MDT(mdtList.optJSONObject(i));
                                mItems.addItem(new MDTItem(MDT));
                            }
                        }
                        // The adapter is attached only here, so the list has no adapter until the
                        // first successful response.
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    public class MDTItem extends GenericListItem<MDT> {
        static final int LAYOUT = R.layout.item_4_my_created_mdt;

        public MDTItem(MDT data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            MDT mdt = (MDT) getData();

            ViewHolder holder;
            // A recycled row already carries its holder in the tag; a new row gets a fresh holder,
            // whose constructor stores itself in the tag for next time.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageManager.imageLoader(mdt.getHeaderPicUrl(), holder.headerImg, R.drawable.ic_headpic_pat_default);
            // For a patient named A aged 30, the line reads "A 30岁 " followed by the
            // getPatientSexStr text.
            holder.patientInfoView.setText(mdt.getPatientName()+" "+mdt.getPatientAge() +"岁 "+ mdt.getPatientSexStr());
            holder.statusView.setText(mdt.getStatusDesc());
            holder.deseaseInfoView.setText(mdt.getDeseaseIntro());
        }

        class ViewHolder {
            ImageView headerImg;
            TextView patientInfoView;
            TextView statusView;
            TextView deseaseInfoView;
            public ViewHolder(View v) {
                headerImg = (ImageView) v.findViewById(R.id.header_img);
                patientInfoView = (TextView) v.findViewById(R.id.patient_info_tv);
                statusView = (TextView) v.findViewById(R.id.status_tv);
                deseaseInfoView=(TextView)v.findViewById(R.id.desease_info_tv);
                v.setTag(this);
            }
        }
    }
}
