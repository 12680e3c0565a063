/*
 * Holds sign-in data parsed from JSON, with one class in two roles. The JSONObject constructor
 * fills the header fields from "meta" and builds one item per "sign_info" element through the
 * three-argument constructor, which fills only the item fields. Header fields are empty on items,
 * and item fields are empty on the header object.
 */
package com.alvitra.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInfo implements Serializable {

    private String title;
    private int currentSignDay;
    private int points;
    private String hotPicUrl;
    private List<SignInfo> signInfos;

    private String itemPicUrl;
    private int itemPoints;
    private String itemColor;

    /**
     * A missing "meta" leaves title and hotPicUrl null and the counts 0. signInfos is always
     * created, so a missing or empty "sign_info" array yields an empty list, never null.
     */
    public SignInfo(JSONObject jsonObject) {

        JSONObject metaJson = jsonObject.optJSONObject("meta");
        if (metaJson != null) {
            title = metaJson.optString("title");
            currentSignDay = metaJson.optInt("days");
            points = metaJson.optInt("points");
            hotPicUrl = metaJson.optString("hot_pic");
        }

        signInfos = new ArrayList<SignInfo>();
        JSONArray signInfoArray = jsonObject.optJSONArray("sign_info");
        if (signInfoArray != null && signInfoArray.length() != 0) {
            for (int i = 0; i < signInfoArray.length(); ++i) {
                // Each element must be a JSON object; a null element would throw on the opt calls.
                JSONObject o = signInfoArray.optJSONObject(i);
                signInfos.add(new SignInfo(o.optString("img"),
                                           o.optInt("points"),
                                           o.optString("color")));
            }
        }
    }

    /**
     * Items leave signInfos null and the header fields unset.
     */
    public SignInfo(String img, int points, String color) {
        this.itemPicUrl = img;
        this.itemPoints = points;
        this.itemColor = color;
    }

    public String getTitle() {
        return title;
    }

    public int getCurrentSignDay() {
        return currentSignDay;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getHotPicUrl() {
        return hotPicUrl;
    }

    public String getItemPicUrl() {
        return itemPicUrl;
    }

    public int getItemPoints() {
        return itemPoints;
    }

    public String getItemColor() {
        return itemColor;
    }

    public List<SignInfo> getSignInfos() {
        return signInfos;
    }

}
