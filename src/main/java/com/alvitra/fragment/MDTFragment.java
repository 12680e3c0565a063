/*
 * Shows the doctor's list of joinable online consultations (MDT) and links out to the rules page,
 * the doctor's own history and the flow for starting a new consultation. The list is refetched
 * from the server on every resume and on each UpdateMDTEvent. Each fetch rebuilds the shared item
 * collection: one heading row comes first, then one MDTItem per returned object. MDTItem renders
 * either that heading or a full consultation row, and caches its child views in the row's tag. The
 * action bar views it configures belong to the host activity, not to this fragment's layout.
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

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.MyMDTHistoryActivity;
import com.alvitra.activity.ReleaseMDTFirstStepActivity;
import com.alvitra.event.UpdateMDTEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.MDT;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDTFragment extends BaseFragmentV4 implements View.OnClickListener {
    /**
     * Created once in the constructor and wrapped by mAdapter, so clearing and refilling this
     * collection changes what the adapter serves.
     */
    ComplexListItemCollection<GenericListItem> mItems;
    GenericListAdapter mAdapter;
    ListView mListView;
    View mEmptyView;

    public MDTFragment() {
        mItems = new ComplexListItemCollection<>();
        mAdapter = new GenericListAdapter(mItems);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout params from a container are not applied to the root.
        View v = inflater.inflate(R.layout.frag_4_mdt, null);
        // Reaches into the host activity for title, left and right views, so the activity's layout
        // must already hold those ids.
        initActionBar();
        initViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects joins made in other screens.
        getDoctorMDTIndex();
    }

    private void initActionBar() {
        TextView title = (TextView) getActivity().findViewById(R.id.title);
        TextView right = (TextView) getActivity().findViewById(R.id.right);
        TextView left = (TextView) getActivity().findViewById(R.id.left);
        right.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        left.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));

        title.setText("线上会诊");
        right.setText("我的会诊");
        left.setText("规则说明");

        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    private void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.list);
        mEmptyView = v.findViewById(R.id.empty_layout);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto mItems, including the heading row at position 0;
                // rows whose URL is blank do nothing on tap.
                MDT mdt = (MDT) mItems.getItem(position).getData();
                if (StringUtil.isNotBlank(mdt.getUrl())) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("arg_url", mdt.getUrl());
                    intent.putExtra("arg_title", "线上会诊详情");
                    startActivity(intent);
                }
            }
        });

        v.findViewById(R.id.release_mdt_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                intent.putExtra("arg_title", "规则说明");
                intent.putExtra("arg_url", String
                        .format("https://%s:%s/wap/mdt/applications/intro/",
                                MyApplication.getInstance().getUrlhost(),
                                MyApplication.getInstance().getUrlPort()));
                startActivity(intent);
                break;
            case R.id.right:
                intent = new Intent(getActivity(), MyMDTHistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.release_mdt_btn:
                intent = new Intent(getActivity(), ReleaseMDTFirstStepActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void getDoctorMDTIndex() {
        // %d needs the doctor primary key to be an integral value; a GET on that path returns the
        // index payload read in success.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/mdt/index/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject object) {
                        JSONArray objects = object.optJSONArray("objects");
                        // Clearing before adding means a repeated fetch replaces rows rather than
                        // appending duplicates.
                        mItems.clear();
                        // The heading row is always added, even when no objects come back, so the
                        // list never becomes fully empty; prepareView draws rows of type TITLE as
                        // a heading.
                        mItems.addItem(new MDTItem(new MDT("可参与的线上会诊")));
                        if (objects != null && objects.length() > 0) {
                            mEmptyView.setVisibility(View.GONE);
                            for (int i = 0; i < objects.length(); i++) {
                                MDT mdt = new MDT(objects.optJSONObject(i));
                                mItems.addItem(new MDTItem(mdt));
                            }
                        } else {
                            // A missing or zero-length objects array shows the empty layout, while
                            // the heading row still appears above it.
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                        // Setting the adapter again after each fetch makes the ListView rebind to
                        // the rebuilt collection.
                        mListView.setAdapter(mAdapter);
                    }
                });
    }

    /**
     * Re-applies the shared action bar, since another screen may have changed it, and then
     * refetches the list.
     */
    public void onEvent(UpdateMDTEvent e) {
        initActionBar();
        getDoctorMDTIndex();
    }

    public class MDTItem extends GenericListItem<MDT> {
        static final int LAYOUT = R.layout.item_4_mdt_fragment;

        /**
         * Caches the row's child views in the view tag so recycled rows skip repeated findViewById
         * calls.
         */
        class ViewHolder {
            TextView titleLayout;
            View itemLayout;
            ImageView headerImg;
            TextView nameView;
            TextView departmentAndHospitalView;
            View joinBtn;
            View joinedView;
            TextView needDoctorView;
            TextView patientInfoView;

            public ViewHolder(View v) {
                titleLayout = (TextView) v.findViewById(R.id.title_layout);
                itemLayout = v.findViewById(R.id.item_layout);
                headerImg = (ImageView) v.findViewById(R.id.header_img);
                nameView = (TextView) v.findViewById(R.id.name_tv);
                departmentAndHospitalView = (TextView) v.findViewById(R.id.department_and_hospital_tv);
                joinBtn = v.findViewById(R.id.join_btn);
                joinedView = v.findViewById(R.id.joined_tv);
                needDoctorView = (TextView) v.findViewById(R.id.need_doctor_tv);
                patientInfoView = (TextView) v.findViewById(R.id.patient_info_tv);
                v.setTag(this);
            }
        }

        public MDTItem(MDT data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);

            MDT mdt = (MDT) getData();

            ViewHolder holder;
            // A recycled view already tagged with a ViewHolder is reused; any other view gets a
            // new holder, which tags itself.
            if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) v.getTag();
            } else {
                holder = new ViewHolder(v);
            }

            // Heading and item content share one layout; the type decides which half is visible,
            // so both branches must reset visibility for recycled views.
            if ("TITLE".equals(mdt.getType())) {
                holder.titleLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
                holder.titleLayout.setText(mdt.getTitle());
            } else {
                holder.titleLayout.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);

                ImageManager.imageLoader(mdt.getHeaderPicUrl(), holder.headerImg, R.drawable.ic_headpic_dor_default);
                holder.nameView.setText(mdt.getDoctorName());
                holder.departmentAndHospitalView.setText(mdt.getDepartmentName() + " | " + mdt.getHospitalName());

                // Rows already applied to show the joined label in place of the join button.
                if (mdt.isApply()) {
                    holder.joinBtn.setVisibility(View.GONE);
                    holder.joinedView.setVisibility(View.VISIBLE);
                } else {
                    holder.joinBtn.setVisibility(View.VISIBLE);
                    holder.joinedView.setVisibility(View.GONE);
                }

                StringBuilder needDoctos = new StringBuilder();
                if (mdt.getWantedList().size() > 0) {
                    // Wanted entries are joined with trailing spaces and trimmed afterwards, e.g.
                    // ["A","B"] becomes "A B " then "A B".
                    for (String d : mdt.getWantedList()) {
                        needDoctos.append(d).append(" ");
                    }
                }
                holder.needDoctorView.setText(needDoctos.toString().trim());

                StringBuilder patientInfo = new StringBuilder();
                // Age, sex and disease intro are space-separated; the final trim drops trailing
                // space when the intro is empty.
                patientInfo.append(mdt.getPatientAge()).append("岁 ").append(mdt.getPatientSexStr()).append(" ").append(mdt.getDeseaseIntro());
                holder.patientInfoView.setText(patientInfo.toString().trim());
            }
        }
    }
}
