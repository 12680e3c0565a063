/*
 * Parses the patients under a tag from the "objects" array of a JSON response, with one class as
 * both list holder and entry. The JSONObject constructor builds each entry from "pk",
 * "patient_name" and "header_pic". patientAlias is never read from JSON and is set only through
 * its setter.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagDetail {

    private long pk;
    private String patientName;
    private String patientPic;
    private String patientAlias;
    private List<TagDetail> list;

    /**
     * A missing "objects" array gives an empty list; each element must be a JSON object, or the
     * opt calls throw.
     */
    public TagDetail(JSONObject jsonObject) {

        JSONArray array = jsonObject.optJSONArray("objects");
        if (array == null) {
            array = new JSONArray();
        }
        List<TagDetail> tagDetails = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            JSONObject json = array.optJSONObject(i);
            tagDetails.add(new TagDetail(json.optLong("pk"),
                                         json.optString("patient_name"),
                                         json.optString("header_pic")));
        }
        list = tagDetails;
    }

    /**
     * Entries leave list null; only the JSONObject constructor fills it.
     */
    public TagDetail(long pk, String patientName, String patientPic) {
        this.pk = pk;
        this.patientName = patientName;
        this.patientPic = patientPic;
    }

    public TagDetail() {
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientPic() {
        return patientPic;
    }

    public void setPatientPic(String patientPic) {
        this.patientPic = patientPic;
    }

    public List<TagDetail> getList() {
        return list;
    }

    public void setList(List<TagDetail> list) {
        this.list = list;
    }

    public String getPatientAlias() {
        return patientAlias;
    }

    public void setPatientAlias(String patientAlias) {
        this.patientAlias = patientAlias;
    }
}
