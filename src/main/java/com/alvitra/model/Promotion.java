/*
 * Parses promotion data in one of two shapes from a single constructor. With no "objects" array it
 * holds one detail (title, text and content picture). Otherwise it holds a list of entries, each
 * carrying a type, name, picture URL, click type and link URL. Instances are Parcelables whose
 * writeToParcel order matches the CREATOR's read order, with the list last. Only clickType and
 * linkUrl can change after construction.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promotion implements Parcelable {

    // Parcelable接口
    public static final Parcelable.Creator<Promotion> CREATOR = new Creator<Promotion>() {

        @Override
        public Promotion[] newArray(int size) {
            return null;
        }

        @Override
        public Promotion createFromParcel(Parcel source) {
            // Every field is read back, so both the detail shape and the list shape survive a
            // round trip.
            Promotion promotions = new Promotion();
            promotions.type = source.readString();
            promotions.name = source.readString();
            promotions.picUrl = source.readString();
            promotions.clickType = source.readString();
            promotions.linkUrl = source.readString();
            promotions.title = source.readString();
            promotions.detail = source.readString();
            promotions.contentPicUrl = source.readString();
            // Reads with the Services class loader; elements must be loadable by it.
            promotions.promotionList = source.readArrayList(Services.class.getClassLoader());
            return promotions;
        }
    };

    private String type;
    private String name;
    private String picUrl;
    private String clickType;
    private String linkUrl;
    private String title;
    private String detail;
    private String contentPicUrl;
    private List<Promotion> promotionList;

    public Promotion() {

    }

    /**
     * Whether "objects" is present selects the shape. In the detail branch promotionList stays
     * null, and in the list branch this object's own title, detail and content picture stay null.
     */
    public Promotion(JSONObject wrap) {
        JSONArray object = wrap.optJSONArray("objects");
        if (object == null) {
            this.title = wrap.optString("title");
            this.detail = wrap.optString("text");
            this.contentPicUrl = wrap.optString("content_pic_url");
        } else {
            List<Promotion> list = new ArrayList<Promotion>();
            for (int i = 0; i < object.length(); i++) {
                JSONObject obj = object.optJSONObject(i);
                // Keys map "pic_url" to the picture URL and "url" to the link, and absent keys
                // become empty strings.
                list.add(new Promotion(obj.optString("type"), obj.optString("name"),
                        obj.optString("pic_url"), obj.optString("click_type"), obj.optString("url")));
            }
            this.promotionList = list;
        }
    }

    /**
     * Leaves the title, detail, content picture and list null.
     */
    public Promotion(String type, String name, String picUrl, String clickType, String linkUrl) {
        this.type = type;
        this.name = name;
        this.picUrl = picUrl;
        this.clickType = clickType;
        this.linkUrl = linkUrl;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getContentPicUrl() {
        return contentPicUrl;
    }

    public List<Promotion> getPromotionList() {
        return promotionList;
    }

    public String getClickType() {
        return clickType;
    }

    public void setClickType(String clickType) {
        this.clickType = clickType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them, followed by the list.
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeString(clickType);
        dest.writeString(linkUrl);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(contentPicUrl);
        // Written last because createFromParcel reads the list after all eight strings. Elements
        // must be types Parcel.writeList can write, as Promotion itself is.
        dest.writeList(promotionList);
    }

}
