/*
 * Holds the charge and gift amounts, gift expiry timestamp and gift transaction status read from
 * one JSON object, with getters and setters over them.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class MessageText {
    private int chargeAmount;
    private String status;
    private long giftExpiredTs;
    private int giftAmount;

    public MessageText(JSONObject json) {
        // Missing numeric keys give 0 and a missing status gives an empty string. Amounts are kept
        // as the integers sent, with no unit conversion.
        chargeAmount = json.optInt("charge_amount");
        giftAmount = json.optInt("gift_amount");
        giftExpiredTs = json.optLong("gift_expired_ts");
        status = json.optString("gift_transaction_status");
    }

    public int getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(int chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getGiftExpiredTs() {
        return giftExpiredTs;
    }

    public void setGiftExpiredTs(long giftExpiredTs) {
        this.giftExpiredTs = giftExpiredTs;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(int giftAmount) {
        this.giftAmount = giftAmount;
    }


}
