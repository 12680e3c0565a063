/*
 * Maps ObjectTs entities to the OBJECT_TS table for greenDAO in the same pattern as NoticeDao. The
 * schema SQL, parameter binding and cursor reading all follow the column order id, pk, type, ts.
 * Apart from id, type is the only nullable value.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table OBJECT_TS.
*/
public class ObjectTsDao extends AbstractDao<ObjectTs, Long> {

    public static final String TABLENAME = "OBJECT_TS";

    /**
     * Properties of entity ObjectTs.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 are also the cursor offsets that readEntity uses; bind indexes are one
         * higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pk = new Property(1, long.class, "pk", false, "PK");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Ts = new Property(3, long.class, "ts", false, "TS");
    };


    public ObjectTsDao(DaoConfig config) {
        super(config);
    }
    
    public ObjectTsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TYPE has neither NOT NULL nor UNIQUE, so rows may hold a null type and two rows may
        // share one.
        db.execSQL("CREATE TABLE " + constraint + "\"OBJECT_TS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PK\" INTEGER NOT NULL ," + // 1: pk
                "\"TYPE\" TEXT," + // 2: type
                "\"TS\" INTEGER NOT NULL );"); // 3: ts
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OBJECT_TS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ObjectTs entity) {
        // Clears old bindings so that a null type is stored as NULL rather than as a value left
        // over from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPk());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        // ts is always bound at index 4, even when type was skipped, because each index is fixed
        // by column position.
        stmt.bindLong(4, entity.getTs());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Follows the same offset convention as NoticeDao.readKey: offset is where the id column
        // sits in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ObjectTs readEntity(Cursor cursor, int offset) {
        // Reads id, pk, type and ts at offsets 0 to 3 in constructor order; only id and type are
        // checked for NULL.
        ObjectTs entity = new ObjectTs( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pk
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.getLong(offset + 3) // ts
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ObjectTs entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPk(cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTs(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ObjectTs entity, long rowId) {
        // Gives a newly inserted ObjectTs its row id, so a later update of the same mark hits this
        // row instead of inserting another.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ObjectTs entity) {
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
