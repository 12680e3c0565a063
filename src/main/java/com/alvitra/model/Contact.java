/*
 * Holds a read-only doctor contact card, filled once from a JSON object and exposed only through
 * getters. Missing keys give 0 for the doctor pk and empty strings for the text fields.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Contact {
	private long   mDoctorPk;
	private String mDoctorName;
	private String mTitle;
	private String mDepartment;
	private String mHospital;
	private String mHeaderPicUrl;
	
	public Contact(JSONObject json){
		mDoctorPk = json.optLong("doctor_pk");
		// The display name comes from the real_name key.
		mDoctorName = json.optString("real_name");
		mTitle = json.optString("title");
		mDepartment = json.optString("department");
		mHospital = json.optString("hospital");
		mHeaderPicUrl = json.optString("header_pic_url");
	}
	public String getHospital() {
		return mHospital;
	}
	public String getDepartment() {
		return mDepartment;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getDoctorName() {
		return mDoctorName;
	}
	public long getDoctorPk() {
		return mDoctorPk;
	}
	public String getHeaderPicUrl() {
		return mHeaderPicUrl;
	}
}
