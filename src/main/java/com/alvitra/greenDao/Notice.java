/*
 * Holds one notice, built from a notice_list JSON entry, from a row of an older table read by
 * column name, or from a Parcel. The three sources fill different fields. The JSON constructor
 * leaves id and status null. The Cursor constructor reads only pk, ts, title, text and status,
 * leaving the other numbers at 0 and the other strings null. writeToParcel and the Parcel
 * constructor share one fixed field order, with id and status written as values so their nulls
 * survive.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A system notice sent to the doctor. status 0 means not yet seen (badge), 2 read; a notice
 * parsed from JSON has none until the caller sets it. A notice with
 * a linkUrl opens as a web page, the others show only title and text.
 */
public class Notice implements Parcelable {
    private Long id;
    private long pk;
    private long userId;
    private long ts;
    /**
     * Boxed so it can stay null until the caller sets it.
     */
    private Integer status;
    private String title;
    private String text;
    private String data;
    private String coverPicUrl;
    private String linkUrl;
    private String sharePicUrl;

    public Notice() {
    }

    public Notice(Long id, long pk, long userId, long ts, Integer status, String title, String text,
                  String data, String coverPicUrl, String linkUrl, String sharePicUrl) {
        this.id = id;
        this.pk = pk;
        this.userId = userId;
        this.ts = ts;
        this.status = status;
        this.title = title;
        this.text = text;
        this.data = data;
        this.coverPicUrl = coverPicUrl;
        this.linkUrl = linkUrl;
        this.sharePicUrl = sharePicUrl;
    }

    /**
     * Parses one entry of notice_list. status is not sent; the caller sets it.
     */
    public Notice(JSONObject json) {
        // optLong gives 0 for a missing key, and optString gives empty text rather than null, so
        // every field set here is non-null.
        pk = json.optLong("pk");
        userId = json.optLong("user_id");
        ts = json.optLong("ts");
        title = json.optString("title");
        // Taken from the "detail" key, not "text".
        text = json.optString("detail");
        data = json.optString("data");
        coverPicUrl = json.optString("cover_pic_url");
        linkUrl = json.optString("link_url");
        sharePicUrl = json.optString("share_pic_url");
    }

    /**
     * Reads a row selected as "pk, ts, title, text, status" from the old notice table.
     */
    public Notice(Cursor cursor) {
        // Each column is found by name, so the query's column order does not matter, but all five
        // names must be present in it.
        pk = cursor.getLong(cursor.getColumnIndex("pk"));
        ts = cursor.getLong(cursor.getColumnIndex("ts"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        text = cursor.getString(cursor.getColumnIndex("text"));
        // Unlike the JSON constructor, this one sets status, taken as stored in the row.
        status = cursor.getInt(cursor.getColumnIndex("status"));
    }

    /**
     * Reads must follow the write order in writeToParcel exactly. The long fields are read as
     * primitives, while id and status use readValue so that they can be null.
     */
    protected Notice(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        pk = in.readLong();
        userId = in.readLong();
        ts = in.readLong();
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        text = in.readString();
        data = in.readString();
        coverPicUrl = in.readString();
        linkUrl = in.readString();
        sharePicUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeLong(pk);
        dest.writeLong(userId);
        dest.writeLong(ts);
        // status goes through writeValue because it may be null, which writeInt could not carry.
        dest.writeValue(status);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(data);
        dest.writeString(coverPicUrl);
        dest.writeString(linkUrl);
        dest.writeString(sharePicUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild Notice objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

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

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCoverPicUrl() {
        return coverPicUrl;
    }

    public void setCoverPicUrl(String coverPicUrl) {
        this.coverPicUrl = coverPicUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getSharePicUrl() {
        return sharePicUrl;
    }

    public void setSharePicUrl(String sharePicUrl) {
        this.sharePicUrl = sharePicUrl;
    }
}
