/*
 * Shows a dialog anchored to the bottom of the screen with four contact choices: a phone call, an
 * in-app conversation with the service account, an alert showing the
 * customer_service_wechat_account string, and cancel. Each choice first logs an analytics event.
 * The conversation path makes sure the service account exists locally as a Follower, fetching and
 * saving it if needed. It then makes sure a conversation exists, creating one on the server if
 * not. Finally it pops the fragment back stack and opens ConversationDetailActivity through
 * myHandler.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.fragment.ConversationListFragment;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SupportServiceFragment extends BaseDialogFragment implements View.OnClickListener {
    Dialog dialog;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(),R.style.Dialog);
        // Gravity.BOTTOM pins the dialog window to the screen bottom, and R.style.mystyle supplies
        // its window animations.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_contact_service, null);
        view.findViewById(R.id.call_service).setOnClickListener(this);
        view.findViewById(R.id.conv_service).setOnClickListener(this);
        view.findViewById(R.id.wechat_service).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // Any touch event on out_layout cancels and dismisses the dialog and consumes the event.
        // Closing on outside taps is handled only here, because setCanceledOnTouchOutside is false
        // below.
        view.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                dialog.dismiss();
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.call_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_Call_Customer_Click");
                startActivity(IntentUtil.createIntentPhoneCall("5550100123"));
                break;
            case R.id.conv_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_APP_Customer_Click");
                // The local Follower lookup decides the path. If a follower is found, only the
                // conversation is checked; if not, the patient detail is fetched from the server
                // first.
                long servicePK = MyApplication.getInstance().getKKHServicePK();
                Follower follower = FollowerRepository.getFollowerForId(servicePK);
                if(follower != null){
                    Conversation conv = ConversationRepository
                            .getConversationByChatId(Message.combinationPatientType(servicePK));
                    // A missing local conversation makes addConv true, so gotoConversationDetail
                    // creates it on the server before navigating.
                    gotoConversationDetail(servicePK, conv == null);
                }else{
                    getPatientDetail(servicePK);
                }
                break;
            case R.id.wechat_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_WX_Customer_Click");
                KKHAlertDialogFragment copyAlertDialog = new KKHAlertDialogFragment();
                copyAlertDialog.setMessage(ResUtil.getStringRes(R.string.customer_service_wechat_account));
                copyAlertDialog.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                copyAlertDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                copyAlertDialog.setSupportCancel(false);
                // The alert is added through a fragment transaction with the tag "ALERT". commit
                // is asynchronous, so the alert appears after the transaction runs.
                getFragmentManager().beginTransaction().add(copyAlertDialog, "ALERT").commit();
                break;
            case R.id.cancel:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_Cancel_Click");
                dialog.cancel();
                dialog.dismiss();
                break;
        }
    }

    /**
     * Asks the server to create the conversation with patient_pk and doctor_pk. On success it
     * calls gotoConversationDetail with addConv false, so navigation happens without posting
     * again. If the request does not succeed, nothing navigates.
     */
    private void postAddConversation(final long servicePK){
        KKHVolleyClient.newConnection("conversations/add/")
                .addParameter("patient_pk", MyApplication.getInstance().getKKHServicePK())
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        JSONObject convObj = jsonObject.optJSONObject("conversation_pk");
                        long convPK = convObj.optLong("pk");
                        gotoConversationDetail(servicePK, false);
                    }
                });
    }

    /**
     * Works in two phases. With addConv true it only posts the new conversation, and that
     * request's success callback re-enters here with false. With false it pops the back stack
     * first, then passes a PauseData naming ConversationDetailActivity, with the bundle built from
     * the combined chat id, to the handler to start the activity.
     */
    private void gotoConversationDetail(long servicePK, boolean addConv){
        if(addConv){
            postAddConversation(servicePK);
        }else{
            MyHandlerManager.fragmentPopBackStack(myHandler);
            PauseData pauseData = new PauseData();
            pauseData.setClassName(ConversationDetailActivity.class);
            pauseData.setBundle(ConversationListFragment.getConversationBundle(Message.combinationPatientType(servicePK)));
            MyHandlerManager.gotoActivity(myHandler, pauseData);
        }
    }

    private void getPatientDetail(final long patientPk){
        // %d formats the long primary key into the path; for example, 42 gives
        // "patientsfordoctor/42/".
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/",patientPk))
                .addParameter("doctor_pk", DoctorProfile.getPK())
                .doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject jsonObject) {
                // The response is parsed and saved as a Follower, so later clicks find it locally
                // and skip this request. After that, the same conversation check as in onClick
                // decides whether a conversation must be created.
                Follower follower = new Follower(jsonObject);
                FollowerRepository.saveFollower(follower);
                Conversation conv = ConversationRepository
                        .getConversationByChatId(Message.combinationPatientType(patientPk));
                gotoConversationDetail(patientPk, conv == null);
            }
        });
    }
}
