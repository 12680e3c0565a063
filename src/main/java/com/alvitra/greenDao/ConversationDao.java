/*
 * Maps Conversation objects to rows of the CONVERSATION SQLite table for greenDAO. It creates and
 * drops the table and its four indexes, binds an entity's fields into an insert or update
 * statement, and reads cursor rows back into new or existing entities. Four places share one
 * column order and must change together when a column is added: the Properties ordinals 0–10, the
 * CREATE TABLE column list, the bind indices 1–11 (ordinal + 1) and the cursor positions offset+0
 * to offset+10.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CONVERSATION.
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The fourth argument true marks this as the primary key, stored in the column "_id". Each
         * ordinal is the column's cursor position relative to offset, and its bind index minus
         * one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property MessageText = new Property(2, String.class, "messageText", false, "MESSAGE_TEXT");
        /**
         * Primitive-typed properties such as this long map to NOT NULL columns, so they are always
         * bound and read without a null check.
         */
        public final static Property MessageTs = new Property(3, long.class, "messageTs", false, "MESSAGE_TS");
        public final static Property DraftText = new Property(4, String.class, "draftText", false, "DRAFT_TEXT");
        public final static Property TopTs = new Property(5, long.class, "topTs", false, "TOP_TS");
        public final static Property GiftTs = new Property(6, long.class, "giftTs", false, "GIFT_TS");
        public final static Property BadgeNum = new Property(7, int.class, "badgeNum", false, "BADGE_NUM");
        public final static Property HasNewMessage = new Property(8, boolean.class, "hasNewMessage", false, "HAS_NEW_MESSAGE");
        public final static Property IsTop = new Property(9, boolean.class, "isTop", false, "IS_TOP");
		/**
		 * Booleans are stored as INTEGER 0 or 1; see bindValues and readEntity.
		 */
		public final static Property IsNoDisturb = new Property(10, boolean.class, "isNoDisturb", false, "IS_NO_DISTURB");
    };


    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form hands the DAO its DaoSession; DaoSession builds every DAO this way, with
     * its own cloned config.
     */
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on all four indexes, so with ifNotExists true
        // createTable runs without error on a database that already has them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the id an alias of SQLite's rowid, so a row inserted
        // with a NULL id gets the next rowid as its key.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"MESSAGE_TEXT\" TEXT," + // 2: messageText
                "\"MESSAGE_TS\" INTEGER NOT NULL ," + // 3: messageTs
                "\"DRAFT_TEXT\" TEXT," + // 4: draftText
                "\"TOP_TS\" INTEGER NOT NULL ," + // 5: topTs
                "\"GIFT_TS\" INTEGER NOT NULL ," + // 6: giftTs
                "\"BADGE_NUM\" INTEGER NOT NULL ," + // 7: badgeNum
                "\"HAS_NEW_MESSAGE\" INTEGER NOT NULL ," + // 8: hasNewMessage
                "\"IS_TOP\" INTEGER NOT NULL ," + // 9: isTop
				"\"IS_NO_DISTURB\" INTEGER NOT NULL );"); // 10: isNoDisturb
        // Indexes cover the lookup or sort columns CHAT_ID, MESSAGE_TS, TOP_TS and GIFT_TS; the
        // three text columns other than CHAT_ID have none.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_CHAT_ID ON CONVERSATION (\"CHAT_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_MESSAGE_TS ON CONVERSATION (\"MESSAGE_TS\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_TOP_TS ON CONVERSATION (\"TOP_TS\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_GIFT_TS ON CONVERSATION (\"GIFT_TS\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops a table's indexes together with the table, so no separate DROP INDEX is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // The statement may be reused across entities, and a null field below leaves its slot
        // unbound; without clearing, that slot would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, which lets SQLite assign the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }
 
        String messageText = entity.getMessageText();
        if (messageText != null) {
            stmt.bindString(3, messageText);
        }
        stmt.bindLong(4, entity.getMessageTs());
 
        String draftText = entity.getDraftText();
        if (draftText != null) {
            stmt.bindString(5, draftText);
        }
        stmt.bindLong(6, entity.getTopTs());
        stmt.bindLong(7, entity.getGiftTs());
        stmt.bindLong(8, entity.getBadgeNum());
        // Booleans are written as 1 or 0; for example, a true hasNewMessage binds 1 to
        // HAS_NEW_MESSAGE.
        stmt.bindLong(9, entity.getHasNewMessage() ? 1l: 0l);
        stmt.bindLong(10, entity.getIsTop() ? 1l: 0l);
    	stmt.bindLong(11, entity.getIsNoDisturb() ? 1l: 0l);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first entity column, so a NULL there gives a null key, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, which lets them sit after
        // other columns in a wider query. Nullable columns are checked with isNull because getLong
        // or getString would not give null for them.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageText
            cursor.getLong(offset + 3), // messageTs
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // draftText
            cursor.getLong(offset + 5), // topTs
            cursor.getLong(offset + 6), // giftTs
            cursor.getInt(offset + 7), // badgeNum
            cursor.getShort(offset + 8) != 0, // hasNewMessage
            cursor.getShort(offset + 9) != 0, // isTop
        	cursor.getShort(offset + 10) != 0 // isNoDisturb
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of an existing object from the row, using the same column
        // positions as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessageText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMessageTs(cursor.getLong(offset + 3));
        entity.setDraftText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTopTs(cursor.getLong(offset + 5));
        entity.setGiftTs(cursor.getLong(offset + 6));
        entity.setBadgeNum(cursor.getInt(offset + 7));
        entity.setHasNewMessage(cursor.getShort(offset + 8) != 0);
        entity.setIsTop(cursor.getShort(offset + 9) != 0);
		entity.setIsNoDisturb(cursor.getShort(offset + 10) != 0);
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // After an insert, the rowId SQLite returns becomes the entity's id; for example, rowId 42
        // makes getId() return 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Conversation entity) {
        // Gives null both for a null entity and for one not yet inserted, whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh existing rows of this entity.
        return true;
    }
    
}
