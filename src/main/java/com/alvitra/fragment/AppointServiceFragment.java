/*
 * Lets a doctor turn an appointment service on or off, edit its condition note and message
 * template, and open sub-screens for clinic time quotas and the fee. Settings arrive through the
 * fragment arguments, are shown in the views and are tracked through mIsChecked, mFee and the
 * isChanged flag. Leaving the screen, by the back arrow or an event, runs one flow: load
 * DoctorProfile if its clinic times are missing, then isPopDialog decides between a zero-quota
 * warning dialog, posting the settings with postServices, or just closing. A successful post
 * closes the activity with a PauseData whose return result is true.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateAppointServiceSettingEvent;
import com.alvitra.event.UpdateServiceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.ClinicTime;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointServiceFragment extends BaseFragment {
    /**
     * Stored in MyApplication as the current fragment name when the screen is set up and again
     * when the zero-quota dialog's negative button is pressed.
     */
    public static final String APPOINT_SERVICE_FRAGMENT = "APPOINT_SERVICE_FRAGMENT";
    TextView mAppointFeeTV;
    String mCode;
    String mCondition;
    boolean mIsChecked;
    /**
     * Fee in whole units, as shown in mAppointFeeTV; replaced by UpdateServiceEvent prices.
     */
    int mFee;
    EditText mAppointEdit;
    View mAppointSet;
    View mAppointFeeView;
    View mAppointLayout;
    TextView mAppointServiceDescText;
    EditText mMessageTemplate;
    SwitchButtonView mSb1;
    String mTemplate;
    /**
     * Set by the switch, by either text box and by opening the time or fee screens; isPopDialog
     * only posts when this is true and the zero-quota check has not fired.
     */
    boolean isChanged;
    /**
     * Makes the note-edit analytics event fire only once per fragment instance.
     */
    boolean isFirst = true;
    View mNavigationNextView;
    /**
     * Controls whether the fee row can open PriceFragment and whether the navigation arrow is
     * shown.
     */
    boolean isEditable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be set by whoever creates this fragment; missing string keys fall back
        // to empty text, while fee and the booleans default to 0 and false.
        mCode = getArguments().getString("SERVICE_CODE", "");
        mCondition = getArguments().getString("SERVICE_APPOINT_CONDITION", "");
        mTemplate = getArguments().getString("SERVICE_APPOINT_TEMPLATE", "");
        mFee = getArguments().getInt("fee");
        mIsChecked = getArguments().getBoolean("SERVICE_IS_ENABLE");
        isEditable = getArguments().getBoolean("is_editable");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the window tokens of both edit boxes, so it relies on onCreateView having run.
        hideKeyBoard();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        // Views are registered here rather than in onCreateView, so they are registered again on
        // every resume.
        KeyboardHideManager.addClickableView(mSb1, true);
        KeyboardHideManager.addClickableView(mAppointFeeView, true);
        KeyboardHideManager.addClickableView(mAppointLayout, true);
    }

    private void hideKeyBoard() {
        SystemServiceUtil.hideKeyBoard(mAppointEdit.getWindowToken());
        SystemServiceUtil.hideKeyBoard(mMessageTemplate.getWindowToken());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_appoint_service, null);
        mAppointLayout = view.findViewById(R.id.appoint_layout);
        mSb1 = (SwitchButtonView) view.findViewById(R.id.wiperSwitch1);
        mAppointServiceDescText = (TextView) view.findViewById(R.id.appoint_service_desc_show);
        mAppointEdit = (EditText) view.findViewById(R.id.condition);
        mAppointSet = view.findViewById(R.id.appoint_set);
        mAppointFeeView = view.findViewById(R.id.ll_appoint_fee);
        mAppointFeeTV = (TextView) view.findViewById(R.id.appoint_fee);
        mMessageTemplate = (EditText) view.findViewById(R.id.message_template);
        mNavigationNextView = view.findViewById(R.id.navigation_next_img);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = APPOINT_SERVICE_FRAGMENT;
        // Views are filled before any listener is attached, so this initial setText and setChecked
        // do not set isChanged or fire analytics.
        mSb1.setChecked(mIsChecked);
        mAppointEdit.setText(mCondition);
        mMessageTemplate.setText(mTemplate);
        if (isEditable) {
            mNavigationNextView.setVisibility(View.VISIBLE);
        } else {
            mNavigationNextView.setVisibility(View.GONE);
        }
        initActionBar();
        refreshView();
        // A zero fee gets its own label instead of "0元".
        if (mFee == 0) {
            mAppointFeeTV.setText("免费");
        } else {
            mAppointFeeTV.setText(mFee + "元");
        }
        mSb1.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                isChanged = true;
                mIsChecked = state;
                Map<String, String> params = new HashMap<String, String>();
                params.put("service", mCode);
                // Enabling jumps straight to AppointTimeFragment so quotas can be set; only
                // disabling refreshes the views here.
                if (state) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Enabled", params);
                    getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                            .replace(R.id.main, new AppointTimeFragment()).addToBackStack(null).commit();
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Disabled", params);
                    refreshView();
                }
            }
        });
        mAppointEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (isFirst) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Appointment_Note_Edit");
                }
                isFirst = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mMessageTemplate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MobclickAgent.onEvent(myHandler.activity, "Services_Appointment_Template_Edit");
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mAppointSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChanged = true;
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new AppointTimeFragment()).addToBackStack(null).commit();
            }
        });
        mAppointFeeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not editable the click does nothing and isChanged stays unchanged.
                if (isEditable) {
                    isChanged = true;
                    MobclickAgent.onEvent(myHandler.activity, "Services_Change_Appointment_Fee_Clicked");
                    Fragment fragment = new PriceFragment();
                    Bundle args = new Bundle();
                    // PriceFragment receives the fee as a string, for example "30" for mFee 30.
                    args.putString("fee", "" + mFee);
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main, fragment).addToBackStack(null).commit();
                }
            }
        });
    }

    private void initActionBar() {
        getActivity().setTitle("预约加号");
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        // The back arrow does not close directly; it goes through the profile check so a pending
        // change is saved or the zero-quota warning is shown first.
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoctorProfile doctorProfile = DoctorProfile.getInstance();
                if (null == doctorProfile.getClinicTimeList()) {
                    getDoctorProfile();
                } else {
                    isPopDialog();
                }
            }
        });
    }

    // True when the service is enabled but no clinic time has any appointment quota
    private boolean checkAllZero() {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        for (ClinicTime ct : doctorProfile.getClinicTimeList()) {
            if (ct.getAppointmentLimit() > 0) {
                return false;
            }
        }
        if (mIsChecked) {
            return true;
        }
        return false;
    }

    private void getDoctorProfile() {
        // DoctorProfile.getPK fills the URL, e.g. pk 15 gives "doctors/15/". The loaded JSON
        // replaces the shared profile before isPopDialog, so checkAllZero then has a clinic time
        // list to read.
        KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                DoctorProfile doctor = DoctorProfile.getInstance();
                doctor.set(json);
                isPopDialog();
            }
        });
    }

    /**
     * The description text and the settings rows are shown exclusively: enabled shows the
     * condition layout and fee row, disabled shows only the description.
     */
    private void refreshView() {
        if (mIsChecked) {
            mAppointServiceDescText.setVisibility(View.GONE);
            mAppointLayout.setVisibility(View.VISIBLE);
            mAppointFeeView.setVisibility(View.VISIBLE);
        } else {
            mAppointServiceDescText.setVisibility(View.VISIBLE);
            mAppointLayout.setVisibility(View.GONE);
            mAppointFeeView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides how the screen is left. The warning has priority over a plain save. Its negative
     * button only restores the current fragment name and leaves the screen open, while the
     * positive button saves the service as disabled.
     */
    private void isPopDialog() {
        if (checkAllZero()) {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.appoint_zero_text));
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.appoint_zero_left_text));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.appoint_zero_right_text));
            alert.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MyApplication.getInstance().CURRENT_FRAGMENT_NAME = APPOINT_SERVICE_FRAGMENT;
                }
            });
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mIsChecked = false;
                    postServices();
                }
            });
            MyHandlerManager.showDialog(myHandler, alert);
        } else if (isChanged) {
            postServices();
        } else {
            hideKeyBoard();
            MyHandlerManager.finishActivity(myHandler);
        }
    }

    /**
     * Builds a one-element array with code, enable state, both text boxes' current contents, and
     * fee and gift_amount values that MathUtil.dMul computes from mFee with factors 100.0 and
     * 10.0. The array is sent as the string parameter "services". A JSONException is only printed,
     * and the request is still sent with whatever was built.
     */
    private void postServices() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("code", mCode);
            object.put("enable", mIsChecked);
            object.put("message_template", mMessageTemplate.getText().toString());
            object.put("condition", mAppointEdit.getText().toString());
            object.put("fee", MathUtil.dMul(mFee, 100.0));
            object.put("gift_amount", MathUtil.dMul(mFee, 10.0));
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK())).addParameter("services", array.toString()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // Only a success closes the screen; on failure a toast is shown and the user stays
                // here with their edits.
                hideKeyBoard();
                PauseData pauseData = new PauseData();
                pauseData.setReturnResult(true);
                MyHandlerManager.finishActivity(myHandler, pauseData);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showMidShort(myHandler.activity, R.string.save_failure);
            }
        });
    }

    // 更新加号费用
    public void onEvent(UpdateServiceEvent event) {
        // A price of -1 carries no new fee and instead starts the same leave flow as the back
        // arrow. Here an empty clinic time list also triggers a reload.
        if (-1 != event.price) {
            mFee = event.price;
            if (mFee == 0) {
                // After an update a zero fee shows a different label than the one set in
                // onActivityCreated.
                mAppointFeeTV.setText("暂无");
            } else {
                mAppointFeeTV.setText(mFee + "元");
            }
        } else {
            DoctorProfile doctorProfile = DoctorProfile.getInstance();
            if (null == doctorProfile.getClinicTimeList() ||
                doctorProfile.getClinicTimeList().isEmpty() ||
                doctorProfile.getClinicTimeList().size() == 0) {
                getDoctorProfile();
            } else {
                isPopDialog();
            }
        }
    }

    /**
     * Runs the leave flow, loading the profile first only when its clinic time list is null.
     */
    public void onEvent(UpdateAppointServiceSettingEvent event) {
        DoctorProfile doctorProfile = DoctorProfile.getInstance();
        if (null == doctorProfile.getClinicTimeList()) {
            getDoctorProfile();
        } else {
            isPopDialog();
        }
    }
}
