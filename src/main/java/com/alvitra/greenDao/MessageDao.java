/*
 * Maps Message objects to the MESSAGE table for greenDAO's AbstractDao, covering twelve columns
 * from _id to IS_VOICE_READ. The Properties ordinals, the column order in createTable, the bind
 * positions in bindValues (ordinal plus one) and the cursor offsets in readEntity all describe the
 * same layout. They must change together. Most columns accept NULL and the boxed fields carry it
 * through in both directions; only TS is NOT NULL.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table MESSAGE.
*/
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mpk = new Property(1, String.class, "mpk", false, "MPK");
        public final static Property ActualSender = new Property(2, String.class, "actualSender", false, "ACTUAL_SENDER");
        public final static Property FromUser = new Property(3, String.class, "fromUser", false, "FROM_USER");
        public final static Property ToUser = new Property(4, String.class, "toUser", false, "TO_USER");
        /**
         * Boxed Integer, so a message can be stored with no type; Status below works the same way.
         */
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property Text = new Property(6, String.class, "text", false, "TEXT");
        public final static Property Status = new Property(7, Integer.class, "status", false, "STATUS");
        /**
         * A primitive long, backing the only NOT NULL column besides the key.
         */
        public final static Property Ts = new Property(8, long.class, "ts", false, "TS");
        public final static Property ChatId = new Property(9, String.class, "chatId", false, "CHAT_ID");
        public final static Property Data = new Property(10, String.class, "data", false, "DATA");
        /**
         * A boxed Boolean stored as INTEGER, so it has three states: NULL, 0 or 1.
         */
        public final static Property IsVoiceRead = new Property(11, Boolean.class, "isVoiceRead", false, "IS_VOICE_READ");
    };


    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty constraint makes the statement fail if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MPK\" TEXT," + // 1: mpk
                "\"ACTUAL_SENDER\" TEXT," + // 2: actualSender
                "\"FROM_USER\" TEXT," + // 3: fromUser
                "\"TO_USER\" TEXT," + // 4: toUser
                "\"TYPE\" INTEGER," + // 5: type
                "\"TEXT\" TEXT," + // 6: text
                "\"STATUS\" INTEGER," + // 7: status
                "\"TS\" INTEGER NOT NULL ," + // 8: ts
                "\"CHAT_ID\" TEXT," + // 9: chatId
                "\"DATA\" TEXT," + // 10: data
                "\"IS_VOICE_READ\" INTEGER );"); // 11: isVoiceRead
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Reused statements keep old bindings, so this clear is what turns each skipped null field
        // into NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving _id unbound lets SQLite choose a new row id on insert.
            stmt.bindLong(1, id);
        }
 
        String mpk = entity.getMpk();
        if (mpk != null) {
            stmt.bindString(2, mpk);
        }
 
        String actualSender = entity.getActualSender();
        if (actualSender != null) {
            stmt.bindString(3, actualSender);
        }
 
        String fromUser = entity.getFromUser();
        if (fromUser != null) {
            stmt.bindString(4, fromUser);
        }
 
        String toUser = entity.getToUser();
        if (toUser != null) {
            stmt.bindString(5, toUser);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer is unboxed and widened to long for binding; the null check keeps a null
            // type from being unboxed.
            stmt.bindLong(6, type);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(7, text);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(8, status);
        }
        // Always bound, since ts is a primitive and the column is NOT NULL.
        stmt.bindLong(9, entity.getTs());
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(10, chatId);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(11, data);
        }
 
        Boolean isVoiceRead = entity.getIsVoiceRead();
        if (isVoiceRead != null) {
            // Stores true as 1 and false as 0; null leaves the column NULL.
            stmt.bindLong(12, isVoiceRead ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only _id at offset + 0, giving null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // The constructor takes eleven values in column order, from offset + 0 to offset + 10. ts
        // at offset + 8 is read without a null check because its column cannot be NULL.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mpk
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // actualSender
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // fromUser
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // toUser
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // text
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // status
            cursor.getLong(offset + 8), // ts
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // chatId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // data
        );
        // isVoiceRead is not a constructor argument, so it is applied here: a stored 1 gives true,
        // 0 gives false, and NULL stays null.
        entity.setIsVoiceRead(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refreshes an existing Message in place with all twelve columns, including isVoiceRead at
        // offset + 11.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMpk(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActualSender(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFromUser(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setToUser(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setTs(cursor.getLong(offset + 8));
        entity.setChatId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setData(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsVoiceRead(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Puts the row id SQLite assigned into the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run updates on Message rows.
        return true;
    }
    
}
