/*
 * Lets a doctor switch a patient-transfer service on or off, see its gift amount and edit a
 * condition note, and posts the settings on leaving if anything changed. onCreate reads the
 * service code, enable flag, amount and condition from the arguments. onCreateView finds the views
 * and wires the listeners, then onActivityCreated sets up the action bar and binds the stored
 * values. The shared flag isChanged is set by the switch, the text watcher and price events, and
 * the back arrow and onEvent read it to choose between posting and simply finishing. A new price
 * is picked on TransferSettingPriceFragment and comes back here through onEvent.
 */
package com.alvitra.fragment;

import android.app.Fragment;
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
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePatientTransferPriceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferSettingsFragment extends BaseFragment {

    String mCode;
    String mCondition;
    boolean mIsChecked;
    SwitchButtonView mSb1;
    View mPriceSettingView;
    View mDividerBottom;
    TextView mPriceView;
    View mConditionView;
    EditText mConditionEditView;
    /**
     * Gift amount, 0 when the arguments carry no GIFT_AMOUNT; it is sent as gift_amount and shown
     * through the patient_transfer_price format.
     */
    int price;
    /**
     * Set once the user toggles the switch, edits the note or picks a different price; leaving
     * posts only when it is true.
     */
    boolean isChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; mCode is sent as "code" and tags every analytics
        // event of the switch.
        mCode = getArguments().getString("SERVICE_CODE");
        mIsChecked = getArguments().getBoolean("SERVICE_IS_ENABLE");
        price = getArguments().getInt("GIFT_AMOUNT", 0);
        mCondition = getArguments().getString("SERVICE_PATIENT_TRANSFER_CONDITION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_patient_transfer, null);
        mSb1 = (SwitchButtonView) view.findViewById(R.id.wiperSwitch1);
        mPriceSettingView = view.findViewById(R.id.price_setting_rl);
        mPriceView = (TextView) view.findViewById(R.id.price_show);
        mConditionView = view.findViewById(R.id.condition_rl);
        mConditionEditView = (EditText) view.findViewById(R.id.condition_edit);
        mDividerBottom = view.findViewById(R.id.divider_bottom);
        mSb1.setOnChangeListener(new SwitchButtonView.OnChangeListener() {

            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                // Any toggle counts as a change, even one back to the original state.
                isChanged = true;
                mIsChecked = state;
                Map<String, String> map = new HashMap<String, String>();
                map.put("service", mCode);
                // The price row, condition row and bottom divider are shown or hidden together,
                // while bindData only ever shows them.
                if (mIsChecked) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Enabled", map);
                    mPriceSettingView.setVisibility(View.VISIBLE);
                    mConditionView.setVisibility(View.VISIBLE);
                    mDividerBottom.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Disabled", map);
                    mPriceSettingView.setVisibility(View.GONE);
                    mConditionView.setVisibility(View.GONE);
                    mDividerBottom.setVisibility(View.GONE);
                }
            }
        });

        mPriceSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.activity, "Services_Transfer_Apple_Clicked");
                Fragment fragment = new TransferSettingPriceFragment();
                Bundle args = new Bundle();
                // The current price is passed so the picker can start from it; replace plus
                // addToBackStack lets back return to this screen.
                args.putInt("SELECTED_PRICE", price);
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });

        mConditionEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Transfer_Note_Edit");
                }
            }
        });

        mConditionEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when bindData fills in the stored condition; bindData then puts
                // isChanged back to what it was before binding.
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        bindData();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
    }

    private void bindData() {
        // The switch listener is attached in onCreateView, before this call, so setChecked and
        // setText below can set isChanged; it is put back afterwards, as binding is no change.
        boolean wasChanged = isChanged;
        // Visibility is set explicitly below as well, so the rows match the stored flag whether or
        // not setChecked fires onChange.
        mSb1.setChecked(mIsChecked);
        if (mIsChecked) {
            mPriceSettingView.setVisibility(View.VISIBLE);
            mConditionView.setVisibility(View.VISIBLE);
            mDividerBottom.setVisibility(View.VISIBLE);
        }
        mPriceView.setText(String.format(ResUtil.getStringRes(R.string.patient_transfer_price), price));
        mConditionEditView.setText(mCondition);
        isChanged = wasChanged;
        // Puts the cursor at the end of the stored note; isNotBlank also keeps a null mCondition
        // away from length().
        if (StringUtil.isNotBlank(mCondition))
            mConditionEditView.setSelection(mCondition.length());
    }

    private void initActionBar() {
        this.getActivity().setTitle(R.string.patient_transfer);
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no change the activity closes without a network call.
                if (isChanged)
                    postServices();
                else
                    getActivity().finish();
            }
        });
    }

    /**
     * Builds one JSON object with code, enable, gift_amount and the current note text, wraps it in
     * a one-element array and posts it as the "services" parameter.
     */
    private void postServices() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("code", mCode);
            object.put("enable", mIsChecked);
            object.put("gift_amount", price);
            object.put("condition", mConditionEditView.getText().toString());
            array.put(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The path takes the doctor pk through %d, so getPK() must return an integer type; on
        // success the activity finishes and returns its result.
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .addParameter("services", array.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject json) {
                        MyHandlerManager.finishActivityReturnResult(myHandler);
                    }
                });
    }

    /**
     * Handles both the hardware back report and a new price from the picker.
     */
    public void onEvent(UpdatePatientTransferPriceEvent event) {
        // Hardware back is treated like the action-bar back arrow.
        if (event.isPhysicalReturnBtnClicked()) {
            if (isChanged)
                postServices();
            else
                getActivity().finish();
        } else if (price != event.getPrice()) {
            // Only a different price counts: with price 30, an event of 30 changes nothing, while
            // an event of 50 sets price to 50, marks the change and refreshes the label.
            isChanged = true;
            price = event.getPrice();
            mPriceView.setText(String.format(ResUtil.getStringRes(R.string.patient_transfer_price), price));
        }

    }
}
