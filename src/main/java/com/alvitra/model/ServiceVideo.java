/*
 * Holds one consultation record that names a doctor and a patient, with status, amounts, symptom,
 * timestamp and attached photo URLs. It is filled from one JSON object or built empty and set
 * field by field. The fields are package-private, so classes in the same package can read and
 * write them without the accessors.
 */
package com.alvitra.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceVideo {
	/**
	 * Created with the instance, so parsing only appends to it, and it stays non-null unless
	 * setPhotos(null) is called.
	 */
	ArrayList<String> photos = new ArrayList<String>();
	long pk;
	long doctorPk;
	String doctorName;
	String doctorPicUrl;
	String specialty;
	String department;
	int giftAmount;
	String symptom;
	long ts;
	String status;
	String statusDesc;
	int totalAmount;
	long patientPk;
	int patientAge;
	String patientName;
	String patientPicUrl;
	String patientSex;
	String patientPhoneNum;
	
	/**
	 * Leaves numbers at 0, strings null and the photo list empty.
	 */
	public ServiceVideo(){};
	
	/**
	 * Absent keys leave numbers at 0 and strings empty, since only opt getters are used.
	 */
	public ServiceVideo(JSONObject o) {
		this.pk = o.optLong("pk");
		this.doctorPk = o.optLong("doctor_pk");
		this.doctorName = o.optString("doctor_name");
		this.doctorPicUrl = o.optString("doctor_pic_url");
		this.specialty = o.optString("specialty");
		this.department = o.optString("department");
		this.giftAmount = o.optInt("gift_amount");
		this.symptom = o.optString("symptom");
		this.ts = o.optLong("ts");
		this.status = o.optString("status");
		// The description key is "status_desc".
		this.statusDesc = o.optString("status_desc");
		// This key is camelCase ("totalAmount"), unlike the snake_case keys around it.
		this.totalAmount = o.optInt("totalAmount");
		this.patientPk = o.optLong("patient_pk");
		this.patientAge = o.optInt("patient_age");
		this.patientName = o.optString("patient_name");
		this.patientPicUrl = o.optString("patient_pic_url");
		this.patientSex = o.optString("patient_sex");
		// The phone number is read from "patient_phone".
		this.patientPhoneNum = o.optString("patient_phone");
		// Each attachment is an object, and its "url" value is appended in array order; an absent
		// or empty array adds nothing.
		JSONArray pics = o.optJSONArray("attach_pics");
		if (pics != null && pics.length() > 0) {
			for (int i =0;i< pics.length();i++){
				JSONObject jo = pics.optJSONObject(i);
				photos.add(jo.optString("url"));
			}
		}
	}

	public long getPk() {
		return pk;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public long getDoctorPk() {
		return doctorPk;
	}

	public void setDoctorPk(long doctorPk) {
		this.doctorPk = doctorPk;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorPicUrl() {
		return doctorPicUrl;
	}

	public void setDoctorPicUrl(String doctorPicUrl) {
		this.doctorPicUrl = doctorPicUrl;
	}

	public String getSpecialty() {
		return specialty;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public int getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(int giftAmount) {
		this.giftAmount = giftAmount;
	}

	public String getSymptom() {
		return symptom;
	}

	public void setSymptom(String symptom) {
		this.symptom = symptom;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public long getPatientPk() {
		return patientPk;
	}

	public void setPatientPk(long patientPk) {
		this.patientPk = patientPk;
	}

	public int getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(int patientAge) {
		this.patientAge = patientAge;
	}

	public String getPatientPicUrl() {
		return patientPicUrl;
	}

	public void setPatientPicUrl(String patientPicUrl) {
		this.patientPicUrl = patientPicUrl;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it change this object.
	 */
	public ArrayList<String> getPhotos() {
		return photos;
	}

	/**
	 * Replaces the list reference rather than copying its elements.
	 */
	public void setPhotos(ArrayList<String> photos) {
		this.photos = photos;
	}
	
	public String getPatientPhoneNum() {
		return patientPhoneNum;
	}

	public void setPatientPhoneNum(String patientPhoneNum) {
		this.patientPhoneNum = patientPhoneNum;
	}
}
