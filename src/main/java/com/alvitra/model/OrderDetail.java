/*
 * Parses an order detail response whose fields sit under a nested "order" object. The status code
 * is turned into the OrderStatus enum and the line items into OrderLines. Getters and setters
 * cover every field, so callers can adjust a detail after it is loaded.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class OrderDetail {

    private OrderStatus mStatus;
    private String mStatusDesc;
    private String mDoctorName;
    private String mRecipientName;
    private String mAddress;
    private String mRecipientMobile;
    private double mTotalAmount;
    private long doctorPk;
    private String mPatientName;
    private long patientPk;
    private long pk;
    private String mPrescriptionPicUrl;
    private OrderLines mOrderLines;

    public OrderDetail(JSONObject json) {
        // Every field below is read from this nested object, not from the top-level json.
        JSONObject orderObj = json.optJSONObject("order");
        try {
            // Enum.valueOf needs the exact constant name, so "DLR" maps to DLR. An unknown,
            // lower-case or missing status (an empty string) throws, and the catch falls back to
            // NEW.
            mStatus = Enum.valueOf(OrderStatus.class, orderObj.optString("status"));
        } catch (Exception e) {
            mStatus = OrderStatus.NEW;
        }
        mStatusDesc = orderObj.optString("status_desc");
        mDoctorName = orderObj.optString("doctor_name");
        mRecipientName = orderObj.optString("recipient_name");
        mAddress = orderObj.optString("address");
        mRecipientMobile = orderObj.optString("recipient_mobile");
        // Read as an integer and widened to double without scaling, so 1250 is stored as 1250.0.
        mTotalAmount = orderObj.optInt("total_amount");
        doctorPk = orderObj.optLong("doctor_pk");
        mPatientName = orderObj.optString("patient_name");
        patientPk = orderObj.optLong("patient_pk");
        mPrescriptionPicUrl = orderObj.optString("prescription_pic_url");
        pk = orderObj.optLong("pk");
        // OrderLines turns a missing "orderlines" array into an empty list.
        mOrderLines = new OrderLines(orderObj.optJSONArray("orderlines"));
    }

    public OrderStatus getStatus() {
        return mStatus;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public String getDoctorName() {
        return mDoctorName;
    }

    public String getRecipientName() {
        return mRecipientName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getRecipientMobile() {
        return mRecipientMobile;
    }

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public long getDoctorPk() {
        return doctorPk;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public long getPatientPk() {
        return patientPk;
    }

    public long getPk() {
        return pk;
    }

    public String getPrescriptionPicUrl() {
        return mPrescriptionPicUrl;
    }

    public void setStatus(OrderStatus mStatus) {
        this.mStatus = mStatus;
    }

    public void setStatusDesc(String mStatusDesc) {
        this.mStatusDesc = mStatusDesc;
    }

    public void setDoctorName(String mDoctorName) {
        this.mDoctorName = mDoctorName;
    }

    public void setRecipientName(String mRecipientName) {
        this.mRecipientName = mRecipientName;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public void setRecipientMobile(String mRecipientMobile) {
        this.mRecipientMobile = mRecipientMobile;
    }

    public void setTotalAmount(double mTotalAmount) {
        this.mTotalAmount = mTotalAmount;
    }

    public void setDoctorPk(long doctorPk) {
        this.doctorPk = doctorPk;
    }

    public void setPatientName(String mPatientName) {
        this.mPatientName = mPatientName;
    }

    public void setPatientPk(long patientPk) {
        this.patientPk = patientPk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public void setPrescriptionPicUrl(String mPrescriptionPicUrl) {
        this.mPrescriptionPicUrl = mPrescriptionPicUrl;
    }

    public void setOrderLines(OrderLines mOrderLines) {
        this.mOrderLines = mOrderLines;
    }

    public OrderLines getOrderLines() {
        return mOrderLines;
    }

    /**
     * Constant names must match the status strings exactly, because the constructor looks them up
     * by name. Renaming a constant changes which status falls back to NEW.
     */
    public enum OrderStatus {
        NEW,
        DCL,
        PSB,
        DLR,
        CMP,
        CAN,
        TBU
    }
}
