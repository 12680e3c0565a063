/*
 * Holds one phrase with a local row id, the server pk, a ts and the text. The DAO builds it from a
 * cursor with all four values. The JSON constructor fills only pk, ts and text and leaves id null
 * until an insert assigns one. setCommonPhrase likewise overwrites the server fields but keeps id,
 * so a stored row can be refreshed in place and then updated.
 */
package com.alvitra.greenDao;

import org.json.JSONObject;

/**
 * One common phrase (message template) of the doctor. pk is the server's template pk, id the
 * local row key.
 */
public class CommonPhrase {
    private Long id;
    private long pk;
    private long ts;
    private String text;

    public CommonPhrase() {
    }

    public CommonPhrase(Long id, long pk, long ts, String text) {
        this.id = id;
        this.pk = pk;
        this.ts = ts;
        this.text = text;
    }

    /**
     * Parses one entry of template_list. The text comes under "template", the same name the add
     * request posts it with.
     */
    public CommonPhrase(JSONObject json) {
        // optLong gives 0 for a missing or non-numeric value instead of throwing, so an entry
        // without pk or ts is still accepted with 0.
        pk = json.optLong("pk");
        ts = json.optLong("ts");
        text = json.optString("template");
    }

    public void setCommonPhrase(long pk, long ts, String text) {
        this.pk = pk;
        this.ts = ts;
        this.text = text;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
