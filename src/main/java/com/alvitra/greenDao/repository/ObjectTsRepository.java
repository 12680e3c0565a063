/*
 * Persists ObjectTs rows: named timestamps, keyed by a type string such as GROUP_CHAT_ROOMS_TS,
 * that the other repositories use as sync cursors. getObjectTsForType never returns null. When no
 * row has the type, it gives a fresh unsaved ObjectTs, which callers fill with setType and setTs
 * and then save with insertOrUpdate.
 */
package com.alvitra.greenDao.repository;

import android.database.Cursor;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.ObjectTsDao;
import com.alvitra.log.LogWrapper;

import java.util.List;

public class ObjectTsRepository {

    public static final String OBJECT_TS_COLUMNS = "PK,TYPE,TS";

    public static enum ObjectType{
        ART
    }

    public static void insertOrUpdate(ObjectTs ts) {
        getObjectTsDao().insertOrReplace(ts);
    }

    public static void clearObjectTses() {
        getObjectTsDao().deleteAll();
    }

    public static void deleteObjectTsWithId(long id) {
        getObjectTsDao().delete(getObjectTsForId(id));
    }

    public static List<ObjectTs> getAllObjectTses() {
        return getObjectTsDao().loadAll();
    }

    public static ObjectTs getObjectTsForId(long id) {
        return getObjectTsDao().load(id);
    }

    private static ObjectTsDao getObjectTsDao() {
        return MyApplication.getInstance().getDaoSession().getObjectTsDao();
    }

    public static void insertInTx(Iterable<ObjectTs> list) {
        getObjectTsDao().insertInTx(list);
    }

    public static ObjectTs getObjectWithPkAndType(long pk,String type){
        // Both pk and type must match. No match gives null.
        List<ObjectTs> list = getObjectTsDao().queryBuilder().where(ObjectTsDao.Properties.Pk.eq(pk), ObjectTsDao.Properties.Type.eq(type)).list();
        return (list==null||list.isEmpty()) ? null : list.get(0);
    }

    public static ObjectTs getObjectTsForType(String type){
        // limit(1) means that when several rows share a type, only one of them is ever returned.
        List<ObjectTs> list = getObjectTsDao().queryBuilder().where(ObjectTsDao.Properties.Type.eq(type)).limit(1).list();
        ObjectTs ts = (list == null || list.isEmpty()) ? null : list.get(0);
        if(ts == null){
            ts = new ObjectTs();
        }
        return ts;
    }

    public static int getCountWithType(String type){
        int result = 0;
        // The type is bound as an argument. The result is 0 when the cursor has no row, or when
        // reading it throws; the exception is logged.
        String sql = String.format("select count(*) from %s where type = ?", "OBJECT_TS");
        Cursor cursor = getObjectTsDao().getDatabase().rawQuery(sql, new String[]{type});
        try {
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
