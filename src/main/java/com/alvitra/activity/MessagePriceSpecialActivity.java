/*
 * Screen for choosing one patient's message price: option 0 makes messages free, option 1 uses an
 * amount typed into a field. It also shows the doctor's global message settings. onCreate loads
 * the Follower for the PATIENT_PK extra, wires the views, then bindData preselects an option from
 * the stored charge amount and fills the global settings from a session cache or the server. The
 * action bar's left button saves the choice locally, posts UpdatePatientSettingsEvent and
 * finishes. Both that button and the system back key are held by a dialog while option 1 is
 * selected with a blank field.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdatePatientDetailEvent;
import com.alvitra.event.UpdatePatientSettingsEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ServiceMessage;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MessagePriceSpecialActivity extends BaseActivity implements View.OnClickListener {
    ImageView tickImg0, tickImg1;
    EditText appleCountEdit;
    TextView globalFreeMessageSettingShow;
    TextView globalGiftAmountShow;
    View mFirstThreeFree;
    Follower follower;
    /**
     * Selected option, 0 for free and 1 for the typed amount; only setTickImageVisibility writes
     * it, while checkShowDialog and onClick read it.
     */
    int mPosition;
    long mPatientPk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_price_special_setting_activity);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        // A missing extra yields 0, which is then used as the repository key as it stands.
        mPatientPk = getIntent().getLongExtra("PATIENT_PK", 0);
        follower = FollowerRepository.getFollowerForId(mPatientPk);
        // initView must run before bindData, because bindData writes into the views it looks up.
        initActionBar();
        initView();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is repeated on every resume, and the free option row is added as a
        // clickable view.
        KeyboardHideManager.registerKeyboardHideEvent(this, 12);
        KeyboardHideManager.addClickableView(findViewById(R.id.layout_0));
    }

    /**
     * Posts this patient's charge to the doctor's message_charge settings, with
     * enable_specialty_charge set to 1 and the follower's current amount as gift_amount. Success
     * saves the follower locally, posts UpdatePatientDetailEvent and finishes; failure shows the
     * server's message if one is given and finishes too, so the screen closes either way.
     */
    private void postMessageCharge() {

        KKHVolleyClient.newConnection(String.format("doctors/%d/message_charge/settings/", DoctorProfile.getPK())).addParameter("patient_pk", mPatientPk)
                .addParameter("enable_specialty_charge", 1)
                .addParameter("gift_amount", follower.getChargeAmount())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        FollowerRepository.saveFollower(Follower.setFollower(follower));
                        eventBus.post(new UpdatePatientDetailEvent());
                        finish();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (StringUtil.isNotBlank(errorMsgToUser)) {
                            ToastUtil.showShort(errorMsgToUser);
                        }
                        finish();
                    }
                });
    }

    private void bindData() {
        // A stored charge of 0 selects the free option; any other value, e.g. 5, selects option 1,
        // puts "5" in the field and places the cursor at index 1, after the text.
        if (follower.getChargeAmount() == 0) {
            setTickImageVisibility(0);
        } else {
            setTickImageVisibility(1);
            appleCountEdit.setText(String.valueOf(follower.getChargeAmount()));
            appleCountEdit.setSelection(String.valueOf(follower.getChargeAmount()).length());
        }

        // Global settings are cached in the application session under SESSION_SERVICE_MESSAGE, so
        // a request is made only when that entry is absent.
        if (MyApplication.getInstance().session.get("SESSION_SERVICE_MESSAGE") != null) {
            setGlobalMessageSettingsView();
        } else {
            getMsgService();
        }
    }

    /**
     * Fetches the doctor's MSG service, caches it in the session, then renders it. On failure both
     * global labels show params_error and nothing is cached, so a later visit requests it again.
     */
    private void getMsgService() {
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/MSG/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        ServiceMessage serviceMessage = new ServiceMessage(json);
                        MyApplication.getInstance().session.put("SESSION_SERVICE_MESSAGE", serviceMessage);
                        setGlobalMessageSettingsView();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        globalFreeMessageSettingShow.setText(R.string.params_error);
                        globalGiftAmountShow.setText(R.string.params_error);
                    }
                });
    }

    private void setGlobalMessageSettingsView() {
        // Reads the cached entry without a null check; both callers reach this only after checking
        // for it or storing it.
        ServiceMessage serviceMessage = (ServiceMessage) MyApplication.getInstance().session.get("SESSION_SERVICE_MESSAGE");
        if (serviceMessage.isEnableFreeMessageCount()) {
            globalFreeMessageSettingShow.setText(ResUtil.getResources().getString(R.string.open));
        } else {
            globalFreeMessageSettingShow.setText(ResUtil.getResources().getString(R.string.closed));
        }
        // A gift amount of 0 shows the free text and hides layout_3; a value such as 2 is
        // formatted into apple_count_per_one and layout_3 is shown.
        if (serviceMessage.getGiftAmount() == 0) {
            globalGiftAmountShow.setText(ResUtil.getResources().getString(R.string.free));
            mFirstThreeFree.setVisibility(View.GONE);
        } else {
            globalGiftAmountShow.setText(String.format(ResUtil.getResources().getString(R.string.apple_count_per_one), serviceMessage.getGiftAmount()));
            mFirstThreeFree.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        tickImg0 = (ImageView) findViewById(R.id.tick0_img);
        tickImg1 = (ImageView) findViewById(R.id.tick1_img);
        appleCountEdit = (EditText) findViewById(R.id.apple_count_edit);
        globalGiftAmountShow = (TextView) findViewById(R.id.global_gift_amount_show);
        globalFreeMessageSettingShow = (TextView) findViewById(R.id.global_free_message_setting_show);
        mFirstThreeFree = findViewById(R.id.layout_3);

        // Once the field already has focus, a tap arrives as a click, so this listener selects
        // option 1 for later taps.
        appleCountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTickImageVisibility(1);
            }
        });

        appleCountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the unfocused field only focuses it and gives no click, so select here.
                if (event.getAction() == MotionEvent.ACTION_UP && !v.isFocused()) {
                    setTickImageVisibility(1);
                }
                // Returning false leaves the event to the EditText, so its own focus, cursor and
                // click handling still run.
                return false;
            }
        });

        // The free row is the only view here that selects option 0; option 1 is chosen through the
        // field.
        findViewById(R.id.layout_0).setOnClickListener(this);
    }

    private void initActionBar() {
        ((TextView) findViewById(R.id.title)).setText(R.string.message_charge);
        findViewById(R.id.left).setOnClickListener(this);
    }

    // position 0 is the free option, position 1 the gift amount option
    private void setTickImageVisibility(int position) {
        mPosition = position;
        // Both ticks are hidden first, so positions 0 and 1 leave exactly one tick visible, and
        // any other position leaves none while still storing it. Each selection also logs an
        // analytics event, including the initial one made by bindData.
        tickImg0.setVisibility(View.GONE);
        tickImg1.setVisibility(View.GONE);
        switch (position) {
            case 0:
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Special_Charge_Free_Choose");
                tickImg0.setVisibility(View.VISIBLE);
                break;
            case 1:
                MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Special_Charge_Gift_Choose");
                tickImg1.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private boolean checkShowDialog() {
        // True only when option 1 is selected and the field is blank, the one state in which no
        // amount can be read.
        return mPosition == 1 && StringUtil.isBlank(appleCountEdit.getText().toString());
    }

    private void showDialog() {
        KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.title_set_message_price));
        // The dialog cannot be dismissed by cancelling, only by its OK button, and the screen
        // stays open behind it.
        dialogFragment.setSupportCancel(false);
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.ok));
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                if (checkShowDialog()) {
                    showDialog();
                } else {
                    // Option 0 stores 0. For option 1 the field's text is parsed, e.g. "12" gives
                    // 12; the blank case never reaches here because checkShowDialog stopped it.
                    if (mPosition == 0) {
                        follower.setChargeAmount(0);
                    } else if (StringUtil.isNotBlank(appleCountEdit.getText().toString())) {
                        follower.setChargeAmount(Integer.valueOf(appleCountEdit.getText().toString()));
                    }
                    // Both options set the charge flag, save the follower and post the resulting
                    // amount before closing.
                    follower.setIsCharge(true);
                    FollowerRepository.saveFollower(Follower.setFollower(follower));
                    eventBus.post(new UpdatePatientSettingsEvent(follower.getChargeAmount()));
                    finish();
                }
                break;
            case R.id.layout_0:
                setTickImageVisibility(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Applies the same blank-amount check as the left button but, unlike it, finishes without
        // saving the follower or posting any event.
        if (checkShowDialog()) {
            showDialog();
        } else {
            super.onBackPressed();
        }
    }
}
