/*
 * Shows and edits one message consultation service, passed in as the "SERVICE" parcelable: an
 * on/off switch, the price per message and the greeting type. onCreate copies the service's values
 * into fields that act as working state. The switch and the events from the price and greeting
 * screens change these fields, and postServices sends them to the doctor's services endpoint.
 * isChanged records any edit, so leaving through back or the title bar's left view posts first and
 * closes the activity only when the post succeeds. onDestroy then posts an UpdateSettingEvent on
 * the event bus.
 */
package com.alvitra.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyGreetingActivity;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.SaveGreetingEvent;
import com.alvitra.event.UpdateMessagePriceGlobalEvent;
import com.alvitra.event.UpdateSettingEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServiceFragment extends BackHandledFragment implements View.OnClickListener {

    SwitchButtonView mSwitchButton;
    View mDetailView;
    TextView mMessageServiceDescTextView, mMessagePriceShow, mGreetingTypeTextView;
    /**
     * Current switch state, sent as "enable" by postServices and used by bindData to choose which
     * panel is visible.
     */
    boolean mIsChecked;
    Services services;
    /**
     * Set by the switch, by a saved greeting and by any successful post, and never cleared. It
     * decides whether leaving posts first and whether onDestroy posts an UpdateSettingEvent.
     */
    boolean isChanged;
    String mCode, greetingType, greetingText, greetingVoiceUrl;

    /**
     * Working copies of the price settings. UpdateMessagePriceGlobalEvent replaces them before
     * they are posted. services is updated only after the post succeeds, so the price label shows
     * the last saved amount.
     */
    int giftAmount, greetingVoiceLength;
    boolean freeMsgEnable, isVirtualChargeOnly;

    @Override
    public boolean onBackPressed() {
        // The back press is consumed in both branches. With unsaved edits, the activity closes
        // only from postServices' success callback, so a failed post keeps the user on this
        // screen.
        if (isChanged) {
            postServices(true);
        } else {
            MyHandlerManager.finishActivityReturnResult(myHandler);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a "SERVICE" parcelable; if it is null, the next line throws a
        // NullPointerException.
        services = getArguments().getParcelable("SERVICE");
        mCode = services.getCode();
        mIsChecked = services.ismEnable();

        greetingType = services.getType();
        greetingText = services.getText();
        greetingVoiceUrl = services.getVoiceUrl();
        greetingVoiceLength = services.getVoiceLength();

        giftAmount = services.getGiftAmount();
        freeMsgEnable = services.isFreeMsgEnable();
        isVirtualChargeOnly = services.isVirtualChargeOnly();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_message_service, null);
        mSwitchButton = (SwitchButtonView)view.findViewById(R.id.wiperSwitch1);
        mMessageServiceDescTextView = (TextView)view.findViewById(R.id.message_service_desc_show);
        mDetailView = view.findViewById(R.id.detail_ll);
        mMessagePriceShow = (TextView) view.findViewById(R.id.message_price_show);
        mGreetingTypeTextView = (TextView) view.findViewById(R.id.greeting_type_show);

        // The initial state is set before the listener is attached, so it cannot reach onChange
        // and mark the screen as changed.
        mSwitchButton.setChecked(mIsChecked);
        mSwitchButton.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
            @Override
            public void onChange(SwitchButtonView sb, boolean state) {
                isChanged = true;
                Map<String, String> params = new HashMap<String, String>();
                params.put("service", mCode);
                if (state) {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Enabled", params);
                } else {
                    MobclickAgent.onEvent(myHandler.activity, "Services_Disabled", params);
                }
                // This mirrors the visibility toggle in bindData: when the service is enabled, the
                // price and greeting details replace the description text.
                mIsChecked = state;
                if(mIsChecked){
                    mMessageServiceDescTextView.setVisibility(View.GONE);
                    mDetailView.setVisibility(View.VISIBLE);
                }else{
                    mMessageServiceDescTextView.setVisibility(View.VISIBLE);
                    mDetailView.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.message_price_layout).setOnClickListener(this);
        view.findViewById(R.id.greeting_rl).setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isChanged) {
            eventBus.post(new UpdateSettingEvent());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // Runs after onCreate has filled the fields and onCreateView has found the views, because
        // bindData needs both.
        bindData();
    }

    private void bindData() {
        if(mIsChecked){
            mMessageServiceDescTextView.setVisibility(View.GONE);
            mDetailView.setVisibility(View.VISIBLE);
        }else{
            mMessageServiceDescTextView.setVisibility(View.VISIBLE);
            mDetailView.setVisibility(View.GONE);
        }
        // "TXT" and "VOE" map to their string resources. Any other type, including null, leaves
        // the label empty.
        if ("TXT".equals(greetingType)) {
            mGreetingTypeTextView.setText(ResUtil.getStringRes(R.string.TXT));
        } else if ("VOE".equals(greetingType)) {
            mGreetingTypeTextView.setText(ResUtil.getStringRes(R.string.VOE));
        } else {
            mGreetingTypeTextView.setText("");
        }

        setMsgPriceShowView();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.consult_by_message);
        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Builds a one-element JSON array for this service's code. If a put throws, the object is
     * never added and "[]" is sent. isFinish is true only on the exit paths.
     */
    void postServices(final boolean isFinish) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            object.put("code", mCode);
            object.put("enable", mIsChecked);
            object.put("gift_amount", giftAmount);
            object.put("enable_free_message_count", freeMsgEnable);
            object.put("is_virtual_charge_only", isVirtualChargeOnly);
            array.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        KKHVolleyClient.newConnection(String.format("doctors/%d/services/",DoctorProfile.getPK()))
                .addParameter("services", array.toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                    @Override
                    public void success(JSONObject json) {
                        // isChanged stays true after the save, so onDestroy still posts an
                        // UpdateSettingEvent even though nothing is pending.
                        isChanged = true;
                        if (isFinish) {
                            MyHandlerManager.finishActivityReturnResult(myHandler);
                        }

                        // services is updated only here, after the server has accepted the values.
                        // The label reads from it, and the price screen receives the same object
                        // on its next open.
                        services.setGiftAmount(giftAmount);
                        services.setFreeMsgEnable(freeMsgEnable);
                        services.setVirtualChargeOnly(isVirtualChargeOnly);
                        setMsgPriceShowView();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        if (StringUtil.isNotBlank(errorMsgToUser)) {
                            ToastUtil.showShort(errorMsgToUser);
                        }
                    }
                });
    }


    /**
     * A saved greeting is not held in the local fields, so the service list is fetched again to
     * pick up the new greeting.
     */
    public void onEvent(SaveGreetingEvent event) {
        isChanged = true;
        getServices();
    }

    private void getServices(){
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/", DoctorProfile.getPK()))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING){

                    @Override
                    public void success(JSONObject json) {
                        // This local variable shadows the field. Only the working fields are
                        // refreshed from the match, so services and the price label keep their
                        // previous amount.
                        Services services = new Services(json);
                        for (Services ss : services.getList()) {
                            // Takes the first entry whose code is "MSG", whatever mCode is. If no
                            // entry matches, nothing changes.
                            if("MSG".equals(ss.getCode())){
                                giftAmount = ss.getGiftAmount();
                                greetingType = ss.getType();
                                greetingText = ss.getText();
                                greetingVoiceUrl = ss.getVoiceUrl();
                                greetingVoiceLength = ss.getVoiceLength();
                                bindData();
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Clicks that CommonUtils reports as fast double clicks are ignored.
        if (!CommonUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                // The title bar's left view behaves like back, except that with no edits it
                // finishes the activity directly.
                case R.id.left:
                    if(isChanged){
                        postServices(true);
                    }else{
                        getActivity().finish();
                    }
                    break;
                case R.id.message_price_layout:
                    MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Charge_Clicked");
                    Fragment fragment = new MessagePriceGlobalFragment();
                    Bundle args = new Bundle();
                    // Passes the same services object, holding the last saved values; edits come
                    // back as an UpdateMessagePriceGlobalEvent.
                    args.putParcelable("SERVICE", services);
                    fragment.setArguments(args);
                    getFragmentManager().beginTransaction().replace(R.id.main, fragment)
                            .addToBackStack(null).commit();
                    break;
                case R.id.greeting_rl:
                    MobclickAgent.onEvent(myHandler.activity, "Services_Chat_Greeting_Message_Clicked");
                    Intent intent = new Intent(getActivity(), MyGreetingActivity.class);
                    // The current greeting goes to the editor as extras, using the values
                    // refreshed by getServices after each save.
                    intent.putExtra("GREETING_TYPE", greetingType);
                    intent.putExtra("GREETING_TEXT", greetingText);
                    intent.putExtra("GREETING_URL", greetingVoiceUrl);
                    intent.putExtra("GREETING_LENGTH", greetingVoiceLength);
                    startActivity(intent);
                    break;

            }
        }
    }

    /**
     * Results from the price screen are saved right away with isFinish false, so this screen stays
     * open.
     */
    public void onEvent(UpdateMessagePriceGlobalEvent event) {
        giftAmount = event.getGiftAmount();
        freeMsgEnable = event.isFreeMsgEnable();
        isVirtualChargeOnly = event.isVirtualChargeOnly();
        postServices(false);
    }

    private void setMsgPriceShowView() {
        // An amount of 0 shows the "free" string. Otherwise, for example, 5 is formatted as
        // "5个/条".
        if (services.getGiftAmount() == 0) {
            mMessagePriceShow.setText(R.string.free);
        } else {
            mMessagePriceShow.setText(String.format("%d个/条", services.getGiftAmount()));
        }
    }
}
