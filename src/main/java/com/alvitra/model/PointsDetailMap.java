/*
 * Groups the Points built from one JSON element's "detail" array under a general category string.
 * The list is never null and is empty when "detail" is absent.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsDetailMap {


    private String generalCategory;
    private List<Points> list;

    public PointsDetailMap(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("detail");
        list = new ArrayList<Points>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(new Points(array.optJSONObject(i)));
            }
            // Read only when "detail" exists, so without it the category stays null.
            generalCategory = jsonObject.optString("general_category");
        }
    }

    public String getGeneralCategory() {
        return generalCategory;
    }

    public List<Points> getList() {
        return list;
    }
    
}
