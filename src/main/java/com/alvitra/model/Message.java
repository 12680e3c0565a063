/*
 * Maps one server message JSON into fields, turning an unknown type into UNK and an unparsable
 * create_time into a date built from ts, then writes it as one row of the local message table with
 * a derived read flag. getUnReadCount reads that flag back across all stored rows. Each database
 * method opens its own DatabaseHelper connection and closes it before returning, so no connection
 * is shared between calls or kept on the object.
 */
package com.alvitra.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.db.DatabaseHelper;
import com.alvitra.utility.DateTimeUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * A chat message of the old SQLite store (DatabaseHelper "message" table), parsed from the
 * server's message JSON. type is stored as the ordinal of MessageType.
 */
public class Message {

    /**
     * Server type codes; the order is the stored ordinal, so new codes go at the end only.
     */
    public enum MessageType {
        /**
         * UNK is the value the constructor falls back to when the type cannot be matched, so it
         * has to stay in the enum.
         */
        TXT, PIC, AUD, CNT, ORD, UNK, APT, ART, VOE, GFT, TSF, OTH, SYS, SCS, FMP, FGT, VDO, PHN,
        IPL, MDT, REC, REM, RPM
    }

    int mPk;
    int mConversationPk;
    int mStatus;
    String mText;
    public String mPic;
    public String mPicThumbnail;
    String mFromType;
    int mFromId;
    String mToType;
    int mToId;
    Date mCreateTime;
    public MessageType mMessageType;
    /**
     * Seconds, not milliseconds: the constructor multiplies it by 1000 when it has to build
     * mCreateTime from it.
     */
    public long mTs;
    String mData;
    /**
     * Never read from JSON and never written by save; it stays false until setHasNewMessage is
     * called.
     */
    boolean mHasNewMessage;

    /**
     * A missing or unknown "type" becomes UNK; an unreadable "create_time" falls back to ts.
     */
    public Message(JSONObject json) {
        try {
            // optString gives "" for a missing key, and valueOf needs the exact constant name, so
            // "", "txt" or any code not listed throws and ends in the catch.
            mMessageType = MessageType.valueOf(json.optString("type"));
        } catch (Exception e) {
            mMessageType = MessageType.UNK;
        }
        mPk = json.optInt("pk");
        mConversationPk = json.optInt("conversation_pk");
        mStatus = json.optInt("status");
        mText = json.optString("text");
        mPic = json.optString("pic");
        mPicThumbnail = json.optString("pic_thumbnail");
        mFromType = json.optString("from_type");
        mFromId = json.optInt("from_id");
        mToType = json.optString("to_type");
        mToId = json.optInt("to_id");
        // ts has to be read before create_time because the fallback below is built from it.
        mTs = json.optLong("ts");
        mData = json.optString("data");
        try {
            mCreateTime = DateTimeUtil.getFullDateFormatT().parse(json.optString("create_time"));
        } catch (Exception e) {
            // ts is in seconds, e.g. ts 1500000000 gives new Date(1500000000000); a missing ts
            // reads as 0 and gives the epoch.
            mCreateTime = new Date(mTs * 1000);
        }
    }

    /**
     * Number of stored messages not yet read (is_read 0).
     */
    public static int getUnReadCount() {
        int count = 0;
        SQLiteDatabase db = new DatabaseHelper(MyApplication.getInstance()).getReadableDatabase();
        // count(*) always yields exactly one row, so an empty table gives 0 rather than no row.
        Cursor cursor = db.rawQuery("select count(*) from " + DatabaseHelper.TABLE_NAME_MESSAGE + " where is_read = ?;",
                new String[] {"0"});
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        // The cursor is closed before its database, and both are closed on every call, so each
        // call pays for a fresh open.
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Inserts this message into the message table; a message from the patient that is not read
     * (status bits other than 8) is stored unread, as the bulk save does.
     */
    public void save() {
        SQLiteDatabase db = new DatabaseHelper(MyApplication.getInstance()).getWritableDatabase();
        String sql = String.format("insert into %s (%s) values (%s);", DatabaseHelper.TABLE_NAME_MESSAGE,
                DatabaseHelper.COLUMNS_MESSAGE_INSERT, DatabaseHelper.COLUMNS_MESSAGE_VALUES);
        // Only rows from "PAT" can be stored unread. The mask keeps bits 1 to 3: status 8 gives 8
        // and is read; status 9 also gives 8, so bit 0 is ignored; status 10 gives 10 and, from
        // PAT, is stored with is_read 0.
        int isRead = ((mStatus & 14) != 8 && "PAT".equals(mFromType)) ? 0 : 1;
        // Arguments bind by position, so this order must match
        // DatabaseHelper.COLUMNS_MESSAGE_INSERT; the type goes in as its enum ordinal and the
        // create time as formatted text.
        db.execSQL(sql, new Object[] {mPk, mConversationPk, mStatus, mText, mPic, mFromType, mToId, mToType,
                DateTimeUtil.getFullDateFormatT().format(mCreateTime), mMessageType.ordinal(), mFromId,
                mPicThumbnail, mTs, mData, isRead});
        db.close();
    }

    public int getPk() {
        return mPk;
    }

    public int getConversationPk() {
        return mConversationPk;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getText() {
        return mText;
    }

    public String getPic() {
        return mPic;
    }

    public String getPicThumbnail() {
        return mPicThumbnail;
    }

    public String getFromType() {
        return mFromType;
    }

    public int getFromId() {
        return mFromId;
    }

    public String getToType() {
        return mToType;
    }

    public int getToId() {
        return mToId;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public long getTs() {
        return mTs;
    }

    public String getData() {
        return mData;
    }

    public boolean isHasNewMessage() {
        return mHasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        mHasNewMessage = hasNewMessage;
    }
}
