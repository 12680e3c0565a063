/*
 * Maps CommonPhrase entities to the COMMON_PHRASE SQLite table for greenDAO. createTable and
 * dropTable handle the schema, bindValues handles writes, readEntity handles reads and the key
 * methods handle _id. Here pk and ts are both primitive and NOT NULL, so only _id and TEXT may
 * hold NULL. Column ordinal n is bind index n + 1 and cursor column offset + n, so the property
 * list, the table text and both conversions must move together.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table COMMON_PHRASE.
*/
public class CommonPhraseDao extends AbstractDao<CommonPhrase, Long> {

    public static final String TABLENAME = "COMMON_PHRASE";

    /**
     * Properties of entity CommonPhrase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pk = new Property(1, long.class, "pk", false, "PK");
        /**
         * Primitive long, so TS is declared NOT NULL and read with no null check.
         */
        public final static Property Ts = new Property(2, long.class, "ts", false, "TS");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
    };


    public CommonPhraseDao(DaoConfig config) {
        super(config);
    }
    
    public CommonPhraseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"COMMON_PHRASE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PK\" INTEGER NOT NULL ," + // 1: pk
                "\"TS\" INTEGER NOT NULL ," + // 2: ts
                "\"TEXT\" TEXT );"); // 3: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMON_PHRASE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CommonPhrase entity) {
        // Resets every parameter to NULL so a null id or text does not reuse a value bound for an
        // earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound and SQLite picks the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPk());
        // Always bound, because ts is primitive and the column forbids NULL.
        stmt.bindLong(3, entity.getTs());
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CommonPhrase readEntity(Cursor cursor, int offset) {
        // With offset 0, the row is read as id from column 0, pk from column 1, ts from column 2
        // and text from column 3.
        CommonPhrase entity = new CommonPhrase( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // pk
            cursor.getLong(offset + 2), // ts
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // text
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CommonPhrase entity, int offset) {
        // Refills an existing entity, so a NULL text column clears any text it held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPk(cursor.getLong(offset + 1));
        entity.setTs(cursor.getLong(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CommonPhrase entity, long rowId) {
        // The new rowid is the _id, since _id is the INTEGER PRIMARY KEY; writing it back links
        // the object to its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CommonPhrase entity) {
        // Returns null both for a null entity and for one not yet inserted.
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
