/*
 * Parses a JSON list of named regions. The public constructor reads one array and turns each
 * element into a Region holding its pk and name. Only the outer instance holds the list.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region {

    private long pk;
    private String mName;
    private List<Region> mList;

    /**
     * isUni selects the "objects" array, otherwise "regions". The chosen key must hold an array,
     * because array.length() is called with no null check.
     */
    public Region(JSONObject jsonObject, boolean isUni) {
        JSONArray array = null;
        if (isUni) {
            array = jsonObject.optJSONArray("objects");
        } else {
            array = jsonObject.optJSONArray("regions");
        }
        List<Region> list = new ArrayList<Region>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Region region = new Region(
                    object.optLong("pk"),
                    object.optString("name")
            );
            list.add(region);
        }
        this.mList = list;
    }

    /**
     * Builds one list entry; its list stays null.
     */
    private Region(long pk, String name) {
        this.pk = pk;
        this.mName = name;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return mName;
    }

    public List<Region> getList() {
        return mList;
    }
}
