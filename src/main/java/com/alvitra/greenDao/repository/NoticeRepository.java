/*
 * Keeps notices locally and runs the sync behind the notice entry in the conversation list.
 * saveNotices reads the server's "notice_list". On the first sync (stored NOTICE_AFTER_TS equal to
 * 0) it inserts every notice with status 2. On later syncs it updates notices already known by PK
 * and inserts new ones with status 0, which getUnReadCount counts. It then refreshes the
 * conversation with chat id "not_0" from the notice with the highest PK and sets its badge.
 * Finally it stores the response's "now_ts" as the next NOTICE_AFTER_TS. The ContentValues helpers
 * feed the raw update methods.
 */
package com.alvitra.greenDao.repository;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Notice;
import com.alvitra.greenDao.NoticeDao;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.log.LogWrapper;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeRepository {

    public static final String NOTICE_COLUMNS_1 = "PK,USER_ID,TS,STATUS,TITLE,TEXT,DATA";
    /**
     * Same columns as NOTICE_COLUMNS_1 plus COVER_PIC_URL and LINK_URL.
     */
    public static final String NOTICE_COLUMNS_2 = "PK,USER_ID,TS,STATUS,TITLE,TEXT,DATA,COVER_PIC_URL,LINK_URL";

    public static void insertOrUpdate(Notice notice){
        getNoticeDao().insertOrReplace(notice);
    }

    public static void clearNotices(){
        getNoticeDao().deleteAll();
    }
    public static void deleteNoticeWithId(long noticeId){
        getNoticeDao().delete(getNoticeForId(noticeId));

    }

    public static List<Notice> getAllNotices() {
        return getNoticeDao().loadAll();
    }

    public static Notice getNoticeForId(long noticeId){
        return getNoticeDao().load(noticeId);
    }

    private static NoticeDao getNoticeDao(){
        return MyApplication.getInstance().getDaoSession().getNoticeDao();
    }

    public static void insertInTx(Iterable<Notice> list) {
        getNoticeDao().insertInTx(list);
    }

    public static void update(int notice_id,ContentValues contentValues){
        // Matches on the notice's PK column, not the DAO id. The number is formatted with
        // Locale.US so the SQL always gets ASCII digits.
        getNoticeDao().getDatabase().update("NOTICE",contentValues,String.format(Locale.US, "PK = %d",notice_id),null);
    }

    public static void update(ContentValues contentValues){
        // A null where clause updates every NOTICE row. Passing setReadContentValues() sets STATUS
        // to 2 on all notices.
        getNoticeDao().getDatabase().update("NOTICE",contentValues,null,null);
    }

    /**
     * STATUS and DATA are not included, so an update built from these values leaves those columns
     * unchanged.
     */
    public static ContentValues convertNoticeToContentValues(Notice notice){
        ContentValues contentValues = new ContentValues();
        contentValues.put("PK", notice.getPk());
        contentValues.put("TS", notice.getTs());
        contentValues.put("TITLE", notice.getTitle());
        contentValues.put("TEXT", notice.getText());
        contentValues.put("USER_ID", notice.getUserId());
        contentValues.put("COVER_PIC_URL", notice.getCoverPicUrl());
        contentValues.put("LINK_URL", notice.getLinkUrl());
        return contentValues;
    }

    public static ContentValues setReadContentValues(){
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 2);
        return cv;
    }

    public static void saveNotices(JSONObject json){
        JSONArray objectArray=json.optJSONArray("notice_list");
        if(objectArray!=null&&objectArray.length()!=0){
            // lastNotice tracks the notice with the largest PK in the batch. For PKs 5, 9 and 7 it
            // ends on 9.
            Notice lastNotice = new Notice();
            List<Notice> list = new ArrayList<>();
            ObjectTs ot = ObjectTsRepository.getObjectTsForType("NOTICE_AFTER_TS");
            // A stored timestamp of 0 means notices were never synced. The whole first batch is
            // then stored with status 2, so old notices never count as unread.
            if (ot.getTs() == 0L) {
                int len = objectArray.length();
                for(int i=0;i<len;i++){
                    Notice notice = new Notice(objectArray.optJSONObject(i));
                    if (lastNotice.getPk() < notice.getPk()) {
                        lastNotice = notice;
                    }
                    notice.setStatus(2);
                    list.add(notice);
                }
                insertInTx(list);
            } else  {
                int len = objectArray.length();
                for(int i=0;i<len;i++){
                    Notice notice = new Notice(objectArray.optJSONObject(i));
                    if (lastNotice.getPk() < notice.getPk()) {
                        lastNotice = notice;
                    }
                    //第一次之后，status为0，说明没有通知过，所以要添加角标
                    Notice _notice = getNoticeByPk(notice.getPk());
                    // A notice already stored under this PK keeps its local id, so insertOrUpdate
                    // replaces that row instead of adding a duplicate. Its status is whatever the
                    // parsed notice holds; it is not forced to 0.
                    if (StringUtil.isNotBlank(_notice.getId())) {
                        notice.setId(_notice.getId());
                        insertOrUpdate(notice);
                    } else {
                        notice.setStatus(0);
                        list.add(notice);
                    }
                }
                insertInTx(list);
            }
            // The conversation is only touched when some notice in the batch had a positive PK.
            if (lastNotice.getPk() > 0) {
                Conversation c = ConversationRepository.getConversationByChatId("not_0");
                if (c == null) {
                    c = new Conversation();
                    c.setChatId("not_0");
                }
                c.setMessageText(lastNotice.getTitle());
                c.setMessageTs(lastNotice.getTs());
                // The badge counts status-0 notices across the whole table, not just this batch.
                // Three unread from before plus two new ones give a badge of 5.
                int unReadCount = getUnReadCount();
                if(unReadCount > 0){
                    c.setBadgeNum(unReadCount);
                    c.setHasNewMessage(true);
                }else{
                    c.setBadgeNum(0);
                    c.setHasNewMessage(false);
                }
                c.setGiftTs(0L);
                ConversationRepository.insertOrUpdate(c);
            }
            // The next cursor is the server's "now_ts", not the newest notice's timestamp. It is
            // only saved when the list was non-empty, so an empty reply leaves the stored value
            // unchanged.
            ot.setTs(json.optLong("now_ts"));
            ot.setType("NOTICE_AFTER_TS");
            ObjectTsRepository.insertOrUpdate(ot);
        }
    }
    public static int getUnReadCount() {
        return (int) getNoticeDao().queryBuilder().where(NoticeDao.Properties.Status.eq(0)).buildCount().count();
    }

    private static boolean isExistingByPk(int pk) {
        boolean isExisting = false;
        String sql = String.format(Locale.US, "SELECT PK FROM %s WHERE PK = %d", "NOTICE", pk);
        Cursor cursor = getNoticeDao().getDatabase().rawQuery(sql, null);
        try {
            if (cursor.getCount() > 0) {
                isExisting = true;
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isExisting;
    }

    public static Notice getNoticeByPk(long pk) {
        // Looks up by server PK. limit(1) keeps unique() to at most one row, and an empty Notice
        // is returned instead of null when nothing matches.
        Notice n = getNoticeDao().queryBuilder().where(NoticeDao.Properties.Pk.eq(pk)).limit(1).build().unique();
        if (n == null) {
            n = new Notice();
        }
        return n;
    }

    /**
     * Returns true when notices were never synced, or when the stored NOTICE_AFTER_TS is not later
     * than the TAG_NOTICE_LAST_TS preference (default 0). A stored 100 against a preference of 150
     * gives true; a stored 200 gives false.
     */
    public static boolean isGetNotice(){
        ObjectTs ot = ObjectTsRepository.getObjectTsForType("NOTICE_AFTER_TS");
        if (ot.getTs() == 0L) {
            return true;
        }
        long ts = Preference.getLong("TAG_NOTICE_LAST_TS", 0l);
        if(ot.getTs() <= ts){
            return true;
        }
        return false;
    }


    public static List<Notice> getNotices(){
       // Every notice, oldest TS first.
       return getNoticeDao().queryBuilder().orderAsc(NoticeDao.Properties.Ts).build().list();

    }
}
