/*
 * Maps Follower entities to the FOLLOWER SQLite table for greenDAO. createTable and dropTable
 * handle the schema, bindValues writes one entity into a prepared statement, and the readEntity
 * methods rebuild or refill an entity from a cursor row. readKey, getKey and updateKeyAfterInsert
 * handle _id. Booleans are stored as INTEGER 1 or 0 and read back as true when non-zero. Primitive
 * fields map to NOT NULL columns and boxed ones (ts, isCharge) to nullable ones. Property ordinal
 * n is bind index n + 1 and cursor column offset + n, so Properties, the CREATE TABLE text and
 * both conversions must change together.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table FOLLOWER.
*/
public class FollowerDao extends AbstractDao<Follower, Long> {

    public static final String TABLENAME = "FOLLOWER";

    /**
     * Properties of entity Follower.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key mapped to _id; a Long so it can be null before insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Alias = new Property(3, String.class, "alias", false, "ALIAS");
        public final static Property PhoneNum = new Property(4, String.class, "phoneNum", false, "PHONE_NUM");
        public final static Property Age = new Property(5, String.class, "age", false, "AGE");
        /**
         * followTs is a primitive long, so FOLLOW_TS is NOT NULL and always bound.
         */
        public final static Property FollowTs = new Property(6, long.class, "followTs", false, "FOLLOW_TS");
        /**
         * Unlike followTs, ts is boxed and its column is nullable.
         */
        public final static Property Ts = new Property(7, Long.class, "ts", false, "TS");
        public final static Property Sex = new Property(8, String.class, "sex", false, "SEX");
        public final static Property Region = new Property(9, String.class, "region", false, "REGION");
        public final static Property PicUrl = new Property(10, String.class, "picUrl", false, "PIC_URL");
        /**
         * Stored as INTEGER 0 or 1 in a NOT NULL column.
         */
        public final static Property IsVirtual = new Property(11, boolean.class, "isVirtual", false, "IS_VIRTUAL");
        public final static Property TopTs = new Property(12, long.class, "topTs", false, "TOP_TS");
        public final static Property IsTop = new Property(13, boolean.class, "isTop", false, "IS_TOP");
        public final static Property IsBlock = new Property(14, boolean.class, "isBlock", false, "IS_BLOCK");
        /**
         * The only boxed Boolean, so among the flags only this column can be NULL, giving three
         * states: true, false and null.
         */
        public final static Property IsCharge = new Property(15, Boolean.class, "isCharge", false, "IS_CHARGE");
        public final static Property ChargeAmount = new Property(16, int.class, "chargeAmount", false, "CHARGE_AMOUNT");
        public final static Property IsFollower = new Property(17, boolean.class, "isFollower", false, "IS_FOLLOWER");
        /**
         * A primitive long in a NOT NULL column, so every row stores a number here.
         */
        public final static Property TemplatePk = new Property(18, long.class, "templatePk", false, "TEMPLATE_PK");
        public final static Property TemplateTitle = new Property(19, String.class, "templateTitle", false, "TEMPLATE_TITLE");
    };


    public FollowerDao(DaoConfig config) {
        super(config);
    }
    
    public FollowerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails if FOLLOWER already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FOLLOWER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"NAME\" TEXT," + // 2: name
                "\"ALIAS\" TEXT," + // 3: alias
                "\"PHONE_NUM\" TEXT," + // 4: phoneNum
                "\"AGE\" TEXT," + // 5: age
                "\"FOLLOW_TS\" INTEGER NOT NULL ," + // 6: followTs
                "\"TS\" INTEGER," + // 7: ts
                "\"SEX\" TEXT," + // 8: sex
                "\"REGION\" TEXT," + // 9: region
                "\"PIC_URL\" TEXT," + // 10: picUrl
                "\"IS_VIRTUAL\" INTEGER NOT NULL ," + // 11: isVirtual
                "\"TOP_TS\" INTEGER NOT NULL ," + // 12: topTs
                "\"IS_TOP\" INTEGER NOT NULL ," + // 13: isTop
                "\"IS_BLOCK\" INTEGER NOT NULL ," + // 14: isBlock
                "\"IS_CHARGE\" INTEGER," + // 15: isCharge
                "\"CHARGE_AMOUNT\" INTEGER NOT NULL ," + // 16: chargeAmount
                "\"IS_FOLLOWER\" INTEGER NOT NULL ," + // 17: isFollower
                "\"TEMPLATE_PK\" INTEGER NOT NULL ," + // 18: templatePk
                "\"TEMPLATE_TITLE\" TEXT );"); // 19: templateTitle
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FOLLOWER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Follower entity) {
        // Clearing makes every parameter skipped below NULL instead of the value from the previous
        // entity bound to this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, _id stays NULL and SQLite assigns the next rowid.
            stmt.bindLong(1, id);
        }
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(4, alias);
        }
 
        String phoneNum = entity.getPhoneNum();
        if (phoneNum != null) {
            stmt.bindString(5, phoneNum);
        }
 
        String age = entity.getAge();
        if (age != null) {
            stmt.bindString(6, age);
        }
        // followTs is primitive and its column NOT NULL, so it is bound with no check.
        stmt.bindLong(7, entity.getFollowTs());
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(8, ts);
        }
 
        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(9, sex);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(10, region);
        }
 
        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(11, picUrl);
        }
        // true is bound as 1 and false as 0; the read side treats any non-zero value as true.
        stmt.bindLong(12, entity.getIsVirtual() ? 1l: 0l);
        stmt.bindLong(13, entity.getTopTs());
        stmt.bindLong(14, entity.getIsTop() ? 1l: 0l);
        stmt.bindLong(15, entity.getIsBlock() ? 1l: 0l);
 
        Boolean isCharge = entity.getIsCharge();
        if (isCharge != null) {
            // Bound only when set, so a null isCharge stays NULL in the row and reads back as
            // null.
            stmt.bindLong(16, isCharge ? 1l: 0l);
        }
        // The int is widened to long for binding and read back with getInt.
        stmt.bindLong(17, entity.getChargeAmount());
        stmt.bindLong(18, entity.getIsFollower() ? 1l: 0l);
        stmt.bindLong(19, entity.getTemplatePk());
 
        String templateTitle = entity.getTemplateTitle();
        if (templateTitle != null) {
            stmt.bindString(20, templateTitle);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Null when the _id column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Follower readEntity(Cursor cursor, int offset) {
        // Each value sits at offset + ordinal; with offset 0, isVirtual is column 11 and
        // templateTitle is column 19.
        Follower entity = new Follower( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // alias
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phoneNum
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // age
            cursor.getLong(offset + 6), // followTs
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // ts
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // sex
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // region
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // picUrl
            cursor.getShort(offset + 11) != 0, // isVirtual
            cursor.getLong(offset + 12), // topTs
            cursor.getShort(offset + 13) != 0, // isTop
            cursor.getShort(offset + 14) != 0, // isBlock
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isCharge
            cursor.getInt(offset + 16), // chargeAmount
            cursor.getShort(offset + 17) != 0, // isFollower
            cursor.getLong(offset + 18), // templatePk
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // templateTitle
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Follower entity, int offset) {
        // Overwrites all fields of an existing entity, including nulls for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhoneNum(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAge(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFollowTs(cursor.getLong(offset + 6));
        entity.setTs(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setSex(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRegion(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPicUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // getShort(...) != 0 turns the stored 0 or 1 back into a boolean.
        entity.setIsVirtual(cursor.getShort(offset + 11) != 0);
        entity.setTopTs(cursor.getLong(offset + 12));
        entity.setIsTop(cursor.getShort(offset + 13) != 0);
        entity.setIsBlock(cursor.getShort(offset + 14) != 0);
        // The null check comes first so a NULL IS_CHARGE becomes null instead of being read as a
        // number.
        entity.setIsCharge(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setChargeAmount(cursor.getInt(offset + 16));
        entity.setIsFollower(cursor.getShort(offset + 17) != 0);
        entity.setTemplatePk(cursor.getLong(offset + 18));
        entity.setTemplateTitle(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Follower entity, long rowId) {
        // Since _id is the INTEGER PRIMARY KEY, the rowid is that key; storing it lets later
        // updates find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Follower entity) {
        // A null entity, or one never inserted, gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
