/*
 * Holds one member's settings in a group: nickname, pin flag and time, no-disturb flag, status and
 * timestamp. The JSON constructor reads them and toString writes them back under the same seven
 * keys, so the two round-trip. The no-argument constructor leaves every field at its Java default.
 */
package com.alvitra.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUserSettings {
    private long memberPk;
    private long ts;
    private String status;

    private String nickname;

    public GroupUserSettings() {
    }

    /**
     * A null json throws NullPointerException; missing keys read as empty strings, false and 0.
     */
    public GroupUserSettings(JSONObject json) {
        this.memberPk = json.optLong("member_pk");
        this.nickname = json.optString("nickname");
        this.isTop = json.optBoolean("is_top");
        this.topTs = json.optLong("top_ts");
        this.isNoDisturb = json.optBoolean("is_no_disturb");
        this.status = json.optString("status");
        this.ts = json.optLong("ts");
    }

    private boolean isTop;

    public long getTopTs() {
        return topTs;
    }

    public void setTopTs(long topTs) {
        this.topTs = topTs;
    }

    private long topTs;
    private boolean isNoDisturb;

    public long getMemberPk() {
        return memberPk;
    }

    public void setMemberPk(long memberPk) {
        this.memberPk = memberPk;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    public void setIsNoDisturb(boolean isNoDisturb) {
        this.isNoDisturb = isNoDisturb;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * The JSON form the JSON constructor reads back; rooms keep it in their data column.
     */
    @Override
    public String toString() {
        // org.json drops a key whose value is put as null, so a null nickname or status is omitted
        // and reads back as an empty string. If a put fails, the empty object is returned instead,
        // and it parses to all defaults.
        try {
            return new JSONObject().put("member_pk", memberPk).put("nickname", nickname)
                    .put("is_top", isTop).put("top_ts", topTs).put("is_no_disturb", isNoDisturb)
                    .put("status", status).put("ts", ts).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
