/*
 * Static helpers over the greenDAO Message table, reached through the application's DaoSession,
 * for storing, paging, searching and parsing chat messages. Rows keep their payload as a JSON
 * string in DATA, and convertMessage turns it into a typed model object chosen by the TYPE
 * ordinal. saveMessages is the main inbound path: it skips MPKs already stored, may set first-gift
 * flags and post events, inserts the new rows in one transaction, acknowledges the batch, and
 * writes the newest message of each chat into the conversation table. The newest-message-per-chat
 * map lives in the application session and carries over between calls. Other methods derive page
 * sizes, badge counts, earliest server keys and gift expiry times from the same table.
 */
package com.alvitra.greenDao.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.MyApplication;
import com.alvitra.event.ShowFirstGetGiftEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.Message.MessageType;
import com.alvitra.greenDao.MessageDao;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.Album;
import com.alvitra.model.Appoint;
import com.alvitra.model.Article;
import com.alvitra.model.ChatsHistory;
import com.alvitra.model.Contact;
import com.alvitra.model.CustomService;
import com.alvitra.model.Gift;
import com.alvitra.model.MessageText;
import com.alvitra.model.Order;
import com.alvitra.model.Pic;
import com.alvitra.model.TransferMessage;
import com.alvitra.model.Voice;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRepository {

    /**
     * The returned value is the row id greenDAO reports for the written row. Replacement is keyed
     * on the primary key, not on MPK, and saveMessage passes this id back to its caller.
     */
    public static long insertOrUpdate(Message message) {
        return getMessageDao().insertOrReplace(message);
    }

    public static void clearMessages() {
        getMessageDao().deleteAll();
    }

    /**
     * Loads the entity by primary key and then hands it to the DAO's delete, so each call runs two
     * statements.
     */
    public static void deleteMessageWithId(long id) {
        getMessageDao().delete(getMessageForId(id));
    }

    public static List<Message> getAllMessages() {
        return getMessageDao().loadAll();
    }

    /**
     * Loads full rows only to read MPK; rows without an MPK add a null entry, so the list has one
     * entry per stored row.
     */
    public static List<String> getAllMessagesMpk() {
        List<String> chatIds = new ArrayList<String>();
        List<Message> messageList = getAllMessages();
        for (Message message : messageList) {
            chatIds.add(message.getMpk());
        }
        return chatIds;
    }

    public static Message getMessageForId(long id) {
        return getMessageDao().load(id);
    }

    public static void insertInTx(Iterable<Message> messages) {
        getMessageDao().insertInTx(messages);
    }

    /**
     * No DAO is cached in a field; every call asks the current application DaoSession, so all
     * methods follow whatever session is active.
     */
    private static MessageDao getMessageDao() {
        return MyApplication.getInstance().getDaoSession().getMessageDao();
    }

    /**
     * Finds the oldest message of the chat by TS whose STATUS is not 8, then counts the chat's
     * rows with _id at or above that row's id. Returns the count when it exceeds 20, otherwise 20.
     * Example: a start id of 100 with 35 rows at or above it gives 35; 12 rows gives 20; a chat
     * with no such row gives 20.
     */
    public static int getPageSize(String chatId) {
        final int pageSize = 20;
        List<Message> messageList = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Status.notEq(8)).orderAsc(MessageDao.Properties.Ts).limit(1).list();
        Message message = null;
        if (messageList != null && !messageList.isEmpty()) {
            message = messageList.get(0);
        }
        if (message != null) {
            // The count is bounded by _id, not TS, so rows written later with older timestamps are
            // still counted.
            long count = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Id.ge(message.getId())).count();
            if (count > pageSize) {
                return (int) count;
            }
        }
        return pageSize;
    }

    /**
     * Rows come newest first by TS, with _id breaking ties, so limit and offset count rows from
     * the newest end. Every returned message has its MessageType set, and rows with non-blank DATA
     * also get their payload parsed.
     */
    public static List<Message> getMessagesByPage(String chatId, int limit, int offset) {
        QueryBuilder<Message> queryBuilder = getMessageDao().queryBuilder();
        List<Message> messages = queryBuilder.where(MessageDao.Properties.ChatId.eq(chatId))
                .orderDesc(MessageDao.Properties.Ts, MessageDao.Properties.Id)
                .limit(limit)
                .offset(offset)
                .build()
                .list();
        for (Message message : messages) {
            // TYPE must be a valid MessageType ordinal, or the array lookup throws. This line
            // matters for rows with blank DATA, which skip convertMessage and would otherwise have
            // no MessageType.
            message.setMessageType(MessageType.values()[message.getType()]);
            if (StringUtil.isNotBlank(message.getData())) {
                convertMessage(message);
            }
        }
        return messages;
    }

    /**
     * Mutates and returns the same instance. The TYPE ordinal picks the enum, and for non-blank
     * DATA the JSON is parsed into the matching model object or fields. Types without a branch
     * keep DATA unparsed. Any exception, whether bad JSON or a failing model constructor, is
     * logged and the message is returned with whatever was set before the failure.
     */
    public static Message convertMessage(Message message) {
        message.setMessageType(MessageType.values()[message.getType()]);
        String mData = message.getData();
        if (StringUtil.isNotBlank(mData)) {
            try {
                if (message.getMessageType() == Message.MessageType.ORD) {
                    JSONObject orderJson = new JSONObject(mData);
                    message.setOrder(new Order(orderJson));
                } else if (message.getMessageType() == Message.MessageType.CNT) {
                    JSONObject contactJson = new JSONObject(mData);
                    message.setContact(new Contact(contactJson));
                } else if (message.getMessageType() == Message.MessageType.APT) {
                    JSONObject appointJson = new JSONObject(mData);
                    message.setAppoint(new Appoint(appointJson));
                } else if (message.getMessageType() == Message.MessageType.ART) {
                    JSONObject articleJson = new JSONObject(mData);
                    Article article = new Article(articleJson);
                    // The article takes the message's timestamp rather than one from its JSON.
                    article.setTs(message.getTs());
                    // The pk is copied onto the article only when the type part of the MPK, as
                    // Message.getTypeByUserName reads it, equals the name of PkType.brc.
                    if (Message.PkType.brc.name().equals(Message.getTypeByUserName(message.getMpk()))) {
                        article.setPk(Message.getPkByUserName(message.getMpk()));
                    }
                    message.setArticle(article);
                } else if (message.getMessageType() == Message.MessageType.VOE) {
                    JSONObject voiceJson = new JSONObject(mData);
                    message.setVoice(new Voice(voiceJson));
                    // Only the status bits under ALL_STATUS_MASK are compared. When they equal
                    // READ_MASK the voice is marked read; otherwise the isVoiceRead flag keeps
                    // whatever value it had before this call.
                    if ((message.getStatus() & Message.ALL_STATUS_MASK) == Message.READ_MASK) {
                        message.setIsVoiceRead(true);
                    }
                } else if (message.getMessageType() == Message.MessageType.GFT) {
                    JSONObject giftJson = new JSONObject(mData);
                    message.setGift(new Gift(giftJson));
                } else if (message.getMessageType() == Message.MessageType.FGT) {
                    JSONObject giftJson = new JSONObject(message.getData());
                    message.setGift(new Gift(giftJson));
                } else if (message.getMessageType() == Message.MessageType.TSF) {
                    JSONObject transferJson = new JSONObject(mData);
                    message.setTransferMessage(new TransferMessage(transferJson));
                } else if (message.getMessageType() == Message.MessageType.OTH) {
                    JSONObject customServiceJson = new JSONObject(mData);
                    message.setCustomServiceMessage(new CustomService(customServiceJson));
                } else if (message.getMessageType() == Message.MessageType.PIC) {
                    JSONObject picJson = new JSONObject(mData);
                    message.setPic(new Pic(picJson));
                } else if (message.getMessageType() == Message.MessageType.TXT) {
                    JSONObject textJson = new JSONObject(message.getData());
                    message.setMessageText(new MessageText(textJson));
                } else if (message.getMessageType() == Message.MessageType.IPL) {
                    JSONObject templateObj = new JSONObject(message.getData());
                    // optLong and optString fall back to 0 and an empty string when a key is
                    // missing, so an incomplete payload still yields a message.
                    message.setTemplatePk(templateObj.optLong("pk"));
                    message.setTemplateTitle(templateObj.optString("title"));
                } else if (message.getMessageType() == Message.MessageType.MDT) {
                    JSONObject mdtJson = new JSONObject(message.getData());
                    message.setUrl(mdtJson.optString("url"));
                    message.setDoctorName(mdtJson.optString("doctor_name"));
                    message.setDoctorTitle(mdtJson.optString("doctor_title"));
                } else if (message.getMessageType() == Message.MessageType.REC) {
                    JSONObject recJson = new JSONObject(message.getData());
                    message.setRecommendImgUrl(recJson.optString("pic_url"));
                    message.setUrl(recJson.optString("url"));
                    message.setRecommendTitle(recJson.optString("title"));
                    message.setRecommendDesc(recJson.optString("description"));
                } else if (message.getMessageType() == Message.MessageType.REM) {
                    JSONObject remJson = new JSONObject(message.getData());
                    message.setRecommendImgUrl(remJson.optString("pic_url"));
                    message.setUrl(remJson.optString("url"));
                    message.setRecommendTitle(remJson.optString("title"));
                    message.setRecommendDesc(remJson.optString("description"));
                    // The type string is trimmed and upper-cased before it is compared with the
                    // enum names. For example, " shop " becomes SHOP, and a missing or unknown
                    // type gives NONE. The RPM branch below applies the same mapping.
                    if (Message.CouponType.DOC.name().equals(remJson.optString("type").trim().toUpperCase()))
                        message.setCouponType(Message.CouponType.DOC);
                    else if (Message.CouponType.SHOP.name().equals(remJson.optString("type").trim().toUpperCase()))
                        message.setCouponType(Message.CouponType.SHOP);
                    else message.setCouponType(Message.CouponType.NONE);
                } else if (message.getMessageType() == Message.MessageType.RPM) {
                    JSONObject remJson = new JSONObject(message.getData());
                    message.setRecommendImgUrl(remJson.optString("pic_url"));
                    message.setUrl(remJson.optString("url"));
                    message.setRecommendTitle(remJson.optString("title"));
                    message.setRecommendDesc(remJson.optString("description"));
                    if (Message.CouponType.DOC.name().equals(remJson.optString("type").trim().toUpperCase()))
                        message.setCouponType(Message.CouponType.DOC);
                    else if (Message.CouponType.SHOP.name().equals(remJson.optString("type").trim().toUpperCase()))
                        message.setCouponType(Message.CouponType.SHOP);
                    else message.setCouponType(Message.CouponType.NONE);
                } else if (message.getMessageType() == Message.MessageType.PHN) {
                    JSONObject phoneJson = new JSONObject(message.getData());
                    // PHN and VDO read the same two keys into the same service fields.
                    message.setServiceDesc(phoneJson.optString("description"));
                    message.setServicePk(phoneJson.optLong("pk"));
                } else if (message.getMessageType() == Message.MessageType.VDO) {
                    JSONObject videoJson = new JSONObject(message.getData());
                    message.setServiceDesc(videoJson.optString("description"));
                    message.setServicePk(videoJson.optLong("pk"));
                }
            } catch (Exception e) {
                // A failure leaves the message partly filled rather than failing the caller.
                LogWrapper.getInstance().e("", e);
            }
        }
        return message;
    }

    /**
     * Writes READ_MASK over the whole STATUS value of every row with this MPK, clearing any other
     * status bits. Message objects already loaded in memory are not changed.
     */
    public static void setRead(String mpk) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", Message.READ_MASK);
        getMessageDao().getDatabase().update(MessageDao.TABLENAME, cv, "MPK=?", new String[]{mpk});
    }

    /**
     * Stores the message and then refreshes its chat's conversation row, creating one if the chat
     * has none. The conversation takes the message text and timestamp and has its badge,
     * new-message flag, gift timestamp and draft reset. The returned value is the message's row
     * id.
     */
    public static long saveMessage(Message message) {
        long _id = insertOrUpdate(message);
        Conversation localConversation = ConversationRepository.getConversationByChatId(message.getChatId());
        if (localConversation == null) {
            localConversation = new Conversation();
            localConversation.setChatId(message.getChatId());
        }
        localConversation.setMessageText(message.getText());
        localConversation.setMessageTs(message.getTs());
        localConversation.setBadgeNum(0);
        localConversation.setHasNewMessage(false);
        localConversation.setGiftTs(0L);
        localConversation.setDraftText("");
        ConversationRepository.insertOrUpdate(localConversation);

        return _id;
    }

    /**
     * PIC messages of the chat come oldest first and go to Album without being passed through
     * convertMessage. A null result gives an empty list.
     */
    public static List<Album> getMessagePics(String chatId) {
        List<Message> messages = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Type.eq(MessageType.PIC.ordinal())).orderAsc(MessageDao.Properties.Ts).build().list();

        List<Album> picUrls = new ArrayList<Album>();
        if (messages != null) {
            for (Message message : messages) {
                picUrls.add(new Album(message));
            }
        }

        return picUrls;
    }

    /**
     * REC messages of the chat come newest _id first, each with its payload parsed.
     */
    public static List<Message> getRecommendMessage(String chatId) {
        List<Message> messages = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Type.eq(MessageType.REC.ordinal())).orderDesc(MessageDao.Properties.Id).build().list();
        for (Message message : messages) {
            message.setMessageType(MessageType.values()[message.getType()]);
            if (StringUtil.isNotBlank(message.getData())) {
                convertMessage(message);
            }
        }
        return messages;
    }

    public static boolean hasConversation(String chatId) {
        // limit(1) keeps unique() from throwing when the chat has more than one row.
        Message message = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId)).limit(1).build().unique();
        return (message != null);
    }

    /**
     * The variable holds a row count, not a time. It counts messages in the chat from the user
     * Message.combinationDoctorType() returns, leaving out GFT messages, and any non-zero count
     * means true.
     */
    public static boolean hasSendMessages(String chatId) {
        long millis = getMessageDao().queryBuilder().where(MessageDao.Properties.FromUser.eq(Message.combinationDoctorType()), MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Type.notEq(MessageType.GFT.ordinal())).limit(1).count();
        return (millis != 0L);
    }

    /**
     * A null or empty array returns before the acknowledgement call, so nothing is acknowledged
     * for it.
     */
    public static void saveMessages(JSONArray array, boolean isInsertConversationTable, boolean isDownload) {
        if (array == null || array.length() == 0) {
            return;
        }
        // Every stored MPK is loaded once, and each incoming row is then checked against this list
        // with List.contains.
        List<String> messagePks = getMessagePks();
        // Taken before any conversation writes. It decides below whether a chat's conversation row
        // is updated or inserted.
        List<String> chatIds = ConversationRepository.getChatIds();

        HashMap<String, Message> conversationMap;
        // The map of the newest message per chat is read from the application session and written
        // back at the end. Entries from earlier calls therefore stay in it and are written to the
        // conversation table again on later calls.
        if (MyApplication.getInstance().session.get("MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE") != null) {
            conversationMap = (HashMap<String, Message>) MyApplication.getInstance().session.get("MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE");
        } else {
            conversationMap = new HashMap<String, Message>();
        }
        List<Message> messages = new ArrayList<Message>();
        int messageLength = array.length();
        Message message;
        JSONObject json;
        // Takes the MPK of the last array element whether or not that row is new, and this MPK is
        // sent with the acknowledgement.
        String lastMpk = "";
        for (int i = 0; i < messageLength; i++) {
            json = array.optJSONObject(i);
            message = new Message();
            message.setMessage(json);
            if (i == messageLength - 1) {
                lastMpk = message.getMpk();
            }
            // Rows whose MPK is already stored are left out of the insert, the conversation map
            // and the gift checks.
            if (!messagePks.contains(message.getMpk())) {
                // The gift checks run only while at least one of the two first-gift flags is still
                // unset.
                if (!Preference.isFlag("TAG_FIRST_GET_GIFT") || !Preference.isFlag("TAG_FIRST_GET_FLASH_GIFT")) {
                    if (MessageType.GFT == message.getMessageType() || MessageType.FGT == message.getMessageType()) {
                        try {
                            JSONObject object = new JSONObject(message.getData());
                            Gift gift = new Gift(object);
                            // A gift that is already received or returned sets the matching flag
                            // without posting an event, so that gift kind never triggers the
                            // first-gift event afterwards.
                            if (Gift.GiftType.RECEIVED.getStatus().equals(gift.getStatus())
                                    || Gift.GiftType.RETURNED.getStatus().equals(gift.getStatus())) {
                                if (MessageType.GFT == message.getMessageType())
                                    Preference.setFlag("TAG_FIRST_GET_GIFT");
                                else if (MessageType.FGT == message.getMessageType())
                                    Preference.setFlag("TAG_FIRST_GET_FLASH_GIFT");
                            } else if (Gift.GiftType.PENDING.getStatus().equals(gift.getStatus())) {
                                // The event needs a non-zero patient id taken from the chat id, a
                                // non-zero amount, and a live (not download) sync. Each kind posts
                                // at most once because its flag is set just before the post. A
                                // JSONException is swallowed and leaves the flags unchanged.
                                long patientId = Message.getPkByUserName(message.getChatId());
                                if (0L != patientId && 0 != gift.getGiftAmount() && !isDownload) {
                                    if (!Preference.isFlag("TAG_FIRST_GET_GIFT") && MessageType.GFT == message.getMessageType()) {
                                        Preference.setFlag("TAG_FIRST_GET_GIFT");
                                        EventBus.getDefault().post(new ShowFirstGetGiftEvent(patientId, gift.getGiftAmount(), MessageType.GFT));
                                    } else if (!Preference.isFlag("TAG_FIRST_GET_FLASH_GIFT") && MessageType.FGT == message.getMessageType()) {
                                        Preference.setFlag("TAG_FIRST_GET_FLASH_GIFT");
                                        EventBus.getDefault().post(new ShowFirstGetGiftEvent(patientId, gift.getGiftAmount(), MessageType.FGT));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                // Keeps the message with the greatest TS for each chat; with >= a tie goes to the
                // later row. Example: two rows in one chat both with TS 100 leave the second in
                // the map.
                if (conversationMap.containsKey(message.getChatId())) {
                    Message m = conversationMap.get(message.getChatId());
                    if (message.getTs().compareTo(m.getTs()) >= 0)
                        conversationMap.put(message.getChatId(), message);
                } else {
                    conversationMap.put(message.getChatId(), message);
                }

                // Downloaded history is stored as read. The map holds the same object, so its
                // conversation entry also carries READ_MASK.
                if (isDownload)
                    message.setStatus(Message.READ_MASK);
                messages.add(message);
            }
        }

        if (!messages.isEmpty()) {
            // All new rows are inserted in one transaction. An exception here also skips the
            // acknowledgement and conversation writes below.
            insertInTx(messages);
        }

        // Acknowledges with the full array length, duplicates included, and the last element's
        // MPK, even when no row was new.
        KKHHttpRepository.ackMessage(messageLength, lastMpk);

        // Existing chats get their conversation row updated from the message. New chats get a row
        // inserted and are pinned to the top when the chat's patient id equals the application's
        // getKKHServicePK() value.
        if (isInsertConversationTable) {
            for (String key : conversationMap.keySet()) {
                message = conversationMap.get(key);
                if (chatIds.contains(message.getChatId())) {
                    ConversationRepository.update(message.getChatId(), ConversationRepository.convertMessageToContentValues(message));
                } else {
                    ConversationRepository.insertOrUpdate(message);
                    long patientId = Message.getPkByUserName(message.getChatId());
                    if (MyApplication.getInstance().getKKHServicePK() == patientId)
                        ConversationRepository.setTop(message.getChatId(), true);
                }
            }
        }

        // Saved even when isInsertConversationTable is false, so the next call continues from this
        // map.
        MyApplication.getInstance().session.put("MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", conversationMap);
    }

    /**
     * Reads only the MPK column of the whole table with a raw query. A failure part-way is logged
     * and the MPKs read so far are returned.
     */
    private static List<String> getMessagePks() {
        List<String> messagePks = new ArrayList<>();
        String sql = String.format("SELECT MPK FROM %s;", MessageDao.TABLENAME);
        Cursor cursor = getMessageDao().getDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                messagePks.add(cursor.getString(0));
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messagePks;
    }

    public static void setMessageRead() {

    }

    /**
     * Raw SQL update keyed on MPK. It is meant to pair with the two ContentValues builders below
     * and does not touch loaded entities.
     */
    public static void update(String mpk, ContentValues contentValues) {
        getMessageDao().getDatabase().update(MessageDao.TABLENAME, contentValues, "MPK = ?", new String[]{mpk});
    }

    public static ContentValues convertMessageReadContentValues() {
        ContentValues cv = new ContentValues();
        // STATUS gets READ_MASK as a whole value, like setRead.
        cv.put("STATUS", Message.READ_MASK);
        return cv;
    }

    public static ContentValues convertMessageVoiceReadContentValues() {
        ContentValues cv = new ContentValues();
        // The boolean column is written as the integer 1.
        cv.put("IS_VOICE_READ", 1);
        return cv;
    }

    /**
     * Counts the chat's rows whose STATUS is not 8 and whose TYPE is neither REM nor RPM.
     * Locale.US keeps the formatted numbers in ASCII digits, and chatId is bound as an argument.
     * String.valueOf turns a null chatId into the text "null". Errors are logged and give 0.
     */
    public static int getBadgeNumByChatId(String chatId) {
        int num = 0;
        String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE CHAT_ID = ? AND STATUS != %d AND TYPE != %d AND TYPE != %d;", MessageDao.TABLENAME, 8, Message.MessageType.REM.ordinal(), Message.MessageType.RPM.ordinal());
        Cursor cursor = getMessageDao().getDatabase().rawQuery(sql, new String[]{String.valueOf(chatId)});

        try {
            if (cursor.moveToNext()) {
                num = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return num;
    }

    /**
     * Takes the chat's oldest row by TS and reads the part of its MPK after the first underscore
     * as a number. Example: "abc_42" gives 42. An MPK with no underscore, a blank MPK or an empty
     * chat gives 0. A non-numeric second part moves on to the private overload.
     */
    public static long getEarliestMessagePk(String chatId) {
        Message message = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId))
                .orderAsc(MessageDao.Properties.Ts)
                .limit(1).build().unique();

        if (message != null && StringUtil.isNotBlank(message.getMpk())) {
            String[] array = message.getMpk().split("_");
            if (array.length > 1) {
                try {
                    return Long.valueOf(array[1]);
                } catch (Exception e) {
                    return getEarliestMessagePk(chatId, message.getId());
                }
            }
        }
        return 0;
    }

    /**
     * Looks only at rows with a greater _id than the one that failed, taking the oldest of them by
     * TS. Because the bound rises on every step, the recursion ends once no later row is left.
     */
    private static long getEarliestMessagePk(String chatId, long _id) {
        Message message = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId), MessageDao.Properties.Id.gt(_id))
                .orderAsc(MessageDao.Properties.Ts)
                .limit(1).build().unique();
        if (message != null && StringUtil.isNotBlank(message.getMpk())) {
            // Like the public overload, a blank or null MPK here gives 0.
            String[] array = message.getMpk().split("_");
            if (array.length > 1) {
                try {
                    return Long.valueOf(array[1]);
                } catch (Exception e) {
                    return getEarliestMessagePk(chatId, message.getId());
                }
            }
        }
        return 0;
    }

    /**
     * @param chatId as the param of user name.
     * @return expired timestamp.
     */
    public static long getLastGiftExpiredTs(String chatId) {
        long ts = 0;
        String data = "";

        // Only the newest GFT row of the chat is read, because the cursor advances once.
        String sql = String.format(Locale.US, "SELECT DATA FROM %s WHERE CHAT_ID = ? AND TYPE = %d ORDER BY TS DESC", MessageDao.TABLENAME, Message.MessageType.GFT.ordinal());
        Cursor cursor = getMessageDao().getDatabase().rawQuery(sql, new String[]{String.valueOf(chatId)});

        try {
            if (cursor.moveToNext()) {
                data = cursor.getString(0);
                // Invalid DATA is logged and an empty JSON object is used instead, so a Gift is
                // still built.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
                }
                Gift gift = new Gift(jsonObject);
                // Only gifts not yet received or returned, whose expiry is at or after now, give a
                // result. Example: an expiry of 1000 with now at 999 returns 1000, and with now at
                // 1001 returns 0.
                if (!gift.getStatus().equals(Gift.GiftType.RECEIVED.getStatus())
                        && !gift.getStatus().equals(Gift.GiftType.RETURNED.getStatus())) {
                    if (gift.getGiftExpiredTs() - DateTimeUtil.getNowTS() >= 0) {
                        ts = gift.getGiftExpiredTs();
                    }
                }
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ts;
    }

    /**
     * Counts the chat's rows with _id at or above the given id, with a floor of 20. Example: 7
     * rows gives 20 and 45 rows gives 45.
     */
    public static int getPageSizeByMessageId(String chatId, long id) {
        final int DEFAULT_PAGE_SIZE = 20;
        int pageSize;
        QueryBuilder<Message> messageQueryBuilder = getMessageDao().queryBuilder();
        pageSize = (int) messageQueryBuilder
                .where(MessageDao.Properties.ChatId.eq(chatId),
                        MessageDao.Properties.Id.ge(id))
                .buildCount().count();
        return pageSize >= DEFAULT_PAGE_SIZE ? pageSize : DEFAULT_PAGE_SIZE;
    }

    /**
     * Same rule as getPageSize: the count runs from the oldest row by TS whose STATUS is not 8,
     * and the result is the count only when it exceeds 20. unique() is safe here because of
     * limit(1).
     */
    public static int getPageSizeByChatId(String chatId) {
        int pageSize = 20;
        Message message;
        QueryBuilder<Message> messageQueryBuilder = getMessageDao().queryBuilder();
        message = messageQueryBuilder
                .where(MessageDao.Properties.ChatId.eq(chatId),
                        MessageDao.Properties.Status.notEq(8))
                .orderAsc(MessageDao.Properties.Ts).limit(1).build().unique();

        if (message != null) {
            QueryBuilder<Message> messageQueryBuilder1 = getMessageDao().queryBuilder();
            long count = messageQueryBuilder1.where(MessageDao.Properties.ChatId.eq(chatId),
                    MessageDao.Properties.Id.ge(message.getId()))
                    .buildCount().count();
            if (count > pageSize) {
                return (int) count;
            }
        }

        return pageSize;
    }

    /**
     * Finds messages whose TEXT contains the query and groups them by chat into ChatsHistory
     * objects, each with patient name, alias and avatar from the FOLLOWER table. Only the 100
     * newest matches are read, because the offset stays 0. SQLite's LIKE ignores ASCII case by
     * default. Results come out in HashMap key order, so the chats have no defined order.
     */
    public static List<ChatsHistory> getMessageByQuery(String query) {
        // Escaping makes %, _ and backslash in the query match literally under ESCAPE '\'.
        query = escapeLikePattern(query);
        List<ChatsHistory> chatsHistories = new ArrayList<ChatsHistory>();
        int messagePageSize = 100, offset = 0;
        String sql, patientInfoSql;
        Cursor messagesCursor = null, patientCursor = null;
        HashMap<String, ChatsHistory> chatsHistoryMap = new HashMap<String, ChatsHistory>(); //map(userName, chatHistory)
        Map<Long, JSONObject> patientInfoMap = new HashMap<>();

        try {
            sql = String.format(Locale.US, "SELECT _id, CHAT_ID, TEXT, TS FROM %s WHERE TEXT LIKE ? ESCAPE '\\' ORDER BY TS DESC LIMIT %d OFFSET %d", MessageDao.TABLENAME, messagePageSize, offset);
            messagesCursor = getMessageDao().getDatabase().rawQuery(sql, new String[]{"%" + query + "%"});
            while (messagesCursor.moveToNext()) {
                List<Message> messages = new ArrayList<Message>();
                Message message = new Message();
                ChatsHistory chatsHistory = new ChatsHistory();
                String chatId = messagesCursor.getString(messagesCursor.getColumnIndex("CHAT_ID"));
                String text = messagesCursor.getString(messagesCursor.getColumnIndex("TEXT"));
                long messageId = messagesCursor.getLong(messagesCursor.getColumnIndex("_id"));
                long ts = messagesCursor.getLong(messagesCursor.getColumnIndex("TS"));

                // A chat seen earlier reuses its history and message list, so matches keep the
                // TS-descending order of the cursor.
                if (chatsHistoryMap.get(chatId) != null) {
                    chatsHistory = chatsHistoryMap.get(chatId);
                    messages = chatsHistory.getMessages();
                } else {
                    long patientId = Message.getPkByUserName(chatId);
                    chatsHistory.setPatientId(patientId);
                    chatsHistory.setChatId(chatId);

                    //get patient(follower) info
                    if(patientInfoMap.get(patientId) != null) {
                        // Patient info is cached per patient id, so chats sharing a patient need
                        // only one FOLLOWER lookup.
                        JSONObject jsonObject = patientInfoMap.get(patientId);
                        chatsHistory.setPatientName(jsonObject.optString("patient_name"));
                        chatsHistory.setPatientAlias(jsonObject.optString("patient_alias"));
                        chatsHistory.setPatientAvatar(jsonObject.optString("patient_pic_url"));
                    } else {
                        // The long patient id is formatted straight into the SQL as digits. When
                        // FOLLOWER has no row, the name fields stay unset and nothing is cached.
                        patientInfoSql = String.format(Locale.US, "SELECT NAME, ALIAS, PIC_URL FROM %s WHERE _id = %d LIMIT 1", "FOLLOWER", patientId);
                        try {
                            patientCursor = getMessageDao().getDatabase().rawQuery(patientInfoSql, null);
                            if (patientCursor.moveToFirst()) {
                                String patientName = patientCursor.getString(patientCursor.getColumnIndex("NAME"));
                                String patientAlias = patientCursor.getString(patientCursor.getColumnIndex("ALIAS"));
                                String patientPicUrl = patientCursor.getString(patientCursor.getColumnIndex("PIC_URL"));
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("patient_name", patientName);
                                    jsonObject.put("patient_alias", patientAlias);
                                    jsonObject.put("patient_pic_url", patientPicUrl);
                                    patientInfoMap.put(patientId, jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                chatsHistory.setPatientName(patientName);
                                chatsHistory.setPatientAlias(patientAlias);
                                chatsHistory.setPatientAvatar(patientPicUrl);
                            }
                        }finally {
                            if (patientCursor != null && !patientCursor.isClosed()) {
                                patientCursor.close();
                                // Nulling the variable after closing it keeps the outer reference
                                // from pointing at a closed cursor on the next row.
                                patientCursor = null;
                            }
                        }
                    }
                }
                message.setText(text);
                message.setId(messageId);
                message.setTs(ts);
                messages.add(message);
                // Stores the list back even when it is the same list, and the map put registers
                // chats seen for the first time.
                chatsHistory.setMessages(messages);
                chatsHistoryMap.put(chatId, chatsHistory);
            }
        } finally {
            if (messagesCursor != null && !messagesCursor.isClosed()) {
                messagesCursor.close();
            }
        }

        Iterator iterator = chatsHistoryMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            chatsHistories.add(chatsHistoryMap.get(key));
        }
        return chatsHistories;
    }

    /**
     * Backslashes are doubled first so the escapes added for % and _ are not doubled again.
     * Example: 50%_a\b becomes 50\%\_a\\b. A null query gives an empty string, making the pattern
     * %% match every non-null TEXT.
     */
    private static String escapeLikePattern(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static void deleteLocalMessage() {
        // Removes every row that has no MPK.
        getMessageDao().getDatabase().delete(MessageDao.TABLENAME, "MPK IS NULL", null);
    }

    /**
     * Reads the rows of the old message table, recreates the table and inserts them again.
     */
    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        // Columns of the old table layout, read in this order by the Message cursor constructor.
        String sql = "SELECT PK,STATUS,TEXT,PIC_URL,PIC_THUMBNAIL_URL,FROM_TYPE,FROM_ID,TO_ID,TYPE,TS,IS_VOICE_READ,DATA FROM MESSAGE";
        Cursor cursor = null;
        List<Message> messages = new ArrayList<>();
        try {
            // A read failure is logged, and the rows read so far are still reinserted after the
            // table is rebuilt.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                messages.add(new Message(cursor));
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The table is dropped and recreated even when reading failed.
        MessageDao.dropTable(db, true);
        MessageDao.createTable(db, true);
        // Inserts through the DAO of the application's DaoSession rather than through the db
        // passed in.
        insertInTx(messages);
    }

    public static long getMinGiftExpiredTs(String chatId, Conversation conversation) {
        long minGiftTs = 0, id = 0;

        // only messages from the patient after the doctor's latest message are considered
        QueryBuilder<Message> messageQueryBuilder = getMessageDao().queryBuilder();
        // The latest message from a user matching "doc%" that has an MPK sets the lower _id bound.
        // When there is none, the bound stays 0 and every row qualifies.
        List<Message> splitMessages = messageQueryBuilder
                .where(MessageDao.Properties.ChatId.eq(chatId),
                        MessageDao.Properties.Mpk.isNotNull(),
                        MessageDao.Properties.FromUser.like("doc%"))
                .orderDesc(MessageDao.Properties.Ts)
                .limit(1)
                .build().list();
        if (splitMessages != null && !splitMessages.isEmpty()) {
            id = splitMessages.get(0).getId();
        }

        QueryBuilder<Message> messageQueryBuilder1 = getMessageDao().queryBuilder();
        // The OR group over the three types is joined by AND with the other conditions. Only
        // patient messages with an MPK above the bound are read, newest TS first.
        List<Message> messageList = messageQueryBuilder1
                .where(MessageDao.Properties.ChatId.eq(chatId),
                        MessageDao.Properties.Mpk.isNotNull(),
                        MessageDao.Properties.FromUser.like("pat%"),
                        MessageDao.Properties.Id.gt(id))
                .whereOr(MessageDao.Properties.Type.eq(Message.MessageType.GFT.ordinal()),
                        MessageDao.Properties.Type.eq(Message.MessageType.TXT.ordinal()),
                        MessageDao.Properties.Type.eq(Message.MessageType.FGT.ordinal()))
                .orderDesc(MessageDao.Properties.Ts)
                .build().list();
        if (messageList != null && !messageList.isEmpty()) {
            for (Message message : messageList) {
                if (!StringUtil.isBlank(message.getData())) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getData());

                        if (message.getType() == Message.MessageType.GFT.ordinal()
                                || message.getType() == Message.MessageType.FGT.ordinal()) {
                            Gift gift = new Gift(jsonObject);
                            // Only expiry times that Gift.giftTsIsAvailable accepts take part. The
                            // smallest one wins, and 0 is returned when none do.
                            if (Gift.giftTsIsAvailable(gift.getGiftExpiredTs()))
                                minGiftTs = setMinGiftTs(minGiftTs, gift.getGiftExpiredTs(), message.getType(), conversation);
                        } else if (message.getType() == Message.MessageType.TXT.ordinal()) {
                            // TXT messages carry their own gift expiry, read through MessageText.
                            MessageText messageText = new MessageText(jsonObject);
                            if (Gift.giftTsIsAvailable(messageText.getGiftExpiredTs()))
                                minGiftTs = setMinGiftTs(minGiftTs, messageText.getGiftExpiredTs(), message.getType(), conversation);
                        }
                    } catch (JSONException e) {
                        // An unparsable row is skipped and the rest still count.
                        e.printStackTrace();
                    }
                }
            }
        }

        return minGiftTs;
    }

    /**
     * A currentGiftTs of 0 means no candidate yet. Each time the minimum changes, the
     * conversation's gift type is set to that message's type. Example: 0 then 500 gives 500; 500
     * then 300 gives 300 and a new type; 300 then 400 keeps 300. Ties keep the earlier, newer-TS
     * message, and the conversation must not be null once any expiry is accepted.
     */
    private static long setMinGiftTs(long currentGiftTs, long giftTs, Integer messageType, Conversation conversation) {
        long result;
        if (currentGiftTs == 0) {
            result = giftTs;
            conversation.setGiftType(messageType);
        } else if (currentGiftTs > giftTs) {
            result = giftTs;
            conversation.setGiftType(messageType);
        } else {
            result = currentGiftTs;
        }
        return result;
    }
}
