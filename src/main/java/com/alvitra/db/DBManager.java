/*
 * Defines the SQLite schema of the local "doctor.db" database, with four tables (message,
 * follower, broadcast, template), and publishes the table names and column lists that other code
 * uses to build its queries. onCreate runs "create if not exists" for every table. onUpgrade runs
 * a step chosen by the exact old and new version pair, then always calls onCreate, so only tables
 * that are missing afterwards get created again. The rowId entries in the column lists are not
 * declared in any CREATE statement; SQLite matches names without regard to case, so they resolve
 * to each table's built-in rowid key.
 */
package com.alvitra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvitra.utility.Preference;

public class DBManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "doctor.db";
    /**
     * Raising this number makes the helper call onUpgrade on devices whose stored database has a
     * lower version.
     */
    private static final int DATABASE_VERSION = 7;

    public static final String TABLE_NAME_MESSAGE = "message";

	public static final String TABLE_NAME_FOLLOWER = "follower";

	public static final String TABLE_NAME_BROADCAST = "broadcast";

	public static final String TABLE_NAME_TEMPLATE = "template";

    /**
     * The order matches COLUMNS_MESSAGE_SELECT, so index i in this array names cursor column i of
     * a query built from that string, e.g. index 12 is rowId.
     */
    public static final String[] COLUMNS_MESSAGE = { "pk", "conv_pk", "status", "text", "pic", "from_type", "to_id", "to_type", "create_time", "type", "from_id", "pic_thumbnail", "rowId", "ts", "data"};

    /**
     * Holds 14 placeholders, one for each of the 14 names in COLUMNS_MESSAGE_INSERT; rowId has no
     * placeholder because SQLite assigns it.
     */
    public static final String COLUMNS_MESSAGE_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?";

    public static final String COLUMNS_MESSAGE_INSERT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, pic_thumbnail, ts, data";

    public static final String COLUMNS_MESSAGE_SELECT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, pic_thumbnail, rowId, ts, data";

	public static final String[] COLUMNS_FOLLOWER = { "rowId", "pk", "name", "alias", "age", "ts", "sex", "region", "pic_url", "is_virtual", "is_block"};

    /**
     * Same names and order as COLUMNS_FOLLOWER, so array indexes line up with cursor columns.
     */
    public static final String COLUMNS_FOLLOWER_SELECT = "rowId, pk, name, alias, age, ts, sex, region, pic_url, is_virtual, is_block";



	public static final String[] COLUMNS_BROADCAST = { "rowId", "pk", "ts", "type", "status", "tag_id", "sent_tag_name", "sent_count", "text", "data"};

	/**
	 * The 8 placeholders match the 8 columns in COLUMNS_BROADCAST_INSERT.
	 */
	public static final String COLUMNS_BROADCAST_VALUES = "?, ?, ?, ?, ?, ?, ?, ?";

	public static final String COLUMNS_BROADCAST_INSERT = "pk, ts, type, tag_id, sent_tag_name, sent_count, text, data";

	public static final String COLUMNS_BROADCAST_SELECT = "rowId, pk, ts, type, tag_id, sent_tag_name, sent_count, text, data";



	public static final String[] COLUMNS_TEMPLATE = { "rowId", "pk", "ts", "text", "data"};

	public static final String COLUMNS_TEMPLATE_SELECT = "rowId, pk, ts, text, data";



    /**
     * Set only in onUpgrade, so both fields stay 0 on an instance that has not run an upgrade.
     */
    private int mOldVersion;
    private int mNewVersion;

	/**
	 * Kept as a field, unlike the other CREATE statements, and already includes is_block, so a
	 * fresh install gets the column that the 6 to 7 upgrade adds with ALTER.
	 */
	String createFollowerTable = "CREATE TABLE if not exists "+TABLE_NAME_FOLLOWER+" (pk INTEGER,name TEXT,alias TEXT,age TEXT,ts INTEGER,sex TEXT,region INTEGER,pic_url TEXT,is_virtual INTEGER,is_block INTEGER);";

    public DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createMessageTable = "CREATE TABLE if not exists " + TABLE_NAME_MESSAGE +" (pk INTEGER,conv_pk INTEGER,status INTEGER,text TEXT,pic TEXT,from_type TEXT,to_id INTEGER,to_type TEXT,create_time TEXT,type INTEGER,from_id INTEGER,pic_thumbnail TEXT,ts INTEGER,data TEXT);";

		String createBroadcastTable = "CREATE TABLE if not exists "+TABLE_NAME_BROADCAST+" (pk INTEGER,ts INTEGER,type TEXT,status TEXT,tag_id INTEGER,sent_tag_name TEXT,sent_count INTEGER,text TEXT,data TEXT);";

		String createTemplateTable = "CREATE TABLE if not exists "+ TABLE_NAME_TEMPLATE +" (pk INTEGER,ts INTEGER,text TEXT,data TEXT);";

        db.execSQL(createMessageTable);
		db.execSQL(createFollowerTable);
		db.execSQL(createBroadcastTable);
		db.execSQL(createTemplateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mOldVersion = oldVersion;
        mNewVersion = newVersion;
        // Going from 5 to 6 clears the stored "NOW_TIME" flag and drops the follower table;
        // onCreate below then rebuilds it empty.
        if (oldVersion == 5 && newVersion == 6) {
            Preference.clearFlag("NOW_TIME");
            db.execSQL("drop table if exists follower;");
        } else if(oldVersion == 6 && newVersion == 7) {
			// The column is added without a declared type, which SQLite accepts; existing rows get
			// NULL for it.
			db.execSQL("alter table follower add is_block;");
		} else {
            // Any other pair lands here, e.g. 5 to 7 or a downgrade. The template table is not
            // dropped, so its rows survive and onCreate leaves it untouched.
            db.execSQL("drop table if exists message;");
            db.execSQL("drop table if exists follower;");
            db.execSQL("drop table if exists broadcast;");
        }
        // Because every CREATE uses "if not exists", this rebuilds only the dropped tables; after
        // the 6 to 7 ALTER it creates nothing.
        onCreate(db);
    }

}
