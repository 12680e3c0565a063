/*
 * Keeps the local follower (patient) table in step with the server and answers the screens'
 * patient queries, all through static methods on the FollowerDao taken from the application's
 * DaoSession. saveFollowers merges a server JSON page row by row: rows already stored are
 * overwritten field by field, unseen rows are inserted in one transaction, and the sync timestamp
 * and new-patient badge count are stored afterwards. The query methods mostly drop blocked rows
 * and the service account id from getKKHServicePK(). The two grouping methods sort patients into
 * day-range buckets by follow time. transferDBDataForGroupChat rebuilds the table when the schema
 * changes.
 */
package com.alvitra.greenDao.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.event.BindDataProfileEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.FollowerDao;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.log.LogWrapper;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerRepository {
    /**
     * Column list with CHAT_ID, IS_CHARGE and CHARGE_AMOUNT. The list below leaves those three out
     * and is the one the raw SELECTs here use, so whatever reads the cursor must accept that
     * narrower column set.
     */
    public static final String FOLLOWER_COLUMNS = "_id,CHAT_ID,NAME,ALIAS,PHONE_NUM,AGE,FOLLOW_TS,TS,SEX,REGION,PIC_URL,IS_VIRTUAL,TOP_TS,IS_TOP,IS_BLOCK,IS_CHARGE,CHARGE_AMOUNT";
    public static final String FOLLOWER_COLUMNS_MAX_VERSION_IS_3 = "_id,NAME,ALIAS,PHONE_NUM,AGE,FOLLOW_TS,TS,SEX,REGION,PIC_URL,IS_VIRTUAL,TOP_TS,IS_TOP,IS_BLOCK";
    public static final String TODAY_STR = "今天";
    public static final String YESTERDAY_STR = "昨天";
    public static final String IN_A_WEEK_STR = "一周内";
    public static final String ONE_WEEK_AGO_STR = "一周前";
    public static final String ONE_MONTH_AGO_STR = "一个月前";
    public static final String HALF_YEAR_AGO_STR = "半年前";
    public static final String ONE_YEAR_AGO_STR = "一年前";
    /**
     * Bucket keys for the grouping methods. They run 0 to 6 in the same order as getTagList, so a
     * key is also that label's index in the list.
     */
    public static final int TODAY = 0;
    public static final int YESTERDAY = 1;
    public static final int IN_A_WEEK = 2;
    public static final int ONE_WEEK_AGO = 3;
    public static final int ONE_MONTH_AGO = 4;
    public static final int HALF_YEAR_AGO = 5;
    public static final int ONE_YEAR_AGO = 6;
    /**
     * 86,400,000 ms. The product still fits in int before it is widened to long.
     */
    public static final long ONE_DAY_TS = 24 * 60 * 60 * 1000;

    public static void insertOrUpdate(Follower follower) {
        getFollowerDao().insertOrReplace(follower);
    }

    public static void clearFollowers() {
        getFollowerDao().deleteAll();
    }

    public static void deleteFollowerWithId(long id) {
        getFollowerDao().deleteByKey(id);
    }

    public static List<Follower> getAllFollowers() {
        return getFollowerDao().loadAll();
    }

    /**
     * greenDAO's load can return an instance cached by the session, and refresh re-reads the row
     * into it. Changes made by raw SQL, such as update(), therefore show up here.
     */
    public static Follower getFollowerForId(long id) {
        Follower follower = getFollowerDao().load(id);

        if (follower != null) {
            getFollowerDao().refresh(follower);
        }

        return follower;
    }

    /**
     * Takes the part after the first underscore as the id, so "x_42" loads id 42. A blank key or
     * one with no underscore queries id 0. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Follower getFollower4PatientPk(String patientPk) {
        long pk = 0;
        if (StringUtil.isNotBlank(patientPk)) {
            String[] array = patientPk.split("_");
            if (array.length > 1) {
                pk = Integer.valueOf(array[1]);
            }
        }
        return getFollowerForId(pk);
    }

    /**
     * Never returns null; an unknown id gives an empty Follower. A blank alias is filled from the
     * name on the returned object only, and nothing is written back.
     */
    public static Follower getFollowerAndInitAlias(long id) {
        Follower follower = getFollowerForId(id);
        if (follower == null) {
            follower = new Follower();
        } else if (StringUtil.isBlank(follower.getAlias())) {
            follower.setAlias(follower.getName());
        }
        return follower;
    }

    private static FollowerDao getFollowerDao() {
        return MyApplication.getInstance().getDaoSession().getFollowerDao();
    }

    public static void insertInTx(Iterable<Follower> followers) {
        getFollowerDao().insertInTx(followers);
    }

    public static void insertOrReplaceInTx(Iterable<Follower> followers) {
        getFollowerDao().insertOrReplaceInTx(followers);
    }

    /**
     * Merges one server page into the table, then records the sync point. A missing or empty
     * follower_list returns before the timestamp is touched, so the next call resends the same ts.
     */
    public static void saveFollowers(final JSONObject jsonResult, final ObjectTs objectTs) {
        final JSONArray jsonFollowerArray = jsonResult.optJSONArray("follower_list");
        if (jsonFollowerArray == null || jsonFollowerArray.length() == 0) return;


        // Rows not yet stored are gathered here and written in one transaction after the loop,
        // while stored rows are saved one at a time.
        List<Follower> followerListNoData = new ArrayList<>();
        int newAddNewPatients = 0;
        for (int i = 0; i < jsonFollowerArray.length(); i++) {
            JSONObject jsonFollower = jsonFollowerArray.optJSONObject(i);
            Follower follower = new Follower(jsonFollower);

            // A positive stored ts means an incremental sync. Only then are newly seen followers
            // counted for the badge, so the first full download raises no new-patient alert. Apart
            // from that count, both branches do the same thing.
            if (objectTs.getTs() > 0) {
                Follower followerLocal = getFollowerForId(follower.getId());
                if (followerLocal != null) {
                    saveFollowerWhenLocalHasData(followerLocal, follower);
                } else {
                    // Unknown rows are stored only if the server marks them as followers. The
                    // count skips the service account and blocked rows, but both are still
                    // inserted.
                    if (follower.getIsFollower()) {
                        if (MyApplication.getInstance().getKKHServicePK() != follower.getId() &&
                                !follower.getIsBlock()) {
                            newAddNewPatients++;
                        }
                        saveFollowerWhenLocalNoData(followerListNoData, follower);
                    }
                }
            } else {
                Follower followerLocal = getFollowerForId(follower.getId());
                if (followerLocal != null) {
                    saveFollowerWhenLocalHasData(followerLocal, follower);
                } else {
                    if (follower.getIsFollower()) {
                        saveFollowerWhenLocalNoData(followerListNoData, follower);
                    }
                }
            }
        }
        if (!followerListNoData.isEmpty()) {
            insertOrReplaceInTx(followerListNoData);
        }

        // optLong gives 0 when now_ts is absent, which sends the next sync down the first-download
        // branch.
        objectTs.setTs(jsonResult.optLong("now_ts"));
        objectTs.setType("PATIENT_AFTER_TS");
        ObjectTsRepository.insertOrUpdate(objectTs);

        if (newAddNewPatients > 0) {
            // Adds to the stored count, so 2 pending plus 3 new leaves 5. Both events are posted
            // only when at least one new patient arrived.
            Preference.putInt("PREFERENCE_NEW_PATIENTS_COUNT", Preference.getInt(
                    "PREFERENCE_NEW_PATIENTS_COUNT", 0) + newAddNewPatients);
            EventBus.getDefault().post(new UpdateBadgeDotEvent(3,
                    true));
            EventBus.getDefault().post(new BindDataProfileEvent());
        }
    }

    /**
     * The server row overwrites the local one's fields. IsTop and TopTs are not among them, so the
     * local pin state survives a sync.
     */
    private static void saveFollowerWhenLocalHasData(Follower followerLocal, Follower follower) {
        followerLocal = setFollower(followerLocal, follower);
        insertOrUpdate(followerLocal);
    }

    /**
     * The service account is pinned on first sight, stamped with the current time. Other rows are
     * queued unchanged.
     */
    private static void saveFollowerWhenLocalNoData(List<Follower> followerListNoData, Follower follower) {
        if (follower.getId() == MyApplication.getInstance().getKKHServicePK()) {
            follower.setIsTop(true);
            follower.setTopTs(DateTimeUtil.getNowTS());
        }
        followerListNoData.add(follower);
    }

    /**
     * Skips the refresh that getFollowerForId does, so the instance may be one the session already
     * cached.
     */
    private static Follower loadFollowerWithoutRefresh(long id) {
        return getFollowerDao().load(id);
    }

    /**
     * Returns the merged local row if one exists, else the argument itself. A non-follower other
     * than the service account is returned but not stored. The service account stored on this path
     * is not pinned, unlike in saveFollowers.
     */
    public static Follower saveFollower(Follower follower) {
        Follower followerLocal = loadFollowerWithoutRefresh(follower.getId());

        if (followerLocal != null) {
            saveFollowerWhenLocalHasData(followerLocal, follower);
        } else {
            followerLocal = follower;
            if (follower.getIsFollower() ||
                    MyApplication.getInstance().getKKHServicePK() == followerLocal.getId()) {
                insertOrUpdate(follower);
            }
        }
        return followerLocal;
    }

    private static Follower setFollower(Follower followerLocal, Follower serverFollower) {
        followerLocal.setAge(serverFollower.getAge());
        followerLocal.setAlias(serverFollower.getAlias());
        followerLocal.setFollowTs(serverFollower.getFollowTs());
        followerLocal.setIsBlock(serverFollower.getIsBlock());
        followerLocal.setIsVirtual(serverFollower.getIsVirtual());
        followerLocal.setName(serverFollower.getName());
        followerLocal.setPhoneNum(serverFollower.getPhoneNum());
        followerLocal.setPicUrl(serverFollower.getPicUrl());
        followerLocal.setRegion(serverFollower.getRegion());
        followerLocal.setSex(serverFollower.getSex());
        followerLocal.setTs(serverFollower.getTs());
        followerLocal.setId(serverFollower.getId());
        followerLocal.setChatId(serverFollower.getChatId());
        followerLocal.setNewPatient(serverFollower.isNewPatient());
        followerLocal.setIsFollower(serverFollower.getIsFollower());
        followerLocal.setIsCharge(serverFollower.getIsCharge());
        followerLocal.setChargeAmount(serverFollower.getChargeAmount());
        followerLocal.setTemplateTitle(serverFollower.getTemplateTitle());
        followerLocal.setTemplatePk(serverFollower.getTemplatePk());
        return followerLocal;
    }

    /**
     * Writes straight to the FOLLOWER table through SQLite and bypasses the DAO. Entity instances
     * already loaded keep their old values until refreshed, as getFollowerForId does.
     */
    public static void update(long followerId, ContentValues cv) {
        getFollowerDao().getDatabase().update("FOLLOWER", cv, "_id = ?",
                new String[]{String.valueOf(followerId)});
    }

    /**
     * Pairs with update() to change only the block flag and TS of one row.
     */
    public static ContentValues convertFollowerForUpdateBlock(Follower patient) {
        ContentValues cv = new ContentValues();
        cv.put("IS_BLOCK", patient.getIsBlock());
        cv.put("TS", patient.getTs());
        return cv;
    }

    public static ContentValues convertFollowerForUpdateVirtual(Follower follower) {
        ContentValues cv = new ContentValues();
        cv.put("IS_VIRTUAL", follower.getIsVirtual());
        cv.put("TS", follower.getTs());
        return cv;
    }

    /**
     * Changes only ALIAS. TS is left as it was, unlike the two builders above.
     */
    public static ContentValues convertFollowerForUpdateAlias(String alias) {
        ContentValues cv = new ContentValues();
        cv.put("ALIAS", alias);
        return cv;
    }

    /**
     * Blocked rows only, newest TS first.
     */
    public static List<Follower> getBlockFollowerList() {
        return getFollowerDao().queryBuilder().where(FollowerDao.Properties.IsBlock.eq(true)).
                orderDesc(FollowerDao.Properties.Ts).build().list();
    }

    /**
     * The query is escaped before being put in the LIKE patterns. The two whereOr groups are
     * ANDed, giving (not blocked or IS_BLOCK null) and (name or alias contains q). There is no
     * virtual or service-account filter.
     */
    public static List<Follower> getFollowerByQuery(String query) {
        String q = StringUtil.sqliteEscape(query);
        return getFollowerDao().queryBuilder().whereOr(FollowerDao.Properties.IsBlock.eq(false),
                FollowerDao.Properties.IsBlock.isNull()).whereOr(FollowerDao.Properties.Name
                .like("%" + q + "%"), FollowerDao.Properties.Alias.like("%" + q + "%")).build().list();
    }

    /**
     * kw goes into the patterns as given, so % or _ in it act as wildcards. IsBlock.eq(false) does
     * not match rows whose IS_BLOCK is null.
     */
    public static List<Follower> getPatientByKeywords(boolean isVirtual, String kw) {
        return getFollowerDao().queryBuilder().
                where(FollowerDao.Properties.IsVirtual.eq(isVirtual),
                        FollowerDao.Properties.Id.notEq(MyApplication.getInstance().getKKHServicePK()),
                        FollowerDao.Properties.IsBlock.eq(false)).
                whereOr(FollowerDao.Properties.Name.like("%" + kw + "%"),
                        FollowerDao.Properties.Alias.like("%" + kw + "%")).
                build().list();
    }

    /**
     * Same filters as getPatientByKeywords, but virtual and real patients are returned together.
     */
    public static List<Follower> getPatientsByKeywordVirtualIncluded(String kw) {
        return getFollowerDao().queryBuilder().
                where(FollowerDao.Properties.Id.notEq(MyApplication.getInstance().getKKHServicePK()),
                        FollowerDao.Properties.IsBlock.eq(false)).
                whereOr(FollowerDao.Properties.Name.like("%" + kw + "%"),
                        FollowerDao.Properties.Alias.like("%" + kw + "%")).
                build().list();
    }

    /**
     * 按每批50个pk分批查找
     */
    public static List<Follower> getPatientsByVirtual(boolean virtual, List<Long> pks) {
        List<Follower> allFollowerList = new ArrayList<>();
        int fromIndex = 0;
        // Batches keep each IN list at 50 ids. With 120 pks the slices are [0,50), [50,100) and
        // [100,120), while remainPkCounts goes 120, 70, 20, -30 and the loop ends.
        int toIndex = 50;
        int pkCounts = pks.size();
        int remainPkCounts = pkCounts;
        do {
            // Clamps the last slice to the list end. An empty pks list still runs one query with
            // an empty IN, and then remainPkCounts reaches -50.
            if (toIndex > pkCounts) {
                toIndex = pkCounts;
            }

            // Sorting by FollowTs happens within each batch, so the combined list is only sorted
            // per 50-id slice.
            List<Follower> followerList = getFollowerDao().queryBuilder()
                    .where(FollowerDao.Properties.IsVirtual.eq(virtual),
                            FollowerDao.Properties.Id.in(pks.subList(fromIndex, toIndex)),
                            FollowerDao.Properties.IsBlock.eq(false))
                    .orderDesc(FollowerDao.Properties.FollowTs).build().list();
            allFollowerList.addAll(followerList);

            remainPkCounts -= 50;
            fromIndex = toIndex;
            toIndex += 50;
        } while (remainPkCounts > 0);
        return allFollowerList;
    }

    /**
     * Non-blocked rows of the given virtual flag, without the service account, newest follow
     * first.
     */
    public static List<Follower> getPatientsByVirtual(boolean virtual) {
        return getFollowerDao().queryBuilder()
                .where(FollowerDao.Properties.IsBlock.eq(false),
                        FollowerDao.Properties.IsVirtual.eq(virtual),
                        FollowerDao.Properties.Id.notEq(MyApplication.getInstance().getKKHServicePK()))
                .orderDesc(FollowerDao.Properties.FollowTs).build().list();
    }

    /**
     * 获取所有病人，排除KKH服务号，排除屏蔽病人，按关注时间降序
     */
    public static List<Follower> getAllPatientsOrderByTS() {
        // Locale.US keeps %d in ASCII digits whatever the device locale. IS_BLOCK != 1 is not true
        // for NULL, so rows with no block flag are left out too. The column list is the narrower
        // one that Follower(cursor) is given here.
        String sql = String.format(Locale.US, "SELECT %s FROM FOLLOWER where _id != %d and IS_BLOCK != 1 order " +
                        "by FOLLOW_TS desc",
                FOLLOWER_COLUMNS_MAX_VERSION_IS_3, MyApplication.getInstance().getKKHServicePK());
        Cursor cursor = null;
        List<Follower> followerList = new ArrayList<>();
        try {
            cursor = getFollowerDao().getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Follower follower = new Follower(cursor);
                followerList.add(follower);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return followerList;

    }

    /**
     * Builds a JSON array of {"pk": id} objects for every non-blocked follower except the service
     * account, in descending id order. It reads them in pages of 100.
     */
    public static JSONArray getAllPatientsPK() {
        JSONArray pks = new JSONArray();
        Cursor cursor = null;
        int limit = 100;
        int offset = 0;
        try {
            // 分页查询，直到某一页不满 limit 条
            while (true) {
                String sql = String.format(Locale.US, "select _id from %s where _id != %d and " +
                                "IS_BLOCK != 1 and IS_FOLLOWER = 1 order by _id desc limit %d offset %d",
                        "FOLLOWER", MyApplication.getInstance().getKKHServicePK(), limit,
                        offset);
                // The previous page's cursor is closed before the next query, so at most one
                // cursor is open. The finally block closes the last one.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // A rawQuery failure is not caught here. It leaves the method after the finally
                // block runs.
                cursor = getFollowerDao().getDatabase().rawQuery(sql, null);
                try {
                    while (cursor.moveToNext()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("pk", cursor.getInt(cursor.getColumnIndex("_id")));
                            pks.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    LogWrapper.getInstance().e("", e);
                }
                offset += limit;
                // A short page ends the loop. 250 rows give pages of 100, 100 and 50. Exactly 200
                // rows need a third, empty query before the loop stops.
                if (null == cursor || cursor.getCount() != limit) {
                    break;
                }
            }
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return pks;
    }

    /**
     * 获取病人数, 排除KKH服务号，排除屏蔽病人
     */
    public static long getAllPatientsCount() {
        // Also requires IS_FOLLOWER. Any query error is swallowed and the count is 0.
        long allPatientsCount = 0;
        try {
            allPatientsCount = getFollowerDao().queryBuilder()
                    .where(FollowerDao.Properties.Id.notEq(MyApplication.getInstance().getKKHServicePK()),
                            FollowerDao.Properties.IsBlock.eq(false),
                            FollowerDao.Properties.IsFollower.eq(true))
                    .buildCount().count();
        } catch (Exception e) {
        }
        return allPatientsCount;
    }

    /**
     * 获取虚拟病人数, 排除屏蔽病人
     */
    public static long getVirtualPatientsCount() {
        // Unlike the count above, this one does not exclude the service account or require
        // IS_FOLLOWER, and errors propagate to the caller.
        long virtualPatientsCount = getFollowerDao().queryBuilder()
                .where(FollowerDao.Properties.IsBlock.eq(false),
                        FollowerDao.Properties.IsVirtual.eq(true))
                .buildCount().count();
        return virtualPatientsCount;
    }

    /**
     * Groups patients by whole days between today and their follow day. Both day numbers come from
     * integer division of epoch milliseconds, so days start at UTC midnight. For example, today
     * being day 19000 and a follow on day 18995 gives 5, which is IN_A_WEEK.
     */
    public static LinkedHashMap<Integer, List<Follower>> getPatientLinkedHashMap(List<Follower> patients) {

        LinkedHashMap<Integer, List<Follower>> patientsLinkedHashMap = new LinkedHashMap<>();
        List<Follower> todayPatientList = new ArrayList<>();
        List<Follower> yesterdayPatientList = new ArrayList<>();
        List<Follower> inAWeekPatientList = new ArrayList<>();
        List<Follower> oneWeekAgoPatientList = new ArrayList<>();
        List<Follower> oneMonthAgoPatientList = new ArrayList<>();
        List<Follower> halfYearAgoPatientList = new ArrayList<>();
        List<Follower> oneYearAgoPatientList = new ArrayList<>();

        long curDayOffset = DateTimeUtil.getNowTSFull() / ONE_DAY_TS;
        long folDayOffset;
        long dayOffset;
        for (Follower p : patients) {
            // Follow times are seconds. A follow time later than now gives a negative offset,
            // matches no branch and is left out of every bucket.
            folDayOffset = p.getFollowTs() * 1000 / ONE_DAY_TS;   //由秒到毫秒
            dayOffset = curDayOffset - folDayOffset;

            if (dayOffset == 0) {
                todayPatientList.add(p);
            } else if (dayOffset == 1) {
                yesterdayPatientList.add(p);
            } else if (dayOffset > 1 && dayOffset <= 7) {
                inAWeekPatientList.add(p);
            } else if (dayOffset > 7 && dayOffset <= 30) {
                oneWeekAgoPatientList.add(p);
            } else if (dayOffset > 30 && dayOffset <= 182) {
                oneMonthAgoPatientList.add(p);
            } else if (dayOffset > 182 && dayOffset <= 365) {
                halfYearAgoPatientList.add(p);
            } else if (dayOffset > 365) {
                oneYearAgoPatientList.add(p);
            }
        }

        // Inserted from newest to oldest, so the LinkedHashMap iterates in display order. Empty
        // buckets get no key, so keys may skip numbers, and getTitleByKey turns them into headers.
        if (!todayPatientList.isEmpty()) {
            patientsLinkedHashMap.put(TODAY, todayPatientList);
        }
        if (!yesterdayPatientList.isEmpty()) {
            patientsLinkedHashMap.put(YESTERDAY, yesterdayPatientList);
        }
        if (!inAWeekPatientList.isEmpty()) {
            patientsLinkedHashMap.put(IN_A_WEEK, inAWeekPatientList);
        }
        if (!oneWeekAgoPatientList.isEmpty()) {
            patientsLinkedHashMap.put(ONE_WEEK_AGO, oneWeekAgoPatientList);
        }
        if (!oneMonthAgoPatientList.isEmpty()) {
            patientsLinkedHashMap.put(ONE_MONTH_AGO, oneMonthAgoPatientList);
        }
        if (!halfYearAgoPatientList.isEmpty()) {
            patientsLinkedHashMap.put(HALF_YEAR_AGO, halfYearAgoPatientList);
        }
        if (!oneYearAgoPatientList.isEmpty()) {
            patientsLinkedHashMap.put(ONE_YEAR_AGO, oneYearAgoPatientList);
        }

        return patientsLinkedHashMap;
    }

    /**
     * Labels in key order, so index i is the header for key i. The same labels key the map from
     * sortPatients.
     */
    public static List<String> getTagList() {
        List<String> list = new ArrayList<>();
        list.add(TODAY_STR);
        list.add(YESTERDAY_STR);
        list.add(IN_A_WEEK_STR);
        list.add(ONE_WEEK_AGO_STR);
        list.add(ONE_MONTH_AGO_STR);
        list.add(HALF_YEAR_AGO_STR);
        list.add(ONE_YEAR_AGO_STR);
        return list;
    }

    /**
     * An unknown key gives an empty string.
     */
    public static String getTitleByKey(int key) {
        String title = "";
        switch (key) {
            case TODAY:
                title = TODAY_STR;
                break;
            case YESTERDAY:
                title = YESTERDAY_STR;
                break;
            case IN_A_WEEK:
                title = IN_A_WEEK_STR;
                break;
            case ONE_WEEK_AGO:
                title = ONE_WEEK_AGO_STR;
                break;
            case ONE_MONTH_AGO:
                title = ONE_MONTH_AGO_STR;
                break;
            case HALF_YEAR_AGO:
                title = HALF_YEAR_AGO_STR;
                break;
            case ONE_YEAR_AGO:
                title = ONE_YEAR_AGO_STR;
                break;
            default:
                break;
        }

        return title;
    }

    /**
     * Uses the same day buckets as getPatientLinkedHashMap, keyed by label. A HashMap keeps no
     * order, so callers can walk getTagList to show the buckets in order. A null list returns
     * null, and empty buckets are omitted.
     */
    public static Map<String, List<Follower>> sortPatients(List<Follower> patients) {
        if (patients == null) return null;

        Map<String, List<Follower>> patientsMap = new HashMap<>();
        List<Follower> todayPatientList = new ArrayList<>();
        List<Follower> yesterdayPatientList = new ArrayList<>();
        List<Follower> inAWeekPatientList = new ArrayList<>();
        List<Follower> oneWeekAgoPatientList = new ArrayList<>();
        List<Follower> oneMonthAgoPatientList = new ArrayList<>();
        List<Follower> halfYearAgoPatientList = new ArrayList<>();
        List<Follower> oneYearAgoPatientList = new ArrayList<>();

        long curDayOffset = DateTimeUtil.getNowTSFull() / ONE_DAY_TS;
        long folDayOffset;
        long dayOffset;
        for (Follower p : patients) {
            folDayOffset = p.getFollowTs() * 1000 / ONE_DAY_TS;   //由秒到毫秒
            dayOffset = curDayOffset - folDayOffset;

            if (dayOffset == 0) {
                todayPatientList.add(p);
            } else if (dayOffset == 1) {
                yesterdayPatientList.add(p);
            } else if (dayOffset > 1 && dayOffset <= 7) {
                inAWeekPatientList.add(p);
            } else if (dayOffset > 7 && dayOffset <= 30) {
                oneWeekAgoPatientList.add(p);
            } else if (dayOffset > 30 && dayOffset <= 182) {
                oneMonthAgoPatientList.add(p);
            } else if (dayOffset > 182 && dayOffset <= 365) {
                halfYearAgoPatientList.add(p);
            } else if (dayOffset > 365) {
                oneYearAgoPatientList.add(p);
            }
        }

        if (!todayPatientList.isEmpty()) {
            patientsMap.put(TODAY_STR, todayPatientList);
        }
        if (!yesterdayPatientList.isEmpty()) {
            patientsMap.put(YESTERDAY_STR, yesterdayPatientList);
        }
        if (!inAWeekPatientList.isEmpty()) {
            patientsMap.put(IN_A_WEEK_STR, inAWeekPatientList);
        }
        if (!oneWeekAgoPatientList.isEmpty()) {
            patientsMap.put(ONE_WEEK_AGO_STR, oneWeekAgoPatientList);
        }
        if (!oneMonthAgoPatientList.isEmpty()) {
            patientsMap.put(ONE_MONTH_AGO_STR, oneMonthAgoPatientList);
        }
        if (!halfYearAgoPatientList.isEmpty()) {
            patientsMap.put(HALF_YEAR_AGO_STR, halfYearAgoPatientList);
        }
        if (!oneYearAgoPatientList.isEmpty()) {
            patientsMap.put(ONE_YEAR_AGO_STR, oneYearAgoPatientList);
        }
        return patientsMap;
    }

    /**
     * Copies every row out with the narrower column list, then drops and recreates the table from
     * FollowerDao's schema and writes the rows back. The reading uses db, but insertInTx writes
     * through the application session's DAO.
     */
    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        //获取原有数据
        String sql = String.format("SELECT %s FROM FOLLOWER", FOLLOWER_COLUMNS_MAX_VERSION_IS_3);
        Cursor cursor = null;
        List<Follower> followerList = new ArrayList<>();
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Follower follower = new Follower(cursor);
                followerList.add(follower);
            }
        } catch (Exception e) {
            // A read error is logged, the table is still dropped and recreated, and only the rows
            // read before the error are written back.
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //清除原有数据，插入新数据
        FollowerDao.dropTable(db, true);
        // true makes creation conditional on the table not existing. Both steps run before the
        // reinsert.
        FollowerDao.createTable(db, true);
        insertInTx(followerList);
    }
}
