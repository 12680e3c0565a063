/*
 * Holds one group room member, filled from server JSON, from a database row through
 * GroupMemberDao, or from a Parcel when passed between Android components. The JSON constructor
 * derives memberId from the pk through Message.combinationChatId. It takes chatId from the caller,
 * so the room link comes from context and not from the payload. writeToParcel and the Parcel
 * constructor must handle the fields in one fixed order. joinTs is a primitive and so is never
 * null, unlike id.
 */
package com.alvitra.greenDao;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A member of a group chat room. id is the member pk; memberId is the member's user name
 * ("grm_<pk>"), the form messages carry as actual sender; userId is the user behind the member,
 * e.g. "pat_42" or "doc_5".
 */
public class GroupMember implements Parcelable {
    /**
     * Boxed so it can be null before the row is inserted; GroupMemberDao then fills it from the
     * new row id.
     */
    private Long id;
    private String memberId;
    private String chatId;
    private String userId;
    private String nickname;
    private String headerPicUrl;
    private String status;
    private long joinTs;

    public GroupMember() {
    }

    public GroupMember(Long id) {
        this.id = id;
    }

    public GroupMember(Long id, String memberId, String chatId, String userId, String nickname,
                       String headerPicUrl, String status, long joinTs) {
        this.id = id;
        this.memberId = memberId;
        this.chatId = chatId;
        this.userId = userId;
        this.nickname = nickname;
        this.headerPicUrl = headerPicUrl;
        this.status = status;
        this.joinTs = joinTs;
    }

    /**
     * Parses a member from the server and files it under the given room chat id.
     */
    public GroupMember(JSONObject json, String chatId) {
        // optLong yields 0 when "pk" is missing, so memberId is then built from 0; optString
        // likewise yields empty text rather than null for each missing key below.
        id = json.optLong("pk");
        // Must come after id is set, since it is computed from it.
        memberId = Message.combinationChatId(Message.UserType.grm.name(), id);
        this.chatId = chatId;
        userId = json.optString("user_id");
        nickname = json.optString("nickname");
        headerPicUrl = json.optString("header_pic_url");
        status = json.optString("status");
        joinTs = json.optLong("join_ts");
    }

    protected GroupMember(Parcel in) {
        // readValue pairs with writeValue in writeToParcel and can restore a null id. The reads
        // after it follow the exact write order, and a swapped pair of strings would put values in
        // the wrong fields without any error.
        id = (Long) in.readValue(Long.class.getClassLoader());
        memberId = in.readString();
        chatId = in.readString();
        userId = in.readString();
        nickname = in.readString();
        headerPicUrl = in.readString();
        status = in.readString();
        joinTs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a value rather than a long, so a null id survives the round trip.
        dest.writeValue(id);
        dest.writeString(memberId);
        dest.writeString(chatId);
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(headerPicUrl);
        dest.writeString(status);
        dest.writeLong(joinTs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild members, or arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeaderPicUrl() {
        return headerPicUrl;
    }

    public void setHeaderPicUrl(String headerPicUrl) {
        this.headerPicUrl = headerPicUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getJoinTs() {
        return joinTs;
    }

    public void setJoinTs(long joinTs) {
        this.joinTs = joinTs;
    }
}
