/*
 * Fetches doctor-scoped data from the server and mirrors it into local repositories, and offers
 * one call that wipes those repositories. Each fetch builds a path from DoctorProfile.getPK(),
 * sends it through KKHVolleyClient and saves results inside the asynchronous success callback, so
 * the methods return before any data is stored. Incremental fetches read a stored ObjectTs
 * timestamp for their type key and pass it as a query parameter; getCommonPhrase also writes the
 * server's new timestamp back afterwards.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.CommonPhrase;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableRepository {



    /**
     * Starts only the common-phrase sync; patient and broadcast lists are not fetched here.
     */
    public static void getAllTableData(){
        getCommonPhrase();
    }

    /**
     * Empties seven local stores; clearing ObjectTs as well drops every saved fetch timestamp
     * along with the data it tracked.
     */
    public static void deleteTable() {
        BroadcastRepository.clearBroadcasts();
        CommonPhraseRepository.clearCommonPhrases();
        ConversationRepository.clearConversations();
        FollowerRepository.clearFollowers();
        MessageRepository.clearMessages();
        NoticeRepository.clearNotices();
        ObjectTsRepository.clearObjectTses();
    }

    public static void getPatientList() {
        final ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("PATIENT_AFTER_TS");
        KKHVolleyClient connection = KKHVolleyClient.newConnection(String.format("doctors/%d/followers/", DoctorProfile.getPK()));
        // Only entries after the stored timestamp are requested, and the same ObjectTs record is
        // handed to saveFollowers with the response.
        connection.addParameter("afterts", objectTs.getTs());
        connection.doGet(new KKHIOAgent() {
            @Override public void success(JSONObject jsonObject) {
                FollowerRepository.saveFollowers(jsonObject, objectTs);
            }
        });
    }

    public static void getBroadcastList(){
        // Fetches only while the local broadcast table is empty, so once any broadcast is stored
        // this method sends no request.
        if (BroadcastRepository.getCount() == 0)
            KKHVolleyClient.newConnection(String.format("doctors/%d/broadcasts/", DoctorProfile.getPK()))
                    .addParameter("utype", "DOC")
                    .addParameter("uid", DoctorProfile.getPK())
                    .doGet(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject obj) {
                            JSONArray broadcastList = obj.optJSONArray("broadcast_list");
                            // A response without broadcast_list stores nothing.
                            if (broadcastList != null) {
                                List<Broadcast> broadcasts = new ArrayList<Broadcast>();
                                Broadcast broadcast;

                                for (int i = 0; i < broadcastList.length(); i++){

                                        broadcast = new Broadcast();
                                        broadcast.setBroadcast(broadcastList.optJSONObject(i));
                                        broadcasts.add(broadcast);

                                }

                                // All parsed broadcasts are written in one transaction after the
                                // loop.
                                BroadcastRepository.insertInTx(broadcasts);

                            }
                        }
                    });
    }

    public static void getCommonPhrase(){
        final long INDF = 0;
        // A doctor key of 0 skips the sync, so no request is built with a zero id in the path.
        if (INDF != DoctorProfile.getPK()){
            final ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("COMMON_PHRASE_AFTER_TS");
            KKHVolleyClient connection = KKHVolleyClient.newConnection(String.format("doctors/%d/message_templates/",
                    DoctorProfile.getPK()));
            connection.addParameter("last_fetch_time", objectTs.getTs())
                    .doGet(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject obj) {
                            JSONArray commonPhraseList = obj.optJSONArray("template_list");
                            if (commonPhraseList != null) {
                                List<CommonPhrase> commonPhrases = new ArrayList<CommonPhrase>();
                                CommonPhrase commonPhrase;
                                JSONObject cmCantent;
                                boolean isDeleted;

                                for (int i = 0; i < commonPhraseList.length(); i++) {
                                    cmCantent = commonPhraseList.optJSONObject(i);
                                    commonPhrase = new CommonPhrase(cmCantent);
                                    isDeleted = cmCantent.optBoolean("is_deleted");

                                    // Each template is routed by its flags: deleted ones are
                                    // removed by pk, known pks are updated in place, and only new
                                    // ones are collected for the batch insert. Example: entries
                                    // {pk 5, is_deleted true}, {pk 7, already stored}, {pk 9, new}
                                    // give one delete, one update and an insert list holding only
                                    // pk 9.
                                    if (isDeleted) {
                                        CommonPhraseRepository.deleteCommonPhraseWithPk(commonPhrase.getPk());
                                    } else if (CommonPhraseRepository.isExistingByPk(commonPhrase.getPk())) {
                                        CommonPhraseRepository.update(commonPhrase);
                                    } else {
                                        commonPhrases.add(commonPhrase);
                                    }

                                }

                                CommonPhraseRepository.insertInTx(commonPhrases);
                                // The timestamp advances only when template_list was present, and
                                // a missing last_fetch_time makes optLong store 0. The type is set
                                // to the same key read above before insertOrUpdate saves the
                                // record.
                                objectTs.setTs(obj.optLong("last_fetch_time"));
                                objectTs.setType("COMMON_PHRASE_AFTER_TS");
                                ObjectTsRepository.insertOrUpdate(objectTs);
                            }
                        }
                    });
        }
    }

}
