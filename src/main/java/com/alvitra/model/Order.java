/*
 * Holds one order summary parsed from JSON: id, status code and text, patient name, picture URL
 * and its order lines. getOrderLines() is not null after construction, because OrderLines accepts
 * a missing "orderlines" array as empty.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Order {

    private long mOrderPk;
    private String mStatus;
    private String mStatusDesc;
    private OrderLines mOrderLines;
    private String patientRealName;
    private String orderPicUrl;

    public Order(JSONObject json) {
        mOrderPk = json.optLong("order_pk");
        mStatus = json.optString("status");
        mStatusDesc = json.optString("status_desc");
        mOrderLines = new OrderLines(json.optJSONArray("orderlines"));
        patientRealName = json.optString("patient_name");
        orderPicUrl = json.optString("order_pic_url");
    }

    public long getOrderPk() {
        return mOrderPk;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public OrderLines getOrderLines() {
        return mOrderLines;
    }

    public String getPatientRealName() {
        return patientRealName;
    }

    public String getOrderPicUrl() {
        return orderPicUrl;
    }
}
