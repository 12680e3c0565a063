/*
 * Keeps broadcasts in the greenDAO broadcast table through static methods, each fetching the DAO
 * from the application's session on every call. Plain reads return the stored entities as loaded.
 * The two ordered list queries pass their results through setData, which fills title, content and
 * first-picture fields from each row's JSON data text.
 */
package com.alvitra.greenDao.repository;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.BroadcastDao;
import com.alvitra.greenDao.Message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastRepository {

    public static final String BROADCAST_COLUMNS = "PK,TS,TYPE,STATUS,TAG_ID,SENT_TAG_NAME,SENT_COUNT,TEXT,DATA";

    /**
     * insertOrReplace returns the row id, and an existing key is overwritten rather than
     * duplicated.
     */
    public static long insertOrUpdate(Broadcast broadcast) {
        return getBroadcastDao().insertOrReplace(broadcast);
    }

    public static void clearBroadcasts() {
        getBroadcastDao().deleteAll();
    }

    public static void deleteBroadcastWithId(long id) {
        // A missing id loads null, in which case there is nothing to delete.
        Broadcast broadcast = getBroadcastForId(id);
        if (broadcast != null) {
            getBroadcastDao().delete(broadcast);
        }
    }

    public static List<Broadcast> getAllBroadcasts() {
        return getBroadcastDao().loadAll();
    }

    public static Broadcast getBroadcastForId(long id) {
        return getBroadcastDao().load(id);
    }

    /**
     * The session is looked up on each call, so MyApplication must be initialized before any
     * method here runs.
     */
    private static BroadcastDao getBroadcastDao() {
        return MyApplication.getInstance().getDaoSession().getBroadcastDao();
    }

    public static void insertInTx(Iterable<Broadcast> broadcasts) {
        getBroadcastDao().insertInTx(broadcasts);
    }

    public static long getCount(){
        return getBroadcastDao().count();
    }

    /**
     * Returns all types, oldest first by timestamp, with the display fields filled in place by
     * setData.
     */
    public static List<Broadcast> getBroadcastList(){
        List<Broadcast> list = getBroadcastDao().queryBuilder()
                .orderAsc(BroadcastDao.Properties.Ts).build().list();
        return setData(list);
    }

    /**
     * Keeps only rows whose TYPE equals the ART enum name, newest first.
     */
    public static List<Broadcast> getArticleList(){
        List<Broadcast> list = getBroadcastDao().queryBuilder()
                .where(BroadcastDao.Properties.Type.eq(Message.MessageType.ART.name()))
                .orderDesc(BroadcastDao.Properties.Ts).build().list();
        return setData(list);
    }

    // Fills title, content and first picture from each broadcast's JSON data; unparsable data is skipped.
    private static List<Broadcast> setData(List<Broadcast> list) {
        for (Broadcast ele:list){
            try {
                JSONObject artObj = new JSONObject(ele.getData());
                // optString yields an empty string for a missing key, so a data object without
                // "title" sets the title to "".
                ele.setTitle(artObj.optString("title"));
                ele.setContent(artObj.optString("content"));
                JSONArray pics = artObj.optJSONArray("pics");
                // A missing "pics" becomes an empty array, so the length check below skips the
                // picture fields instead of failing.
                if(null == pics){
                    pics = new JSONArray();
                }
                // Only index 0 is read, so with two pictures the id and url come from the first
                // one.
                if(pics.length() > 0){
                    JSONObject mPicObj = pics.getJSONObject(0);
                    ele.setPicId(mPicObj.optLong("id"));
                    ele.setPicUrl(mPicObj.optString("url"));
                }
            }catch (Exception e){
            }
        }
        return list;
    }

}
