/*
 * A settings screen that switches one doctor service, identified by the SERVICE_CODE argument, on
 * or off. The switch starts from SERVICE_IS_ENABLE. Each toggle logs analytics, swaps the
 * description for the common-drug entry, and marks isChanged. Leaving through the action-bar back
 * button or an UpdatePrescribeServiceSettingEvent posts the new state to the server only if the
 * switch was toggled; otherwise the activity finishes with a result right away.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyCommonDrugActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePrescribeServiceSettingEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeServiceFragment extends BaseFragment implements View.OnClickListener {

    SwitchButtonView mSb1;
    TextView mDescText;
    TextView mServerStatusText;
    /**
     * Service code sent in the post; it falls back to "" when the argument is missing.
     */
    String mCode;
    boolean mIsChecked;
    /**
     * Set on every switch change and never cleared, so toggling back to the original value still
     * causes a post.
     */
    boolean isChanged;
    View mMyDosageDrugView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCode = getArguments().getString("SERVICE_CODE", "");
        mIsChecked = getArguments().getBoolean("SERVICE_IS_ENABLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_basic_switch, null);
        mSb1 = (SwitchButtonView) rootView.findViewById(R.id.wiperSwitch1);
        mDescText = (TextView) rootView.findViewById(R.id.desc);
        mServerStatusText = (TextView) rootView.findViewById(R.id.server_status_info);
        rootView.findViewById(R.id.my_dosage_service_ll).setOnClickListener(this);
        mMyDosageDrugView = rootView.findViewById(R.id.my_dosage_drug_layout);
        ThemeUtil.applyTheme(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mServerStatusText.setText(R.string.is_open_prescribe);
        mDescText.setText(R.string.desc_server_prescribe);
        mSb1.setChecked(mIsChecked);
        // When enabled, the common-drug entry is shown instead of the description, and the switch
        // listener keeps this pairing.
        if (mIsChecked) {
            mDescText.setVisibility(View.GONE);
            mMyDosageDrugView.setVisibility(View.VISIBLE);
        } else {
            mDescText.setVisibility(View.VISIBLE);
            mMyDosageDrugView.setVisibility(View.GONE);
        }
        mSb1.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                isChanged = true;
                Map<String, String> params = new HashMap<>();
                params.put("service", mCode);
                if (state) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Enabled", params);
                    mDescText.setVisibility(View.GONE);
                    mMyDosageDrugView.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Disabled", params);
                    mDescText.setVisibility(View.VISIBLE);
                    mMyDosageDrugView.setVisibility(View.GONE);
                }
                // Holds the latest switch state, which postServices sends as "enable".
                mIsChecked = state;
            }
        });
    }

    private void initActionBar() {
        getActivity().setTitle("配药服务");
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only posts when something changed; otherwise it returns RESULT_OK and
                // closes.
                if (isChanged) {
                    postServices();
                } else {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Builds a one-element JSON array such as [{"code":"x","enable":true}] and sends it as the
     * "services" string parameter to the doctor's services path. On success the activity finishes
     * and returns a result through MyHandlerManager.
     */
    void postServices() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("code", mCode);
            object.put("enable", mIsChecked);
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .addParameter("services", array.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        MyHandlerManager.finishActivityReturnResult(myHandler);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_dosage_service_ll:
                // Opens the doctor's common-drug list; this entry is only visible while the
                // service is enabled.
                MobclickAgent.onEvent(myHandler.activity, "Services_Drug_My_Common_Drug");
                Intent intent = new Intent(getActivity(), MyCommonDrugActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Same decision as the back button, except that the unchanged case finishes through
     * MyHandlerManager rather than calling setResult and finish directly.
     */
    public void onEvent(UpdatePrescribeServiceSettingEvent event) {
        if (isChanged) {
            postServices();
        } else {
            MyHandlerManager.finishActivityReturnResult(myHandler);
        }
    }
}
