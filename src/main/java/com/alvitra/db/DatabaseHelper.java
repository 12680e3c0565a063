/*
 * Defines the SQLite schema of doctor.db, with table names, column lists and SQL fragments that
 * other classes use to build queries, and the create and upgrade logic. SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade when the stored version is below DATABASE_VERSION. Each
 * upgrade branch alters or drops tables and always ends in onCreate, whose "if not exists"
 * statements recreate any dropped or missing table.
 */
package com.alvitra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvitra.model.Conversation;
import com.alvitra.utility.Preference;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases, and the
     * upgrade branches compare newVersion against it.
     */
    private static final int DATABASE_VERSION = 10;

    private static final String DATABASE_NAME = "doctor.db";

    public static final String TABLE_NAME_CONVERSATION = "conversation";

    public static final String TABLE_NAME_MESSAGE = "message";
    /**
     * rowId is not declared in the create statements. It names SQLite's implicit rowid, which
     * matches case-insensitively, so it can be selected but is left out of the insert list.
     */
    public static final String[] COLUMNS_MESSAGE = { "pk", "conv_pk", "status", "text", "pic",
            "from_type", "to_id", "to_type", "create_time", "type", "from_id", "pic_thumbnail", "rowId", "ts", "data", "is_read"};
    public static final String COLUMNS_MESSAGE_SELECT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, pic_thumbnail, rowId, ts, data, is_read";
    /**
     * Fifteen columns, matching by position the fifteen placeholders in COLUMNS_MESSAGE_VALUES.
     */
    public static final String COLUMNS_MESSAGE_INSERT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, pic_thumbnail, ts, data, is_read";
    public static final String COLUMNS_MESSAGE_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

    public static final String TABLE_NAME_FOLLOWER = "follower";
    public static final String[] COLUMNS_FOLLOWER = { "rowId", "pk", "name", "alias",
            "phone_num", "age", "ts", "sex", "region", "pic_url", "is_virtual", "is_block" };
    public static final String COLUMNS_FOLLOWER_SELECT = "rowId, pk, name, alias, phone_num, age, ts, sex, region, pic_url, is_virtual, is_block";

    public static final String TABLE_NAME_BROADCAST = "broadcast";
    public static final String[] COLUMNS_BROADCAST = { "rowId", "pk", "ts", "type", "status",
            "tag_id", "sent_tag_name", "sent_count", "text", "data" };
    public static final String COLUMNS_BROADCAST_SELECT = "rowId, pk, ts, type, tag_id, sent_tag_name, sent_count, text, data";
    /**
     * Eight columns, bound in this order to the eight placeholders of COLUMNS_BROADCAST_VALUES.
     */
    public static final String COLUMNS_BROADCAST_INSERT = "pk, ts, type, tag_id, sent_tag_name, sent_count, text, data";
    public static final String COLUMNS_BROADCAST_VALUES = "?, ?, ?, ?, ?, ?, ?, ?";

    public static final String TABLE_NAME_TEMPLATE = "template";
    public static final String[] COLUMNS_TEMPLATE = { "rowId", "pk", "ts", "text", "data" };
    public static final String COLUMNS_TEMPLATE_SELECT = "rowId, pk, ts, text, data";

    public static final String TABLE_NAME_NOTICE = "notice";

    /**
     * Six columns for the six placeholders in COLUMNS_CONVERSATION_VALUES.
     */
    public static final String COLUMNS_CONVERSATION_INSERT = "conv_pk, message_text, patient_id," +
            " message_ts, draft_text, has_new_message";
    public static final String COLUMNS_CONVERSATION_VALUES = "?, ?, ?, ?, ?, ?";

    /**
     * The full follower schema includes phone_num and is_block; upgrades that keep an older
     * follower table add these columns with alter instead.
     */
    String createFollowerTable = "CREATE TABLE if not exists follower (pk INTEGER,"
            + "name TEXT,alias TEXT,phone_num TEXT,age TEXT,ts INTEGER,sex TEXT,region INTEGER,pic_url TEXT,is_virtual INTEGER,is_block INTEGER);";

    /**
     * Held as a field because onUpgrade runs it directly, before inserting conversations, as well
     * as through onCreate.
     */
    String createConversationTable = "CREATE TABLE if not exists conversation (conv_pk INTEGER," +
            "message_text TEXT,patient_id INTEGER,message_ts INTEGER,draft_text TEXT,has_new_message INTEGER);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createMessageTable = "CREATE TABLE if not exists message (pk INTEGER,conv_pk INTEGER,"
                + "status INTEGER,text TEXT,pic TEXT,from_type TEXT,to_id INTEGER,"
                + "to_type TEXT,create_time TEXT,type INTEGER,from_id INTEGER,"
                + "pic_thumbnail TEXT,ts INTEGER,is_read INTEGER,data TEXT);";

        String createBroadcastTable = "CREATE TABLE if not exists broadcast (pk INTEGER,ts INTEGER," +
                "type TEXT,status TEXT,tag_id INTEGER,sent_tag_name TEXT,sent_count INTEGER,text TEXT,data TEXT);";

        String createTemplateTable = "CREATE TABLE if not exists template (pk INTEGER,ts INTEGER,"
                + "text TEXT,data TEXT);";

        String createNoticeTable = "CREATE TABLE if not exists notice (pk INTEGER,user_id INTEGER,"
                + "ts INTEGER,status INTEGER,title TEXT,text TEXT,data TEXT);";
        // Every statement uses "if not exists", so on a database that already has some tables only
        // the missing ones are added.
        db.execSQL(createConversationTable);
        db.execSQL(createMessageTable);
        db.execSQL(createFollowerTable);
        db.execSQL(createBroadcastTable);
        db.execSQL(createTemplateTable);
        db.execSQL(createNoticeTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below version 5 lose their message, follower and broadcast data, and the
        // closing onCreate recreates those tables empty with the current columns.
        if (oldVersion < 5) {
            db.execSQL("drop table if exists message;");
            db.execSQL("drop table if exists follower;");
            db.execSQL("drop table if exists broadcast;");
        } else if (oldVersion == 5 && newVersion == DATABASE_VERSION) {
            Preference.clearFlag("NOW_TIME");
            db.execSQL("drop table if exists follower;");
            // An added column with no type gets no declared type, which SQLite accepts.
            db.execSQL("alter table message add is_read;");
            db.execSQL(createConversationTable);
            Conversation.insertConversations(db);
        } else if (oldVersion == 6 && newVersion == DATABASE_VERSION) {
            db.execSQL("alter table follower add is_block;");
            db.execSQL("alter table follower add phone_num;");
            db.execSQL("alter table message add is_read;");
            db.execSQL(createConversationTable);
            Conversation.insertConversations(db);
        } else if (oldVersion > 6 && oldVersion < 9 && newVersion == DATABASE_VERSION) {
            db.execSQL("alter table message add is_read;");
            db.execSQL("alter table follower add phone_num;");
            db.execSQL(createConversationTable);
            Conversation.insertConversations(db);
        } else if (oldVersion == 9 && newVersion == DATABASE_VERSION) {
            db.execSQL("alter table follower add phone_num;");
        }
        // recreate any tables missing after the upgrade
        onCreate(db);
    }
}
