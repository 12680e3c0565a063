/*
 * Ties the ten greenDAO DAOs to schema version 10. It creates or drops all their tables, builds
 * sessions from the registered configs, and upgrades older databases. On a fresh database
 * OpenHelper sets a first-run flag and creates every table. On an upgrade, DevOpenHelper runs the
 * numbered migration steps in order from the stored version. Each step either adds missing
 * columns, guarded by checkTableExists and checkColumnExist, or hands data work to repository
 * classes. It then calls createAllTables with IF NOT EXISTS so that any table still absent is
 * created.
 */
package com.alvitra.greenDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.utility.Preference;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO: knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it
     * triggers onUpgrade, which needs a matching upgrade step and switch case.
     */
    public static final int SCHEMA_VERSION = 10;
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Every DAO is created with the same ifNotExists flag, so one call with true adds only the
        // tables that are missing.
        FollowerDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        BroadcastDao.createTable(db, ifNotExists);
        CommonPhraseDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
        ObjectTsDao.createTable(db, ifNotExists);
		DoctorDao.createTable(db, ifNotExists);
		GroupMemberDao.createTable(db, ifNotExists);
		GroupRoomDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FollowerDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        BroadcastDao.dropTable(db, ifExists);
        CommonPhraseDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
        ObjectTsDao.dropTable(db, ifExists);
		DoctorDao.dropTable(db, ifExists);
		GroupMemberDao.dropTable(db, ifExists);
		GroupRoomDao.dropTable(db, ifExists);
    }
    
    /**
     * Each column step first skips a missing table, then adds each column only when absent, so
     * running it again on an upgraded table changes nothing. The default '' gives existing rows an
     * empty string instead of NULL.
     */
    private static void upgrade1To2(SQLiteDatabase db) {
		if (!checkTableExists(db, "NOTICE"))
		    return;
		if (!checkColumnExist(db, "NOTICE", "COVER_PIC_URL"))
		    db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT default '';", "NOTICE", "COVER_PIC_URL"));
		if (!checkColumnExist(db, "NOTICE", "LINK_URL"))
		    db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT default '';", "NOTICE", "LINK_URL"));
    }
    
    private static void upgrade2To3(SQLiteDatabase db) {
        // This step only delegates to ConversationRepository and changes no schema.
        ConversationRepository.setCustomerTop(db);
    }
    
    private static void upgrade3To4(SQLiteDatabase db) {
        // Data migration for this version is done by the three repository calls in transferDBData.
        transferDBData(db);
    }

	private static void upgrade4To5(SQLiteDatabase db) {
	}

	private static void upgrade5To6(SQLiteDatabase db) {
		if (!checkTableExists(db, "FOLLOWER"))
			return;
		// IS_CHARGE has no default, so existing rows get NULL there, while CHARGE_AMOUNT has
		// default 0 and fills existing rows with 0.
		if (!checkColumnExist(db, "FOLLOWER", "IS_CHARGE"))
			db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER;", "FOLLOWER", "IS_CHARGE"));
		if (!checkColumnExist(db, "FOLLOWER", "CHARGE_AMOUNT"))
		    db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 0;", "FOLLOWER", "CHARGE_AMOUNT"));
	}

	private static void upgrade6To7(SQLiteDatabase db) {
		if (!checkTableExists(db, "NOTICE"))
			return;
		if (!checkColumnExist(db, "NOTICE", "SHARE_PIC_URL"))
			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT default '';", "NOTICE", "SHARE_PIC_URL"));
	}

	private static void upgrade7To8(SQLiteDatabase db) {
		
	}

	/**
	 * Runs the repositories' group-chat migrations in a fixed order: messages first, then
	 * conversations, then followers.
	 */
	private static void transferDBData(SQLiteDatabase db) {
		MessageRepository.transferDBDataForGroupChat(db);
		ConversationRepository.transferDBDataForGroupChat(db);
		FollowerRepository.transferDBDataForGroupChat(db);
	}

	private static void upgrade8To9(SQLiteDatabase db) {
		if (!checkTableExists(db, "FOLLOWER"))
			return;
		// Default 1 gives every follower row that existed before this version IS_FOLLOWER = 1.
		if (!checkColumnExist(db, "FOLLOWER", "IS_FOLLOWER"))
			db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 1;", "FOLLOWER", "IS_FOLLOWER"));
	}

	private static void upgrade9To10(SQLiteDatabase db) {
		if (!checkTableExists(db, "FOLLOWER"))
			return;
		// TEMPLATE_PK defaults to 0 and TEMPLATE_TITLE to '', so older rows get defined values.
		if (!checkColumnExist(db, "FOLLOWER", "TEMPLATE_PK"))
			db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 0;", "FOLLOWER", "TEMPLATE_PK"));
		if (!checkColumnExist(db, "FOLLOWER", "TEMPLATE_TITLE"))
			db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT default '';", "FOLLOWER", "TEMPLATE_TITLE"));
	}

    public static class DevOpenHelper extends OpenHelper {
        Context context;
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
            this.context = context;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Runs before any migration step, so the repository calls in the 2→3 and 3→4 steps run
            // after it.
            MyApplication.getInstance().initDaoMaster(db);
            // Each step falls through to the next until newVersion is reached
            switch (oldVersion) {
            case 1: 
            	upgrade1To2(db);
            case 2:
            	if(newVersion == 2) {
            		break;
            	}
                upgrade2To3(db);
            case 3:
            	if(newVersion == 3) {
            		break;
            	}
                upgrade3To4(db);
            case 4:
            	if(newVersion == 4) {
                	break;
                }
                upgrade4To5(db);
            case 5:
            	if(newVersion == 5) {
                	break;
                }
                upgrade5To6(db);
            case 6:
            	if(newVersion == 6) {
                	break;
                }
                upgrade6To7(db);
            case 7:
            	if(newVersion == 7) {
                	break;
                }
                upgrade7To8(db);
			case 8:
				if(newVersion == 8) {
					break;
				}
				upgrade8To9(db);
			case 9:
				if(newVersion == 9) {
					break;
				}
				upgrade9To10(db);
            }
         // Create new ones
            createAllTables(db, true);
        }
    }
    
    /**
     * The same ten DAO classes are registered here and created or dropped in the methods above; a
     * session can only use a DAO whose class appears in this map.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(FollowerDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(BroadcastDao.class);
        registerDaoClass(CommonPhraseDao.class);
        registerDaoClass(NoticeDao.class);
        registerDaoClass(ObjectTsDao.class);
		registerDaoClass(DoctorDao.class);
		registerDaoClass(GroupMemberDao.class);
		registerDaoClass(GroupRoomDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // With no scope type given, a session uses IdentityScopeType.Session, caching loaded
        // entities per session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    public abstract static class OpenHelper extends SQLiteOpenHelper {
    	Context context;
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        	
            // Passing SCHEMA_VERSION makes the platform call onCreate for a new file and onUpgrade
            // when the stored version is lower.
            super(context, name, factory, SCHEMA_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // The flag is set only when the database file is first created, not after an upgrade.
            Preference.setFlag("FIRST_TIME_INTO_APP");
            createAllTables(db, true);
        }
    }
    
    private static boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        
        try{
            // LIMIT 0 returns no rows, but the cursor still lists the table's column names;
            // getColumnIndex gives -1 for a missing name.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null );
            if ( cursor != null ) {
                result = cursor.getColumnIndex(columnName) != -1;
            }                
        } catch ( Exception e ) {
            // a failed query counts as a missing column
        } finally {
            if(cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
                
        return result;
    }
    
    public static boolean checkTableExists(SQLiteDatabase db, String tableName){
         boolean result = false;
    	   Cursor cursor = null;
    	try{
    	    String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
    	    // sqlite_master lists every table, and the name is passed as a bound argument; a count
    	    // above 0 means the table exists, and any exception gives false.
    	    cursor = db.rawQuery(sql, new String[] { tableName });
    	    if(cursor!= null && cursor.getCount()>0){
    	    	result = true;
    	    }
    	}catch(Exception e){
    		// a failed query counts as a missing table
    	}finally{
    		if(cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
    	}
    		return result;
    	}
}
