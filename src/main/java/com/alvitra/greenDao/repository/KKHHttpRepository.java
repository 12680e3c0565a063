/*
 * Sends acknowledgement, notice and service requests to the server through KKHVolleyClient. Each
 * method builds a relative path, adds parameters and calls doPost or doGet with a KKHIOAgent
 * callback. Most acknowledgement callbacks ignore the response. Doctor-scoped paths embed
 * DoctorProfile.getPK(). getNotices sends the locally stored NOTICE_AFTER_TS and passes the reply
 * to NoticeRepository.saveNotices on the session executor; saveNotices then advances that
 * timestamp. The two service calls either keep their parsed result in the application session or
 * leave any effect to the Services constructor.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.MyApplication;
import com.alvitra.fragment.BaseFragment;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.ServiceMessage;
import com.alvitra.model.Services;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class KKHHttpRepository extends BaseFragment{

    public static void notifyMessageDelivered(List<Integer> idList){
        // The id list is sent as the text of List.toString(), so ids 3 and 5 go out as "[3, 5]".
        KKHVolleyClient.newConnection("messages/ack/").addParameter("id_list", idList.toString()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    /**
     * Sends the last acknowledged position and mpk for the current doctor. Success is only logged.
     */
    public static void ackMessage(int lastPostion, String mpk) {
        KKHVolleyClient.newConnection(String.format("doctors/%d/ack_messages/",DoctorProfile.getPK()))
                .addParameter("last_position", lastPostion)
                .addParameter("mpk", mpk).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                LogWrapper.getInstance().d(KKHHttpRepository.class.getName(), "success ack");
            }
        });
    }

    public static void notifyMessageRead(List<Long> idList){
        KKHVolleyClient.newConnection("messages/ack/read/").addParameter("id_list", idList.toString()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    public static void notifyQuestionMessageDelivered(long questionId, List<Long> idList){
        // questionId is formatted into the path, so 7 gives
        // "duty_office/questions/7/messages/ack/".
        KKHVolleyClient.newConnection(String.format("duty_office/questions/%d/messages/ack/",questionId)).addParameter("id_list",idList.toString()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    public static void notifyQuestionMessageRead(long questionId, List<Long> idList){
        KKHVolleyClient.newConnection(String.format("duty_office/questions/%d/messages/ack/read/",questionId)).addParameter("id_list",idList.toString()).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    public static void getGiftSummary(){

    }

    public static void getNotices(){
        // afterts is the timestamp saved by the previous saveNotices call, so the server is asked
        // only for notices after it.
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("NOTICE_AFTER_TS");
        KKHVolleyClient.newConnection(String.format("doctors/%s/notice/",DoctorProfile.getPK()))
                .addParameter("afterts",objectTs.getTs()).doGet(new KKHIOAgent() {
            @Override
            public void success(final JSONObject json) {
                // Saving runs on the executor stored in the application session under "executor",
                // not in the callback itself. That executor must be placed in the session before
                // this request returns.
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        NoticeRepository.saveNotices(json);
                    }
                };
                Executor executor = (Executor) MyApplication.getInstance().session.get("executor");
                executor.execute(runnable);
            }

        });
    }

    public static void transferRead(long transferId, long toDoctorId){
        // transferId goes into the path and the receiving doctor's pk is sent as to_doctor_pk.
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/%d/ack/read/",DoctorProfile.getPK(),transferId))
                .addParameter("to_doctor_pk",toDoctorId).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    public static void receiveRead(long transferId){
        KKHVolleyClient.newConnection(String.format("doctors/%d/patient_receive/%d/ack/read/",DoctorProfile.getPK(),transferId)).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        });
    }

    public static void getMsgService(){
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/MSG/",DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(final JSONObject json) {
                ServiceMessage sm = new ServiceMessage(json);
                // The parsed ServiceMessage is kept in the application session under
                // SESSION_SERVICE_MESSAGE for later readers.
                MyApplication.getInstance().session.put("SESSION_SERVICE_MESSAGE",sm);
            }
        });
    }

    public static void getServices(){
        KKHVolleyClient.newConnection(String.format("doctors/%d/services/",DoctorProfile.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(final JSONObject json) {
                // The Services object is not kept here, so any effect comes from its constructor.
                new Services(json);
            }
        });
    }
}
