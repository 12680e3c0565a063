package com.alvitra.greenDao.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.ConversationDao;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.GroupRoom;
import com.alvitra.greenDao.Message;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.Gift;
import com.alvitra.model.MessageText;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationRepository {

    public static void insertOrUpdate(Conversation conversation) {
        getConversationDao().insertOrReplace(conversation);
    }

    public static void clearConversations() {
        getConversationDao().deleteAll();
    }

    public static void deleteConversationWithId(long id) {
        // The entity is loaded by id before it is deleted, so the row must exist for the delete to
        // have a target.
        getConversationDao().delete(getConversationForId(id));
    }

    public static List<Conversation> getAllConversations() {
        return getConversationDao().loadAll();
    }

    public static Conversation getConversationForId(long id) {
        return getConversationDao().load(id);
    }

    /**
     * Any query error is logged and treated as no match. The caller always gets a Conversation:
     * the first match, or a new empty one that is not stored.
     */
    public static Conversation getConversationForChatId(String chatId) {
        List<Conversation> conversationList = null;
        try {
            conversationList = getConversationDao().queryBuilder().where(ConversationDao.Properties.ChatId.eq(chatId)).list();
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        }
        Conversation conversation = null;
        if (conversationList != null && !conversationList.isEmpty()) {
            conversation = conversationList.get(0);
        }
        if (conversation == null) {
            conversation = new Conversation();
        }
        return conversation;
    }

    public static void insertInTx(Iterable<Conversation> conversations) {
        getConversationDao().insertInTx(conversations);
    }

    private static ConversationDao getConversationDao() {
        return MyApplication.getInstance().getDaoSession().getConversationDao();
    }

    public static List<Conversation> getConversationList(int limit, int offset) {
        // A limit below 20 is raised to 20. For example, 10 becomes 20, and 50 stays 50.
        limit = limit < 20 ? 20 : limit;
        Cursor cursor = null;
        List<Conversation> conversations = new ArrayList<>();
        // Only the first page can grow. Every later page keeps the caller's limit, which is at
        // least 20.
        if (offset == 0 ) {
            // the first page holds at least every unread or pinned conversation
            try {
                String unreadCountSql = String
                        .format("select count(*) from %s where HAS_NEW_MESSAGE = 1 or IS_TOP = 1"
                                , "CONVERSATION");
                cursor = getConversationDao().getDatabase().rawQuery(unreadCountSql, null);
                if (cursor.moveToNext()) {
                    int pageSize = cursor.getInt(0);
                    // For example, with limit 20 and 35 conversations that are unread or pinned,
                    // the first page becomes 35 rows so none of them is cut off.
                    if (pageSize > limit) {
                        limit = pageSize;
                    }
                }
            } catch (Exception e) {
                LogWrapper.getInstance().e("", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        try {
            // In this format string, %% becomes a literal %, so SQLite receives LIKE 'doc%' and
            // every chat id starting with "doc" is left out. The select column order is what
            // Conversation(cursor) reads by position, so change both together.
            String sql = String.format(Locale.US, "SELECT c._id,c.CHAT_ID,c.MESSAGE_TEXT,c.MESSAGE_TS,c.DRAFT_TEXT,c.IS_TOP,c.IS_NO_DISTURB,c.HAS_NEW_MESSAGE,c.GIFT_TS,c.BADGE_NUM,f.NAME,f.ALIAS,f.AGE,f.SEX,f.PIC_URL,f.IS_VIRTUAL,f.IS_BLOCK,f.IS_CHARGE,f.CHARGE_AMOUNT FROM %s AS c LEFT OUTER JOIN %s AS f ON c.CHAT_ID=f.CHAT_ID " +
                            "WHERE c.CHAT_ID NOT LIKE 'doc%%' ORDER BY c.IS_TOP desc,c.HAS_NEW_MESSAGE desc,c.TOP_TS desc,c.GIFT_TS desc,c.MESSAGE_TS desc LIMIT %d OFFSET %d",
                    "CONVERSATION", "FOLLOWER", limit, offset);
            cursor = getConversationDao().getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // Conversation(cursor) maps columns by the order of the select list above. Adding,
                // removing or reordering a column here shifts every field read after it.
                Conversation conversation = new Conversation(cursor);
                conversations.add(conversation);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversations;
    }

    public static void deleteMessagesWithChatId(String chatId) {
        SQLiteDatabase db = getConversationDao().getDatabase();
        // The message and conversation rows for the chat are removed together or not at all.
        db.beginTransaction();
        db.delete("MESSAGE", "CHAT_ID = ?", new String[]{chatId});
        db.delete("CONVERSATION", "CHAT_ID = ?", new String[]{chatId});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static void deleteGroupChatWithChatId(String chatId) {
        SQLiteDatabase db = getConversationDao().getDatabase();
        db.beginTransaction();
        // The members timestamp is keyed by the TYPE string "GROUP_CHAT_MEMBERS_TS_" plus the chat
        // id. It is cleared so the member list is fetched fresh if the group reappears.
        db.delete("OBJECT_TS", "TYPE = ?",
                new String[]{"GROUP_CHAT_MEMBERS_TS_" + chatId});
        db.delete("GROUP_MEMBER", "CHAT_ID = ?", new String[]{chatId});
        db.delete("GROUP_ROOM", "CHAT_ID = ?", new String[]{chatId});
        db.delete("MESSAGE", "CHAT_ID = ?", new String[]{chatId});
        db.delete("CONVERSATION", "CHAT_ID = ?", new String[]{chatId});
        db.delete("FOLLOWER", "CHAT_ID = ?", new String[]{chatId});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns "" when no conversation exists for the chat. An existing row's draft is returned as
     * stored.
     */
    public static String getDraftText(String chatId) {
        String draftText = "";
        Conversation conversation = getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.ChatId.eq(chatId)).limit(1)
                .build().unique();
        if (conversation != null) {
            draftText = conversation.getDraftText();
        }
        return draftText;
    }

    /**
     * Only an existing conversation row is changed. A chat with no row gets no draft saved.
     */
    public static void setDraftText(String chatId, String draftText) {
        ContentValues cv = new ContentValues();
        cv.put("DRAFT_TEXT", draftText);
        getConversationDao().getDatabase().update("CONVERSATION"
                , cv, "CHAT_ID = ?"
                , new String[]{chatId});
    }

    public static void clearNewMessage(String chatId, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("HAS_NEW_MESSAGE", 0);
        cv.put("BADGE_NUM", 0);
        getConversationDao().getDatabase().update("CONVERSATION", cv,
                "CHAT_ID = ?", new String[]{chatId});
        // This clears the launcher icon badge for the whole app, not only the count for this chat.
        ShortcutBadger.removeCount(context);
    }

    public static List<String> getAllChatIds() {
        List<String> chatIds = new ArrayList<>();
        List<Conversation> conversationList = getAllConversations();
        for (Conversation conversation : conversationList) {
            chatIds.add(conversation.getChatId());
        }
        return chatIds;
    }

    public static void insertOrUpdate(Message message) {
        insertOrUpdate(convertMessageToConversation(message));
    }

    public static ContentValues convertMessageToContentValues(Message message) {
        final ContentValues cv = new ContentValues();
        cv.put("MESSAGE_TEXT", message.getText());
        cv.put("MESSAGE_TS", message.getTs());

        //get badgeNum
        int badgeNum = MessageRepository.getBadgeNumByChatId(message.getChatId());
        // HAS_NEW_MESSAGE and BADGE_NUM are always written as a pair, so the flag is 1 exactly
        // when the badge count is positive.
        if (badgeNum > 0) {
            cv.put("HAS_NEW_MESSAGE", 1);
            cv.put("BADGE_NUM", badgeNum);
        } else {
            cv.put("HAS_NEW_MESSAGE", 0);
            cv.put("BADGE_NUM", 0);
        }
        //get TOP TS
        if (isTop(message.getChatId())) {
            cv.put("TOP_TS", DateTimeUtil.getNowTS());
        } else {
            cv.put("TOP_TS", 0);
        }
        //gift ts
        try {
            // This early return leaves GIFT_TS out of the values. An update built from them then
            // keeps the stored gift timestamp instead of clearing it.
            if (StringUtil.isBlank(message.getData())) {
                return cv;
            }
            if (Message.MessageType.GFT == message.getMessageType()
                    || Message.MessageType.FGT == message.getMessageType()) {
                JSONObject object = new JSONObject(message.getData());
                Gift gift = new Gift(object);
                // A returned gift leaves GIFT_TS untouched. Only a live or expired gift writes the
                // column.
                if (!Gift.GiftType.RETURNED.getStatus().equals(gift.getStatus())) {
                    // An expired gift writes 0 so it no longer lifts the chat in the GIFT_TS sort
                    // order. For example, an expiry of 1000 against now 1200 stores 0.
                    if (gift.getGiftExpiredTs() - DateTimeUtil.getNowTS() > 0) {
                        cv.put("GIFT_TS", gift.getGiftExpiredTs());
                    } else {
                        cv.put("GIFT_TS", 0);
                    }
                }
            } else if (Message.MessageType.TXT == message.getMessageType()) {
                JSONObject object = new JSONObject(message.getData());
                MessageText messageText = new MessageText(object);
                // Zero means the text carries no gift, so GIFT_TS is left as stored.
                if (messageText.getGiftExpiredTs() != 0) {
                    if (messageText.getGiftExpiredTs() - DateTimeUtil.getNowTS() > 0) {
                        cv.put("GIFT_TS", messageText.getGiftExpiredTs());
                    } else {
                        cv.put("GIFT_TS", 0);
                    }
                }
            }
        } catch (JSONException e) {
            // ignore message data error
        }

        return cv;
    }

    private static Conversation convertMessageToConversation(Message message) {
        Conversation conversation = new Conversation();
        conversation.setChatId(message.getChatId());
        conversation.setMessageText(message.getText());
        conversation.setMessageTs(message.getTs());
        // Gift, forwarded gift and text messages set giftTs from the message's gift expiry, but
        // only when they carry data.
        if ((Message.MessageType.GFT == message.getMessageType() || Message.MessageType.FGT == message.getMessageType() || Message.MessageType.TXT == message.getMessageType()) && StringUtil.isNotBlank(message.getData())) {
            conversation.setGiftTs(message.getGift().getGiftExpiredTs());
        }
        int badgeNum = MessageRepository.getBadgeNumByChatId(message.getChatId());
        if (badgeNum > 0) {
            conversation.setHasNewMessage(true);
            conversation.setBadgeNum(badgeNum);
        } else {
            conversation.setHasNewMessage(false);
            conversation.setBadgeNum(0);
        }
        return conversation;
    }

    public static void update(String chatId, ContentValues contentValues) {
        getConversationDao().getDatabase().update("CONVERSATION", contentValues, "CHAT_ID = ?", new String[]{chatId});
    }

    /**
     * With isNoDisturb true, only muted chats are counted, otherwise only unmuted ones. Blocked
     * followers are excluded, and a chat with no follower row still counts.
     */
    public static long getAllUnreadMessageCount(boolean isNoDisturb) {
        long count = 0;
        String sql = String.format(Locale.US, "select SUM(BADGE_NUM) AS count from %s AS c LEFT JOIN %s AS f on c.CHAT_ID=f.CHAT_ID where c.IS_NO_DISTURB = %d and (f.IS_BLOCK = 0 or f.IS_BLOCK IS NULL)",
                "CONVERSATION", "FOLLOWER", isNoDisturb ? 1 : 0);
        Cursor cursor = null;
        try {
            cursor = getConversationDao().getDatabase().rawQuery(sql, null);
            cursor.moveToFirst();
            // SUM over no rows gives NULL, which the cursor reads as 0, so an empty table yields
            // 0.
            count = cursor.getInt(cursor.getColumnIndex("count"));
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public static void setTop(String chatId, boolean isTop) {
        ContentValues cv = new ContentValues();
        cv.put("IS_TOP", isTop);
        if (isTop) {
            cv.put("TOP_TS", DateTimeUtil.getNowTS());
        } else {
            cv.put("TOP_TS", 0);
        }
        getConversationDao().getDatabase().update("CONVERSATION", cv, "CHAT_ID = ?", new String[]{chatId});

        //update follower
        long patientId = Message.getPkByUserName(chatId);
        boolean isKKHService = patientId == MyApplication.getInstance().getKKHServicePK();
        if (isKKHService) {
            cv.put("NAME", ResUtil.getStringRes(R.string.green_apple_customer_service));
        }
        int counts = getConversationDao().getDatabase().update("FOLLOWER", cv, "CHAT_ID = ?", new String[]{chatId});
        // A follower row is created only when the update matched nothing and the chat belongs to
        // the service account. Other chats with no follower row get no follower entry.
        if (counts == 0 && isKKHService) {
            //insert
            Follower follower = new Follower();
            follower.setIsTop(true);
            follower.setTopTs(DateTimeUtil.getNowTS());
            follower.setName(ResUtil.getStringRes(R.string.green_apple_customer_service));
            follower.setId(patientId);
            follower.setChatId(chatId);
            FollowerRepository.insertOrUpdate(follower);
        }
    }

    public static void setGroupRoomTop(boolean isTop, String chatId) {
        //修改 conversation
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_TOP", isTop);
        if (isTop) {
            contentValues.put("TOP_TS", DateTimeUtil.getNowTS());
        } else {
            contentValues.put("TOP_TS", 0);
        }
        getConversationDao().getDatabase().update("CONVERSATION", contentValues, "CHAT_ID = ?", new String[]{chatId});

        // The group room keeps its own is_top flag inside its JSON data, so that copy is updated
        // too. Invalid JSON leaves only the conversation row changed.
        GroupRoom groupRoom = GroupRoomRepository.getGroupRoomForId(Message.getPkByUserName(chatId));
        if (groupRoom != null) {
            try {
                JSONObject jsonObject = new JSONObject(groupRoom.getData());
                jsonObject.put("is_top", isTop);
                groupRoom.setData(jsonObject.toString());
                GroupRoomRepository.insertOrUpdate(groupRoom);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static Conversation getConversationByChatId(String chatId) {
        return getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.ChatId.eq(chatId)).limit(1)
                .build().unique();
    }

    public static List<String> getChatIds() {
        List<String> chatIds = new ArrayList<>();
        String sql = String.format("SELECT CHAT_ID FROM %s;", "CONVERSATION");
        Cursor cursor = getConversationDao().getDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                String chatId = cursor.getString(0);
                chatIds.add(chatId);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return chatIds;
    }

    public static void deleteConversationWithChatId(String chatId, boolean isTop) {
        // Unpinning goes through setTop first so the follower row is unpinned as well, before the
        // conversation row is deleted.
        if (isTop) {
            ConversationRepository.setTop(chatId, false);
        }
        getConversationDao().getDatabase().delete("MESSAGE", "CHAT_ID = ?", new String[]{chatId});
        getConversationDao().getDatabase().delete("CONVERSATION", "CHAT_ID = ?", new String[]{chatId});
    }

    public static void deleteVirtualConversations() {
        // The conversation and message deletes each select chat ids through FOLLOWER. Both depend
        // on the follower rows still existing, and the service account's id is always excluded.
        getConversationDao().getDatabase().delete("CONVERSATION"
                , String.format(Locale.US, "CHAT_ID in (select CHAT_ID from %s where IS_VIRTUAL = 1 and " +
                        "_id != '%d')", "FOLLOWER"
                        , MyApplication.getInstance().getKKHServicePK()), null);
        getConversationDao().getDatabase().delete("MESSAGE"
                , String.format(Locale.US, "CHAT_ID in (select CHAT_ID from %s where IS_VIRTUAL = 1 and " +
                        "_id != '%d')", "FOLLOWER"
                        , MyApplication.getInstance().getKKHServicePK()), null);
    }

    public static ContentValues updateDraftTextContentValues(String draftText) {
        ContentValues cv = new ContentValues();
        cv.put("DRAFT_TEXT", draftText);
        return cv;
    }

    private static boolean isTop(String chatId) {
        boolean isTop = false;
        String sql = String.format("SELECT TOP_TS FROM %s WHERE CHAT_ID = ?",
                "CONVERSATION");
        Cursor cursor = getConversationDao().getDatabase().rawQuery(sql, new String[]{chatId});
        try {
            if (cursor.moveToNext()) {
                long topTs = cursor.getLong(cursor.getColumnIndex("TOP_TS"));
                if (topTs > 0) {
                    isTop = true;
                }
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isTop;
    }

    public static void clearBadgeNum(String chatId, Context context) {
        ContentValues cv = new ContentValues();
        // false is stored as 0, the same value clearNewMessage writes.
        cv.put("HAS_NEW_MESSAGE", false);
        cv.put("BADGE_NUM", 0);
        getConversationDao().getDatabase().update("CONVERSATION", cv, "CHAT_ID = ?", new String[]{chatId});
        ShortcutBadger.removeCount(context);
    }

    public static List<Conversation> getDocToDocConversationList() {
        final int page = 100;
        Cursor cursor = null;
        List<Conversation> conversations = new ArrayList<>();
        try {
            int offset = 0;
            // Rows are fetched 100 at a time until a page comes back short. For example, 250
            // matching rows are read as 100, 100 and 50, and the loop stops after the 50.
            do {
                String sql = String.format(Locale.US, "SELECT c.CHAT_ID,c.MESSAGE_TEXT,c.MESSAGE_TS,c.DRAFT_TEXT,c.IS_TOP,c.GIFT_TS,c.BADGE_NUM,d.TITLE_MED,d.NAME,d.HEADER_PIC_URL,d.HOSPITAL,d.DEPARTMENT FROM %s AS c LEFT OUTER JOIN %s AS d ON c.CHAT_ID=d.CHAT_ID " +
                                "WHERE c.CHAT_ID LIKE 'doc%%' ORDER BY c.IS_TOP desc,c.HAS_NEW_MESSAGE desc,c.TOP_TS desc,c.GIFT_TS desc,c.MESSAGE_TS desc LIMIT %d OFFSET %d",
                        "CONVERSATION", "DOCTOR", page, offset);
                cursor = getConversationDao().getDatabase().rawQuery(sql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Conversation conversation = new Conversation(cursor);
                        conversations.add(conversation);
                    }
                }
                offset += page;
            } while (cursor != null && cursor.getCount() == page);
            return conversations;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static List<Conversation> getVirtualConversationList() {
        final int page = 100;
        Cursor cursor = null;
        List<Conversation> conversations = new ArrayList<>();
        int offset = 0;
        try {
            do {
                // %d fills in the service account id, which keeps it out of the virtual list. The
                // next two %d values are the page size and offset.
                String sql = String.format(Locale.US, "SELECT c.CHAT_ID,c.MESSAGE_TEXT,c.MESSAGE_TS,c.DRAFT_TEXT,c.IS_TOP,c.HAS_NEW_MESSAGE,c.GIFT_TS,c.BADGE_NUM,f.NAME,f.ALIAS,f.AGE,f.SEX,f.PIC_URL,f.IS_VIRTUAL,f.IS_BLOCK,f.IS_CHARGE,f.CHARGE_AMOUNT FROM %s AS c LEFT OUTER JOIN %s AS f ON c.CHAT_ID=f.CHAT_ID " +
                                "WHERE f.IS_VIRTUAL=1 and f._id!='%d'ORDER BY c.HAS_NEW_MESSAGE desc,c.MESSAGE_TS desc LIMIT %d OFFSET %d",
                        "CONVERSATION", "FOLLOWER"
                        , MyApplication.getInstance().getKKHServicePK(), page, offset);
                cursor = getConversationDao().getDatabase().rawQuery(sql, null);

                try {
                    while (cursor.moveToNext()) {
                        Conversation conversation = new Conversation(cursor);
                        conversations.add(conversation);
                    }
                } catch (Exception e) {
                    LogWrapper.getInstance().e("", e);
                } finally {
                    // The offset advances even when reading a page throws, so the loop moves on
                    // instead of repeating the same page.
                    offset += page;
                }
            } while (cursor != null && cursor.getCount() == page);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return conversations;
    }

    public static long getBadgeNum() {
        // Only chats whose id does not start with "doc" are summed. getBadgeNumToDoc covers the
        // rest.
        String sql = String.format("SELECT SUM(BADGE_NUM) FROM %s WHERE BADGE_NUM > 0 AND CHAT_ID not like 'doc%%'",
                "CONVERSATION");
        Cursor cursor = getConversationDao().getDatabase().rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public static long getBadgeNumToDoc() {
        long badgeNum = 0;
        List<Conversation> conversations = getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.BadgeNum.gt(0),
                        ConversationDao.Properties.ChatId.like("doc%"))
                .build().list();
        if (conversations != null) {
            for (Conversation conversation : conversations) {
                badgeNum += conversation.getBadgeNum();
            }
        }
        return badgeNum;
    }

    /**
     * This runs on the database handed in, using PATIENT_ID and PK columns, so it fits the older
     * table layout being upgraded rather than the DAO's current one.
     */
    public static void setCustomerTop(SQLiteDatabase db) {
        //conversation
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_TOP", true);
        contentValues.put("TOP_TS", DateTimeUtil.getNowTS());
        db.update("CONVERSATION", contentValues,
                String.format(Locale.US, "PATIENT_ID = %d", MyApplication.getInstance()
                        .getKKHServicePK()), null);

        //follower
        ContentValues contentValues1 = new ContentValues();
        contentValues1.put("IS_TOP", true);
        contentValues1.put("NAME"
                , ResUtil.getStringRes(R.string.green_apple_customer_service));
        db.update("FOLLOWER", contentValues1,
                String.format(Locale.US, "PK = %d"
                        , MyApplication.getInstance().getKKHServicePK()), null);
    }

    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        String sql = "SELECT CONVERSATION_PK,MESSAGE_TEXT,MESSAGE_TS,DRAFT_TEXT,TOP_TS,BADGE_NUM,HAS_NEW_MESSAGE,IS_TOP,PATIENT_ID FROM CONVERSATION";
        Cursor cursor = null;
        List<Conversation> conversations = new ArrayList<>();
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int conversationPk = cursor.getInt(cursor.getColumnIndex("CONVERSATION_PK"));
                long patientId = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
                // Rows with no patient are dropped, except the one whose CONVERSATION_PK is -300.
                if (0 == patientId && -300 != conversationPk)
                    continue;
                conversations.add(new Conversation().setConversationForUpgradeDB(cursor));
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows are read completely before the table is dropped and recreated with the current
        // schema. If the read fails, the list is empty and the table comes back with no rows.
        ConversationDao.dropTable(db, true);
        ConversationDao.createTable(db, true);
        // The rows are inserted through the DAO session's database, not through the db parameter.
        ConversationRepository.insertInTx(conversations);
    }

    public static void insertQPGMM() {
        long patientId = MyApplication.getInstance().getKKHServicePK();
        String chatId = Message.combinationPatientType(patientId);
        // The service conversation and its follower row are created only when no conversation
        // exists yet for its chat id. An existing one is left unchanged, including its pin state.
        Conversation conversation = ConversationRepository.getConversationByChatId(chatId);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setIsTop(true);
            conversation.setTopTs(DateTimeUtil.getNowTS());
            conversation.setChatId(chatId);
            conversation.setMessageTs(DateTimeUtil.getNowTS());
            ConversationRepository.insertOrUpdate(conversation);

            Follower follower = new Follower();
            follower.setIsTop(true);
            follower.setTopTs(DateTimeUtil.getNowTS());
            follower.setName(ResUtil.getStringRes(R.string.green_apple_customer_service));
            follower.setId(patientId);
            follower.setChatId(chatId);
            FollowerRepository.insertOrUpdate(follower);
        }
    }
}
