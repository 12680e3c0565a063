/*
 * Parses a push message string as JSON into the title, text, type, ids and flags it carries. A
 * parse failure is logged through MLog, and the object keeps the defaults set by initData.
 */
package com.alvitra.model;

import com.alvitra.utility.MLog;

import org.json.JSONObject;

public class Notification {
    private String title;
    private String text;
    private String type;
    private long pk;
    private long patientId;
    private long doctorId;
    private boolean isFirst;
    private String membershipLevel;
    private long broadcastPk;
    private String chatId;

    public Notification(String message) {
        // Runs before parsing so that a message which is not valid JSON still yields empty strings
        // and zero ids, instead of nulls, for the fields initData covers.
        initData();
        try {
            // Only this line can throw, because the opt getters below return defaults for missing
            // keys. So either every field is read or none is.
            JSONObject messageObj = new JSONObject(message);
            this.title = messageObj.optString("title");
            this.text = messageObj.optString("description");
            this.type = messageObj.optString("type");
            this.pk = messageObj.optLong("pk");
            this.patientId = messageObj.optLong("patient_pk");
            this.doctorId = messageObj.optLong("doctor_pk");
            this.isFirst = messageObj.optBoolean("is_first_time_verified");
            this.membershipLevel = messageObj.optString("membership_level");
            this.broadcastPk = messageObj.optLong("broadcast_id");
            this.chatId = messageObj.optString("from_user");
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * When parsing fails, membershipLevel stays null and doctorId, broadcastPk and isFirst keep
     * their Java defaults, because they are not reset here.
     */
    private void initData() {
        this.title = "";
        this.text = "";
        this.type = "";
        this.pk = 0l;
        this.patientId = 0l;
        this.chatId = "";
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public long getPk() {
        return pk;
    }

    public long getPatientId() {
        return patientId;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public String getMembershipLevel() {
        return membershipLevel;
    }

    public void setMembershipLevel(String membershipLevel) {
        this.membershipLevel = membershipLevel;
    }

    public long getBroadcastPk() {
        return broadcastPk;
    }

    public void setBroadcastPk(long broadcastPk) {
        this.broadcastPk = broadcastPk;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
