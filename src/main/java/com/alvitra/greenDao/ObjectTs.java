/*
 * Holds one row of OBJECT_TS: a type string that names the mark and the ts and pk values it
 * stores, with id as the row id in the database.
 */
package com.alvitra.greenDao;

/**
 * A sync mark kept per type, e.g. PATIENT_AFTER_TS or GROUP_CHAT_MEMBERS_TS_grp_7: the server
 * timestamp (ts) or paging pk (pk) to continue from. A new one holds 0 for both.
 */
public class ObjectTs {
    /**
     * Null until the row is inserted; ObjectTsDao then sets it to the row id.
     */
    private Long id;
    private long pk;
    private String type;
    private long ts;

    public ObjectTs() {
    }

    public ObjectTs(Long id, long pk, String type, long ts) {
        this.id = id;
        this.pk = pk;
        this.type = type;
        this.ts = ts;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
