/*
 * Stores common phrases (PK, timestamp, text) through greenDAO, and every static method fetches
 * the DAO from the application session on each call. Some methods work by the DAO's entity key.
 * Others match the separate PK column, either through the query builder or through raw SQL on the
 * COMMON_PHRASE table. addDefaultCommonPhrase seeds the table from resource arrays in a single
 * transactional insert.
 */
package com.alvitra.greenDao.repository;

import android.content.ContentValues;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.CommonPhrase;
import com.alvitra.greenDao.CommonPhraseDao;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommonPhraseRepository {

    public static final String COMMON_PHRASE_COLUMNS = "PK,TS,TEXT";

    public static void insertOrUpdate(CommonPhrase commonPhrase) {
        getCommonPhraseDao().insertOrReplace(commonPhrase);
    }

    public static void clearCommonPhrases() {
        getCommonPhraseDao().deleteAll();
    }

    /**
     * Loads by entity id first, then deletes that loaded entity.
     */
    public static void deleteCommonPhraseWithId(long id) {
        getCommonPhraseDao().delete(getCommonPhraseForId(id));
    }

    public static List<CommonPhrase> getAllCommonPhrases() {
        return getCommonPhraseDao().loadAll();
    }

    public static CommonPhrase getCommonPhraseForId(long id) {
        return getCommonPhraseDao().load(id);
    }

    private static CommonPhraseDao getCommonPhraseDao() {
        return MyApplication.getInstance().getDaoSession().getCommonPhraseDao();
    }

    public static void insertInTx(Iterable<CommonPhrase> commonPhrases) {
        getCommonPhraseDao().insertInTx(commonPhrases);
    }
    /**
     * Matches the PK column, not the entity id. When no row matches it returns a fresh empty
     * CommonPhrase, so the result is never null and callers must inspect its fields to tell.
     */
    public static CommonPhrase getCommonPhraseForPK(long pk) {
        CommonPhrase phrase = getCommonPhraseDao().queryBuilder()
                .where(CommonPhraseDao.Properties.Pk.eq(pk)).limit(1).build().unique();
        if (phrase == null) {
            phrase = new CommonPhrase();
        }
        return phrase;
    }

    /**
     * Rewrites PK, TS and TEXT of the rows whose PK equals the phrase's PK. If no row matches,
     * nothing is written and nothing is inserted.
     */
    public static void update(CommonPhrase phrase) {
        ContentValues values = new ContentValues();
        values.put("PK", phrase.getPk());
        values.put("TS", phrase.getTs());
        values.put("TEXT", phrase.getText());
        getCommonPhraseDao().getDatabase().update("COMMON_PHRASE", values, "PK = ?",
                new String[] { String.valueOf(phrase.getPk()) });
    }

    public static void deleteCommonPhraseWithPk(long pk){
        getCommonPhraseDao().getDatabase().delete("COMMON_PHRASE", "PK = ?",
                new String[] { String.valueOf(pk) });
    }

    /**
     * where and limit modify qb itself, so qb.unique() runs with the PK filter applied. The result
     * is true when a matching row exists.
     */
    public static boolean isExistingByPk(long pk) {
        QueryBuilder<CommonPhrase> qb = getCommonPhraseDao().queryBuilder();
        qb.where(CommonPhraseDao.Properties.Pk.eq(pk)).limit(1).build();
        return (qb.unique() != null) ? true : false;
    }

    /**
     * Targets the same rows as deleteCommonPhraseWithPk, but the PK is written into the clause
     * text instead of being bound as an argument.
     */
    public static void deleteCommonPhraseByPk(long pk) {
        String deleteSql = "PK = " + pk;
        getCommonPhraseDao().getDatabase().delete("COMMON_PHRASE", deleteSql, null);
    }
    /**
     * Newest first by TS.
     */
    public static List<CommonPhrase> getCommonPhrases() {
        return getCommonPhraseDao().queryBuilder()
                .orderDesc(CommonPhraseDao.Properties.Ts).build().list();
    }

    public static void addDefaultCommonPhrase() {
        int[] newDefaultPk = ResUtil.getIntegerArray(R.array.new_template_pk);
        String[] defaultTemplate = ResUtil.getStringArray(R.array.default_template);
        List<CommonPhrase> templates = new ArrayList<>();
        // The PK array's length drives the loop and pairs the i-th PK with the i-th text. For
        // example, PKs {1,2} with texts {"a","b"} give (1,a) and (2,b), each stamped with the
        // current time.
        for (int i = 0; i < newDefaultPk.length; i++) {
            CommonPhrase template = new CommonPhrase();
            template.setCommonPhrase(newDefaultPk[i], DateTimeUtil.getNowTS(), defaultTemplate[i]);
            templates.add(template);
        }
        // All defaults are inserted in one transaction.
        CommonPhraseRepository.insertInTx(templates);
    }
}
