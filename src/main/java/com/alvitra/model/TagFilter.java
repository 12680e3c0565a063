/*
 * Models a tag as a single item (id, colour hex, name, friendship count, position, selected flag)
 * or as a holder whose mList carries tags parsed from JSON. The JSON constructors build item
 * instances through the other constructors and leave the holder's own fields at their defaults.
 * Colour comes from the JSON "hex" value, or, for constructors without a hex argument, from the
 * colour resource array indexed by id.
 */
package com.alvitra.model;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagFilter {
    private int mPk;
    private String mHex;
    private String mName;
    private int friendshipCount;
    private boolean mSelected;
    private int mPosition;
    /**
     * Filled only by the two JSON constructors or setList; stays null on instances built as single
     * tags.
     */
    private List<TagFilter> mList;

    public TagFilter(int pk, String hex, String name, int position) {
        mPk = pk;
        mHex = hex;
        mName = name;
        mPosition = position;
    }

    public TagFilter(int id, String name, int position) {
        mPk = id;
        // Picks the colour by id modulo 10, so id 23 takes entry 3 of color_array, and ids 3, 13
        // and 23 share a colour.
        mHex = ResUtil.getResources().getStringArray(R.array.color_array)[mPk % 10];
        mName = name;
        mPosition = position;
    }

    public TagFilter(int id, String name, int count, int position) {
        mPk = id;
        mHex = ResUtil.getResources().getStringArray(R.array.color_array)[mPk % 10];
        mName = name;
        friendshipCount = count;
        mPosition = position;
    }

    public TagFilter() {
    }

    /**
     * Reads "objects" and puts a fixed first tag (id 0, hex #efefef, position 0) ahead of them, so
     * parsed tags get positions from 1 upward; without "objects" the list holds only that first
     * tag.
     */
    public TagFilter(JSONObject jsonObject) {
        List<TagFilter> tags = new ArrayList<TagFilter>();
        JSONArray jArray = jsonObject.optJSONArray("objects");
        tags.add(new TagFilter(0, "#efefef","全部", 0));
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject tempObj = jArray.optJSONObject(i);
                // Missing "id" or "count" keys read as 0 through optInt, so such a tag gets colour
                // entry 0 and a zero count.
                tags.add(new TagFilter(tempObj.optInt("id"),
                        tempObj.optString("name"), tempObj.optInt("count"), i+1));
            }
        }
        mList = tags;
    }

    /**
     * Parses "tag_list" with colors taken from each object's "hex"; the encoding argument is never
     * read, and a missing "tag_list" yields an empty list.
     */
    public TagFilter(JSONObject jsonObject, String encoding) {
        List<TagFilter> tags = new ArrayList<TagFilter>();
        JSONArray array = jsonObject.optJSONArray("tag_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject tempObj = array.optJSONObject(i);
            tags.add(new TagFilter(tempObj.optInt("pk"), tempObj
                    .optString("hex"), tempObj.optString("name"), i));
        }
        mList = tags;
    }

    public int getPk() {
        return mPk;
    }

    public String getHex() {
        return mHex;
    }

    public String getName() {
        return mName;
    }

    public int getFriendshipCount() { return friendshipCount; }

    public boolean isSelected() {
        return mSelected;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setmPk(int mPk) {
        this.mPk = mPk;
    }

    public List<TagFilter> getList() {
        return mList;
    }

    public void setList(List<TagFilter> mList) {
        this.mList = mList;
    }

    public void setHex(String mHex) {
        this.mHex = mHex;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

}
