/*
 * Represents one row of the chat list, built from a cursor that holds conversation and contact
 * columns, from a legacy table during a database upgrade, or from explicit values. The chat id's
 * prefix decides how the display details in ConversationExtra are filled. Group rows come from the
 * stored group room, broadcast rows get a fixed name, and patient and doctor rows come from cursor
 * columns. When a patient's charge flag is unknown, a background request fetches the patient,
 * stores it through FollowerRepository, updates this conversation's extra in place and posts
 * UpdateFollowerEvent.
 */
package com.alvitra.greenDao;

import android.database.Cursor;

import com.alvitra.event.UpdateFollowerEvent;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.GroupRoomRepository;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.ConversationExtra;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class Conversation {
    private Long id;
    //聊天ID
    private String chatId;
    //聊天内容
    private String messageText;
    //聊天时间
    private Long messageTs;
    //草稿内容
    private String draftText;
    //顶端时间
    private long topTs;
    //打赏过期时间
    private long giftTs;
    //未读通知数量
    private int badgeNum;
    //最后聊天时间
    private String lastMessageTime;
    //是否有新消息
    private boolean hasNewMessage;
    //是否置顶
    private boolean isTop;
    //是否免打扰(群聊)
    private boolean isNoDisturb;
    //聊天项目
    private ConversationExtra conversationExtra;
    //打赏类型
    private int giftType;

    public Conversation() {
        this.conversationExtra = new ConversationExtra();
    }
    public Conversation(Long id){
        this.conversationExtra = new ConversationExtra();
        this.id = id;
    }

    /**
     * Takes primitive timestamps and flags; lastMessageTime, giftType and the extra's details are
     * left unset.
     */
    public Conversation(Long id, String chatId, String messageText, long messageTs, String draftText, long topTs, long giftTs, int badgeNum, boolean hasNewMessage, boolean isTop, boolean isNoDisturb) {
        this.conversationExtra = new ConversationExtra();
        this.id = id;
        this.chatId = chatId;
        this.messageText = messageText;
        this.messageTs = messageTs;
        this.draftText = draftText;
        this.topTs = topTs;
        this.giftTs = giftTs;
        this.badgeNum = badgeNum;
        this.hasNewMessage = hasNewMessage;
        this.isTop = isTop;
        this.isNoDisturb = isNoDisturb;
    }

    /**
     * Reads columns by name, so the cursor must be positioned on a row and must contain every
     * column used by the branch for its chat id prefix. CHAT_ID must be non-null, because its
     * prefix is tested.
     */
    public Conversation(Cursor cursor){
        conversationExtra = new ConversationExtra();
        chatId = cursor.getString(cursor.getColumnIndex("CHAT_ID"));
        messageText = cursor.getString(cursor.getColumnIndex("MESSAGE_TEXT"));
        messageTs = cursor.getLong(cursor.getColumnIndex("MESSAGE_TS"));
        // Derived from messageTs, so it must follow that read.
        lastMessageTime = DateTimeUtil.convertTimeForConversationList(messageTs);
        // Needs chatId, so it must follow the CHAT_ID read.
        giftTs = MessageRepository.getMinGiftExpiredTs(chatId, this);
        // Here only the value 1 counts as pinned, whereas the upgrade path counts any nonzero
        // value.
        isTop = cursor.getInt(cursor.getColumnIndex("IS_TOP")) == 1;
        badgeNum = cursor.getInt(cursor.getColumnIndex("BADGE_NUM"));
        //群
        if (chatId.startsWith("grp")){
            // For group rows the extra's top flag comes from the room's user settings, separate
            // from the isTop read from the cursor, and isNoDisturb comes from the same settings.
            // The displayed name is a fixed label.
            long roomId = Message.getPkByUserName(chatId);
            GroupRoom room = GroupRoomRepository.getGroupRoomForId(roomId);
            getConversationExtra().setName("患者交流群");
            getConversationExtra().setPicUrl(room.getPicUrl());
            getConversationExtra().setTop(room.getGroupUserSettings().isTop());
            this.isNoDisturb = room.getGroupUserSettings().isNoDisturb();
        //广播
        } else if (chatId.startsWith("not")) {
            // Broadcast rows need no lookup; only a fixed name is set.
            getConversationExtra().setName("苹果广播");
        //患者
        } else if (chatId.startsWith("pat"))  {
            // A non-blank ALIAS wins over NAME; for example, a blank ALIAS with NAME X shows X.
            getConversationExtra().setName(StringUtil.isNotBlank(cursor.getString(cursor.getColumnIndex("ALIAS"))) ? cursor.getString(cursor.getColumnIndex("ALIAS")) : cursor.getString(cursor.getColumnIndex("NAME")));
            getConversationExtra().setAge(cursor.getString(cursor.getColumnIndex("AGE")));
            getConversationExtra().setSex(cursor.getString(cursor.getColumnIndex("SEX")));
            getConversationExtra().setPicUrl(cursor.getString(cursor.getColumnIndex("PIC_URL")));
            getConversationExtra().setVirtual(cursor.getInt(cursor.getColumnIndex("IS_VIRTUAL")) != 0);
            getConversationExtra().setBlock(cursor.getInt(cursor.getColumnIndex("IS_BLOCK")) != 0);
            // IS_CHARGE keeps three states: SQL NULL becomes null, 0 becomes false and any other
            // value becomes true.
            getConversationExtra().setCharge(cursor.isNull(cursor.getColumnIndex("IS_CHARGE")) ? null : cursor.getInt(cursor.getColumnIndex("IS_CHARGE")) != 0);
            getConversationExtra().setChargeAmount(cursor.getInt(cursor.getColumnIndex("CHARGE_AMOUNT")));

            // An unknown charge state triggers a network fetch, and its later result overwrites
            // these patient fields.
            if (null == getConversationExtra().isCharge()) {
                getPatientDetail(Message.getPkByUserName(chatId), this);
            }

        //医生
        } else if (chatId.startsWith("doc")) {
            // Doctor rows read HEADER_PIC_URL rather than PIC_URL and take no alias.
            getConversationExtra().setName(cursor.getString(cursor.getColumnIndex("NAME")));
            getConversationExtra().setTitleMed(cursor.getString(cursor.getColumnIndex("TITLE_MED")));
            getConversationExtra().setPicUrl(cursor.getString(cursor.getColumnIndex("HEADER_PIC_URL")));
            getConversationExtra().setHospital(cursor.getString(cursor.getColumnIndex("HOSPITAL")));
            getConversationExtra().setDepartment(cursor.getString(cursor.getColumnIndex("DEPARTMENT")));
        }
    }

    /**
     * Fills this object from the legacy conversation table's columns and returns it for chaining;
     * lastMessageTime, giftTs and the extra are not filled.
     */
    public Conversation setConversationForUpgradeDB(Cursor cursor){
        messageText = cursor.getString(cursor.getColumnIndex("MESSAGE_TEXT"));
        messageTs = cursor.getLong(cursor.getColumnIndex("MESSAGE_TS"));
        badgeNum = cursor.getInt(cursor.getColumnIndex("BADGE_NUM"));
        // Derived from the badge count, so it must follow that read: BADGE_NUM 3 gives true and 0
        // gives false.
        hasNewMessage = badgeNum > 0;
        long patient = cursor.getLong(cursor.getColumnIndex("PATIENT_ID"));
        // A CONVERSATION_PK of -300 maps to chat id not_0, whose prefix the cursor constructor
        // handles as a broadcast. Every other row becomes a patient chat id built from PATIENT_ID.
        if (cursor.getInt(cursor.getColumnIndex("CONVERSATION_PK")) == -300){
            chatId = "not_0";
        } else {
            chatId = Message.combinationPatientType(patient);
        }
        draftText = cursor.getString(cursor.getColumnIndex("DRAFT_TEXT"));
        topTs = cursor.getLong(cursor.getColumnIndex("TOP_TS"));
        isTop = cursor.getShort(cursor.getColumnIndex("IS_TOP")) != 0;
        return this;
    }

    /**
     * Requests patientsfordoctor/<id>/ with the doctor's pk; for example, patient 42 gives
     * patientsfordoctor/42/. Only success is handled: the reply is stored as a Follower and copied
     * into the given conversation's extra. An UpdateFollowerEvent is then posted so listeners
     * learn that the extra changed after the row was built.
     */
    private void getPatientDetail(long patientId, final Conversation conversation){
        KKHVolleyClient.newConnection(String.format("patientsfordoctor/%d/", patientId))
            .addParameter("doctor_pk", DoctorProfile.getPK())
            .doGet(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    Follower follower = new Follower(json);
                    FollowerRepository.saveFollower(follower);
                    // Calls the private two-argument overload, not the public setter that replaces
                    // the whole extra.
                    Conversation.this.setConversationExtra(conversation, follower);
                    EventBus.getDefault().post(new UpdateFollowerEvent());
                }
            });

    }

    /**
     * Mirrors the patient branch of the cursor constructor, with the same alias-over-name rule,
     * but reads from a Follower instead of cursor columns.
     */
    private void setConversationExtra(Conversation conversation, Follower follower){
        conversation.getConversationExtra().setName(StringUtil.isNotBlank(follower.getAlias()) ? follower.getAlias() : follower.getName());
        conversation.getConversationExtra().setAge(follower.getAge());
        conversation.getConversationExtra().setSex(follower.getSex());
        conversation.getConversationExtra().setPicUrl(follower.getPicUrl());
        conversation.getConversationExtra().setBlock(follower.getIsBlock());
        conversation.getConversationExtra().setVirtual(follower.getIsVirtual());
        conversation.getConversationExtra().setCharge(follower.getIsCharge());
        conversation.getConversationExtra().setChargeAmount(follower.getChargeAmount());
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return this.chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMessageText() {
        return this.messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public Long getMessageTs() {
        return this.messageTs;
    }

    public void setMessageTs(Long messageTs) {
        this.messageTs = messageTs;
    }

    public String getDraftText() {
        return this.draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public Long getTopTs() {
        return this.topTs;
    }

    /**
     * Unboxes into a primitive field, so passing null throws NullPointerException; the same holds
     * for setGiftTs, setBadgeNum, setHasNewMessage and setIsTop.
     */
    public void setTopTs(Long topTs) {
        this.topTs = topTs;
    }

    public Long getGiftTs() {
        return giftTs;
    }

    public void setGiftTs(Long giftTs) {
        this.giftTs = giftTs;
    }

    public Integer getBadgeNum() {
        return this.badgeNum;
    }

    public void setBadgeNum(Integer badgeNum) {
        this.badgeNum = badgeNum;
    }

    public String getLastMessageTime() {
        return this.lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public Boolean getHasNewMessage() {
        return this.hasNewMessage;
    }

    public void setHasNewMessage(Boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public Boolean getIsTop() {
        return this.isTop;
    }

    public void setIsTop(Boolean isTop) {
        this.isTop = isTop;
    }

    public boolean getIsNoDisturb() {
        return this.isNoDisturb;
    }

    public void setIsNoDisturb(boolean isNoDisturb) {
        this.isNoDisturb = isNoDisturb;
    }

    public ConversationExtra getConversationExtra() {
        return this.conversationExtra;
    }

    public void setConversationExtra(ConversationExtra conversationExtra){
        this.conversationExtra = conversationExtra;
    }

    public int getGiftType() {
        return giftType;
    }

    public void setGiftType(int giftType) {
        this.giftType = giftType;
    }
}
