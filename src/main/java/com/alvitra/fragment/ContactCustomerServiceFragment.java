/*
 * Shows a contact sheet with four choices: a phone call, an in-app conversation with the service
 * account, an alert showing the WeChat account, and cancel. The in-app path needs a local follower
 * record and a conversation pk. A missing follower is fetched from the server and saved, and a
 * missing conversation (pk 0) is created by a POST. Every route ends in gotoConversationDetail,
 * which pops this sheet and opens the conversation activity through myHandler, or creates the
 * conversation first when given pk 0.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.db.MessageServer;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.model.Patient;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;

import org.json.JSONObject;

/**
 * Serves as the click listener for all four buttons; onClick dispatches on the view id.
 */
public class ContactCustomerServiceFragment extends BaseFragment implements
        View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contact_service, null);
        view.findViewById(R.id.call_service).setOnClickListener(this);
        view.findViewById(R.id.conv_service).setOnClickListener(this);
        view.findViewById(R.id.wechat_service).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // 拦截外层触摸事件，避免穿透到下层界面
        view.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                FlurryAgent.logEvent("Profile_Contact_Service_Cancel_Click");
                getFragmentManager().popBackStack();
                break;
            case R.id.call_service:
                FlurryAgent.logEvent("Profile_Contact_Service_Call_Customer_Click");
                startActivity(IntentUtil.createIntentPhoneCall("021-55501234"));
                break;
            case R.id.conv_service:
                FlurryAgent.logEvent("Profile_Contact_Service_APP_Customer_Click");
                // The application's service pk is cast to int, the type used by the local follower
                // and conversation lookups below.
                final int servicePK = (int) MyApplication.getInstance().getKKHServicePK();
                Patient patient = Patient.getFollowerByPk(servicePK);
                // A local follower record means only the conversation may be missing; otherwise
                // the follower is fetched first, and the conversation is looked up after it is
                // saved.
                if (null != patient) {
                    MessageServer server = new MessageServer();
                    int conv_pk = server.getConversationPk(servicePK);
                    // A conversation pk of 0 is treated as no conversation, so one is created on
                    // the server first.
                    if (conv_pk == 0) {
                        postAddConversation(servicePK);
                    } else
                        gotoConversationDetail(servicePK, conv_pk);
                } else
                    getPatientDetail(servicePK);
                break;
            case R.id.wechat_service:
                FlurryAgent.logEvent("Profile_Contact_Service_WX_Customer_Click");
                // The alert shows the WeChat account text and cannot be cancelled. It is added
                // through a transaction with the tag "ALERT" and no back-stack entry.
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.customer_service_wechat_account));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.I_know));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                break;
        }
    }

    private void postAddConversation(final int servicePK){
        // Sends the service pk as the patient and the current doctor as the doctor. The reply's
        // conversation_pk.pk is passed on to open the conversation; failure is ignored, so the
        // sheet stays open.
        KKHHttpClient.newConnection("conversations/add/")
                .addParameter("patient_pk", MyApplication.getInstance().getKKHServicePK())
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int patientPk = json.optJSONObject("conversation_pk")
                                .optInt("pk");
                        gotoConversationDetail(servicePK,json.optJSONObject("conversation_pk")
                                .optInt("pk"));
                    }

                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

                    }
                });
    }


    private void gotoConversationDetail(int servicePK, int convPK){
        // Covers the pk 0 case for callers such as getPatientDetail, which pass on whatever the
        // local lookup returned.
        if (convPK == 0)
            postAddConversation(servicePK);
        else {
            // The sheet is popped before the conversation activity starts, so coming
            // back does not show it again.
            MyHandlerManager.fragmentPopBackStack(myHandler);
            // Both ids go into the bundle under PATIENT_PK and CONVERSATION_PK, with CHAT_ID
            // derived from the patient pk. The activity is started through myHandler with a
            // PauseData, not directly.
            Bundle args = new Bundle();
            args.putInt("PATIENT_PK", servicePK);
            args.putInt("CONVERSATION_PK", convPK);
            args.putString("CHAT_ID", com.alvitra.greenDao.Message.combinationPatientType(servicePK));
            PauseData data = new PauseData();
            data.setClassName(ConversationDetailActivity.class);
            data.setBundle(args);
            MyHandlerManager.gotoActivity(myHandler, data);
        }
    }

    private void getPatientDetail(final int patientPk) {
        KKHHttpClient.newConnection(
                String.format("doctors/%d/followers/%d/",
                        DoctorProfile.getPK(), patientPk)).doGet(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The follower is saved locally before the lookup, so a later tap finds it
                        // and skips this request.
                        Patient patient = new Patient(json.optJSONObject("follower"));
                        patient.save();
                        MessageServer server = new MessageServer();
                        // The conversation pk is read from the local store; gotoConversationDetail
                        // creates the conversation if it is 0.
                        int conv_pk = server.getConversationPk(patientPk);
                        gotoConversationDetail(patientPk, conv_pk);
                    }

                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

                    }
                });
    }
}
