/*
 * Holds one transfer message read from JSON; the constructor goes through the setters, so missing
 * keys leave 0, false or an empty string. The no-arg constructor lets callers fill an instance
 * through the same setters.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class DoctorTransferMessage {


    long pk;
    long senderPk;
    String content;
    boolean hasUnread;
    long ts;

    public DoctorTransferMessage() {
    }

    /**
     * ts is stored exactly as received, with no scaling to milliseconds.
     */
    public DoctorTransferMessage(JSONObject object) {
        setPk(object.optLong("pk"));
        setSenderPk(object.optLong("sender_pk"));
        setContent(object.optString("content"));
        setTs(object.optLong("ts"));
        setHasUnread(object.optBoolean("has_unread"));
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getSenderPk() {
        return senderPk;
    }

    public void setSenderPk(long senderPk) {
        this.senderPk = senderPk;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isHasUnread() {
        return hasUnread;
    }

    public void setHasUnread(boolean hasUnread) {
        this.hasUnread = hasUnread;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
