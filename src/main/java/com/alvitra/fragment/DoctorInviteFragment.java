/*
 * Shows the invite-a-doctor promotion screen: the promotion's title and detail, the current
 * doctor's invite code, and the doctors already invited with their approval status. Once the
 * activity exists, two independent GET requests start. Each success callback builds a model from
 * the JSON and binds it into the views. Binding the promotion also fills the invite code from the
 * DoctorProfile singleton, and first fetches the profile when it is not loaded yet. Clicks either
 * open InvitationActivity or swap in InviteCodeFragment on the back stack.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.InvitationActivity;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.InvitedDoctor;
import com.alvitra.model.Promotion;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.CircularImageView;
import com.alvitra.widget.ComplexListItemCollection;
import com.alvitra.widget.GenericListAdapter;
import com.alvitra.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class DoctorInviteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Backs mAdapter; it is cleared and refilled each time the invited-doctor response is bound.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    TextView mInviteCode;
    TextView mPromotionTitle;
    TextView mPromotionDetail;
    ListView mInvitedDoctorsList;
    View mInvitedDoctorsLinearLayout;

    String mPromotionName;

    Promotion promotion;
    InvitedDoctor invitedDoctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when no bundle was supplied, so the fragment must be created with
        // arguments; the string itself may be absent and then the title is null.
        mPromotionName = getArguments().getString("PROMOTION_NAME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_doctor_invite, null);
        mInviteCode = (TextView) v.findViewById(R.id.invite_code_show);
        mPromotionTitle = (TextView) v.findViewById(R.id.promotion_title_show);
        mPromotionDetail = (TextView) v.findViewById(R.id.promotion_detail_show);
        mInvitedDoctorsList = (ListView) v.findViewById(R.id.invited_doctors_list);
        mInvitedDoctorsLinearLayout = v.findViewById(R.id.invited_doctors_ll);
        (v.findViewById(R.id.start_invite_btn)).setOnClickListener(this);
        (v.findViewById(R.id.invite_code_layout)).setOnClickListener(this);
        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because both steps need the attached activity.
        initActionBar();
        initView();
    }

    private void initView() {
        // The two requests are independent and their callbacks may arrive in either order, since
        // each one binds a separate set of views.
        getPromotionDetail();
        getInvitedDoctorsList();
    }

    private void getInvitedDoctorsList() {
        // The doctor's primary key is formatted with %d, so getPK must yield an integral value.
        KKHVolleyClient.newConnection(String.format("doctors/%d/invitation_list/", DoctorProfile.getPK())).doGet(
                new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        invitedDoctor = new InvitedDoctor(jsonObject);
                        bindInvitedDoctorsData();
                    }
                }
        );
    }

    private void getPromotionDetail() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/promotions/%s/", DoctorProfile.getPK(),
                "invite_doctor_promotion")).doGet(
                new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        promotion = new Promotion(jsonObject);
                        bindPromotionData();
                    }
                }
        );
    }

    private void bindInvitedDoctorsData() {
        mItems.clear();
        // A null or empty list hides the whole invited-doctors section rather than showing an
        // empty list.
        if (invitedDoctor.getInvitedDoctorList() == null || invitedDoctor.getInvitedDoctorList().isEmpty()) {
            mInvitedDoctorsLinearLayout.setVisibility(View.GONE);
        } else {
            for (InvitedDoctor doctor : invitedDoctor.getInvitedDoctorList()) {
                mItems.addItem(new InvitedDoctorItem(doctor));
            }
            mInvitedDoctorsList.setAdapter(mAdapter);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInvitedDoctorsList.getLayoutParams();
            // Fixes the list height at 60dp per row so every row fits, e.g. 3 doctors give
            // dip2px(180) worth of height (3 × dip2px(60)).
            params.height = mItems.count() * DisplayUtil.dip2px(60);
            mInvitedDoctorsList.setLayoutParams(params);
        }
    }

    private void bindPromotionData() {
        DoctorProfile doctor = DoctorProfile.getInstance();
        // A null name is taken to mean the profile is not loaded. getDoctorProfile's callback
        // calls this method again, which then sets the invite code, so the title and detail are
        // set twice in that case.
        if (doctor.getName() == null) {
            getDoctorProfile();
        } else {
            mInviteCode.setText(doctor.getInviteCode());
        }
        mPromotionTitle.setText(promotion.getTitle());
        mPromotionDetail.setText(promotion.getDetail());
    }

    private void initActionBar() {
        getActivity().setTitle(mPromotionName);
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow finishes the hosting activity instead of popping a fragment.
                myHandler.activity.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_invite_btn:
                MobclickAgent.onEvent(myHandler.activity, "Invite_Doctor_Invite");
                Intent intent = new Intent(getActivity(), InvitationActivity.class);
                startActivity(intent);
                break;
            case R.id.invite_code_layout:
                MobclickAgent.onEvent(myHandler.activity, "Invite_Doctor_My_Code");
                // Replaces the content of R.id.main and records the transaction, so Back returns
                // to this screen.
                getFragmentManager().beginTransaction().replace(R.id.main, new InviteCodeFragment()).addToBackStack(null).commit();
                break;
        }
    }

    /**
     * Static, so rows hold no reference to the fragment; each row's data is the InvitedDoctor
     * passed in.
     */
    private static class InvitedDoctorItem extends GenericListItem {
        static final int LAYOUT = R.layout.invited_doctor_item;

        public InvitedDoctorItem(InvitedDoctor doctor) {
            super(doctor, R.layout.invited_doctor_item, true);
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);
            InvitedDoctor doctor = (InvitedDoctor) getData();
            CircularImageView docImage = (CircularImageView) v.findViewById(R.id.doc_img);
            TextView name = (TextView) v.findViewById(R.id.doc_name_show);
            TextView title = (TextView) v.findViewById(R.id.doc_title_show);
            TextView hospital = (TextView) v.findViewById(R.id.doc_hospital_show);
            TextView department = (TextView) v.findViewById(R.id.doc_department_show);
            TextView status = (TextView) v.findViewById(R.id.doc_status_show);
            ImageManager.imageLoader(doctor.getDocPicUrl(), docImage, R.drawable.ic_headpic_dor_default);
            name.setText(doctor.getDocName());
            title.setText(doctor.getTitle());
            hospital.setText(doctor.getHospital());
            department.setText(doctor.getDepartment());

            // Status mapping: VRF or LNK shows approved in green, DCL shows unapproved in orange,
            // and any other value shows approving in gray. Because the comparison is called on the
            // enum name, a null status falls through to approving.
            if (DoctorProfile.AccountStatus.VRF.name().equals(doctor.getStatus()) ||
                    DoctorProfile.AccountStatus.LNK.name().equals(doctor.getStatus())) {
                status.setText(R.string.approve);
                status.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            } else if (DoctorProfile.AccountStatus.DCL.name().equals(doctor.getStatus()) ) {
                status.setText(R.string.unapproved);
                status.setTextColor(ResUtil.getResources().getColor(R.color.orange));
            } else {
                status.setText(R.string.approving);
                status.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            }


        }

        /**
         * Reports every row as non-interactive.
         */
        public boolean isInteractive() {
            return false;
        }
    }

    void getDoctorProfile() {
        // Unlike the other requests, this agent is built without a loading title.
        KKHVolleyClient.newConnection(String.format("doctors/%d/",
                DoctorProfile.getPK())).doGet(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        DoctorProfile doctor = DoctorProfile.getInstance();
                        doctor.set(jsonObject);
                        bindPromotionData();
                    }
                }
        );
    }
}
