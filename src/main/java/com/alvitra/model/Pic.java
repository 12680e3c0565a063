/*
 * Carries an image reference with its full URL, thumbnail URL, pixel size and timestamp. It can be
 * built from a database row, from a chat Message whose data is JSON, from a raw JSON object or
 * from a bare URL. Each source fills only the fields it has, and the rest stay null or 0.
 */
package com.alvitra.model;

import android.database.Cursor;

import com.alvitra.greenDao.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
    private long ts;
    private String picUrl;
    private String picThumbnailUrl;
    private int height;
    private int width;

    /**
     * Reads only the "pic" and "ts" columns; the thumbnail and size stay unset.
     */
    public Pic(Cursor cursor) {
        this.picUrl = cursor.getString(cursor.getColumnIndex("pic"));
        this.ts = cursor.getLong(cursor.getColumnIndex("ts"));
    }

    public Pic(String url, long ts) {
        this.picUrl = url;
        this.ts = ts;
    }

    public Pic(Message message) {
        this.ts = message.getTs();
        // If the data is not valid JSON, the stack trace is printed and the object keeps only its
        // timestamp, with null URLs.
        try {
            JSONObject picObject = new JSONObject(message.getData());
            this.picUrl = picObject.optString("pic");
            this.picThumbnailUrl = picObject.optString("pic_thumbnail");
            this.height = picObject.optInt("height");
            this.width = picObject.optInt("width");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Pic(JSONObject picJson) {
        // A null object leaves both URLs null and the size 0.
        if (picJson != null) {
            this.picUrl = picJson.optString("pic");
            this.picThumbnailUrl = picJson.optString("pic_thumbnail");
            this.height = picJson.optInt("height");
            this.width = picJson.optInt("width");
        }

    }

    public Pic(String url) {
        this.picUrl = url;
        // The same URL serves as the thumbnail.
        this.picThumbnailUrl = url;
    }

    public Pic() {
        // Empty strings rather than null, so getters on this instance never return null URLs.
        this.picUrl = "";
        this.picThumbnailUrl = "";
    }

    public long getTs() {
        return ts;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPicThumbnailUrl() {
        return picThumbnailUrl;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
