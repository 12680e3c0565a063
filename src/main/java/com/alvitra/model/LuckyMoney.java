/*
 * Holds an amount-and-count record parsed from JSON and passes it between Android components as a
 * Parcelable. The JSON constructor converts the integer amounts to decimal units. The parcel pair
 * writes and reads the eight fields in one fixed order, so the decimal values travel as they are.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LuckyMoney implements Parcelable{
    long pk;
    String category;
    String categoryDesc;
    double totalMoney;
    double leftMoney;
    int totalCount;
    int leftCount;
    String picUrl;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getLeftCount() {
        return leftCount;
    }

    public void setLeftCount(int leftCount) {
        this.leftCount = leftCount;
    }

    public LuckyMoney(JSONObject obj){
        this.pk = obj.optLong("pk");
        this.category = obj.optString("category");
        this.categoryDesc = obj.optString("category_desc");
        // Amounts arrive as integers in hundredths and are divided by 100 as doubles, so a
        // total_amount of 1250 gives totalMoney 12.5. Missing keys give 0.0.
        this.totalMoney = obj.optInt("total_amount")/100d;
        this.leftMoney = obj.optInt("left_amount")/100d;
        this.totalCount = obj.optInt("total_count");
        this.leftCount = obj.optInt("left_count");
        this.picUrl = obj.optString("pic_url");
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryDesc() {
        return categoryDesc;
    }

    public void setCategoryDesc(String categoryDesc) {
        this.categoryDesc = categoryDesc;
    }

    public double getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(double totalMoney) {
        this.totalMoney = totalMoney;
    }

    public double getLeftMoney() {
        return leftMoney;
    }

    public void setLeftMoney(double leftMoney) {
        this.leftMoney = leftMoney;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pk);
        dest.writeString(this.category);
        dest.writeString(this.categoryDesc);
        dest.writeDouble(this.totalMoney);
        dest.writeDouble(this.leftMoney);
        dest.writeInt(this.totalCount);
        dest.writeInt(this.leftCount);
        dest.writeString(this.picUrl);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel; it delegates
     * to the protected parcel constructor.
     */
    public static final Creator<LuckyMoney> CREATOR = new Creator<LuckyMoney>() {
        @Override
        public LuckyMoney createFromParcel(Parcel source) {
            return new LuckyMoney(source);
        }

        @Override
        public LuckyMoney[] newArray(int size) {
            return new LuckyMoney[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel wrote them. The amounts come back already in
     * decimal units, so no division happens here.
     */
    protected LuckyMoney(Parcel in) {
        this.pk = in.readLong();
        this.category = in.readString();
        this.categoryDesc = in.readString();
        this.totalMoney = in.readDouble();
        this.leftMoney = in.readDouble();
        this.totalCount = in.readInt();
        this.leftCount = in.readInt();
        this.picUrl = in.readString();
    }
}
