/*
 * Maps Broadcast entities to rows of the BROADCAST SQLite table for greenDAO. createTable and
 * dropTable manage the schema, bindValues writes an entity into an insert or update statement, and
 * the two readEntity methods rebuild an entity from a cursor row. readKey, getKey and
 * updateKeyAfterInsert handle the _id key. Properties, the CREATE TABLE text, the bind indexes and
 * the cursor offsets share one column order: property ordinal n is bind index n + 1 and cursor
 * column offset + n, so all four must change together.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table BROADCAST.
*/
public class BroadcastDao extends AbstractDao<Broadcast, Long> {

    public static final String TABLENAME = "BROADCAST";

    /**
     * Properties of entity Broadcast.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only primary-key property; as a Long it can be null before the row is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Properties with primitive types (pk, tagId) map to NOT NULL columns and are always bound
         * and read without a null check; boxed types map to nullable columns.
         */
        public final static Property Pk = new Property(1, long.class, "pk", false, "PK");
        public final static Property Ts = new Property(2, Long.class, "ts", false, "TS");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
        public final static Property TagId = new Property(5, long.class, "tagId", false, "TAG_ID");
        public final static Property SentTagName = new Property(6, String.class, "sentTagName", false, "SENT_TAG_NAME");
        public final static Property SentCount = new Property(7, Integer.class, "sentCount", false, "SENT_COUNT");
        public final static Property Text = new Property(8, String.class, "text", false, "TEXT");
        public final static Property Data = new Property(9, String.class, "data", false, "DATA");
    };


    public BroadcastDao(DaoConfig config) {
        super(config);
    }
    
    public BroadcastDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on a database that already has the
        // table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BROADCAST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PK\" INTEGER NOT NULL ," + // 1: pk
                "\"TS\" INTEGER," + // 2: ts
                "\"TYPE\" TEXT," + // 3: type
                "\"STATUS\" TEXT," + // 4: status
                "\"TAG_ID\" INTEGER NOT NULL ," + // 5: tagId
                "\"SENT_TAG_NAME\" TEXT," + // 6: sentTagName
                "\"SENT_COUNT\" INTEGER," + // 7: sentCount
                "\"TEXT\" TEXT," + // 8: text
                "\"DATA\" TEXT );"); // 9: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BROADCAST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Broadcast entity) {
        // The statement is reused between entities; clearing first makes every parameter skipped
        // below NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the _id parameter NULL, so SQLite assigns a new rowid to the INTEGER
        // PRIMARY KEY column on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a check because pk is a primitive and its column is NOT NULL.
        stmt.bindLong(2, entity.getPk());
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(3, ts);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
        stmt.bindLong(6, entity.getTagId());
 
        String sentTagName = entity.getSentTagName();
        if (sentTagName != null) {
            stmt.bindString(7, sentTagName);
        }
 
        Integer sentCount = entity.getSentCount();
        if (sentCount != null) {
            // The Integer is widened to long for binding; SENT_COUNT is read back with getInt.
            stmt.bindLong(8, sentCount);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(9, text);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(10, data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Gives null for a NULL _id, matching getKey for an entity not yet inserted.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Broadcast readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus the ordinal. With offset 0, the id comes from column 0
        // and data from column 9; a query that puts other columns first passes a larger offset.
        Broadcast entity = new Broadcast( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pk
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // ts
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // status
            cursor.getLong(offset + 5), // tagId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sentTagName
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // sentCount
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // text
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Broadcast entity, int offset) {
        // Overwrites every field of an existing entity, setting nullable fields to null when their
        // columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPk(cursor.getLong(offset + 1));
        entity.setTs(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTagId(cursor.getLong(offset + 5));
        entity.setSentTagName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSentCount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setText(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setData(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Broadcast entity, long rowId) {
        // In a table whose _id is the INTEGER PRIMARY KEY, the rowid is the _id value, so storing
        // it here lets later updates and deletes find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Broadcast entity) {
        // A null entity yields a null key rather than an exception.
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
