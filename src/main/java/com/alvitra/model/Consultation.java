/*
 * Holds one consultation record parsed from JSON, with hospital, doctor, time and patient data. It
 * also carries a string type: "item" for parsed records and "title" for copies made by the copy
 * constructor. Missing keys fall back to org.json defaults of 0 or an empty string, while
 * patientPhotos may stay null.
 */
package com.alvitra.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Consultation {
    long pk;
    long ts;
    long startTs;
    long endTs;
    String hospitalName;
    String hospitalAddress;
    String recommendDoctor;
    String operatorDoctor;
    String patientName;
    String patientSex;
    String patientDesease;
    String patientIntro;
    int patientAge;
    /**
     * Set to "item" by the JSON constructor and "title" by the copy constructor. The no-arg
     * constructor leaves it null.
     */
    String type;
    ArrayList<String> patientPhotos;

    public Consultation() {

    }

    /**
     * Builds a "title" copy that carries pk, ts, startTs, endTs, hospitalName and the patient's
     * name, sex, disease and age. Address, both doctors, intro and photos stay null on the copy.
     */
    public Consultation(Consultation consutation, String type) {
        this.type = "title";
        pk = consutation.pk;
        ts = consutation.ts;
        startTs = consutation.startTs;
        endTs = consutation.endTs;
        hospitalName = consutation.hospitalName;
        patientName = consutation.patientName;
        patientSex = consutation.patientSex;
        patientDesease = consutation.patientDesease;
        patientAge = consutation.patientAge;
    }

    public Consultation(JSONObject json) {
        pk = json.optLong("pk");
        ts = json.optLong("ts");
        hospitalName = json.optString("hospital_name");
        hospitalAddress = json.optString("hospital_address");
        recommendDoctor = json.optString("recommend_doctor");
        // Read from the key operation_doctor.
        operatorDoctor = json.optString("operation_doctor");
        startTs = json.optLong("start_ts");
        endTs = json.optLong("end_ts");
        patientName = json.optString("patient_name");
        // Stores a display label, not the raw code. "M" becomes 男, and any other value becomes 女,
        // including a missing key that reads as an empty string.
        patientSex = "M".equals(json.optString("patient_sex")) ? "男" : "女";
        patientDesease = json.optString("patient_disease");
        patientAge = json.optInt("patient_age");
        patientIntro = json.optString("patient_intro");
        this.type = "item";
        // patientPhotos is created only when the array exists and has at least one element.
        // Callers therefore get null, not an empty list, when there are no photos.
        JSONArray array = json.optJSONArray("patient_photo");
        if (array != null && array.length() > 0) {
            patientPhotos = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                patientPhotos.add(array.optString(i));
            }
        }
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getPatientDesease() {
        return patientDesease;
    }

    public void setPatientDesease(String patientDesease) {
        this.patientDesease = patientDesease;
    }

    public int getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(int patientAge) {
        this.patientAge = patientAge;
    }

    public String getHospitalAddress() {
        return hospitalAddress;
    }

    public void setHospitalAddress(String hospitalAddress) {
        this.hospitalAddress = hospitalAddress;
    }

    public String getRecommendDoctor() {
        return recommendDoctor;
    }

    public void setRecommendDoctor(String recommendDoctor) {
        this.recommendDoctor = recommendDoctor;
    }

    public String getOperatorDoctor() {
        return operatorDoctor;
    }

    public void setOperatorDoctor(String operatorDoctor) {
        this.operatorDoctor = operatorDoctor;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPatientIntro() {
        return patientIntro;
    }

    public void setPatientIntro(String patientIntro) {
        this.patientIntro = patientIntro;
    }

    public ArrayList<String> getPatientPhotos() {
        return patientPhotos;
    }

    public void setPatientPhotos(ArrayList<String> patientPhotos) {
        this.patientPhotos = patientPhotos;
    }
}
