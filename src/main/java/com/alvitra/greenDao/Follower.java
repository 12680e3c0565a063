/*
 * Holds one patient record, filled from a server JSON object, from a database cursor, from an
 * all-field constructor, or copied from another instance. The JSON and cursor constructors both
 * derive chatId from the numeric id through Message.combinationPatientType, so pk 35 gives chatId
 * "pat_35". The JSON path also normalises age and alias and reads the optional interview plan. The
 * cursor path reads only the stored columns and leaves the charge, follower, new-patient and plan
 * fields at their defaults.
 */
package com.alvitra.greenDao;

import android.database.Cursor;

import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class Follower {
    private Long id;
    /**
     * Conversation key in the pat_<id> form when built from JSON or a cursor; other constructors
     * and setters take it as given.
     */
    private String chatId;
    private String name;
    private String alias;
    private String phoneNum;
    private String age;
    private long followTs;
    private Long ts;
    private String sex;
    private String region;
    private String picUrl;
    private boolean isVirtual;
    private long topTs;
    private boolean isTop;
    private boolean isBlock;
    /**
     * Whether the specialty-assistant charge mode is on. As a wrapper it is null after the cursor
     * and id-only constructors, while the JSON constructor always sets true or false.
     */
    private Boolean isCharge; // 是否启用专科小助手收费模式
    private int chargeAmount;
    private boolean isFollower;
    /**
     * No constructor fills this, so it stays null until setVirtualCount is called.
     */
    private Integer virtualCount;

    private boolean isNewPatient;// 是否是新加病人
    /**
     * Plan pk and title from interview_plan: 0 and "" when the JSON has no plan, and 0 with a null
     * title for cursor-built objects.
     */
    long templatePk;
    String templateTitle;

    public Follower() {
    }

    /**
     * Returns a new Follower whose fields are copied one by one through the setters; source is not
     * modified. A null source throws NullPointerException at the first getter.
     */
    public static Follower setFollower(Follower source) {
        Follower follower = new Follower();
        follower.setId(source.getId());
        follower.setChatId(source.getChatId());
        follower.setName(source.getName());
        follower.setAlias(source.getAlias());
        follower.setPhoneNum(source.getPhoneNum());
        follower.setAge(source.getAge());
        follower.setFollowTs(source.getFollowTs());
        follower.setTs(source.getTs());
        follower.setSex(source.getSex());
        follower.setRegion(source.getRegion());
        follower.setPicUrl(source.getPicUrl());
        follower.setIsVirtual(source.getIsVirtual());
        follower.setTopTs(source.getTopTs());
        follower.setIsTop(source.getIsTop());
        follower.setIsBlock(source.getIsBlock());
        follower.setIsCharge(source.getIsCharge());
        follower.setChargeAmount(source.getChargeAmount());
        follower.setIsFollower(source.getIsFollower());
        return follower;

    }

    /**
     * Missing keys fall back to the org.json defaults: 0 for numbers, "" for strings and false for
     * booleans. So id is never null here and chatId is at least "pat_0".
     */
    public Follower(JSONObject jsonObject) {
        id = jsonObject.optLong("pk");
        chatId = Message.combinationPatientType(id);
        // Any age containing the text None becomes empty: "None" gives "", while "30" stays "30".
        age = jsonObject.optString("age").contains("None") ? "" : jsonObject.optString("age");
        picUrl = jsonObject.optString("pic_url");
        name = jsonObject.optString("name");
        sex = jsonObject.optString("sex");
        region = jsonObject.optString("region");
        // Alias falls back to name when patient_alias is missing or blank, e.g. name "A" with
        // patient_alias "" gives alias "A".
        alias = StringUtil.isBlank(jsonObject.optString("patient_alias")) ? jsonObject.optString("name")
                : jsonObject.optString("patient_alias");
        phoneNum = jsonObject.optString("phone_num");
        followTs = jsonObject.optLong("follow_ts");
        ts = jsonObject.optLong("ts");
        isVirtual = jsonObject.optBoolean("is_virtual");
        isBlock = jsonObject.optBoolean("doctor_block");
        isNewPatient = jsonObject.optBoolean("is_new_patient", false);
        isFollower = jsonObject.optBoolean("is_follower", false);
        isCharge = jsonObject.optBoolean("enable_specialty_charge", false);
        chargeAmount = jsonObject.optInt("message_charge_amount", 0);
        // optJSONObject returns null when interview_plan is absent or is not an object. The plan
        // is then reset to 0 and "", so neither field is null after this constructor.
        JSONObject planJson = jsonObject.optJSONObject("interview_plan");
        if (planJson != null) {
            // 随访计划设置
            templatePk = planJson.optLong("pk");
            templateTitle = planJson.optString("title");
        } else {
            templatePk = 0;
            templateTitle = "";
        }
    }

    /**
     * Every field except id keeps its default, including a null chatId.
     */
    public Follower(Long id) {
        this.id = id;
    }

    /**
     * Sets every field except virtualCount and isNewPatient, which stay null and false; chatId is
     * stored as passed and not derived from id.
     */
    public Follower(Long id, String chatId, String name, String alias, String phoneNum, String age, long followTs,
                    Long ts, String sex, String region, String picUrl, boolean isVirtual, long topTs, boolean isTop,
                    boolean isBlock, Boolean isCharge, int chargeAmount, boolean isFollower, long templatePk,
                    String templateTitle) {
        this.id = id;
        this.chatId = chatId;
        this.name = name;
        this.alias = alias;
        this.phoneNum = phoneNum;
        this.age = age;
        this.followTs = followTs;
        this.ts = ts;
        this.sex = sex;
        this.region = region;
        this.picUrl = picUrl;
        this.isVirtual = isVirtual;
        this.topTs = topTs;
        this.isTop = isTop;
        this.isBlock = isBlock;
        this.isCharge = isCharge;
        this.chargeAmount = chargeAmount;
        this.isFollower = isFollower;
        this.templatePk = templatePk;
        this.templateTitle = templateTitle;
    }

    /**
     * Reads a stored row by column name, so every column named here must be in the cursor's
     * projection, since getColumnIndex gives -1 for a missing one. Flags are stored as small
     * integers, and any non-zero value means true.
     */
    public Follower(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        // chatId is rebuilt from _id instead of read from a column, so cursor-loaded rows always
        // use the pat_<id> form.
        chatId = Message.combinationPatientType(id);
        name = cursor.getString(cursor
                .getColumnIndex("NAME"));
        alias = cursor.getString(cursor
                .getColumnIndex("ALIAS"));
        phoneNum = cursor.getString(cursor
                .getColumnIndex("PHONE_NUM"));
        age = cursor.getString(cursor
                .getColumnIndex("AGE"));
        followTs = cursor.getLong(cursor
                .getColumnIndex("FOLLOW_TS"));
        ts = cursor.getLong(cursor
                .getColumnIndex("TS"));
        sex = cursor.getString(cursor
                .getColumnIndex("SEX"));
        region = cursor.getString(cursor
                .getColumnIndex("REGION"));
        picUrl = cursor.getString(cursor
                .getColumnIndex("PIC_URL"));
        isVirtual = cursor.getShort(cursor
                .getColumnIndex("IS_VIRTUAL")) != 0;
        topTs = cursor.getLong(cursor
                .getColumnIndex("TOP_TS"));
        isTop = cursor.getShort(cursor
                .getColumnIndex("IS_TOP")) != 0;
        isBlock = cursor.getShort(cursor
                .getColumnIndex("IS_BLOCK")) != 0;

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public long getFollowTs() {
        return followTs;
    }

    public void setFollowTs(long followTs) {
        this.followTs = followTs;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public boolean getIsVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    public long getTopTs() {
        return topTs;
    }

    public void setTopTs(long topTs) {
        this.topTs = topTs;
    }

    public boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public boolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public Boolean getIsCharge() {
        return isCharge;
    }

    public void setIsCharge(Boolean isCharge) {
        this.isCharge = isCharge;
    }

    public int getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(int chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public boolean getIsFollower() {
        return isFollower;
    }

    public void setIsFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    public Integer getVirtualCount() {
        return virtualCount;
    }

    public void setVirtualCount(Integer virtualCount) {
        this.virtualCount = virtualCount;
    }

    public boolean isNewPatient() {
        return isNewPatient;
    }

    public void setNewPatient(boolean newPatient) {
        this.isNewPatient = newPatient;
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
}
