/*
 * Keeps notices fetched from the server in the notice table and answers local queries about them.
 * saveNotice requests notices after a stored timestamp and hands the JSON reply to noticeBulkSave,
 * which writes the batch in one transaction and then records the reply's now_ts. Status is
 * RECEIVED_MASK for unread and READ_MASK for read. The first fetch stores everything as read and
 * later fetches store new notices as unread; updateStatusByPK marks one read, and getUnReadCount
 * counts those still at RECEIVED_MASK. Each query method opens the database and closes it before
 * returning.
 */
package com.alvitra.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.Notice;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MLog;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeServer {

    /**
     * These status values are stored and compared as whole numbers, not tested bit by bit: 0 is
     * unread and 1 << 1 = 2 is read.
     */
    public static final int RECEIVED_MASK = 0;
    public static final int READ_MASK = 1 << 1;
    public static final int ALL_STATUS_MASK = 1 << 1;

    public static final String COLUMNS_NOTICE_SELECT = "pk, ts, title, text, status";
    /**
     * Six placeholders for the six columns of COLUMNS_NOTICE_INSERT; the select list leaves out
     * user_id.
     */
    public static final String COLUMNS_NOTICE_VALUES = "?, ?, ?, ?, ?, ?";

    public static final String COLUMNS_NOTICE_INSERT = "pk, ts, title, text, status, user_id";

    private DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());

    public void noticeBulkSave(JSONObject jsonObject) {
        // A missing notice_list makes this null, and the exception thrown at length() is caught
        // below, so nothing is saved.
        JSONArray noticeArrayJSON = jsonObject.optJSONArray("notice_list");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // Everything up to setTransactionSuccessful is one transaction. A return or exception
            // before it lets endTransaction in finally roll back the whole batch, and
            // TAG_NOTICE_AFTER_TS is left unchanged.
            db.beginTransaction();
            if (StringUtil.isBlank(DoctorProfile.getNoticeAfterTs())) {
                // first fetch: store everything as already read
                String sqlStr = String.format("insert into %s (%s) values (%s);",
                        DatabaseHelper.TABLE_NAME_NOTICE, COLUMNS_NOTICE_INSERT, COLUMNS_NOTICE_VALUES);
                // Compiled once and rebound for each notice, with positions 1 to 6 following
                // COLUMNS_NOTICE_INSERT.
                SQLiteStatement stat = db.compileStatement(sqlStr);
                for (int i = 0; i < noticeArrayJSON.length(); i++) {
                    Notice notice = new Notice(noticeArrayJSON.optJSONObject(i));
                    notice.setStatus(READ_MASK);
                    stat.bindLong(1, notice.getPk());
                    stat.bindLong(2, notice.getTs());
                    stat.bindString(3, notice.getTitle());
                    stat.bindString(4, notice.getText());
                    stat.bindLong(5, notice.getStatus());
                    stat.bindLong(6, notice.getUserId());
                    // executeInsert returns -1 when the row is not inserted, which abandons the
                    // batch.
                    if (stat.executeInsert() < 0) {
                        return;
                    }
                }
            } else {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < noticeArrayJSON.length(); i++) {
                    Notice notice = new Notice(noticeArrayJSON.optJSONObject(i));
                    cv.put("pk", notice.getPk());
                    cv.put("ts", notice.getTs());
                    cv.put("title", notice.getTitle());
                    cv.put("text", notice.getText());
                    cv.put("user_id", notice.getUserId());
                    // Looks up the pk to choose between insert and update.
                    String sql = "select pk from " + DatabaseHelper.TABLE_NAME_NOTICE
                            + " where pk = " + notice.getPk() + ";";
                    Cursor cursor = db.rawQuery(sql,null);
                    long newRowId;
                    // A new pk is inserted as unread. For an existing pk only ts, title, text and
                    // user_id are updated, and status is removed from the reused values, because
                    // an earlier insert in this loop may have left it there and it would overwrite
                    // the stored read state.
                    if (cursor.getCount() == 0) {
                        notice.setStatus(RECEIVED_MASK);
                        cv.put("status", notice.getStatus());
                        newRowId = db.insertOrThrow(DatabaseHelper.TABLE_NAME_NOTICE, "pk", cv);
                    } else {
                        // keep the stored status of an existing notice
                        cv.remove("status");
                        String[] ss = new String[] {String.valueOf(notice.getPk())};
                        newRowId = db.update(DatabaseHelper.TABLE_NAME_NOTICE, cv, "pk=?", ss);
                    }
                    cursor.close();
                    // For an update this is the number of rows changed, so 0 abandons the batch.
                    if (newRowId == 0) {
                        return;
                    }
                }
            }
            db.setTransactionSuccessful();
            Preference.put("TAG_NOTICE_AFTER_TS", jsonObject.optString("now_ts"));
        } catch (Exception e) {
            MLog.e(e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        }
    }

    public List<Notice> getNoticeList() {
        List<Notice> noticeList = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Newest first by ts; user_id is not selected.
        String selectNoticeSql = "select " + COLUMNS_NOTICE_SELECT + " from " + DatabaseHelper.TABLE_NAME_NOTICE +
                " order by ts desc;";
        Cursor cursor = db.rawQuery(selectNoticeSql, null);
        while (cursor.moveToNext()) {
            Notice notice = new Notice(cursor);
            noticeList.add(notice);
        }
        cursor.close();
        db.close();
        return noticeList;
    }

    public int getNoticeCount() {
        int count = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // count(pk) always returns one row, 0 for an empty table, and skips rows whose pk is NULL.
        String selectMaxPk = "select count(pk) as count from " + DatabaseHelper.TABLE_NAME_NOTICE + ";";
        Cursor cursor = db.rawQuery(selectMaxPk, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        db.close();
        return count;
    }

    public int getMaxPK() {
        int pk = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // On an empty table max() yields one row holding NULL rather than no row.
        String selectMaxPk = "select max(pk) as maxPK from " + DatabaseHelper.TABLE_NAME_NOTICE + ";";
        Cursor cursor = db.rawQuery(selectMaxPk, null);
        if (cursor.moveToNext()) {
            pk = cursor.getInt(cursor.getColumnIndex("maxPK"));
        }
        cursor.close();
        db.close();
        return pk;
    }

    public void updateStatusByPK(int pk) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Setting status to READ_MASK (2) takes the notice out of getUnReadCount.
        contentValues.put("status", READ_MASK);
        String[] ss = new String[] {String.valueOf(pk)};
        db.update(DatabaseHelper.TABLE_NAME_NOTICE, contentValues, "pk = ?", ss);
        db.close();
    }

    public void saveNotice(){
        // The doctor's primary key fills the path; for example, 42 gives doctors/42/notice/.
        String url = String.format("doctors/%s/notice/", DoctorProfile.getPK());
        KKHHttpClient.newConnection(url)
                .addParameter("afterts", DoctorProfile.getNoticeAfterTs())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {

                    }

                    @Override
                    public void success(JSONObject jObj) {
                        noticeBulkSave(jObj);
                    }
                });

    }

    public int getUnReadCount() {
        int count = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String selectNoticeCount = "select count(pk) as count from "
                + DatabaseHelper.TABLE_NAME_NOTICE + " where status = " + RECEIVED_MASK + ";";
        Cursor cursor = db.rawQuery(selectNoticeCount, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        db.close();
        return count;
    }
}
