/*
 * Describes a redeemable item that is parsed from JSON and passed between Android components as a
 * Parcelable. The JSON constructor fills the fields through the setters. writeToParcel and the
 * Parcel constructor must read and write the same fields, in the same order and with the same
 * types, because a Parcel is read back by position. The boolean travels as a byte.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 兑换商品
 */
public class ExchangeCommodity implements Parcelable{

    long pk;
    String type;
    String name;
    int inventory;
    /**
     * Both amounts are kept as plain ints, exactly as received.
     */
    int original_amount;
    int exchange_amount;
    boolean is_enable;
    long publish_ts;
    String pic;


    public ExchangeCommodity() {
    }

    public ExchangeCommodity(JSONObject o) {
        setPk(o.optLong("pk"));
        setType(o.optString("type"));
        setName(o.optString("name"));
        setInventory(o.optInt("inventory"));
        setOriginalAmount(o.optInt("original_amount"));
        setExchangeAmount(o.optInt("exchange_amount"));
        setEnable(o.optBoolean("is_enable"));
        setPublishTs(o.optLong("publish_ts"));
        setPicUrl(o.optString("pic"));
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getOriginalAmount() {
        return original_amount;
    }

    public void setOriginalAmount(int originalAmount) {
        this.original_amount = originalAmount;
    }

    public int getExchangeAmount() {
        return exchange_amount;
    }

    public void setExchangeAmount(int exchangeAmount) {
        this.exchange_amount = exchangeAmount;
    }

    public boolean isEnable() {
        return is_enable;
    }

    public void setEnable(boolean enable) {
        is_enable = enable;
    }

    public long getPublishTs() {
        return publish_ts;
    }

    public void setPublishTs(long publishTs) {
        this.publish_ts = publishTs;
    }

    public String getPicUrl() {
        return pic;
    }

    public void setPicUrl(String picUrl) {
        this.pic = picUrl;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pk);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeInt(this.inventory);
        dest.writeInt(this.original_amount);
        dest.writeInt(this.exchange_amount);
        // Parcel has no boolean writer here, so true is written as 1 and false as 0; reading back
        // treats any nonzero byte as true.
        dest.writeByte(is_enable ? (byte) 1 : (byte)0);
        dest.writeLong(publish_ts);
        dest.writeString(pic);
    }

    /**
     * Android finds this by its exact name, CREATOR, to rebuild instances, so it must stay public
     * static final.
     */
    public static final Parcelable.Creator<ExchangeCommodity> CREATOR = new Parcelable.Creator<ExchangeCommodity>() {
        @Override
        public ExchangeCommodity createFromParcel(Parcel source) {
            return new ExchangeCommodity(source);
        }

        @Override
        public ExchangeCommodity[] newArray(int size) {
            // Returns an array of the given size that is filled with nulls.
            return new ExchangeCommodity[size];
        }
    };


    /**
     * Reads the fields back in the same order that writeToParcel wrote them.
     */
    protected ExchangeCommodity(Parcel in) {
        this.pk = in.readLong();
        this.type = in.readString();
        this.name = in.readString();
        this.inventory = in.readInt();
        this.original_amount = in.readInt();
        this.exchange_amount = in.readInt();
        this.is_enable = in.readByte() != 0;
        this.publish_ts = in.readLong();
        this.pic = in.readString();
    }
}
