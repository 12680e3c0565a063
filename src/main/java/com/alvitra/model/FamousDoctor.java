/*
 * Builds doctor entries from org.json input in two shapes. One constructor reads a single object's
 * fields. The other walks an array and fills list with one entry per element, leaving its own
 * fields at their defaults. Missing keys give empty strings and zero numbers through the opt
 * getters.
 */
package com.alvitra.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamousDoctor implements Serializable {

    List<FamousDoctor> list;
    long pk;
    String name;
    String title;
    String hospital;
    String department;
    String picUrl;
    long ts;

    /**
     * A null object leaves every field at its default (null strings, zero numbers), which is what
     * an array slot that is not an object produces.
     */
    public FamousDoctor(JSONObject json) {
        if(json != null) {
            pk = json.optLong("pk");
            name = json.optString("display_name");
            title = json.optString("title_med");
            hospital = json.optString("hospital");
            department = json.optString("department");
            picUrl = json.optString("auth_pic");
            ts = json.optLong("ts");
        }
    }

    /**
     * list stays null, not empty, when the array is null or has no elements, so callers of getList
     * must check for null.
     */
    public FamousDoctor(JSONArray array) {
        if(array != null && array.length() > 0) {
            list = new ArrayList<FamousDoctor>();
            for(int i = 0; i < array.length(); ++i) {
                list.add(new FamousDoctor(array.optJSONObject(i)));
            }
        }
    }

    public long getPk() {
        return pk;
    }
    public String getName() {
        return name;
    }
    public String getTitle() {
        return title;
    }
    public String getHospital() {
        return hospital;
    }
    public String getDepartment() {
        return department;
    }
    public String getPicUrl() {
        return picUrl;
    }
    public List<FamousDoctor> getList() {
        return list;
    }
    public long getTs() {
        return ts;
    }
}
