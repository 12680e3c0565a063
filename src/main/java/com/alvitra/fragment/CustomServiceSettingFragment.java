/*
 * Edits one custom service or creates a new one, chosen by whether a "SERVICES" parcelable arrives
 * in the arguments. onActivityCreated runs initActionBar, bindData and bindListener in that order,
 * so the Save view exists before any listener calls checkSavable. The shared fields service and
 * fee are filled from the arguments, changed by the switch and the price event, and read back when
 * the form is posted. The price is picked on a separate PriceFragment and comes back through
 * onEvent. Save posts the form and delete posts a delete request; each pops the back stack only
 * when the request succeeds.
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

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateServiceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomServiceSettingFragment extends BaseFragment{
    /**
     * The service being edited, or null for a new one; the switch and onEvent write into it
     * directly.
     */
    Services service;
    SwitchButtonView mSwitchButton;
    View mDetailView;
    EditText mServiceNameEdit;
    View mChargeView;
    TextView mChargeTextView;
    EditText mServiceDescEdit;
    TextView mActionBarRightView;
    /**
     * Price in the unit shown on screen; 500 is what a new service starts with, and onEvent
     * replaces it after a pick.
     */
    int fee = 500;
    View mDeleteView;
    TextView mDeleteTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            // With no arguments or no "SERVICES" entry, service stays null and the screen works in
            // create mode.
            service = getArguments().getParcelable("SERVICES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the fragment container does not apply layout params from
        // the root view.
        View view = inflater.inflate(R.layout.frag_custom_service_setting, null);
        mSwitchButton = (SwitchButtonView) view.findViewById(R.id.switch_btn);
        mDetailView = view.findViewById(R.id.detail_ll);
        mServiceNameEdit = (EditText) view.findViewById(R.id.service_name_edit);
        mChargeView = view.findViewById(R.id.service_charge_rl);
        mChargeTextView = (TextView) view.findViewById(R.id.service_charge_show);
        mServiceDescEdit = (EditText) view.findViewById(R.id.service_desc_edit);
        mDeleteView = view.findViewById(R.id.delete_ll);
        mDeleteTextView = (TextView) view.findViewById(R.id.delete_view);
        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActionBar must run first because checkSavable, called from the listeners, uses
        // mActionBarRightView. bindData runs before bindListener, so its setText calls do not
        // reach the TextWatchers and Save stays disabled until the first edit or toggle.
        initActionBar();
        bindData();
        bindListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, together with the views that keep keyboard-hide behaviour on
        // click: the Save view, the switch and the price row.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mActionBarRightView, true);
        KeyboardHideManager.addClickableView(mSwitchButton, true);
        KeyboardHideManager.addClickableView(mChargeView, true);
    }

    private void bindListener(){
        mSwitchButton.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                //友盟统计
                Map<String,String> params = new HashMap<String, String>();
                params.put("isOn",String.valueOf(state));
                // Sends an analytics event with the new switch state as the "isOn" parameter.
                MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Switch",params);
                if(service != null){
                    // The new state is written into the service object at once, so it no longer
                    // matches the server if the user leaves without saving.
                    service.setmEnable(state);
                }
                if(state){
                    mDetailView.setVisibility(View.VISIBLE);
                }else{
                    mDetailView.setVisibility(View.GONE);
                }
                checkSavable();
            }
        });

        mServiceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shortens the name with a limit of 16. When the shortened text is not blank and
                // differs from the trimmed input, the field is rewritten.
                final String str = StringUtil.getTextByLength(s.toString(), 16);
                if(StringUtil.isNotBlank(str) && !str.equals(s.toString().trim())){
                    // The rewrite is posted to the handler instead of run inside onTextChanged.
                    // The setText fires this watcher again, and the loop stops once the text
                    // already equals its trimmed, shortened form.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mServiceNameEdit.setText(str.trim());
                            mServiceNameEdit.setSelection(str.trim().length());
                        }
                    });
                }
                // Runs on every change, including the pass triggered by the rewrite above.
                checkSavable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mServiceNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    //友盟统计
                    MobclickAgent.onEvent(myHandler.activity, "Custom_Service_ServiceName");
                }
            }
        });

        mServiceDescEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkSavable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mServiceDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    //友盟统计
                    MobclickAgent.onEvent(myHandler.activity, "Custom_Service_ServiceDescription");
                }
            }
        });

        mChargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计
                MobclickAgent.onEvent(myHandler.activity, "Custom_Service_ServicePrice");
                // Hides the keyboard using the description field's window token before leaving
                // this screen.
                SystemServiceUtil.hideKeyBoard(mServiceDescEdit.getWindowToken());
                Fragment fragment = new PriceFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_CUSTOM_SERVICE", true);
                // The current fee is passed as a string, for example "500" for a new service. The
                // picked price comes back through onEvent, not through a result on this
                // transaction.
                bundle.putString("SERVICE_FEE", String.valueOf(fee));
                fragment.setArguments(bundle);
                // Replaces the whole R.id.main container and adds the transaction to the back
                // stack, so Back returns here with fields and state unchanged.
                getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                        .addToBackStack(null).commit();
            }
        });

        mDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计
                MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Delete");
                // Asks for confirmation first. The dialog cannot be dismissed by cancelling, and
                // the negative button does nothing, so only "sure" goes on to deleteService.
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.sure_to_delete));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteService();
                    }
                });
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                alert.setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setSupportCancel(false);
                MyHandlerManager.showDialog(myHandler, alert);
            }
        });
    }

    private void bindData(){
        if(service != null){
            mSwitchButton.setChecked(service.ismEnable());
            if(service.ismEnable()){
                mDetailView.setVisibility(View.VISIBLE);
            }else{
                mDetailView.setVisibility(View.GONE);
            }
            // Edit mode fills every field from the service and copies its fee into the shared
            // field, so a later save without a new price sends the stored value.
            mServiceNameEdit.setText(service.getCustomServiceName());
            fee = service.getFee();
            // A fee of 0 is shown as the "free" string, and any other value goes through the price
            // format string.
            if(fee == 0){
                mChargeTextView.setText(R.string.free);
            }else{
                mChargeTextView.setText(String.format(ResUtil.getStringRes(R.string.price), service.getFee()));
            }
            mServiceDescEdit.setText(service.getCondition());
            // The delete row is shown only here, for an existing service. This is why
            // deleteService can read service without a null check.
            mDeleteView.setVisibility(View.VISIBLE);
        }else {
            // Create mode starts switched on with details visible. It shows the default fee of 500
            // through the price format.
            mSwitchButton.setChecked(true);
            if(fee == 0){
                mChargeTextView.setText(R.string.free);
            }else{
                mChargeTextView.setText(String.format(ResUtil.getStringRes(R.string.price), fee));
            }
            mDetailView.setVisibility(View.VISIBLE);
            mDeleteView.setVisibility(View.GONE);
        }
    }


    private void initActionBar() {
        if (service == null) {
            // The title is the fixed "new" string in create mode and the service name in edit
            // mode.
            getActivity().setTitle(ResUtil.getStringRes(R.string.new_custom_service));
        }else {
            getActivity().setTitle(service.getCustomServiceName());
        }
        // Both bar buttons are looked up in the activity, not in this fragment's layout, so their
        // state and listeners outlast this screen.
        ImageView leftView = (ImageView)getActivity().findViewById(R.id.left);
        mActionBarRightView = (TextView)getActivity().findViewById(R.id.right);
        mActionBarRightView.setVisibility(View.VISIBLE);
        mActionBarRightView.setText(R.string.save);
        // Save starts disabled, and only checkSavable turns it on.
        mActionBarRightView.setEnabled(false);

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mActionBarRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postUpdateCustomService();
            }
        });
    }

    private void checkSavable() {
        // Save is enabled only when the trimmed name and the trimmed price text are both
        // non-blank. The price text is always set by bindData, so in practice the name decides.
        if (StringUtil.isNotBlank(mServiceNameEdit.getText().toString().trim())
                && StringUtil.isNotBlank(mChargeTextView.getText().toString().trim())) {
            mActionBarRightView.setEnabled(true);
        } else {
            mActionBarRightView.setEnabled(false);
        }
    }

    private void postUpdateCustomService() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if(service != null){
                // The primary key is added only when editing; a new service is posted without it.
                jsonObject.put("doctor_service_pk", service.getCustomServicePk());
            }
            jsonObject.put("name", mServiceNameEdit.getText().toString());
            jsonObject.put("enable", mSwitchButton.isChecked());
            // Converts to the smaller unit, for example 12 becomes 1200. A -1 from onEvent is
            // already stored as 0.
            jsonObject.put("fee", fee*100);
            jsonObject.put("condition",mServiceDescEdit.getText().toString());
            // The form is sent as a one-element array under the "services" parameter. If a put
            // fails, the exception is printed and the request still goes out with the fields added
            // so far.
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .addParameter("services", jsonArray.toString())
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Only a successful response leaves the screen, and an error keeps the
                        // user on the form.
                        getFragmentManager().popBackStack();
                    }
                });
    }

    private void deleteService(){
        // Builds the URL from the doctor key and the service key, for example doctor 7 and service
        // 12 give "doctors/7/custom_services/12/delete/".
        KKHVolleyClient.newConnection(String.format("doctors/%d/custom_services/%d/delete/", DoctorProfile.getPK(), service.getCustomServicePk()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        getFragmentManager().popBackStack();
                    }
                });
    }

    public void onEvent(final UpdateServiceEvent event) {
        // The update is posted to the handler, so field and view changes happen in the handler's
        // run and not in the caller.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (service != null){
                    service.setmFee(-1 == event.price ? 0 : event.price);
                }
                // A price of -1 is stored as 0 both in the service and in fee. For example, -1 and
                // 0 both give fee 0, while 30 gives fee 30 and a saved value of 3000.
                fee = -1 == event.price ? 0 : event.price;

                // -1 and 0 both display as free, and -1 is kept as 0 in fee.
                if (-1 == event.price || event.price == 0) {
                    mChargeTextView.setText(R.string.free);
                } else {
                    mChargeTextView.setText(String.format(ResUtil.getStringRes(R.string.price), event.price));
                }
            }
        });
    }
}
