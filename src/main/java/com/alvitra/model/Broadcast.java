/*
 * Broadcast record that can be filled from server JSON or from a row of the local SQLite table
 * "broadcast". Each database method opens its own database through a new DatabaseHelper and closes
 * it before returning. Instance methods write the current fields, while the static methods look
 * up, update or delete rows by rowId. When a row's type is the name of the ART message type,
 * reading it also parses its data JSON for title, content and the first picture.
 */
package com.alvitra.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.db.DatabaseHelper;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Broadcast {
    /**
     * SQLite rowId; it is filled only from a cursor or setId and is never written by save.
     */
    private long mId;
    private int mPk;
    private long mTs;
    private String mText;
    private String mSentTagName;
    private int mSentCount;
    /**
     * Holds the JSON "category" value and is stored in the "type" column.
     */
    private String mType;
    private String mData;
    /**
     * Never read from JSON, so it keeps whatever setTagId set, 0 by default, and save writes that
     * value.
     */
    private int mTagId;
    private String mStatus;
    /**
     * Title, content and picture fields have no columns; they are only set by their setters or
     * derived from mData when an ART row is read.
     */
    private String mTitle;
    private String mContent;
    private int mPicId;
    private String mPicUrl;

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public void setPicId(int mPicId) {
        this.mPicId = mPicId;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTagId(int tagId) {
        mTagId = tagId;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setData(String data) {
        mData = data;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setSentCount(int sentCount) {
        mSentCount = sentCount;
    }

    public void setSentTagName(String sentTagName) {
        mSentTagName = sentTagName;
    }

    public void setPk(int pk) {
        mPk = pk;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setTs(long ts) {
        mTs = ts;
    }

    public String getStatus() {
        return mStatus;
    }

    public int getTagId() {
        return mTagId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public int getPicId() {
        return mPicId;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getText() {
        return mText;
    }

    public long getTs() {
        return mTs;
    }

    public int getPk() {
        return mPk;
    }

    public String getSentTagName() {
        return mSentTagName;
    }

    public int getSentCount() {
        return mSentCount;
    }

    public long getId() {
        return mId;
    }

    public String getData() {
        return mData;
    }

    public String getType() {
        return mType;
    }

    /**
     * opt getters return "" or 0 for missing keys, so absent fields become empty strings, not
     * null.
     */
    public Broadcast(JSONObject obj) {
        mText = obj.optString("text");
        mTs = obj.optLong("ts");
        mPk = obj.optInt("pk");
        mSentTagName = obj.optString("sent_tag_name");
        mSentCount = obj.optInt("sent_count");
        mType = obj.optString("category");
        mData = obj.optString("data");
    }

    /**
     * Overwrites the same seven JSON-backed fields and leaves mId, mTagId and the derived fields
     * unchanged.
     */
    public void setBroadcast(JSONObject obj) {
        mText = obj.optString("text");
        mTs = obj.optLong("ts");
        mPk = obj.optInt("pk");
        mSentTagName = obj.optString("sent_tag_name");
        mSentCount = obj.optInt("sent_count");
        mType = obj.optString("category");
        mData = obj.optString("data");
    }

    public Broadcast(){}

    /**
     * Inserts the current fields as a new row and returns its rowId; the "pk" null-column argument
     * matters only for empty values, and cv always holds eight.
     */
    public long save() {
        ContentValues cv = new ContentValues();
        cv.put("pk", mPk);
        cv.put("ts", mTs);
        cv.put("text", mText);
        cv.put("sent_tag_name", mSentTagName);
        cv.put("sent_count", mSentCount);
        cv.put("type", mType);
        cv.put("data", mData);
        cv.put("tag_id", mTagId);
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The instanceof test is true for any non-null db, so the instrumented insert is used;
        // insertOrThrow throws SQLException when the row cannot be inserted.
        long id = db instanceof SQLiteDatabase ? SQLiteInstrumentation.insertOrThrow((SQLiteDatabase)db, "broadcast", "pk", cv) : db.insertOrThrow("broadcast", "pk", cv);
        db.close();
        return id;
    }

    /**
     * Inserts one row per array element by loading each element into this object's fields, so
     * afterwards the object holds the last element's values and every row shares the current
     * mTagId.
     */
    public void save(JSONArray objs) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // One ContentValues is reused for all rows; each pass puts the same eight keys, so no
        // value carries over from the previous row.
        ContentValues cv = new ContentValues();
        for (int i = 0; i < objs.length(); i++) {
            JSONObject obj = objs.optJSONObject(i);
            setBroadcast(obj);
            cv.put("pk", mPk);
            cv.put("ts", mTs);
            cv.put("text", mText);
            cv.put("sent_tag_name", mSentTagName);
            cv.put("sent_count", mSentCount);
            cv.put("type", mType);
            cv.put("data", mData);
            cv.put("tag_id", mTagId);
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.insertOrThrow((SQLiteDatabase)db, "broadcast", "pk", cv);
            }
            else {
                db.insertOrThrow("broadcast", "pk", cv);
            }
        }
        db.close();
    }

    /**
     * The query returns at most one row, so the result is true exactly when the table is not
     * empty.
     */
    public static boolean isHasBroadcast() {
        boolean isHasBroadcast = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select * from broadcast limit 1;";
        Cursor cursor = db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase)db, sql, null) : db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            isHasBroadcast = true;
        }
        cursor.close();
        db.close();
        return isHasBroadcast;
    }

    /**
     * The column order must match the SELECT lists used by getBroadcastList and
     * getBroadcastByRowId: rowId, pk, ts, type, tag_id, sent_tag_name, sent_count, text, data.
     */
    private Broadcast(Cursor cursor) {
        mId = cursor.getLong(0);
        mPk = cursor.getInt(1);
        mTs = cursor.getLong(2);
        mType = cursor.getString(3);
        mTagId = cursor.getInt(4);
        mSentTagName = cursor.getString(5);
        mSentCount = cursor.getInt(6);
        mText = cursor.getString(7);
        mData = cursor.getString(8);
        try {
            // Other types skip the parsing, leaving title and content null and the picture id 0.
            if (Message.MessageType.ART.name().equals(mType)) {
                JSONObject artObj = JSONObjectInstrumentation.init(mData);
                mTitle = artObj.optString("title");
                mContent = artObj.optString("content");
                JSONArray pics;
                pics = artObj.optJSONArray("pics");
                // A missing "pics" array is treated as empty, leaving the picture fields unset;
                // only the first picture is used.
                if (pics == null)
                    pics = new JSONArray();
                if (pics.length() > 0) {
                    JSONObject mPicObj = pics.getJSONObject(0);
                    mPicId = mPicObj.optInt("id");
                    mPicUrl = mPicObj.optString("url");
                }
            }
        } catch (Exception e) {
            // Malformed article data is ignored.
        }
    }

    /**
     * Returns every row, newest ts first; an empty table gives an empty list, not null.
     */
    public static List<Broadcast> getBroadcastList() {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<Broadcast> broadcastList = new ArrayList<Broadcast>();
        String sql = "select rowId, pk, ts, type, tag_id, sent_tag_name, sent_count, text, data from broadcast order by ts desc";
        Cursor cursor = db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase)db, sql, null) : db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Broadcast broadcast = new Broadcast(cursor);
            broadcastList.add(broadcast);
        }
        cursor.close();
        db.close();
        return broadcastList;
    }

    public static Broadcast getBroadcastByRowId(long rowId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The long rowId is joined into the SQL text; when no row matches, the method returns
        // null.
        String sql = "select rowId, pk, ts, type, tag_id, sent_tag_name, sent_count, text, data from broadcast where rowId = "
                + rowId;
        Cursor cursor = db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase)db, sql, null) : db.rawQuery(sql, null);
        Broadcast broadcast = null;
        if (cursor.moveToNext()) {
            broadcast = new Broadcast(cursor);
        }
        cursor.close();
        db.close();
        return  broadcast;
    }

    /**
     * Changes only the pk and ts columns of that row and leaves the other columns as they were.
     */
    public static void updatePK(long rowId, int pk, long ts) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pk", pk);
        cv.put("ts", ts);
        String[] ss = new String[]{String.valueOf(rowId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.update((SQLiteDatabase)db, "broadcast", cv, "rowId=?", ss);
        }
        else {
            db.update("broadcast", cv, "rowId=?", ss);
        }
        db.close();
    }

    /**
     * The target row comes from the argument, not mId, and all eight stored columns are
     * overwritten with this object's fields.
     */
    public void updateBroadcast(long rowId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pk", mPk);
        cv.put("ts", mTs);
        cv.put("text", mText);
        cv.put("sent_tag_name", mSentTagName);
        cv.put("sent_count", mSentCount);
        cv.put("type", mType);
        cv.put("data", mData);
        cv.put("tag_id", mTagId);
        String[] ss = new String[]{String.valueOf(rowId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.update((SQLiteDatabase)db, "broadcast", cv, "rowId=?", ss);
        }
        else {
            db.update("broadcast", cv, "rowId=?", ss);
        }
        db.close();
    }

    public static int deleteBroadcastByRowId(long rowId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Locale.US keeps the %d output in ASCII digits; delete returns the number of rows
        // removed, 0 when the rowId is absent.
        String whereClause = String.format(Locale.US, "rowId = %d", rowId);
        int rowsAffected = db instanceof SQLiteDatabase
                ? SQLiteInstrumentation.delete((SQLiteDatabase)db, "broadcast", whereClause, null)
                : db.delete("broadcast", whereClause, null);
        db.close();
        return rowsAffected;
    }
}
