/*
 * Represents an endorsement entry read from JSON. The public constructor takes an array and builds
 * one entry per element through the private constructor; the instance holding that list keeps its
 * own entry fields at defaults. Each entry also carries the list of relationship strings that came
 * with it.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Endorser {

    private long pk;
    private String name;
    private int status;
    private String picUrl;
    private String hospital;
    private String department;
    private String title;

    private List<Endorser> list;
    private List<String> relationShipList;

    /**
     * A null array is turned into an empty one first, so the check below is true only for an empty
     * array, and list is never null.
     */
    public Endorser(JSONArray jsonArray) {
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        List<Endorser> list = new ArrayList<Endorser>();
        if (jsonArray == null || jsonArray.length() == 0) {
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must be a JSON object; optJSONObject returns null otherwise, and
                // the private constructor reads from its argument without a null check.
                JSONObject object = jsonArray.optJSONObject(i);
                Endorser endorser = new Endorser(object);
                list.add(endorser);
            }
        }
        this.list = list;
    }

    private Endorser(JSONObject object) {
        this.pk = object.optLong("pk");
        this.name = object.optString("name");
        this.picUrl = object.optString("header_pic_url");
        this.hospital = object.optString("hospital");
        this.department = object.optString("department");
        this.title = object.optString("title_med");
        this.status = object.optInt("endorse_status");

        // A missing "relationships" array leaves an empty list, so getRelationShipList never
        // returns null for a parsed entry.
        JSONArray relationshipArray = object.optJSONArray("relationships");
        List<String> relationshipList = new ArrayList<String>();
        if (relationshipArray != null) {
            for (int i = 0; i < relationshipArray.length(); i++) {
                relationshipList.add(relationshipArray.optString(i));
            }
        }
        this.relationShipList = relationshipList;
    }


    /**
     * Changes only this entry's status; nothing here sends it anywhere.
     */
    public void setStatus(int status){
        this.status = status;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getHospital() {
        return hospital;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public String getDepartment() {
        return department;
    }

    public List<Endorser> getList() {
        return list;
    }

    public List<String> getRelationShipList() {
        return relationShipList;
    }
}
