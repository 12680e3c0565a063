/*
 * Maps Doctor entities to the DOCTOR SQLite table for greenDAO. createTable and dropTable manage
 * the schema, bindValues copies an entity into a prepared statement, and readEntity builds or
 * refills an entity from a cursor. readKey, getKey and updateKeyAfterInsert deal with the _id key.
 * Apart from _id, every column is nullable TEXT, so each field is bound only when non-null and
 * read back as null from a NULL column. Properties ordinals, CREATE TABLE columns, bind indexes
 * (ordinal + 1) and cursor offsets (offset + ordinal) must all stay in step.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table DOCTOR.
*/
public class DoctorDao extends AbstractDao<Doctor, Long> {

    public static final String TABLENAME = "DOCTOR";

    /**
     * Properties of entity Doctor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Marked as the primary key and mapped to _id; null until the row is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * All remaining properties are Strings, and none of their columns is declared NOT NULL.
         */
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property TitleMed = new Property(2, String.class, "titleMed", false, "TITLE_MED");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property HeaderPicUrl = new Property(4, String.class, "headerPicUrl", false, "HEADER_PIC_URL");
        public final static Property Hospital = new Property(5, String.class, "hospital", false, "HOSPITAL");
        public final static Property Department = new Property(6, String.class, "department", false, "DEPARTMENT");
    };


    public DoctorDao(DaoConfig config) {
        super(config);
    }
    
    public DoctorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the call does nothing when DOCTOR already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOCTOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"TITLE_MED\" TEXT," + // 2: titleMed
                "\"NAME\" TEXT," + // 3: name
                "\"HEADER_PIC_URL\" TEXT," + // 4: headerPicUrl
                "\"HOSPITAL\" TEXT," + // 5: hospital
                "\"DEPARTMENT\" TEXT );"); // 6: department
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOCTOR\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Doctor entity) {
        // Parameters skipped below must be NULL rather than left over from the previous entity
        // this statement was used for.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving _id unbound lets SQLite pick the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            // The bind index is the property ordinal plus one: chatId, ordinal 1, goes to
            // parameter 2.
            stmt.bindString(2, chatId);
        }
 
        String titleMed = entity.getTitleMed();
        if (titleMed != null) {
            stmt.bindString(3, titleMed);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String headerPicUrl = entity.getHeaderPicUrl();
        if (headerPicUrl != null) {
            stmt.bindString(5, headerPicUrl);
        }
 
        String hospital = entity.getHospital();
        if (hospital != null) {
            stmt.bindString(6, hospital);
        }
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(7, department);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, giving null for NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Doctor readEntity(Cursor cursor, int offset) {
        // Column offset + n holds property n; with offset 0, NAME is column 3 and DEPARTMENT is
        // column 6.
        Doctor entity = new Doctor( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // titleMed
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // headerPicUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // hospital
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // department
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Doctor entity, int offset) {
        // Refills a given entity, so a NULL column clears any value the entity held.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitleMed(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHeaderPicUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHospital(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDepartment(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Doctor entity, long rowId) {
        // The rowid equals _id for this table, so the entity now carries the key of its new row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Doctor entity) {
        // A null entity gives a null key instead of an exception.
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
