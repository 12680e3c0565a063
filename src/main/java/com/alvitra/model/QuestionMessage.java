/*
 * Turns server JSON into chat message objects. The public array constructor builds a container
 * whose list holds one message per array element, each parsed by the private object constructor.
 * The container's own message fields stay at their defaults. For each message, the parsed type
 * decides whether the raw data string is parsed again into a Voice or a Gift. The no-argument
 * constructor and setters let callers build a message by hand.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionMessage {
    /**
     * Equals SENT_MASK | RECEIVED_MASK | READ_MASK (2 + 4 + 8), so it has every status bit set;
     * DRAFT_MASK is 0 and sets no bit.
     */
    public static final int ALL_STATUS_MASK = 14;
    public static final int RECEIVED_MASK = 4;
    public static final int SENT_MASK = 2;
    public static final int READ_MASK = 8;
    public static final int DRAFT_MASK = 0;

    public static final String DOC_TYPE = "DOC";
    public static final String PAT_TYPE = "PAT";

    public enum MessageType {

        //TXT:plain text, PIC: picture, VOE:voice, UNK: unknown
        TXT(), PIC(), VOE(), UNK(), TSF(), GFT(), GFM();
    }
	
    private int status;
    private String text;
    private String fromType;
    private long toId;
    private String toType;
    private long pk;
    private MessageType messageType;

    private long conversationPk;
    private long fromId;
    private String pic;
    private long ts;
    private String picThumbnail;
    private String data;
    private Voice voice;

    /**
     * Set only on the container built from a JSON array or through setList; a single parsed
     * message keeps it null.
     */
    private List<QuestionMessage> list;
    
    private Gift gift;
    
   

    /**
     * A null array gives a container with an empty list. Only list is set here, so messageType and
     * the other message fields keep their defaults.
     */
    public QuestionMessage(JSONArray array) {

        if (array == null) {
            array = new JSONArray();
        }
        List<QuestionMessage> list = new ArrayList<QuestionMessage>();
        for (int index = 0; index < array.length(); index++) {
            list.add(new QuestionMessage((JSONObject) array.optJSONObject(index)));            
        }
        this.list = list;
    }

    public QuestionMessage() {
    }

    /**
     * Parses one message object; absent keys leave numbers at 0 and strings empty, since only opt
     * getters are used.
     */
    private QuestionMessage(JSONObject jsonObject) {
        try {
            // Enum.valueOf throws for a missing "type" or a name outside MessageType, and the
            // catch maps both to UNK.
            messageType = Enum.valueOf(MessageType.class,
                    jsonObject.optString("type"));
        }
        catch (Exception e) {
            messageType = MessageType.UNK;
        }
        status = jsonObject.optInt("status");
        text = jsonObject.optString("text");
        pic = jsonObject.optString("pic");
        fromType = jsonObject.optString("from_type");
        toId = jsonObject.optLong("to_id");
        toType = jsonObject.optString("to_type");
        pk = jsonObject.optLong("pk");
        // The conversation key is read from "question_pk".
        conversationPk = jsonObject.optLong("question_pk");
        fromId = jsonObject.optLong("from_id");
        picThumbnail = jsonObject.optString("pic_thumbnail");
        ts = jsonObject.optLong("ts");
        // data is kept as a raw string even when it is parsed again below, so getData still
        // returns the original JSON text.
        data = jsonObject.optString("data");

        // Only VOE, GFT and GFM messages parse data as JSON. If that parse fails, the exception is
        // swallowed and voice or gift stays null while every other field stays set.
        try {
            if (messageType == MessageType.VOE) {
                JSONObject voiceJsonObject = new JSONObject(data);
                voice = new Voice(voiceJsonObject);
            }
            else if(messageType == MessageType.GFT || messageType == MessageType.GFM){
                JSONObject giftObject = new JSONObject(data);
                gift = new Gift(giftObject);
            }
        }
        catch (Exception e) {

        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public long getToId() {
        return toId;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }

    public String getToType() {
        return toType;
    }

    public void setToType(String toType) {
        this.toType = toType;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public QuestionMessage.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(QuestionMessage.MessageType messageType) {
        this.messageType = messageType;
    }

    public long getConversationPk() {
        return conversationPk;
    }

    public void setConversationPk(long conversationPk) {
        this.conversationPk = conversationPk;
    }

    public long getFromId() {
        return fromId;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getPicThumbnail() {
        return picThumbnail;
    }

    public void setPicThumbnail(String picThumbnail) {
        this.picThumbnail = picThumbnail;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public List<QuestionMessage> getList() {
        return list;
    }

    public void setList(List<QuestionMessage> list) {
        this.list = list;
    }

    public Gift getGift() {
        return gift;
    }

    public void setGift(Gift gift) {
        this.gift = gift;
    }
}
