/*
 * Holds one points entry (a category code, its description, a count and a point amount) read from
 * JSON, where absent keys give "" or 0.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Points {

    private String category;
    private String categoryDesc;
    private int count;
    private int points;

    public Points(JSONObject jsonObject) {
        category = jsonObject.optString("category");
        categoryDesc = jsonObject.optString("category_desc");
        count = jsonObject.optInt("count");
        // The point value comes from the "amount" key, not from "points".
        points = jsonObject.optInt("amount");
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryDesc() {
        return categoryDesc;
    }

    public int getCount() {
        return count;
    }

    public int getPoints() {
        return points;
    }
    
}
