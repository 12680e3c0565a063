/*
 * Builds the conversation table of the older SQLite store with a single SQL statement over the
 * existing message rows.
 */
package com.alvitra.model;

import android.database.sqlite.SQLiteDatabase;

import com.alvitra.db.DatabaseHelper;

/**
 * Conversation rows of the old SQLite store (DatabaseHelper "conversation" table).
 */
public class Conversation {

    /**
     * Fills a freshly created conversation table from the stored messages, as the upgrade needs
     * it: one row per conv_pk from its newest message. patient_id is the PAT side of that
     * message, the draft starts empty, and the conversation is new when any message from the
     * patient has not been read (status other than 8).
     */
    public static void insertConversations(SQLiteDatabase db) {
        // The outer query keeps only the message whose rowid matches the first row of its
        // conversation, ordered by ts and then pk, both descending. For example, two messages of
        // one conv_pk with equal ts and pks 4 and 9 keep the one with pk 9. The selected values
        // must follow the column order of COLUMNS_CONVERSATION_INSERT.
        String sql = "insert into " + DatabaseHelper.TABLE_NAME_CONVERSATION + " ("
                + DatabaseHelper.COLUMNS_CONVERSATION_INSERT + ") "
                + "select m.conv_pk, m.text, case when m.from_type = 'PAT' then m.from_id else m.to_id end, m.ts, '', "
                + "case when exists (select 1 from message n where n.conv_pk = m.conv_pk and n.from_type = 'PAT' and n.status != 8) then 1 else 0 end "
                + "from message m where m.rowid = (select n.rowid from message n where n.conv_pk = m.conv_pk order by n.ts desc, n.pk desc limit 1)";
        db.execSQL(sql);
    }
}
