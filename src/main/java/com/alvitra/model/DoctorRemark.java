/*
 * Parses a doctor's remark on a patient from the nested "doctor_remark" object: pk, remark text,
 * patient alias, album photo count and tags. The constructor needs both "doctor_remark" and its
 * "tag_list" to be present, since optJSONObject and optJSONArray return null for a missing key and
 * the code then dereferences the result.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorRemark {

    private long pk;
    private String mRemark;
    private String mPatientAlias;
    private String albumPhotosCount;
    private List<Tag> tagList;

    public String getPatientAlias() {
        return mPatientAlias;
    }

    public long getPk() {
        return pk;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public DoctorRemark(JSONObject object) {

        JSONObject doctorRemarkObj = object.optJSONObject("doctor_remark");
        pk = doctorRemarkObj.optLong("pk");
        mRemark = doctorRemarkObj.optString("doctor_remark");
        mPatientAlias = doctorRemarkObj.optString("patient_alias");
        // The album photo count is stored as a string, not parsed to a number.
        albumPhotosCount = doctorRemarkObj.optString("album_photos_count");
        JSONArray tagListObj = doctorRemarkObj.optJSONArray("tag_list");
        List<Tag> list = new ArrayList<Tag>();
        for (int i = 0; i < tagListObj.length(); i++) {
            JSONObject object2 = tagListObj.optJSONObject(i);
            // Each tag is built from its pk, name and hex, with a fixed 0 as the third argument;
            // each element must be a JSON object.
            Tag tag = new Tag(object2.optLong("pk"),object2.optString("name"),0,object2.optString("hex"));
            list.add(tag);
        }
        this.tagList = list;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public String getAlbumPhotosCount() {
        return albumPhotosCount;
    }

    public void setAlbumPhotosCount(String albumPhotosCount) {
        this.albumPhotosCount = albumPhotosCount;
    }
}
