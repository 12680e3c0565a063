/*
 * Reads one exchange record from JSON. The fields keep the server key names, and the getters give
 * them camel-case names, with getPicUrl reading the "pic" key. Serializable works because every
 * field is a primitive or a String.
 */
package com.alvitra.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One row of the exchange record list (exchange/record/%d/); the detail screen fetches the rest
 * by order_num.
 */
public class ExchangeCommodityRecord implements Serializable {

    long order_num;
    String status_desc;
    String name;
    String pic;
    int original_amount;
    int exchange_amount;
    long create_time;

    public ExchangeCommodityRecord(JSONObject json) {
        order_num = json.optLong("order_num");
        status_desc = json.optString("status_desc");
        name = json.optString("name");
        pic = json.optString("pic");
        // Missing amount or create_time keys give 0.
        original_amount = json.optInt("original_amount");
        exchange_amount = json.optInt("exchange_amount");
        create_time = json.optLong("create_time");
    }

    public long getOrder_num() {
        return order_num;
    }

    public String getStatus_desc() {
        return status_desc;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return pic;
    }

    public int getOriginalAmount() {
        return original_amount;
    }

    public int getExchangeAmount() {
        return exchange_amount;
    }

    public long getCreateTime() {
        return create_time;
    }
}
