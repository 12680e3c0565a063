/*
 * Represents one chat message and builds it from a database cursor row, from a server JSON object,
 * or by refreshing an existing instance with setMessage. Each path sets messageType and its
 * ordinal type, and uses user strings of the form <type>_<pk>, such as "pat_35" or "doc_12", to
 * fill chatId. The cursor path rewrites picture data as JSON with display sizes. One JSON
 * constructor parses the data payload into the model matching the message type; the other hands
 * the object to MessageRepository when isNet is true. Static helpers build and split the user
 * strings.
 */
package com.alvitra.greenDao;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.Appoint;
import com.alvitra.model.Article;
import com.alvitra.model.Contact;
import com.alvitra.model.CustomService;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Gift;
import com.alvitra.model.MessageText;
import com.alvitra.model.Order;
import com.alvitra.model.Pic;
import com.alvitra.model.TransferMessage;
import com.alvitra.model.Voice;
import com.alvitra.utility.DisplayUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private Long id;
    private String mpk;
    private String actualSender;
    private String fromUser;
    private String toUser;
    /**
     * Bit set built from the *_MASK constants, e.g. SENT_MASK|RECEIVED_MASK = 2|4 = 6. The JSON
     * constructors and setMessage start it at DRAFT_MASK (0).
     */
    private Integer status;
    private String text;
    private String chatId;
    /**
     * Ordinal of messageType. The cursor constructor maps it back through MessageType.values(), so
     * the two must agree.
     */
    private Integer type;
    private Long ts;
    private Boolean isVoiceRead;
    private String data;
    private MessageType messageType;
    // 位图，记录不同时期的消息状态。
    public static final int DRAFT_MASK = 0;
    public static final int SENT_MASK = 1 << 1;
    public static final int RECEIVED_MASK = 1 << 2;
    public static final int READ_MASK = 1 << 3;
    /**
     * Equals 2|4|8 = 14. DRAFT_MASK is 0 and sets no bit, so a status of 0 carries none of the
     * other states.
     */
    public static final int ALL_STATUS_MASK = (1 << 1) | (1 << 2) | (1 << 3);
    public static final String MESSAGE_PK_SAVE_LOCAL = "loc_0";
    public static final String FAILED_MPK = "fed_0";
    private Order order;
    private Contact contact;
    private Appoint appoint;
    private Voice voice;
    private Gift gift;
    private TransferMessage transferMessage;
    private CustomService customServiceMessage;
    private Pic pic;
    private Article article;
    private MessageText messageText;
    /**
     * No constructor reads or writes this; it changes only through setExpand.
     */
    private boolean isExpand = false;

    private String url;
    private String doctorName;
    private String doctorTitle;

    private GroupMember groupMember;
    /**
     * Filled only for IPL messages from the pk in their data payload; otherwise it stays 0 unless
     * set.
     */
    private long templatePk;
    private String templateTitle;

    private String recommendTitle;
    private String recommendDesc;
    private String recommendImgUrl;
    private String serviceDesc; // 展示时使用的描述
    private long servicePk;
    private CouponType couponType; // 优惠券类型
    /**
     * Prefixes of the user strings. setChatIdByFromUser matches them by exact name, and the cursor
     * constructor compares FROM_TYPE against doc ignoring case.
     */
    public static enum UserType {
        sys, doc, pat, grp, grm
    };

    /**
     * JSON type values must match a constant name exactly, and the cursor path stores each message
     * by ordinal. Renaming a constant breaks JSON parsing, and inserting or reordering constants
     * before the end changes what stored TYPE values mean.
     */
    public static enum MessageType {
        TXT, PIC, AUD, CNT, ORD, UNK, APT, ART, VOE, GFT, TSF, OTH, SYS, SCS, FMP, FGT, VDO, PHN,
        IPL, MDT, REC, REM,RPM
    }

    public static enum SourceType {
        dm, bc
    }

    /**
     * msg supplies the mpk prefix in the cursor constructor, e.g. "msg_901" for PK 901.
     */
    public static enum PkType {
        msg, brc, grs
    };

    public static enum CouponType {
        SHOP, DOC, NONE
    };

    public Message() {
    }

    /**
     * Builds a message from a stored row, whose direction depends only on FROM_TYPE. For doc, the
     * doctor sent to patient TO_ID; for anything else, patient FROM_ID sent to the doctor. In both
     * cases chatId is the patient string.
     */
    public Message(Cursor cursor) {
        ts = cursor.getLong(cursor.getColumnIndex("TS"));
        text = cursor.getString(cursor.getColumnIndex("TEXT"));
        mpk = Message.combinationChatId(PkType.msg.name(),
                cursor.getLong(cursor.getColumnIndex("PK")));
        String fromType = cursor.getString(cursor
                .getColumnIndex("FROM_TYPE"));
        long fromId = cursor.getLong(cursor
                .getColumnIndex("FROM_ID"));
        long toId = cursor.getLong(cursor
                .getColumnIndex("TO_ID"));

        // Example: FROM_TYPE "doc" with TO_ID 35 gives fromUser "doc_<DoctorProfile pk>", and
        // toUser and chatId are both "pat_35".
        if (UserType.doc.name().equalsIgnoreCase(fromType)) {
            fromUser = Message.combinationDoctorType();
            toUser = Message.combinationPatientType(toId);
            chatId = toUser;
        } else {
            fromUser = Message.combinationPatientType(fromId);
            toUser = Message.combinationDoctorType();
            chatId = fromUser;
        }
        actualSender = fromUser;
        type = cursor.getInt(cursor.getColumnIndex("TYPE"));
        // TYPE must be a valid ordinal from 0 to 22; any other value makes the array index throw.
        messageType = MessageType.values()[type];
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        isVoiceRead = cursor.getShort(cursor
                .getColumnIndex("IS_VOICE_READ")) != 0;
        data = cursor.getString(cursor.getColumnIndex("DATA"));
        String pic_url = cursor.getString(cursor.getColumnIndex("PIC_URL"));
        String pic_thumbnail_url = cursor.getString(cursor.getColumnIndex("PIC_THUMBNAIL_URL"));
        // For pictures, data is replaced by a JSON object holding pic, pic_thumbnail and, where
        // known, width and height. If a JSONException is thrown partway, data still becomes
        // whatever was put before the failure.
        if(MessageType.PIC == messageType){
            JSONObject picData = new JSONObject();
            try {
                picData.put("pic",pic_url);
                picData.put("pic_thumbnail",pic_thumbnail_url);
                // A network URL takes its size from the "thumb_size" object stored in DATA. If
                // that object is absent, width and height are left out.
                if (URLUtil.isNetworkUrl(pic_url)){
                    /* 从JSON中解析出数据 */
                    if (StringUtil.isNotBlank(this.data)) {
                        JSONObject dataObject = new JSONObject(this.data);

                        JSONObject imgObject = dataObject.optJSONObject("thumb_size");

                        if (imgObject != null) {
                            picData.put("width", imgObject.optInt("width"));
                            picData.put("height", imgObject.optInt("height"));
                        }
                    }
                }else {
                    // inJustDecodeBounds makes decodeFile read only the image size without loading
                    // pixels; the pixel sizes are then converted with DisplayUtil.px2dip.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(FileUtil.getLocalFilePath(pic_url), options);
                    picData.put("width",
                            DisplayUtil.px2dip(options.outWidth));
                    picData.put("height",
                            DisplayUtil.px2dip(options.outHeight));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.data = picData.toString();
        }else if(MessageType.VOE == messageType && !isVoiceRead){
            // An unread voice message gets status RECEIVED_MASK (4) whatever STATUS held, which
            // drops any READ bit from the stored value.
            status = Message.RECEIVED_MASK;
        }

    }

    public Message(Long id) {
        this.id = id;
    }

    /**
     * chatId is stored as passed and not derived from the users. messageType stays null here, so
     * getMessageType returns null until setMessageType is called.
     */
    public Message(Long id, String mpk, String actualSender, String fromUser, String toUser,
            Integer type, String text, Integer status, long ts, String chatId, String data) {
        this.id = id;
        this.mpk = mpk;
        this.actualSender = actualSender;
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.type = type;
        this.text = text;
        this.status = status;
        this.ts = ts;
        this.chatId = chatId;
        this.data = data;
    }

    public Message(JSONObject json) {
        status = Message.DRAFT_MASK;
        try {
            // A missing or unknown type name makes Enum.valueOf throw, and the message becomes UNK
            // (ordinal 5).
            messageType = Enum.valueOf(MessageType.class, json.optString("type"));
        } catch (Exception e) {
            messageType = MessageType.UNK;
        }
        type = messageType.ordinal();
        actualSender = json.optString("actual_sender");
        fromUser = json.optString("from_user");
        toUser = json.optString("to_user");
        mpk = json.optString("mpk");
        text = json.optString("text");
        ts = json.optLong("ts");
        data = json.optString("data");
        // chatId depends on both fromUser and toUser, so it must be derived after both are read.
        setChatIdByFromUser();
        // Only the model matching messageType is built. A parse failure is logged and leaves that
        // model null while data keeps the raw string. IPL reads only pk into templatePk, and types
        // with no branch, such as SYS, keep just the raw data.
        if (StringUtil.isNotBlank(data)) {
            try {
                if (messageType == MessageType.ORD) {
                    JSONObject orderjson = new JSONObject(data);
                    order = new Order(orderjson);
                } else if (messageType == MessageType.CNT) {
                    JSONObject contactjson = new JSONObject(data);
                    contact = new Contact(contactjson);
                } else if (messageType == MessageType.APT) {
                    JSONObject appointjson = new JSONObject(data);
                    appoint = new Appoint(appointjson);
                } else if (messageType == MessageType.VOE) {
                    JSONObject voicejson = new JSONObject(data);
                    voice = new Voice(voicejson);
                } else if (messageType == MessageType.GFT) {
                    JSONObject giftjson = new JSONObject(data);
                    gift = new Gift(giftjson);
                } else if (messageType == MessageType.TSF) {
                    JSONObject transferjson = new JSONObject(data);
                    transferMessage = new TransferMessage(transferjson);
                } else if (messageType == MessageType.OTH) {
                    JSONObject customServiceJson = new JSONObject(data);
                    customServiceMessage = new CustomService(customServiceJson);
                } else if (messageType == MessageType.PIC) {
                    JSONObject picJson = new JSONObject(data);
                    pic = new Pic(picJson);
                } else if (messageType == MessageType.ART) {
                    JSONObject articleJson = new JSONObject(data);
                    article = new Article(articleJson);
                } else if (messageType == MessageType.TXT) {
                    JSONObject messageTextJson = new JSONObject(data);
                    messageText = new MessageText(messageTextJson);
                } else if(messageType == MessageType.IPL){
                    JSONObject planJson = new JSONObject(data);
                    templatePk = planJson.optLong("pk");
                }
            } catch (Exception e) {
                LogWrapper.getInstance()
                        .e(LogWrapper.getTraceInfo(), e);
            }
        }
    }

    /**
     * Parses the same header fields as the other JSON constructor but builds no model here. When
     * isNet is true, the object goes to MessageRepository.convertMessage after chatId is set; when
     * false, only the raw data string is kept.
     */
    public Message(JSONObject json,boolean isNet) {
        status = Message.DRAFT_MASK;
        try {
            messageType = Enum.valueOf(MessageType.class, json.optString("type"));
        } catch (Exception e) {
            messageType = MessageType.UNK;
        }
        type = messageType.ordinal();
        actualSender = json.optString("actual_sender");
        fromUser = json.optString("from_user");
        toUser = json.optString("to_user");
        mpk = json.optString("mpk");
        text = json.optString("text");
        ts = json.optLong("ts");
        data = json.optString("data");
        setChatIdByFromUser();
        if (isNet) {
            MessageRepository.convertMessage(this);
        }
    }

    /**
     * Refills this instance from JSON and reads data only as a Gift, whatever the type. The type
     * lookup and gift parsing share one try block, so a malformed data payload also marks the
     * message UNK. If the type lookup fails first, data and gift keep their previous values.
     */
    public void setMessage(JSONObject json) {
        status = Message.DRAFT_MASK;
        try {
            messageType = Enum.valueOf(MessageType.class, json.optString("type"));
            data = json.optString("data");
            if (StringUtil.isNotBlank(data)) {
                gift = new Gift(new JSONObject(data));
            }
        } catch (Exception e) {
            messageType = MessageType.UNK;
        }
        type = messageType.ordinal();
        text = json.optString("text");
        ts = json.optLong("ts");
        actualSender = json.optString("actual_sender");
        fromUser = json.optString("from_user");
        toUser = json.optString("to_user");
        mpk = json.optString("mpk");
        setChatIdByFromUser();
    }

    public TransferMessage getTransferMessage() {
        return transferMessage;
    }

    public void setTransferMessage(TransferMessage transferMessage) {
        this.transferMessage = transferMessage;
    }

    public void setCustomServiceMessage(CustomService customServiceMessage) {
        this.customServiceMessage = customServiceMessage;
    }

    /**
     * Never returns null. When no Pic was parsed, it returns a new empty Pic that is not stored,
     * so changes to it do not reach this message.
     */
    public Pic getPic() {
        return pic == null ? new Pic() : pic;
    }

    public void setPic(Pic pic) {
        this.pic = pic;
    }

    /**
     * Same rule as getPic: a fresh, unstored Article stands in when none was parsed.
     */
    public Article getArticle() {
        return article == null ? new Article() : article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public MessageText getMessageText() {
        return messageText;
    }

    public void setMessageText(MessageText messageText) {
        this.messageText = messageText;
    }

    /**
     * Splits fromUser on "_". If it is a doctor string whose pk equals DoctorProfile.getPK(), the
     * key is toUser; otherwise it is the sender. With getPK() 12, "doc_12" to "pat_35" and
     * "pat_35" to "doc_12" both give "pat_35". A blank fromUser leaves chatId unchanged. A doctor
     * string with no numeric part after "_" throws, and the constructors do not catch it.
     */
    private void setChatIdByFromUser() {
        if (!StringUtil.isBlank(fromUser)) {
            String[] resultFrom = fromUser.split("_");
            if (UserType.doc.name().equals(resultFrom[0])) {
                if (DoctorProfile.getPK() == Integer.valueOf(resultFrom[1])) {
                    chatId = toUser;
                } else {
                    chatId = fromUser;
                }
            } else {
                chatId = fromUser;
            }
        }
    }

    /**
     * Joins key and pk with "_", e.g. ("msg", 901) gives "msg_901". A null pk is concatenated as
     * "null".
     */
    public static String combinationChatId(String key, Long pk) {
		return key + "_" + pk;
	}

    public static String combinationPatientType(long pk) {
        return UserType.pat.name() + "_" + pk;
    }

    public static String combinationDoctorType() {
        // Reads the pk from DoctorProfile at call time, so the result follows whatever profile pk
        // is set then.
        return UserType.doc.name() + "_" + DoctorProfile.getPK();
    }

    public static String getTypeByUserName(String userName) {
        // Returns the text before the first "_", e.g. "pat_35" gives "pat". A string without "_"
        // comes back whole, and blank input gives "".
        return StringUtil.isBlank(userName) ? "" : userName.split("_")[0];
    }

    /**
     * Accepts exactly two parts: "pat_35" gives 35, while "pat", "a_b_c" and "pat_x" all give 0.
     */
    public static long getPkByUserName(String userName) {
        long pk = 0L;
        if (!StringUtil.isBlank(userName)) {
            String[] result = userName.split("_");
            if (result.length == 2) {
                try {
                    pk =  Long.valueOf(result[1]);
                } catch (Exception e) {
                    pk = 0;
                }
            }
        }
        return pk;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMpk() {
        return mpk;
    }

    public void setMpk(String mpk) {
        this.mpk = mpk;
    }

    public String getActualSender() {
        return actualSender;
    }

    public void setActualSender(String actualSender) {
        this.actualSender = actualSender;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Changes only the stored ordinal and leaves messageType as it was.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public Boolean getIsVoiceRead() {
        return isVoiceRead;
    }

    public void setIsVoiceRead(Boolean isVoiceRead) {
        this.isVoiceRead = isVoiceRead;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        // Keeps type equal to the new constant's ordinal; a null argument throws
        // NullPointerException here.
        type = messageType.ordinal();
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Appoint getAppoint() {
        return appoint;
    }

    public void setAppoint(Appoint appoint) {
        this.appoint = appoint;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public Gift getGift() {
        return gift;
    }

    public void setGift(Gift gift) {
        this.gift = gift;
    }

    public CustomService getCustomServiceMessage() {
        return customServiceMessage;
    }

    public GroupMember getGroupMember() {
        return groupMember;
    }

    public void setGroupMember(GroupMember groupMember) {
        this.groupMember = groupMember;
    }

    public long getTemplatePk() {
        return templatePk;
    }

    public void setTemplatePk(long templatePk) {
        this.templatePk = templatePk;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public void setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
    }

    public String getRecommendTitle() {
        return recommendTitle;
    }

    public void setRecommendTitle(String recommendTitle) {
        this.recommendTitle = recommendTitle;
    }

    public String getRecommendDesc() {
        return recommendDesc;
    }

    public void setRecommendDesc(String recommendDesc) {
        this.recommendDesc = recommendDesc;
    }

    public String getRecommendImgUrl() {
        return recommendImgUrl;
    }

    public void setRecommendImgUrl(String recommendImgUrl) {
        this.recommendImgUrl = recommendImgUrl;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public long getServicePk() {
        return servicePk;
    }

    public void setServicePk(long servicePk) {
        this.servicePk = servicePk;
    }

    public CouponType getCouponType() {
        return couponType;
    }

    public void setCouponType(CouponType couponType) {
        this.couponType = couponType;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }
}
