/*
 * Lets the user turn the phone consultation service on or off and shows its price, and saves any
 * changes to the server when the screen is left. initData reads the starting on/off status, price
 * and editability from the launching Intent. The switch listener tracks the pending status, and
 * onEvent tracks a pending price received from the price-change screen. On leaving through the
 * back arrow or the back key, the same decision runs: finish if nothing changed, post the services
 * list if the status changed (followed by the fee when the price also changed), or post only the
 * fee.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.ChangeServicePhonePriceEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.view.SwitchButtonView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicePhoneSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key for the initial on/off status; a missing extra counts as off.
     */
    public static final String ARG_SERVICE_PHONE_STATUS = "arg_service_phone_status";

    SwitchButtonView mServicePhoneSwb;
    View mServicePhoneChargeTipsView;
    View mTips4ClosedStateView;
    View mNavigationNextView;
    TextView mFeeView;
    /**
     * Status as received from the Intent, kept unchanged as the baseline for detecting a toggle.
     */
    boolean mServicePhoneStatus;
    /**
     * Pending status that follows the switch; it starts equal to the baseline.
     */
    boolean mCurrentServicePhoneStatus;
    /**
     * From the "is_editable" extra; when false, the navigation arrow is hidden and tapping the
     * price row does nothing.
     */
    boolean iSEditable;
    /**
     * Set only by onEvent when a different price arrives; it is never reset, so it stays true for
     * the rest of the screen.
     */
    boolean isPriceChanged = false;
    /**
     * Starts as the "fee" extra (0 if absent) and is overwritten by onEvent, so after an edit it
     * holds the new price rather than the original one.
     */
    int mOriginalPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data must be read before initViews, which uses the price, status and editability fields.
        setContentView(R.layout.activity_4_service_phone_setting);
        initData();
        initActionBar();
        initViews();
    }

    private void initData(){
        mServicePhoneStatus = getIntent().getBooleanExtra(ARG_SERVICE_PHONE_STATUS, false);
        mOriginalPrice = getIntent().getIntExtra("fee", 0);
        iSEditable = getIntent().getBooleanExtra("is_editable", false);
        mCurrentServicePhoneStatus = mServicePhoneStatus;
    }

    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView)findViewById(R.id.title)).setText("电话咨询");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews(){
        mServicePhoneSwb = (SwitchButtonView)findViewById(R.id.service_phone_swb);
        mServicePhoneChargeTipsView = findViewById(R.id.service_phone_charge_tips_layout);
        mNavigationNextView = findViewById(R.id.navigation_next_img);
        mFeeView = (TextView)findViewById(R.id.fee_tv);
        // Shows the price followed by a per-10-minutes unit suffix, e.g. 30 becomes "30元/10分钟".
        mFeeView.setText( mOriginalPrice + "元/10分钟");
        mTips4ClosedStateView = findViewById(R.id.tips_4_closed_state);
        if(iSEditable){
            mNavigationNextView.setVisibility(View.VISIBLE);
        }else{
            mNavigationNextView.setVisibility(View.GONE);
        }
        // The on state shows the charge tips row and the off state shows the closed-state tips;
        // the listener below applies the same rule on every toggle.
        mServicePhoneSwb.setChecked(mServicePhoneStatus);
        if(mServicePhoneStatus){
            mServicePhoneChargeTipsView.setVisibility(View.VISIBLE);
            mTips4ClosedStateView.setVisibility(View.GONE);
        }else{
            mServicePhoneChargeTipsView.setVisibility(View.GONE);
            mTips4ClosedStateView.setVisibility(View.VISIBLE);
        }
        mServicePhoneSwb.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                // Only the pending status changes here; nothing is sent until the user leaves the
                // screen.
                mCurrentServicePhoneStatus = state;
                if(mCurrentServicePhoneStatus){
                    mServicePhoneChargeTipsView.setVisibility(View.VISIBLE);
                    mTips4ClosedStateView.setVisibility(View.GONE);
                }else{
                    mServicePhoneChargeTipsView.setVisibility(View.GONE);
                    mTips4ClosedStateView.setVisibility(View.VISIBLE);
                }
            }
        });

        mServicePhoneChargeTipsView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // The back arrow and onBackPressed apply the same three cases in the same order. A
                // status change takes priority because postChangeServices also sends the fee when
                // needed; the final branch is reached only when the status is unchanged and the
                // price did change.
                if(!isPriceChanged && mCurrentServicePhoneStatus == mServicePhoneStatus){
                    finish();
                }else if(mCurrentServicePhoneStatus != mServicePhoneStatus){
                    postChangeServices();
                }else{
                    postPhonefee();
                }
                break;
            case R.id.service_phone_charge_tips_layout:
                // The price screen is opened only when editing is allowed; the new price comes
                // back through onEvent rather than through an activity result.
                if(iSEditable){
                    Intent intent = new Intent(this, ServiceChangePriceActivity.class);
                    startActivity(intent);
                }
                break;


            default:
                break;
        }
    }

    private void postPhonefee(){
        // Sends nothing and leaves the screen open when the price did not change.
        if(isPriceChanged) {
            KKHVolleyClient.newConnection(String.format("doctors/%s/phonefee/", DoctorProfile.getPK()))
                    .addParameter("phone_fee", mOriginalPrice)
                    .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                        @Override
                        public void success(JSONObject response) {
                            // The local profile is updated only after the server accepts the fee,
                            // so a failed post leaves the cached fee unchanged.
                            DoctorProfile doctorProfile = DoctorProfile.getInstance();
                            doctorProfile.setPhoneFee(mOriginalPrice);
                            MyHandlerManager.finishActivityReturnResult(myHandler);
                        }

                        @Override
                        public void failure(boolean timeout, int errorCode, String msgToUser, JSONObject response) {
                            // On failure the base handling runs first, then the screen closes
                            // without the result-returning finish.
                            super.failure(timeout, errorCode, msgToUser, response);
                            finish();
                        }
                    });
        }
    }

    private void postChangeServices(){
        JSONObject jsonObject = new JSONObject();
        JSONArray serviceInJsonArray = new JSONArray();
        try{
            // Builds a one-element services array for the phone code with the pending enabled
            // flag. When the price changed, it also adds gift_amount as price×10 and fee as
            // price×100; for a price of 30 this gives 300 and 3000.
            jsonObject.put("code", "PHN");
            jsonObject.put("enable", mCurrentServicePhoneStatus);
            if(isPriceChanged){
                jsonObject.put("gift_amount", mOriginalPrice * 10);
                jsonObject.put("fee", mOriginalPrice * 100);
            }
            serviceInJsonArray.put(jsonObject);
        }catch (JSONException je){
            je.printStackTrace();
        }

        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .addParameter("services", serviceInJsonArray.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
                    @Override
                    public void success(JSONObject response) {
                        // The fee is posted after the services call whether that call succeeds or
                        // fails, so a price edit is still attempted when the status update fails.
                        if(isPriceChanged){
                            postPhonefee();
                        }else{
                            MyHandlerManager.finishActivityReturnResult(myHandler);
                        }
                    }

                    @Override
                    public void failure(boolean timeout, int errorCode, String msgToUser, JSONObject response) {
                        super.failure(timeout, errorCode, msgToUser, response);
                        if(isPriceChanged){
                            postPhonefee();
                        }else{
                            finish();
                        }
                    }
                });


    }

    @Override
    public void onBackPressed() {
        if(!isPriceChanged && mCurrentServicePhoneStatus == mServicePhoneStatus){
            finish();
        }else if(mCurrentServicePhoneStatus != mServicePhoneStatus){
            postChangeServices();
        }else{
            postPhonefee();
        }
    }

    /**
     * Receives the price chosen on the price-change screen; an unchanged price is ignored, so
     * isPriceChanged becomes true only for a real change.
     */
    public void onEvent(ChangeServicePhonePriceEvent event){
        if(mOriginalPrice != event.getPrice()){
            isPriceChanged = true;
            mOriginalPrice = event.getPrice();
            mFeeView.setText( mOriginalPrice + "元/10分钟");
        }
    }

}
