/*
 * Models a colored, selectable tag, either as a single entry or as a holder whose list is parsed
 * from a JSON payload. The JSON constructor builds that list from the "objects" array. It always
 * places a fixed grey leading entry with pk 0 at position 0 and numbers the parsed tags from 1.
 * Constructors that take no hex look up a color in a resource array by pk, so ResUtil must be able
 * to supply resources when they run. Selection starts false and changes only through setSelected.
 */
package com.alvitra.model;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientTag {

    private long pk;
    private List<PatientTag> mList;
    private String mHex;
    private String mName;
    private int friendshipCount;
    private boolean mSelected;
    private int mPosition;

    public PatientTag(long pk, String hex, String name, int position) {
        this.pk = pk;
        mHex = hex;
        mName = name;
        mPosition = position;
    }

    public PatientTag(long pk, String name, int position) {
        this.pk = pk;
        // The cast applies to pk before the remainder, so pk 13 gives index 5, and a non-negative
        // pk selects one of the first eight array entries.
        mHex = ResUtil.getResources().getStringArray(R.array.color_array)[(int) pk % 8];
        mName = name;
        mPosition = position;
    }

    public PatientTag(long pk, String name, int friendshipCount, int position) {
        this.pk = pk;
        mHex = ResUtil.getResources().getStringArray(R.array.color_array)[(int) pk % 8];
        mName = name;
        this.friendshipCount = friendshipCount;
        mPosition = position;
    }
    
    public PatientTag(){
        
    }
    
    public PatientTag(JSONObject wrap) {

        List<PatientTag> tags = new ArrayList<PatientTag>();
        JSONArray objects = wrap.optJSONArray("objects");
        // This leading entry is added even when "objects" is missing, so the list always holds at
        // least one element.
        tags.add(new PatientTag(0, "#efefef", "全部", 0));
        if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject obj = objects.optJSONObject(i);
                // A missing "count" reads as 0, and positions start at 1 because index 0 is taken
                // by the leading entry.
                tags.add(new PatientTag(obj.optLong("id"),obj.optString("name"),obj.optInt("count"), i + 1));
            }
        }
        mList = tags;
    }

    public long getPk() {
        return pk;
    }
    
    public String getHex() {
        return mHex;
    }

    public String getName() {
        return mName;
    }

    public int getFriendshipCount() {
        return friendshipCount;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public int getPosition() {
        return mPosition;
    }

    public List<PatientTag> getList() {
        return mList;
    }

    public void setmPk(long pk) {
        this.pk = pk;
    }

    public void setList(List<PatientTag> mList) {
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
