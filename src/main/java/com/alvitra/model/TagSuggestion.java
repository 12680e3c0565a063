/*
 * Turns the "objects" array of a JSON reply into a list of tag name strings; a missing array
 * leaves the list empty, never null.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggested tag names (doctors/%d/tags/suggestions/), read from "objects" as plain strings.
 */
public class TagSuggestion {

    List<String> list = new ArrayList<String>();

    public TagSuggestion(JSONObject json) {
        JSONArray array = json.optJSONArray("objects");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns each element into text, so a number element becomes its string
                // form.
                list.add(array.optString(i));
            }
        }
    }

    public List<String> getList() {
        return list;
    }
}
