/*
 * Models a points-mall item parsed from JSON and passed between components as a Parcelable. The
 * array constructor acts as a container: it keeps only elements whose "category" is exactly "NOR"
 * or "LOT" and builds an item from each. The Parcel constructor reads fields in the order
 * writeToParcel writes them. Neither ts nor the container list is in the parcel, so a copy
 * restored from a Parcel has ts 0 and a null list.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsMallItem implements Parcelable {

    /**
     * Constant names are matched against the JSON "category" value by exact, case-sensitive string
     * comparison.
     */
    public enum Category {
        NOR, LOT
    }

    private long pk;
    private String name;
    private String category;
    private String desc;
    private String picUrl;
    private String thumbPicUrl;
    private int points;
    private int stock;
    private boolean isOnline;
    private long ts;

    private List<PointsMallItem> pointsMallItems;

    public PointsMallItem(JSONArray jsonArray) {
        pointsMallItems = new ArrayList<PointsMallItem>();
        // A null or empty array yields an empty, non-null list.
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.optJSONObject(i);
                // An element with category "nor" or any other value is skipped, so the list can be
                // shorter than the input array.
                if (PointsMallItem.Category.NOR.name().equals(o.optString("category"))
                        || PointsMallItem.Category.LOT.name().equals(o.optString("category"))) {
                    pointsMallItems.add(new PointsMallItem(o));
                }
            }
        }
    }

    /**
     * Missing keys read as 0, false or "" by type. The "img" key fills the full picture, and
     * "thumb_img" fills the thumbnail.
     */
    public PointsMallItem(JSONObject jsonObject) {
        pk = jsonObject.optLong("pk");
        name = jsonObject.optString("name");
        desc = jsonObject.optString("desc");
        category = jsonObject.optString("category");
        thumbPicUrl = jsonObject.optString("thumb_img");
        picUrl = jsonObject.optString("img");
        points = jsonObject.optInt("point");
        stock = jsonObject.optInt("stock");
        isOnline = jsonObject.optBoolean("is_online");
        ts = jsonObject.optLong("ts");
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getCategory() {
        return category;
    }

    public String getThumbPicUrl() {
        return thumbPicUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getPoints() {
        return points;
    }

    public int getStock() {
        return stock;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public long getTs() {
        return ts;
    }

    public List<PointsMallItem> getPointsMallItems() {
        return pointsMallItems;
    }

    public static final Parcelable.Creator<PointsMallItem> CREATOR = new Parcelable.Creator<PointsMallItem>() {
        @Override
        public PointsMallItem createFromParcel(Parcel source) {
            return new PointsMallItem(source);
        }

        @Override
        public PointsMallItem[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new PointsMallItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Field order must match PointsMallItem(Parcel)
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pk);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(category);
        dest.writeString(picUrl);
        dest.writeString(thumbPicUrl);
        dest.writeInt(points);
        dest.writeInt(stock);
        // The flag is written as a single byte, 1 for true, and read back by comparing it with 1.
        dest.writeByte(isOnline ? (byte) 1 : (byte) 0);
    }

    public PointsMallItem(Parcel source) {
        pk = source.readLong();
        name = source.readString();
        desc = source.readString();
        category = source.readString();
        picUrl = source.readString();
        thumbPicUrl = source.readString();
        points = source.readInt();
        stock = source.readInt();
        isOnline = source.readByte() == 1 ? true : false;

    }

}
