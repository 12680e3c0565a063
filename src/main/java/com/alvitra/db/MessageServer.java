/*
 * Stores messages, conversations and broadcasts fetched from the server in a local SQLite
 * database, and answers queries over the message table. Server JSON comes in through
 * messageBulkSave or the getBroadcastList callback and is inserted inside one transaction. Only
 * after a commit do the side effects run: the highest message pk is kept in Preference under
 * MESSAGE_MAX_PK, a delivery acknowledgement is posted for some statuses, and events go out on the
 * shared EventBus. Each query method opens its own database from the one DatabaseHelper and closes
 * that handle before returning. MESSAGE_MAX_PK only grows, because saveMaxPK is the only place in
 * this class that writes it.
 */
package com.alvitra.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvitra.MyApplication;
import com.alvitra.event.ShowFirstGetGiftEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.eventbus.EventBus;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.Broadcast;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.Message;
import com.alvitra.model.Pic;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.EventBusManager;
import com.alvitra.utility.MLog;
import com.alvitra.utility.Preference;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageServer {

    /**
     * Built once per instance from the application context. Each method asks it for a fresh
     * database handle and closes that handle itself.
     */
    private DatabaseHelper databaseHelper;

    public MessageServer() {
        this.databaseHelper = new DatabaseHelper(MyApplication.getInstance());
    }

    /**
     * Fetches broadcasts only while Broadcast reports that none are held. A successful response's
     * broadcast_list array is written by broadcastBulkSave. A failure is ignored: nothing is
     * stored and nothing is logged.
     */
    public void getBroadcastList() {
        if (!Broadcast.isHasBroadcast()) {
            KKHHttpClient.newConnection(String.format("doctors/%d/broadcasts/", DoctorProfile.getPK()))
                    .doGet(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            // If the key is absent, optJSONArray yields null. broadcastBulkSave
                            // then throws inside its own try block, which only logs the error.
                            JSONArray jsonArray = json.optJSONArray("broadcast_list");
                            broadcastBulkSave(jsonArray);
                        }

                        @Override
                        public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

                        }
                    });
        }
    }

    /**
     * Inserts each new message, then inserts or updates one conversation row for each conversation
     * touched, all in one transaction. Every failure path returns before the code after the
     * finally block, so the max pk, acknowledgement and events happen only after a commit. An
     * empty array still commits and then recomputes the max pk from the table.
     */
    public void messageBulkSave(JSONArray jsonArray) {
        List<Integer> pkList = new ArrayList<Integer>();
        boolean isUpdateTask = false;
        int maxPK = 0;
        SQLiteDatabase db = null;
        try {

            String sql = "insert into message(pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, pic_thumbnail, ts, data, is_read) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String conversationSql = "insert into conversation(conv_pk, message_text, patient_id, message_ts, draft_text, has_new_message) values (?, ?, ?, ?, ?, ?)";
            db = databaseHelper.getWritableDatabase();
            // The stored pks are loaded up front so duplicates are skipped by a list lookup rather
            // than by a failed insert. List.contains is linear, so each incoming message scans
            // every stored pk.
            List<Integer> allPk = getAllPk(db);
            List<Integer> allConversationPk = getAllConversationPk(db);
            // Keyed by conversation pk, this holds the newest new message of the batch for each
            // conversation. Its text, ts and new-message flag become that conversation's row.
            Map<Integer, Message> messageMap = new HashMap<Integer, Message>();
            SQLiteStatement stat = db.compileStatement(sql);
            db.beginTransaction();
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                Message message = new Message(json);
                // maxPK covers every message in the array, duplicates included. It is saved only
                // after a commit.
                if(message.getPk() > maxPK) {
                    maxPK = message.getPk();
                }
                // duplicate message, need not insert
                if(allPk.contains(message.getPk())) continue;
                if(messageMap.containsKey(message.getConversationPk())) {
                    Message m = messageMap.get(message.getConversationPk());
                    // Newer wins by ts, and on an equal ts the larger pk wins. For example, with
                    // ts 100 for both and pks 7 and 9, pk 9 is kept. A replaced entry passes its
                    // new-message flag on, so one flagged message earlier in the chain of
                    // replacements keeps the conversation flagged.
                    if(message.getTs() > m.getTs() ||
                            ((message.getTs() == m.getTs()) && (message.getPk() > m.getPk()))) {
                        if(m.isHasNewMessage()) {
                            message.setHasNewMessage(true);
                        } else if(message.getStatus() != 8 && "PAT".equals(message.getFromType())) {
                            message.setHasNewMessage(true);
                        } else {
                            message.setHasNewMessage(false);
                        }
                        messageMap.put(message.getConversationPk(), message);
                    }
                } else {
                    // The first message seen for a conversation is flagged new only when it comes
                    // from a patient and its status is not 8.
                    if(message.getStatus() != 8 && "PAT".equals(message.getFromType())) {
                        message.setHasNewMessage(true);
                    } else {
                        message.setHasNewMessage(false);
                    }
                    messageMap.put(message.getConversationPk(), message);
                }
                // Messages with status 0 or 2 are collected for the acknowledgement sent after the
                // commit.
                if(message.getStatus() == 0 ||
                        message.getStatus() == 2) {
                    pkList.add(message.getPk());
                }
                // Becomes true on the first APT or ORD message from a patient and then stays true.
                // After the commit it triggers the badge and profile events.
                if(!isUpdateTask) {
                    if(Message.MessageType.APT == message.getMessageType() && "PAT".equals(message.getFromType())
                            || Message.MessageType.ORD == message.getMessageType() && "PAT".equals(message.getFromType())) {
                        isUpdateTask = true;
                    }
                }
                if(!isUpdateTask) {
                    if(Message.MessageType.ORD == message.getMessageType()
                            && "PAT".equals(message.getFromType())) {
                        isUpdateTask = true;
                    }
                }
                // The binding order follows the 15 placeholders in sql, and the one statement is
                // rebound for each row. bindString throws on a null value, which the catch turns
                // into a rollback of the whole batch.
                stat.bindLong(1, message.getPk());
                stat.bindLong(2, message.getConversationPk());
                stat.bindLong(3, message.getStatus());
                stat.bindString(4, message.getText());
                stat.bindString(5, message.getPic());
                stat.bindString(6, message.getFromType());
                stat.bindLong(7, message.getToId());
                stat.bindString(8, message.getToType());
                stat.bindString(9, DateTimeUtil.fullDateFormatT.format(message.getCreateTime()));
                // The type column stores the enum ordinal. Reordering the MessageType constants
                // would change the meaning of stored rows and of every type query below.
                stat.bindLong(10, message.getMessageType().ordinal());
                stat.bindLong(11, message.getFromId());
                stat.bindString(12, message.getPicThumbnail());
                stat.bindLong(13, message.getTs());
                stat.bindString(14, message.getData());
                //   0xe            0x8
                if(((message.getStatus() & com.alvitra.greenDao.Message.ALL_STATUS_MASK) != com.alvitra.greenDao.Message.READ_MASK) && "PAT".equals(message.getFromType())) {
                    stat.bindLong(15, 0);
                } else {
                    stat.bindLong(15, 1);
                }
                long rowId = stat.executeInsert();
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back every row of the batch. None of the later side effects run either.
                if(rowId < 0) return;
            }
            // Recompiled for the conversation insert. The message rows written above belong to the
            // same transaction.
            stat = db.compileStatement(conversationSql);
            Iterator iter = messageMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Message msg = (Message) entry.getValue();
                // allConversationPk was read before the loop, so only conversations that existed
                // then are updated. Any other conversation gets a new row with an empty draft.
                if(allConversationPk.contains(msg.getConversationPk())) {
                    updateConversation(db, msg);
                } else {
                    stat.bindLong(1, msg.getConversationPk());
                    stat.bindString(2, msg.getText());
                    // The patient is the sender of a PAT message and the recipient of any other
                    // message.
                    int patientId = ("PAT".equals(msg.getFromType())) ? msg.getFromId() :
                            msg.getToId();
                    stat.bindLong(3, patientId);
                    stat.bindLong(4, msg.getTs());
                    stat.bindString(5, "");
                    if(msg.isHasNewMessage()) {
                        stat.bindLong(6, 1);
                    } else {
                        stat.bindLong(6, 0);
                    }
                    long rowId = stat.executeInsert();
                    if(rowId < 0) return;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            MLog.e(e);
            return;
        } finally {
            if (db != null) {
                try {
                    // endTransaction commits only if setTransactionSuccessful ran. Closing sits in
                    // the same try, so a failure there is only logged.
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        }
        // An empty batch recomputes the max from the stored table, and a non-empty one offers the
        // largest pk it saw. Either way saveMaxPK ignores a value that is not above the stored
        // one.
        if(jsonArray.length() == 0) {
            getMaxPk();
        } else {
            saveMaxPK(maxPK);
        }
        if(!pkList.isEmpty()) {
            // notify message delivered to the server.
            notifyMessageDelivered(pkList);
        }
        EventBus eventBus = EventBusManager.getInstance();
        if(isUpdateTask) {
            eventBus.post(new UpdateBadgeDotEvent(3));
            eventBus.post(new UpdateProfileEvent());
        }
        // This check runs only until TAG_FIRST_GET_GIFT is set. An event is posted only when both
        // patientId and giftAmount come back non-zero.
        if(!Preference.isFlag("TAG_FIRST_GET_GIFT")) {
            HashMap<String, Integer> giftMap = popGiftDialogFirst();
            if(giftMap.get("patientId") != 0 && giftMap.get("giftAmount") != 0) {
                eventBus.post(new ShowFirstGetGiftEvent(giftMap.get("patientId"), giftMap.get("giftAmount"), com.alvitra.greenDao.Message.MessageType.GFT));
            }
        }
    }

    /**
     * Overwrites the text, ts and new-message flag of an existing conversation, and leaves
     * patient_id and draft_text as they are.
     */
    private void updateConversation(SQLiteDatabase db, Message msg) {
        ContentValues cv = new ContentValues();
        cv.put("message_text", msg.getText());
        cv.put("message_ts", msg.getTs());
        if(msg.isHasNewMessage()) {
            cv.put("has_new_message", 1);
        } else {
            cv.put("has_new_message", 0);
        }
        String[] ss = {String.valueOf(msg.getConversationPk())};
        SQLiteInstrumentation.update(db, "conversation", cv, "conv_pk = ?", ss);
    }

    /**
     * Reads every conversation pk with the caller's handle, which stays open for the caller's
     * transaction.
     */
    private List<Integer> getAllConversationPk(SQLiteDatabase db) {
        List<Integer> pkConversationList = new ArrayList<Integer>();
        String sql = "select conv_pk from conversation;";
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        while (cursor.moveToNext()) {
            pkConversationList.add(cursor.getInt(0));
        }
        cursor.close();
        return pkConversationList;
    }

    /**
     * A single Broadcast instance is refilled from each element by setBroadcast before binding.
     * There is no duplicate check here, and a negative row id returns early, so the whole batch
     * rolls back.
     */
    private void broadcastBulkSave(JSONArray jsonArray) {
        SQLiteDatabase db = null;
        try {
            String sql = "insert into broadcast(pk, ts, type, tag_id, sent_tag_name, sent_count, text, data) values (?, ?, ?, ?, ?, ?, ?, ?)";
            db = databaseHelper.getWritableDatabase();
            SQLiteStatement stat = db.compileStatement(sql);
            db.beginTransaction();
            Broadcast broadcast = new Broadcast();
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                broadcast.setBroadcast(obj);
                stat.bindLong(1, broadcast.getPk());
                stat.bindLong(2, broadcast.getTs());
                stat.bindString(3, broadcast.getType());
                stat.bindLong(4, broadcast.getTagId());
                stat.bindString(5, broadcast.getSentTagName());
                stat.bindLong(6, broadcast.getSentCount());
                stat.bindString(7, broadcast.getText());
                stat.bindString(8, broadcast.getData());
                long rowId = stat.executeInsert();
                if(rowId < 0) return;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            MLog.e(e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        }
    }

    /**
     * Sends the pk list in the form List.toString produces, for example [5, 9], as the id_list
     * parameter. A failure is only logged and is not retried.
     */
    private void notifyMessageDelivered(List<Integer> pkList) {
        KKHHttpClient.newConnection("messages/ack/")
                .addParameter("id_list", pkList.toString())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                    }

                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
                        MLog.e("message delivered failed");
                    }
                });
    }

    /**
     * Returns the largest pk among messages from patients, or 0 when the cursor yields no row. The
     * value also goes through saveMaxPK, so calling this can raise MESSAGE_MAX_PK.
     */
    public int getMaxPkFromPat() {
        int lastPk = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select max(pk) as lastPk from message where from_type = 'PAT';";
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        if (cursor.moveToNext()) {
            lastPk = cursor.getInt(cursor.getColumnIndex("lastPk"));
        }
        saveMaxPK(lastPk);
        cursor.close();
        db.close();
        return lastPk;
    }

    /**
     * Keeps MESSAGE_MAX_PK from going down. For example, with 120 stored, lastPK 95 leaves 120 and
     * lastPK 130 writes 130.
     */
    private void saveMaxPK(int lastPK) {
        int localMaxPk = Preference.getInt("MESSAGE_MAX_PK", 0);
        if(localMaxPk < lastPK) {
            Preference.putInt("MESSAGE_MAX_PK", lastPK);
        }
    }

    /**
     * Works like getMaxPkFromPat but across all senders. messageBulkSave calls it after an empty
     * batch.
     */
    private int getMaxPk() {
        int lastPk = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select max(pk) as lastPk from message;";
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        if(cursor.moveToNext()) {
            lastPk = cursor.getInt(cursor.getColumnIndex("lastPk"));
        }
        saveMaxPK(lastPk);
        cursor.close();
        db.close();
        return lastPk;
    }

    /**
     * Deletes message rows whose pk is -1. The method takes no argument, so -1 is the only pk it
     * ever removes.
     */
    public void deleteByPk() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = String.format(Locale.US, "pk = %d", -1);
        SQLiteInstrumentation.delete(db, "message", whereClause, null);
        db.close();
    }

    /**
     * A query error is logged and an empty or partial list is returned. messageBulkSave then
     * treats any pk missing from the list as new.
     */
    private List<Integer> getAllPk(SQLiteDatabase db) {
        List<Integer> pkList = new ArrayList<Integer>();
        String sql = "select pk from message;";
        try {
            Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
            while (cursor.moveToNext()) {
                pkList.add(cursor.getInt(0));
            }
            cursor.close();
        } catch (Exception e) {
            MLog.e(e);
        }
        return pkList;
    }

    /**
     * Matches the pair in either direction, so it finds the conversation whoever sent the message.
     * Returns 0 when no message links the two ids.
     */
    public int getConversationPk(int docPk, int patPk) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int i = 0;
        String sql = String.format(Locale.US, "select conv_pk from message where (from_id=%d and to_id=%d) or (from_id=%d and to_id=%d) limit 1;", docPk, patPk, patPk, docPk);
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        if (cursor.moveToNext()) {
            i = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return i;
    }

    /**
     * Matches only messages sent by docPk and returns 0 when there are none.
     */
    public int getConversationPk(int docPk) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int i = 0;
        String sql = String.format(Locale.US, "select conv_pk from message where from_id=%d limit 1;", docPk);
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        if(cursor.moveToNext()) {
             i = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return i;
    }

    private int getPkByLastGiftReceived() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int i = 0;
        String sql = String.format(Locale.US, "select pk from message where type = %d and data like '%%s%' order by ts desc limit 1;",
                Message.MessageType.GFT.ordinal(), Gift.GiftType.RECEIVED.getStatus());
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        if(cursor.moveToNext()) {
            i = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return i;
    }

    /**
     * Returns the data of gift messages in this conversation, oldest first, whose pk is above that
     * of the newest received gift. That newest received gift is searched across all conversations,
     * not only conversationPk. With no received gift the bound stays 0, so every gift message of
     * the conversation is returned.
     */
    public List<String> getGiftByLastGiftReceivedPk(int conversationPk) {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        int i = 0;
        String lastReceivedGiftPkSql = String.format(Locale.US, "select pk from %s where type = %d and data like '%s' order by ts desc limit 1;",
                "message", Message.MessageType.GFT.ordinal(), ("%" + Gift.GiftType.RECEIVED.getStatus() + "%"));
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, lastReceivedGiftPkSql, null);
        if (cursor.moveToNext()) {
            i = cursor.getInt(0);
        }
        cursor.close();
        String giftListSql = String.format(Locale.US, "select data from %s where conv_pk = %d and type = %d and pk > %d order by ts;",
                "message", conversationPk, Message.MessageType.GFT.ordinal(), i);
        cursor = SQLiteInstrumentation.rawQuery(db, giftListSql, null);
        while (cursor.moveToNext()){
            String data = cursor.getString(0);
            list.add(data);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * For example, if the first unread pk is 40 and 22 messages have pk 40 or above, the result is
     * 22. If only 6 do, the result is 15.
     */
    public int getPageSize(int conversationPk) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String getFirstUnReadPKSql = String.format(Locale.US, "select pk from %s where conv_pk = %d and status != %d order by ts limit 1;",
                "message", conversationPk, 8);
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, getFirstUnReadPKSql, null);
        // firstUnReadPK == 0, there is no message or there is no unread message for the conversation
        int firstUnReadPK = 0;
        if (cursor.moveToNext()) {
            firstUnReadPK = cursor.getInt(0);
        }
        // with the default page size of 15, the client gets the messages that happened earlier than now
        // through disabling pull to refresh
        int pageSize = 15;
        if (0 == firstUnReadPK) {
            cursor.close();
            db.close();
        } else {
            // the client will get from the unread messages
            String getCountSql = String.format(Locale.US, "select count(*) as count from %s where conv_pk = %d and pk >= %d;",
                    "message", conversationPk, firstUnReadPK);
            cursor = SQLiteInstrumentation.rawQuery(db, getCountSql, null);
            // The count query always returns exactly one row, so this loop assigns pageSize once.
            while (cursor.moveToNext()) {
                pageSize = cursor.getInt(0);
            }
            // page size may be larger than the default, the client gets messages through pull to refresh
            // page size is never less than the default of 15
            if (pageSize < 15) {
                pageSize = 15;
            }
            cursor.close();
            db.close();
        }
        return pageSize;
    }

    /**
     * Sets only is_read and leaves status unchanged.
     */
    public void setVoiceRead(int pk) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        String[] ss = {String.valueOf(pk)};
        SQLiteInstrumentation.update(db, "message", cv, "pk=?", ss);
        db.close();
    }

    /**
     * Applies the caller's columns to one message row, so the keys in cv must be message column
     * names.
     */
    public void updateMessage(int pk, ContentValues cv) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] ss = {String.valueOf(pk)};
        SQLiteInstrumentation.update(db, "message", cv, "pk = ?", ss);
        db.close();
    }

    /**
     * Returns every picture message in ts order. Each Pic reads the pic and ts columns from the
     * current cursor row.
     */
    public List<Pic> getMessagePics(){
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String sql = String.format(Locale.US, "select pic,ts from %s where type=%d order by ts",
                "message", Message.MessageType.PIC.ordinal());
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
        List<Pic> picUrls = new ArrayList<Pic>();
        while(cursor.moveToNext()){
            Pic pic = new Pic(cursor);
            picUrls.add(pic);
        }
        cursor.close();
        db.close();
        return picUrls;
    }

    /**
     * Zero in both keys tells the caller to show nothing. If any received gift exists, the flag is
     * set and those zeros are returned, so the dialog is never offered afterwards.
     */
    public HashMap<String, Integer> popGiftDialogFirst() {
        HashMap<String, Integer> messageMap = new HashMap<String, Integer>();
        messageMap.put("patientId", 0);
        messageMap.put("giftAmount", 0);
        int i = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String hasReceivedGiftSql = String.format(Locale.US, "select count(*) as count from %s where type = %d and data like '%s';",
                "message", Message.MessageType.GFT.ordinal(), "%" + Gift.GiftType.RECEIVED.getStatus() + "%");
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, hasReceivedGiftSql, null);
        if (cursor.moveToNext()) {
            i = cursor.getInt(0);
        }
        cursor.close();
        if (i != 0) {
            Preference.setFlag("TAG_FIRST_GET_GIFT");
        } else {
            // Only the newest pending gift from a patient is considered. It counts only while
            // Gift.giftTsIsAvailable accepts its expiry ts.
            String hasPendingGiftSql = String.format(Locale.US, "select from_id, data from %s where type = %d and from_type = '%s' and data like '%s' order by ts desc limit 1;",
                    "message", Message.MessageType.GFT.ordinal(), "PAT",
                    "%" + Gift.GiftType.PENDING.getStatus() + "%");
            cursor = SQLiteInstrumentation.rawQuery(db, hasPendingGiftSql, null);
            if (cursor.moveToNext()) {
                String data = cursor.getString(1);
                // If the data string is malformed, the zeros are returned and the flag stays
                // unset, so the check runs again after the next batch.
                try {
                    JSONObject giftObj = new JSONObject(data);
                    Gift gift = new Gift(giftObj);
                    if (Gift.giftTsIsAvailable(gift.getGiftExpiredTs())) {
                        messageMap.put("patientId", cursor.getInt(0));
                        messageMap.put("giftAmount", gift.getGiftAmount());
                        Preference.setFlag("TAG_FIRST_GET_GIFT");
                    }
                } catch (Exception e) {

                }
            }
            cursor.close();
            db.close();
        }
        return messageMap;
    }
}
