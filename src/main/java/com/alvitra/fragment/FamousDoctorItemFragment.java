/*
 * Displays one FamousDoctor as a card with avatar, name, department and hospital. A tap on the
 * card calls back to the owning ShowFamousDoctorFragment with the doctor's pk and the card's
 * on-screen x and y. Both the doctor and the parent are supplied through the two-argument
 * constructor.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.model.FamousDoctor;
import com.alvitra.utility.ImageManager;
import com.alvitra.view.RoundedImageView;

public class FamousDoctorItemFragment extends BaseFragmentV4 implements View.OnClickListener {
    ShowFamousDoctorFragment mFragment;
    RoundedImageView mAvatar;
    TextView mNameView;
    TextView mDepartmentView;
    TextView mHospitalView;
    FamousDoctor mDoctor;

    /**
     * Leaves doctor and parent null. bindData then shows nothing and taps do nothing, because both
     * check mDoctor.
     */
    public FamousDoctorItemFragment() {
    }

    public FamousDoctorItemFragment(ShowFamousDoctorFragment f, FamousDoctor d) {
        mFragment = f;
        mDoctor = d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_famous_doctor_fragment, null);
        initViews(view);
        bindData();
        return view;
    }

    private void initViews(View view) {
        mAvatar = (RoundedImageView) view.findViewById(R.id.avatar);
        mNameView = (TextView) view.findViewById(R.id.name_tv);
        mDepartmentView = (TextView) view.findViewById(R.id.department_tv);
        mHospitalView = (TextView) view.findViewById(R.id.hospital_tv);
        View whole = view.findViewById(R.id.whole_layout);
        whole.setOnClickListener(this);
    }

    private void bindData() {
        if (mDoctor != null) {
            ImageManager.imageLoader(mDoctor.getPicUrl(), mAvatar, R.drawable.ic_headpic_dor_default);
            mNameView.setText(mDoctor.getName());
            mDepartmentView.setText(mDoctor.getDepartment());
            mHospitalView.setText(mDoctor.getHospital());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.whole_layout:
                if (mDoctor != null) {
                    // Passes the card's position within its parent, truncated to int, for example
                    // 120.7 becomes 120.
                    mFragment.onFragmentClick(mDoctor.getPk(), (int) getView().getX(), (int) getView().getY());
                }
                break;
            default:
                break;
        }
    }
}
