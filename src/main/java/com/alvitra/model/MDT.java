/*
 * Models the rows of MDT lists: either a section header (type "TITLE", only title set) or a
 * consultation entry (type "ITEM") parsed from JSON. Header rows leave every other field null,
 * patientAge 0 and wantedList empty, while entries leave title null, so code that uses these rows
 * should check getType first.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An online multi-doctor consultation (MDT). The String constructor makes a "TITLE" row for the
 * lists; parsed entries have type "ITEM".
 */
public class MDT {

    String type;
    String title;
    String url;
    String headerPicUrl;
    String doctorName;
    String hospitalName;
    String departmentName;
    String statusDesc;
    String patientName;
    int patientAge;
    String patientSexStr;
    String deseaseIntro;
    boolean isApply;
    /**
     * Never null, so callers can iterate over it without a null check, even for header rows.
     */
    List<String> wantedList = new ArrayList<String>();

    public MDT(String title) {
        this.type = "TITLE";
        this.title = title;
    }

    public MDT(JSONObject json) {
        type = "ITEM";
        url = json.optString("url");
        headerPicUrl = json.optString("header_pic_url");
        doctorName = json.optString("doctor_name");
        hospitalName = json.optString("hospital_name");
        departmentName = json.optString("department_name");
        statusDesc = json.optString("status_desc");
        patientName = json.optString("patient_name");
        // A missing patient_age becomes 0.
        patientAge = json.optInt("patient_age");
        // Anything other than "M" is shown as 女, as for consultations.
        patientSexStr = "M".equals(json.optString("patient_sex")) ? "男" : "女";
        // The field and getter are named deseaseIntro, but the key read here is disease_intro.
        deseaseIntro = json.optString("disease_intro");
        isApply = json.optBoolean("is_apply");
        // A missing wanted_list, or one that is not an array, leaves the list empty; entries keep
        // server order.
        JSONArray array = json.optJSONArray("wanted_list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                wantedList.add(array.optString(i));
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getHeaderPicUrl() {
        return headerPicUrl;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getPatientName() {
        return patientName;
    }

    public int getPatientAge() {
        return patientAge;
    }

    public String getPatientSexStr() {
        return patientSexStr;
    }

    public String getDeseaseIntro() {
        return deseaseIntro;
    }

    public boolean isApply() {
        return isApply;
    }

    public List<String> getWantedList() {
        return wantedList;
    }
}
