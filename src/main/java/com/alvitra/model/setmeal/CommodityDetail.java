/*
 * Holds the details of one commodity: its id, name, stock counts, several money amounts, coupon
 * data, timestamps and text fields. It is a Serializable class with no logic beyond getters and
 * setters, whose names keep the fields' underscores, as in getPublish_ts. No field is checked or
 * computed from another, so any relation between the amounts is left to the caller.
 */
package com.alvitra.model.setmeal;

import java.io.Serializable;

public class CommodityDetail implements Serializable {

    private int id;
    private String name;
    private int quantity;
    private int inventory;
    /**
     * Money amounts here are long, except coupon_amount, which is an int.
     */
    private long amount;
    /**
     * Boolean flags start as false and numbers as 0, while strings stay null until they are set.
     */
    private boolean is_enable;
    private boolean sku;
    /**
     * Timestamps are stored as plain longs, and the class does not fix a unit for them.
     */
    private long publish_ts;
    private long original_amount;
    private String pic;
    private String description;
    private long reward_amount;
    private int sequence;
    /**
     * coupon_end_time and coupon_type are separate fields, so changing one leaves the other as it
     * was.
     */
    private long coupon_end_time;
    private String coupon_type;
    private int coupon_amount;
    private String usp;
    private long market_amount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public long getOriginal_amount() {
        return original_amount;
    }

    public void setOriginal_amount(long original_amount) {
        this.original_amount = original_amount;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * The getter keeps the field's name, is_enable, while its setter is named setIs_enable.
     */
    public boolean is_enable() {
        return is_enable;
    }

    public void setIs_enable(boolean is_enable) {
        this.is_enable = is_enable;
    }

    /**
     * Returns the sku flag, which is a boolean here rather than an identifier.
     */
    public boolean isSku() {
        return sku;
    }

    public void setSku(boolean sku) {
        this.sku = sku;
    }

    public long getPublish_ts() {
        return publish_ts;
    }

    public void setPublish_ts(long publish_ts) {
        this.publish_ts = publish_ts;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public long getReward_amount() {
        return reward_amount;
    }

    public void setReward_amount(long reward_amount) {
        this.reward_amount = reward_amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoupon_type() {
        return coupon_type;
    }

    public void setCoupon_type(String coupon_type) {
        this.coupon_type = coupon_type;
    }

    /**
     * The sequence is stored as given; nothing in this class sorts by it or checks it.
     */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getCoupon_end_time() {
        return coupon_end_time;
    }

    public void setCoupon_end_time(long coupon_end_time) {
        this.coupon_end_time = coupon_end_time;
    }

    public int getCoupon_amount() {
        return coupon_amount;
    }

    public void setCoupon_amount(int coupon_amount) {
        this.coupon_amount = coupon_amount;
    }

    public String getUsp() {
        return usp;
    }

    public void setUsp(String usp) {
        this.usp = usp;
    }

    public long getMarket_amount() {
        return market_amount;
    }

    public void setMarket_amount(long market_amount) {
        this.market_amount = market_amount;
    }
}
