/*
 * Models a set of services parsed from a server JSON payload, with one class serving as both the
 * container and each entry. The public JSONObject constructor walks the "services" array and
 * builds one entry per element through the private field constructor. Entries whose code is not in
 * the SERVICE_TYPE resource array also go into a separate custom list and a parallel JSON array;
 * the JSONArray constructor treats every element as custom. Building an entry with code "MSG" also
 * stores a ServiceMessage in the application session. writeToParcel and the Parcel constructor
 * share one field order, and a static helper maps status codes to display text.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services implements Parcelable {

    /**
     * Gift amount used when an entry's JSON has no "gift_amount" key, so such an entry reports 1.
     */
    private static final int DEFAULT_GIFT_NUM = 1;

    private boolean feeEditable;
    private boolean mEnable;
    private String mCode;
    private String mCodeDesc;

    private String mCondition;
    private String mMessageTemplate;
    /**
     * Holds the JSON "fee" already divided by 100 by the private constructor; setmFee stores its
     * argument as is, with no division.
     */
    private int mFee;

    private String customServiceName;
    private long customServicePk;

    private int giftAmount;

    private String type;
    private String text;

    private String voiceUrl;
    private int voiceLength;

    /**
     * All entries of the "services" array, built-in and custom, in array order. Only the
     * JSONObject and Parcel constructors set it, so it is null on the entries themselves and on
     * instances built from a JSONArray.
     */
    private List<Services> mList;
    private List<Services> customServiceList;
    /**
     * Raw JSON of the custom entries, filled alongside customServiceList in the same order; only
     * the JSONObject constructor creates it.
     */
    private JSONArray customServiceJSONArray;

    private boolean freeMsgEnable;

    private boolean isVirtualChargeOnly;

    private boolean isContracted;
    private String ufhUrl;

    public boolean ismEnable() {
        return mEnable;
    }

    public String getCode() {
        return mCode;
    }

    public String getCodeDesc() {
        return mCodeDesc;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getMessageTemplate() {
        return mMessageTemplate;
    }

    public int getFee() {
        return mFee;
    }

    public void setmFee(int mFee) {
        this.mFee = mFee;
    }

    public String getCustomServiceName() {
        return customServiceName;
    }

    public long getCustomServicePk() {
        return customServicePk;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }

    public String getType() {
        return type;
    }


    public String getText() {
        return text;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public boolean isFeeEditable() {
        return feeEditable;
    }

    public void setFeeEditable(boolean feeEditable) {
        this.feeEditable = feeEditable;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public List<Services> getList() {
        return mList;
    }

    public List<Services> getCustomServiceList() {
        return customServiceList;
    }

    public JSONArray getCustomServiceJSONArray() {
        return customServiceJSONArray;
    }

    public void setmEnable(boolean mEnable) {
        this.mEnable = mEnable;
    }

    public boolean isFreeMsgEnable() {
        return freeMsgEnable;
    }

    public void setFreeMsgEnable(boolean freeMsgEnable) {
        this.freeMsgEnable = freeMsgEnable;
    }

    public boolean isVirtualChargeOnly() {
        return isVirtualChargeOnly;
    }

    public void setVirtualChargeOnly(boolean virtualChargeOnly) {
        isVirtualChargeOnly = virtualChargeOnly;
    }

    public boolean isContracted() {
        return isContracted;
    }

    public void setContracted(boolean contracted) {
        isContracted = contracted;
    }

    public String getUfhUrl() {
        return ufhUrl;
    }

    public void setUfhUrl(String ufhUrl) {
        this.ufhUrl = ufhUrl;
    }

    /**
     * Expects an object with a "services" array. customServiceList and customServiceJSONArray are
     * created before the loop, so they are empty rather than null when no entry is custom.
     */
    public Services(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("services");
        // A missing or non-array "services" value becomes an empty array, leaving mList as an
        // empty list.
        if (array == null) {
            array = new JSONArray();
        }
        List<Services> list = new ArrayList<Services>();
        customServiceList = new ArrayList<Services>();
        customServiceJSONArray = new JSONArray();
        for (int i = 0; i < array.length(); ++i) {
            // Each element must be a JSON object; optJSONObject returns null for anything else,
            // and the opt calls below would then throw a NullPointerException.
            JSONObject json = array.optJSONObject(i);
            boolean feeEditable = json.optBoolean("fee_editable");
            boolean enable = json.optBoolean("enable");
            String code = json.optString("code");
            String codeDesc = json.optString("code_desc");
            String condition = json.optString("condition");
            int fee = json.optInt("fee");
            String name = json.optString("name");
            // optInt falls back to DEFAULT_GIFT_NUM only when the key is absent or not numeric; an
            // explicit 0 stays 0.
            int giftAmount = json.optInt("gift_amount", DEFAULT_GIFT_NUM);
            String content = json.optString("message_template");
            JSONObject cosJson = json.optJSONObject("custom_data");
            boolean freeMsgEnable = json.optBoolean("enable_free_message_count");
            boolean isVirtualChargeOnly = json.optBoolean("is_virtual_charge_only");
            boolean isContracted = json.optBoolean("is_contracted");
            String ufhUrl = json.optString("url");

            Services services = new Services(feeEditable, enable,
                    code, codeDesc, condition, fee, name,
                    json.optLong("doctor_service_pk"), giftAmount, content, cosJson, freeMsgEnable, isVirtualChargeOnly, isContracted, ufhUrl);

            // codes outside the built-in service types are custom services
            if (-1 == Arrays.asList(ResUtil.getStringArray(R.array.SERVICE_TYPE)).indexOf(json.optString("code"))){
                // Adding to both collections in one step keeps index k of customServiceList
                // matching index k of customServiceJSONArray.
                customServiceList.add(services);
                customServiceJSONArray.put(json);
            }

            // Every entry lands in the full list, so a custom entry appears in both lists.
            list.add(services);

        }
        mList = list;
    }

    /**
     * Treats every element as a custom service, with no SERVICE_TYPE check. Only customServiceList
     * is filled; mList and customServiceJSONArray stay null, so getList and
     * getCustomServiceJSONArray return null for such an instance.
     */
    public Services(JSONArray array) {

        customServiceList = new ArrayList<Services>();

        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.optJSONObject(i);
            boolean feeEditable = json.optBoolean("fee_editable");
            boolean enable = json.optBoolean("enable");
            String code = json.optString("code");
            String codeDesc = json.optString("code_desc");
            String condition = json.optString("condition");
            int fee = json.optInt("fee");
            String name = json.optString("name");
            int giftAmount = json.optInt("gift_amount", DEFAULT_GIFT_NUM);
            String content = json.optString("message_template");
            JSONObject cosJson = json.optJSONObject("custom_data");
            boolean freeMsgEnable = json.optBoolean("enable_free_message_count");
            boolean isVirtualChargeOnly = json.optBoolean("is_virtual_charge_only");
            boolean isContracted = json.optBoolean("is_contracted");
            String ufhUrl = json.optString("url");

            Services services = new Services(feeEditable, enable,
                    code, codeDesc, condition, fee, name,
                    json.optLong("doctor_service_pk"), giftAmount, content, cosJson, freeMsgEnable, isVirtualChargeOnly, isContracted, ufhUrl);

            customServiceList.add(services);

        }
    }

    private Services(boolean feeEditable, boolean enable,
                     String code, String codeDesc, String condition,
                     int fee, String name, long servicePk, int giftAmount,
                     String content, JSONObject customData,
                     boolean freeMsgEnable, boolean isVirtualChargeOnly,
                     boolean isContracted, String ufhUrl) {
        this.feeEditable = feeEditable;
        this.mEnable = enable;
        this.mCode = code;
        this.mCodeDesc = codeDesc;
        this.mCondition = condition;
        // Integer division drops the remainder: a JSON fee of 1999 is stored as 19, and 50 becomes
        // 0.
        this.mFee = fee / 100;
        this.customServiceName = name;
        this.customServicePk = servicePk;
        this.giftAmount = giftAmount;
        this.mMessageTemplate = content;
        this.isContracted = isContracted;
        this.ufhUrl = ufhUrl;

        // Without "custom_data", type, text and voiceUrl stay null and voiceLength stays 0; with
        // it, missing keys give empty strings and 0.
        if (customData != null) {
            this.type = customData.optString("type");
            this.text = customData.optString("text");
            this.voiceUrl = customData.optString("voice_url");
            this.voiceLength = customData.optInt("voice_length");
        }

        this.freeMsgEnable = freeMsgEnable;
        this.isVirtualChargeOnly = isVirtualChargeOnly;

        // Each "MSG" entry stores a new ServiceMessage, built from its enable flag, gift amount
        // and free-message flag, in the application session under "SESSION_SERVICE_MESSAGE". The
        // Parcel constructor does not pass through here, so unparcelling never touches the
        // session.
        if ("MSG".equals(mCode)) {
            ServiceMessage serviceMessage = new ServiceMessage(mEnable, giftAmount, freeMsgEnable);
            MyApplication.getInstance().session.put("SESSION_SERVICE_MESSAGE", serviceMessage);
        }
    }

    public Services() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps a status code to its Chinese display text. Unlisted codes, including an empty string,
     * fall back to the same text as "NEW"; a null status throws NullPointerException because a
     * switch on a String dereferences it.
     */
    public static String getServiceStatusDesc(String status) {
        String s;
        switch (status) {
            case "NEW":
                s = "待付款";
                break;
            case "PAD":
                s = "待处理";
                break;
            case "WAT":
                s = "等待接通中";
                break;
            case "REJ":
                s = "已拒绝";
                break;
            case "CON":
                s = "已接通";
                break;
            case "HAN":
                s = "已挂断";
                break;
            case "OUT":
                s = "接听超时";
                break;
            case "VRF":
                s = "已完成";
                break;
            case "CAN":
                s = "已取消";
                break;
            case "RFD":
                s = "已退款";
                break;
            default:
                s = "待付款";
                break;
        }
        return s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.mEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.freeMsgEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isVirtualChargeOnly ? (byte) 1 : (byte) 0);
        dest.writeString(this.mCode);
        dest.writeString(this.mCodeDesc);
        dest.writeString(this.mCondition);
        dest.writeString(this.mMessageTemplate);
        dest.writeInt(this.mFee);
        dest.writeString(this.customServiceName);
        dest.writeLong(this.customServicePk);
        dest.writeInt(this.giftAmount);
        dest.writeString(this.type);
        dest.writeString(this.text);
        dest.writeString(this.voiceUrl);
        dest.writeInt(this.voiceLength);
        dest.writeByte(this.feeEditable ? (byte) 1 : (byte) 0);
        // writeTypedList accepts a null list, so entries and JSONArray-built instances can be
        // parcelled; each element is written through this same method.
        dest.writeTypedList(this.mList);
        dest.writeTypedList(this.customServiceList);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. mFee comes back as stored,
     * already divided, so no second division happens.
     */
    protected Services(Parcel in) {
        this.mEnable = in.readByte() != 0;
        this.freeMsgEnable = in.readByte() != 0;
        this.isVirtualChargeOnly = in.readByte() != 0;
        this.mCode = in.readString();
        this.mCodeDesc = in.readString();
        this.mCondition = in.readString();
        this.mMessageTemplate = in.readString();
        this.mFee = in.readInt();
        this.customServiceName = in.readString();
        this.customServicePk = in.readLong();
        this.giftAmount = in.readInt();
        this.type = in.readString();
        this.text = in.readString();
        this.voiceUrl = in.readString();
        this.voiceLength = in.readInt();
        this.feeEditable = in.readByte() != 0;
        // Nested entries are rebuilt through CREATOR, which recurses into this constructor; a list
        // written as null comes back null.
        this.mList = in.createTypedArrayList(CREATOR);
        this.customServiceList = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<Services> CREATOR = new Parcelable.Creator<Services>() {
        @Override
        public Services createFromParcel(Parcel source) {
            return new Services(source);
        }

        @Override
        public Services[] newArray(int size) {
            return new Services[size];
        }
    };
}
