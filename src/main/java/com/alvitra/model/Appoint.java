/*
 * Holds one appointment in a list, read from a JSON object: the date split into year, month and
 * day, time slot and weekday text, status and its text, the doctor's message, the appointment key
 * and patient name. It is filled once in the constructor and read only through getters.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Appoint {
	private int mYear;
	private int mMonth;
	private int mDay;
	private String mTimesLotDesc;
	private String mWeekdayDesc; 
	private String mStatusDesc;
	private String mDoctorMessage;
	private String mStatus;
    private long pk;
    private String patientRealName;
	
	public Appoint(JSONObject aJsonObj) {
		JSONObject dateJo = aJsonObj.optJSONObject("appointment_date");
		// The date object is optional: without it year, month and day stay 0, while missing string
		// keys become "".
		if (dateJo != null) {
			mYear = dateJo.optInt("year");
			mMonth = dateJo.optInt("month");
			mDay = dateJo.optInt("day");
		}
		mTimesLotDesc = aJsonObj.optString("timeslot_desc");
		mWeekdayDesc = aJsonObj.optString("weekday_desc");
		mStatusDesc = aJsonObj.optString("status_desc");
		mDoctorMessage = aJsonObj.optString("doctor_message");
		mStatus = aJsonObj.optString("status");
		// The key comes from "appointment_pk", whereas AppointDetail reads its key from "pk".
		pk = aJsonObj.optLong("appointment_pk");
		patientRealName = aJsonObj.optString("patient_name");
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
	
	public String getWeekdayDesc() {
		return mWeekdayDesc;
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

	public String getPatientRealName() {
		return patientRealName;
	}
}
