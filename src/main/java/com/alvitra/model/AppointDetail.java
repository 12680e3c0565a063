/*
 * Holds the full details of one appointment, read from the "appointment_detail" object inside a
 * server response. Besides the list fields it adds category text, patient id and alias, an
 * available count, a flag and a work timestamp; only the flag and the work timestamp can be
 * changed after construction.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class AppointDetail {
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mTimesLotDesc;
	private String mCategoryDesc;
	private String mWeekdayDesc; 
	private String mPatientName;
	private long mPatientId;
	private String mStatusDesc;
	private String mDoctorMessage;
	private String mStatus;
	private long pk;
	private int mAvailNum;
	private String mPatientAlias;

	/**
	 * These two fields have package access, so classes in this package can read them without the
	 * getters.
	 */
	boolean isUfhAppointment;
	long workTs;
	
	
	public AppointDetail(JSONObject aJsonObj) {
		JSONObject jo = aJsonObj.optJSONObject("appointment_detail");
		// No null checks here: the response must contain "appointment_detail" and inside it
		// "appointment_date", or the constructor throws a NullPointerException.
		JSONObject dateJo = jo.optJSONObject("appointment_date");
		mYear = dateJo.optInt("year");
		mMonth = dateJo.optInt("month");
		mDay = dateJo.optInt("day");
		mTimesLotDesc = jo.optString("timeslot_desc");
		mCategoryDesc = jo.optString("category_desc");
		mWeekdayDesc = jo.optString("weekday_desc");
		mPatientName = jo.optString("patient_name");
		mPatientId = jo.optLong("patient_pk");
		mStatusDesc = jo.optString("status_desc");
		mDoctorMessage = jo.optString("doctor_message");
		mStatus = jo.optString("status");
		pk = jo.optLong("pk");
		// optInt gives 0 when "avail_num" is missing or not a number.
		mAvailNum = jo.optInt("avail_num");	
		mPatientAlias = jo.optString("patient_alias");
		this.isUfhAppointment = jo.optBoolean("is_ufh_appointment");
		// Missing flag and timestamp become false and 0.
		this.workTs = jo.optLong("work_ts");
	}
	
	public int getYear() {
		return mYear;
	}
	
	public int getMonth() {
		return mMonth;
	}
	
	public int getDay() {
		return mDay;
	}
	
	public String getTimesLotDesc() {
		return mTimesLotDesc;
	}
	
	public String getCategoryDesc() {
		return mCategoryDesc;
	}
	
	public String getWeekdayDesc() {
		return mWeekdayDesc;
	}
	
	public String getPatientName() {
		return mPatientName;
	}
	
	public long getPatientId() {
		return mPatientId;
	}
	
	public String getStatusDesc() {
		return mStatusDesc;
	}
	
	public String getDoctorMessage() {
		return mDoctorMessage;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public long getPk() {
		return pk;
	}

	public int getAvailNum() {
		return mAvailNum;
	}
	
	public String getPatientAlias() {
		return mPatientAlias;
	}

	public long getWorkTs() {
		return workTs;
	}

	public void setWorkTs(long workTs) {
		this.workTs = workTs;
	}

	public boolean isUfhAppointment() {
		return isUfhAppointment;
	}

	public void setUfhAppointment(boolean ufhAppointment) {
		isUfhAppointment = ufhAppointment;
	}
}
