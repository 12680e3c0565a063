/*
 * Holds three message-service settings, built directly or from JSON. Absent keys become false or 0
 * through the opt getters.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class ServiceMessage {
    private boolean enable;
    private int giftAmount;
    private boolean enableFreeMessageCount;

    public ServiceMessage(boolean enable, int giftAmount, boolean enableFreeMessageCount){
        this.enable = enable;
        this.giftAmount = giftAmount;
        this.enableFreeMessageCount = enableFreeMessageCount;
    }

    public ServiceMessage(JSONObject jObject){
        this.enable = jObject.optBoolean("enable");
        this.giftAmount = jObject.optInt("gift_amount");
        this.enableFreeMessageCount = jObject.optBoolean("enable_free_message_count");
    }

    public boolean isEnable() {
        return enable;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public boolean isEnableFreeMessageCount() {
        return enableFreeMessageCount;
    }
}
