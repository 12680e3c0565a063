/*
 * Maps Notice entities to rows of the NOTICE table for greenDAO. createTable and dropTable manage
 * the schema, bindValues turns an entity into statement parameters for insert and update, and the
 * two readEntity methods turn a cursor row back into an entity. Column position is the contract
 * they share: Properties ordinal n, SQL column n and cursor offset+n must line up, with statement
 * bind index n+1, so a new column has to go in at the same position in every method. After an
 * insert the base class calls updateKeyAfterInsert so the entity learns its row id.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table NOTICE.
*/
public class NoticeDao extends AbstractDao<Notice, Long> {

    /**
     * The table name used by the SQL below; it must stay equal to the quoted name in createTable
     * and dropTable.
     */
    public static final String TABLENAME = "NOTICE";

    /**
     * Properties of entity Notice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is the primary key (fourth argument true). It maps to the "_id" column and is a
         * boxed Long, so a new entity can carry null until it is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * pk, userId and ts are primitive long to match their NOT NULL columns; status is boxed so
         * it can be null.
         */
        public final static Property Pk = new Property(1, long.class, "pk", false, "PK");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property Ts = new Property(3, long.class, "ts", false, "TS");
        public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
        public final static Property Title = new Property(5, String.class, "title", false, "TITLE");
        public final static Property Text = new Property(6, String.class, "text", false, "TEXT");
        public final static Property Data = new Property(7, String.class, "data", false, "DATA");
        public final static Property CoverPicUrl = new Property(8, String.class, "coverPicUrl", false, "COVER_PIC_URL");
        public final static Property LinkUrl = new Property(9, String.class, "linkUrl", false, "LINK_URL");
        public final static Property SharePicUrl = new Property(10, String.class, "sharePicUrl", false, "SHARE_PIC_URL");
    };


    public NoticeDao(DaoConfig config) {
        super(config);
    }
    
    public NoticeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "NOTICE" (...),
        // so calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, "_id" INTEGER PRIMARY KEY is the rowid alias, so an insert with no id gets a
        // fresh one.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PK\" INTEGER NOT NULL ," + // 1: pk
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"TS\" INTEGER NOT NULL ," + // 3: ts
                "\"STATUS\" INTEGER," + // 4: status
                "\"TITLE\" TEXT," + // 5: title
                "\"TEXT\" TEXT," + // 6: text
                "\"DATA\" TEXT," + // 7: data
                "\"COVER_PIC_URL\" TEXT," + // 8: coverPicUrl
                "\"LINK_URL\" TEXT," + // 9: linkUrl
                "\"SHARE_PIC_URL\" TEXT );"); // 10: sharePicUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS "NOTICE", which does nothing on a missing
        // table; with false a missing table makes the statement fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTICE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notice entity) {
        // A compiled statement keeps its bindings, and each nullable field below is bound only
        // when it is non-null. Without this clear, a null title would reuse the previous entity's
        // title instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so it is NULL and SQLite picks the row id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are one higher than Properties ordinals: pk has ordinal 1 and is bound at
        // 2.
        stmt.bindLong(2, entity.getPk());
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getTs());
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(7, text);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(8, data);
        }
 
        String coverPicUrl = entity.getCoverPicUrl();
        if (coverPicUrl != null) {
            stmt.bindString(9, coverPicUrl);
        }
 
        String linkUrl = entity.getLinkUrl();
        if (linkUrl != null) {
            stmt.bindString(10, linkUrl);
        }
 
        String sharePicUrl = entity.getSharePicUrl();
        if (sharePicUrl != null) {
            stmt.bindString(11, sharePicUrl);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this table's first column in the cursor, so the same code
        // reads a plain query at offset 0 or columns that come after another table's in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Notice readEntity(Cursor cursor, int offset) {
        // Arguments follow the order of Notice's all-field constructor. Each nullable column is
        // checked with isNull so SQL NULL becomes Java null, while the three NOT NULL longs are
        // read directly.
        Notice entity = new Notice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pk
            cursor.getLong(offset + 2), // userId
            cursor.getLong(offset + 3), // ts
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // title
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // text
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // data
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // coverPicUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // linkUrl
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // sharePicUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Notice entity, int offset) {
        // Refills an existing instance from the row instead of creating one, field for field as
        // the other readEntity does.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPk(cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setTs(cursor.getLong(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setData(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCoverPicUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLinkUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSharePicUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Notice entity, long rowId) {
        // rowId is the id SQLite gave the inserted row; storing it lets later updates and deletes
        // of this entity find that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Notice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks Notice as mutable, which the setter-based readEntity and
        // updateKeyAfterInsert rely on.
        return true;
    }
    
}
