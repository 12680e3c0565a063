/*
 * Shows the header of a patient's detail page: display name and real name, avatar, sex, age and
 * region, the doctor's remark, its tags and the album photo count. Once the activity exists it
 * sets up the action bar and click handlers, then fires two GET requests whose callbacks fill the
 * shared fields patient and mDoctorRemark and bind them into the views. Click listeners read those
 * fields, so what they pass on depends on which responses have arrived. A RESULT_OK activity
 * result reloads only the remark.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.PictureAlbumActivity;
import com.alvitra.activity.SinglePicGalleryActivity;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.DoctorRemark;
import com.alvitra.model.Tag;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class PatientDetailReviewFragment extends BaseFragment {

    /**
     * Read from the "PATIENT_PK" argument; used in both request URLs and passed to the album
     * screen.
     */
    long mPatientId;

    // 用来配置标签
    FlowLayout mFlowLayout;

    RoundedImageView mAvatarView;
    TextView mNameView;
    TextView mRemarkNameView;
    TextView mSexAndAgeAndRegionView;

    View mRemarkView;
    TextView mRemarkEdit;
    /**
     * Stays null until the remark request succeeds; if it is already set when the activity is
     * created, it is bound without a new request.
     */
    DoctorRemark mDoctorRemark;

    View mAlbumLayout;
    TextView mImageCountShow;

    /**
     * Starts as an empty Follower and is replaced when the detail request succeeds, so an early
     * avatar click sees no picture URL.
     */
    Follower patient = new Follower();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getLong returns 0 when the key is missing, and that 0 would then go into the
        // URLs.
        mPatientId = getArguments().getLong("PATIENT_PK");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, layout parameters on the layout's root element are not applied.
        View view = inflater.inflate(R.layout.patient_header_review, null);

        mFlowLayout = (FlowLayout) view.findViewById(R.id.flow_layout);

        mAvatarView = (RoundedImageView) view.findViewById(R.id.avatar);
        mNameView = (TextView) view.findViewById(R.id.name_show);
        mRemarkNameView = (TextView) view.findViewById(R.id.remark_name_show);
        mSexAndAgeAndRegionView = (TextView) view.findViewById(R.id.sex_and_age_and_region_show);

        mRemarkView = view.findViewById(R.id.remark_ll);
        mRemarkEdit = (TextView) view.findViewById(R.id.remark_edit);

        mAlbumLayout = view.findViewById(R.id.album_layout);
        mImageCountShow = (TextView) view.findViewById(R.id.image_count_show);

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBarView();

        initView();

        // Patient details are always fetched again, but the remark is fetched only when none is
        // held yet.
        getPatientDetail();
        if (mDoctorRemark != null) {
            bindDoctorRemarkData();
        } else {
            getDoctorRemark();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result reloads the remark, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            getDoctorRemark();
        }
    }

    private void initView() {

        // A disabled view does not deliver clicks, so the remark listener below fires only once
        // the view is enabled.
        mRemarkView.setEnabled(false);

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when the patient has a non-blank picture URL.
                if (StringUtil.isNotBlank(patient.getPicUrl())) {
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
                    Intent intent = new Intent(getActivity(), SinglePicGalleryActivity.class);
                    intent.putExtra("PATIENT_DETAIL_PIC", patient.getPicUrl());
                    startActivity(intent);
                }
            }
        });

        mRemarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Remark_Change");
                Fragment fragment = new DoctorRemarkFragment();
                Bundle bundle = new Bundle();
                // Needs mDoctorRemark to be loaded already; the current remark text is handed over
                // as the editor's starting value.
                bundle.putLong("PATIENT_PK", patient.getId());
                bundle.putString("PATIENT_REMARK", mDoctorRemark.getRemark());
                fragment.setArguments(bundle);
                // Replaces the content of R.id.main and adds the change to the back stack, so Back
                // returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });

        mAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PictureAlbumActivity.class);
                intent.putExtra("PATIENT_PK", mPatientId);
                startActivity(intent);
            }
        });
    }

    private void initActionBarView() {
        getActivity().setTitle(R.string.patients_detail);
        // The left and right views belong to the host activity's layout, not this fragment's, so
        // that activity must contain both ids.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // INVISIBLE hides the right button but keeps its space in the bar.
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }

    private void getPatientDetail() {
        final KKHIOAgent kkhIOAgent = new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject result) {
                patient = new Follower(result);
                // The object returned by saveFollower takes the place of the parsed one, so later
                // reads use the saved instance.
                patient = FollowerRepository.saveFollower(patient);
                bindPatient();
            }
        };
        // For example, mPatientId 42 requests "patientsfordoctor/42/", with the doctor's PK added
        // as the doctor_pk parameter.
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/", mPatientId))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(kkhIOAgent);
    }

    private void bindPatient() {
        String patientName;

        // The alias becomes the main name only when it is set and differs from the real name. For
        // example, alias "Li" with name "Wang Hua" shows "Li" large and the real_name text filled
        // with "Wang Hua"; otherwise the real name is shown once and the second view is hidden.
        if (StringUtil.isBlank(patient.getAlias()) ||
                patient.getAlias().equals(patient.getName())) {
            patientName = patient.getName();
            mNameView.setVisibility(View.GONE);
        } else {
            patientName = patient.getAlias();
            mNameView.setText(String.format(ResUtil.getStringRes(R.string.real_name), patient.getName()));
        }
        mRemarkNameView.setText(patientName);
        // The circular image drawn from the display name is handed to the loader together with the
        // picture URL.
        ImageManager.imageLoader(patient.getPicUrl(), mAvatarView, BitmapUtil.createCircularImageByName(patientName, mAvatarView));
        // The three values are joined with single spaces in this order.
        mSexAndAgeAndRegionView.setText(patient.getSex() + " " + patient.getAge() + " " + patient.getRegion());
    }

    private void getDoctorRemark() {
        KKHIOAgent kkhioAgent = new KKHIOAgent() {
            @Override
            public void success(JSONObject result) {
                mDoctorRemark = new DoctorRemark(result);
                bindDoctorRemarkData();
            }
        };
        KKHVolleyClient.newConnection(
                String.format("doctors/%s/followers/%s/doctorremark/",
                        DoctorProfile.getPK(), mPatientId)).doGet(kkhioAgent);
    }

    private void bindDoctorRemarkData() {
        // The count is followed by the Chinese counting word for sheets, so 3 photos show as "3张".
        mImageCountShow.setText(String.format("%s张", mDoctorRemark.getAlbumPhotosCount()));
        // A blank remark leaves the text the view already holds.
        if (StringUtil.isNotBlank(mDoctorRemark.getRemark())) {
            mRemarkEdit.setText(mDoctorRemark.getRemark());
        }
        // Clearing first keeps tags from being added twice when the remark is bound again after a
        // reload.
        mFlowLayout.removeAllViews();
        for (Tag tag : mDoctorRemark.getTagList()) {
            mFlowLayout.addView(SystemServiceUtil.addTextView(R.layout.tag_name_conversation_item, tag.getName(), 7));
        }
    }
}
