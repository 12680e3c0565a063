/*
 * Lists the consultations the doctor has joined. It requests the doctor's MDT history filtered to
 * type by_join, wraps each returned object in an MDTItem, and lets GenericListAdapter render them
 * from the shared mItems collection. Tapping a row opens its URL in BaseWebViewForPayActivity when
 * the URL is not blank.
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

/**
 *  我报名的联合会诊
 */
public class MyJoinedMDTFragment extends BaseFragment {

    /**
     * Backs mAdapter; the click handler reads rows by position from this same collection.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    ListView mListView;
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_4_my_joined_mdt, null);
        initViews(v);
        // The request starts each time the view is created, before the list has an adapter; the
        // adapter is attached in the reply.
        getDoctorJoinedMDT();
        return v;
    }

    private void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mItems, the collection the adapter was built on.
                MDT mdt = (MDT) mItems.getItem(position).getData();
                // Rows without a URL do nothing on tap.
                if (StringUtil.isNotBlank(mdt.getUrl())) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_url", mdt.getUrl());
                    intent.putExtra("arg_title", "线上会诊详情");
                    startActivity(intent);
                }
            }
        });
    }

    private void getDoctorJoinedMDT() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/mdt/history/", DoctorProfile.getPK())).addParameter("type", "by_join").doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                JSONArray arr = json.optJSONArray("objects");
                // Cleared before filling, so a repeated reply replaces the rows instead of
                // appending to them; a missing or empty objects array leaves the list empty.
                mItems.clear();
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        MDT mdt = new MDT(arr.optJSONObject(i));
                        mItems.addItem(new MDTItem(mdt));
                    }
                }
                // Attaching the adapter after filling shows the new rows; it is attached again on
                // every successful reply.
                mListView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Binds one MDT to item_4_my_joined_mdt, reusing a ViewHolder cached in the row view's tag.
     */
    public class MDTItem extends GenericListItem<MDT> {

        static final int LAYOUT = R.layout.item_4_my_joined_mdt;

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

            MDT mdt = getData();
            ViewHolder holder = null;
            // A recycled row already carries its holder; a fresh row gets a new holder, whose
            // constructor stores itself in the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            ImageManager.imageLoader(mdt.getHeaderPicUrl(), holder.headerImg, R.drawable.ic_headpic_dor_default);
            holder.nameView.setText(mdt.getDoctorName());
            holder.departmentAndHospitalView.setText(mdt.getDepartmentName() + " | " + mdt.getHospitalName());
            holder.patientInfoView.setText(mdt.getDeseaseIntro());
            // Every row here is already joined, so the status label is always shown and the join
            // button always hidden.
            holder.joinedBtn.setText(mdt.getStatusDesc());
            holder.joinedBtn.setVisibility(View.VISIBLE);
            holder.joinBtn.setVisibility(View.GONE);
        }

        class ViewHolder {
            ImageView headerImg;
            TextView nameView;
            TextView departmentAndHospitalView;
            TextView patientInfoView;
            TextView joinedBtn;
            TextView joinBtn;

            public ViewHolder(View v) {
                headerImg = (ImageView) v.findViewById(R.id.header_img);
                nameView = (TextView) v.findViewById(R.id.name_tv);
                departmentAndHospitalView = (TextView) v.findViewById(R.id.department_and_hospital_tv);
                patientInfoView = (TextView) v.findViewById(R.id.patient_info_tv);
                joinBtn = (TextView) v.findViewById(R.id.join_tv);
                joinedBtn = (TextView) v.findViewById(R.id.joined_tv);
                // Caching the holder here lets prepareView skip the findViewById lookups for
                // reused rows.
                v.setTag(this);
            }
        }
    }
}
