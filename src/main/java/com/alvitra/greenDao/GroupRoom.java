/*
 * Represents one group chat room, built either from server JSON or loaded by GroupRoomDao. The
 * JSON constructor keeps the whole object as text in data and also parses it into
 * groupUserSettings. The six-argument constructor used by the DAO leaves groupUserSettings null.
 * It is therefore set only for rooms made from JSON or through setGroupUserSettings.
 */
package com.alvitra.greenDao;

import com.alvitra.model.GroupUserSettings;

import org.json.JSONObject;

/**
 * A group chat room as the current doctor sees it. data keeps the room JSON; the doctor's own
 * settings in it (member_pk, nickname, is_top, top_ts, is_no_disturb, status, ts) are parsed into
 * groupUserSettings, which is not stored as a column.
 */
public class GroupRoom {
    private Long id;
    private String chatId;
    private String name;
    private String picUrl;
    private boolean enable;
    private String data;

    private GroupUserSettings groupUserSettings;

    /**
     * The doctor's membership status in the room, as the server sends it in "status".
     */
    public static enum GroupRoomStatus {
        JIN
    }

    public GroupRoom() {
    }

    public GroupRoom(Long id, String chatId, String name, String picUrl, boolean enable, String data) {
        this.id = id;
        this.chatId = chatId;
        this.name = name;
        this.picUrl = picUrl;
        this.enable = enable;
        this.data = data;
    }

    public GroupRoom(JSONObject json) {
        // A missing room_pk gives 0, and the chat id on the next line is then derived from 0.
        id = json.optLong("room_pk");
        // Derived from id, so it must come after the line above.
        chatId = Message.combinationChatId(Message.UserType.grp.name(), id);
        name = json.optString("name");
        picUrl = json.optString("pic_url");
        enable = json.optBoolean("enable");
        // Keeps the full JSON text, including fields that have no column of their own.
        data = json.toString();
        // Parsed from the same JSON; GroupRoomDao never writes this object, so it lives only as
        // long as this instance.
        groupUserSettings = new GroupUserSettings(json);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public GroupUserSettings getGroupUserSettings() {
        return groupUserSettings;
    }

    public void setGroupUserSettings(GroupUserSettings groupUserSettings) {
        this.groupUserSettings = groupUserSettings;
    }
}
