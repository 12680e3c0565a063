/*
 * Lets the user type a hospital and department name by hand and hands them back to the calling
 * activity as a result. The two text watchers keep the submit button enabled only while both
 * fields hold non-blank text. Submitting hides the soft keyboard, packs the trimmed names into a
 * map with null IDs, sets RESULT_OK and finishes the activity. The left action bar view cancels by
 * finishing without setting a result. Analytics events are sent on confirm, on every edit in
 * either field, and on cancel.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ManualInputHospitalFragment extends BaseFragment {

    EditText mHospital;
    EditText mDepartment;
    Button mSubmitBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.hospital_and_department_draft, null);
        ThemeUtil.applyTheme(mView);
        mHospital = (EditText) mView.findViewById(R.id.hospital);
        mDepartment = (EditText) mView.findViewById(R.id.department);
        mSubmitBtn = (Button) mView.findViewById(R.id.submit_btn);
        // The code sets the button's enabled state only when text changes, so its initial state
        // comes from the layout.
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Custom_Hospital_Confirm");
                String hospitalName =  mHospital.getText().toString().trim();
                String departmentName = mDepartment.getText().toString().trim();
                getActivity()
                        .getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The ID keys are present but null; only the trimmed names carry values. HashMap
                // is Serializable, so it can travel as an Intent extra.
                HashMap<String, Object> selectedHospAndDept = new HashMap<String, Object>();
                selectedHospAndDept.put("hospitalId", null);
                selectedHospAndDept.put("hospitalName", hospitalName);
                selectedHospAndDept.put("departmentId", null);
                selectedHospAndDept.put("departmentName", departmentName);
                Intent data = new Intent();
                data.putExtra("SELECTED_HOSPITAL_AND_DEPARTMENT",
                        selectedHospAndDept);
                // The caller reads the map back under SELECTED_HOSPITAL_AND_DEPARTMENT in its
                // activity result.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it looks up the action bar views in the
        // host activity.
        initActionBarView();
        mHospital.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every character change, not once per editing session.
                MobclickAgent.onEvent(myHandler.activity, "Register_Custom_Hospital_Hospital_Edit");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables submit only when both fields are non-blank, and the department watcher
                // below mirrors this check, so editing either field rechecks the pair.
                if (StringUtil.isNotBlank(s.toString())
                        && StringUtil.isNotBlank(mDepartment.getText().toString())) {
                    mSubmitBtn.setEnabled(true);
                } else {
                    mSubmitBtn.setEnabled(false);
                }
            }
        });
        mDepartment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Custom_Hospital_Department_Edit");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtil.isNotBlank(s.toString())
                        && StringUtil.isNotBlank(mHospital.getText().toString())) {
                    mSubmitBtn.setEnabled(true);
                } else {
                    mSubmitBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers keyboard hiding for the host activity on each resume and keeps taps on the
        // submit button from being treated as outside clicks.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mSubmitBtn, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initActionBarView() {
        final ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        final TextView mTitleView = (TextView) getActivity().findViewById(R.id.title);
        mTitleView.setText(R.string.title_input_hospital_and_department);
        final TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.sure);
        // The right action bar view is hidden because submitting happens through the in-layout
        // button.
        mRightView.setVisibility(View.GONE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(myHandler.activity, "Register_Custom_Hospital_Cancel");
                // Finishing without setResult returns no data to the caller.
                getActivity().finish();
            }
        });
    }
}
