/*
 * Holds one call request as read from a JSON object, and lets Android pass it between components
 * as a Parcelable. The JSON constructor fills only the patient, status, urgency, symptom and
 * picture fields, so the doctor, fee, duration, timestamp and pk fields keep their Java defaults
 * unless the object came from a Parcel. writeToParcel and the Parcel constructor must read and
 * write the same fields in the same order, because a Parcel carries values by position and not by
 * name.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Call implements Parcelable{
	
	/**
	 * Rebuilds a Call from a Parcel through the protected constructor, so the read order there is
	 * what this creator depends on.
	 */
	public static final Parcelable.Creator<Call> CREATOR = new Parcelable.Creator<Call>() {
		@Override
		public Call createFromParcel(Parcel source) {
			return new Call(source);
		}
		@Override
		public Call[] newArray(int size) {
			return new Call[size];
		}
	};

	private Status mStatus;
	private String mTimeDesc;
	private double mTotalAmount;
	private String mPatientSex;
	private int mPatientAge;
	private int mDuration;
	private String mPatientPicUrl;
	private int mPhoneFeeUnit;
	private long ts;
	private String mDoctorName;
	private String mStatusDesc;
	private String mDepartment;
	private int mPhoneFee;
	private long mDoctorPk;
	private long mPatientPk;
	private String mDoctorPicUrl;
	private long pk;
	private String mSymptom;
	/**
	 * Set from the JSON "isUrgent" flag; optBoolean gives false when the key is missing, which
	 * matches this default.
	 */
	private boolean mIsUrgent = false;
	private String patientName;
	private String patientPhoneNum;
	/**
	 * Starts empty so a JSON object with no "attach_pics" array still yields an empty list and not
	 * null.
	 */
	private ArrayList<String> mAttachedPics = new ArrayList<String>();
	
	public Call(JSONObject json){
		// optString returns an empty string for a missing key, so setStatus gets a non-null value
		// and falls back to NEW.
		this.setStatus(json.optString("status"));
		this.mTimeDesc = json.optString("timedesc");
		this.mIsUrgent = json.optBoolean("isUrgent");
		this.mPatientAge = json.optInt("patient_age");
		this.mPatientSex = json.optString("patient_sex");
		this.mPatientPk = json.optLong("patient_pk");
		this.patientName = json.optString("patient_name");
		this.patientPhoneNum = json.optString("patient_phone");
		// Each array element is expected to be an object whose "url" value is kept; other keys in
		// the element are ignored.
		JSONArray array=json.optJSONArray("attach_pics");
		if (null != array){
			for (int i = 0; i < array.length(); i++) {
				JSONObject pic = array.optJSONObject(i);
				mAttachedPics.add(pic.optString("url"));
			}
		}
		this.mPatientPicUrl = json.optString("patient_pic_url");
		this.mSymptom = json.optString("symptom");
	}
	
	/**
	 * Maps the server's three-letter status code to the enum; any code not listed, including an
	 * empty string, becomes NEW.
	 */
	void setStatus(String status){
		if (status.equals("APV")) {
			this.mStatus = Status.APV;
		} else if (status.equals("VRF")) {
			this.mStatus = Status.VRF;
		} else if (status.equals("PAD")) {
			this.mStatus = Status.PAD;
		} else if (status.equals("CAN")) {
			this.mStatus = Status.CAN;
		} else {
			this.mStatus = Status.NEW;
		}
		
	}
	
	protected Call(Parcel in) {
		int tmpMStatus = in.readInt();
		// The enum travels as its ordinal with -1 for null, so reordering or inserting Status
		// constants would change which status an already-written Parcel decodes to.
		this.mStatus = tmpMStatus == -1 ? null : Status.values()[tmpMStatus];
		this.mTimeDesc = in.readString();
		this.mTotalAmount = in.readDouble();
		this.mPatientSex = in.readString();
		this.mPatientAge = in.readInt();
		this.mDuration = in.readInt();
		this.mPatientPicUrl = in.readString();
		this.mPhoneFeeUnit = in.readInt();
		this.ts = in.readLong();
		this.mDoctorName = in.readString();
		this.mStatusDesc = in.readString();
		this.mDepartment = in.readString();
		this.mPhoneFee = in.readInt();
		this.mDoctorPk = in.readLong();
		this.mPatientPk = in.readLong();
		this.mDoctorPicUrl = in.readString();
		this.pk = in.readLong();
		this.mSymptom = in.readString();
		// The boolean was written as a single byte, 1 for true and 0 for false.
		this.mIsUrgent = in.readByte() != 0;
		this.patientName = in.readString();
		this.patientPhoneNum = in.readString();	
		// Read last because writeToParcel writes the string list last.
		this.mAttachedPics = in.createStringArrayList();
	}

	public Status getStatus() {
		return mStatus;
	}

	public String getTimeDesc() {
		return mTimeDesc;
	}

	public double getTotalAmount() {
		return mTotalAmount;
	}

	public String getPatientSex() {
		return mPatientSex;
	}

	public int getPatientAge() {
		return mPatientAge;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getPatientPicUrl() {
		return mPatientPicUrl;
	}

	public int getPhoneFeeUnit() {
		return mPhoneFeeUnit;
	}

	public long getTs() {
		return ts;
	}

	public String getDoctorName() {
		return mDoctorName;
	}

	public String getStatusDesc() {
		return mStatusDesc;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public int getPhoneFee() {
		return mPhoneFee;
	}

	public long getDoctorPk() {
		return mDoctorPk;
	}

	public long getPatientPk() {
		return mPatientPk;
	}

	public String getDoctorPicUrl() {
		return mDoctorPicUrl;
	}

	public long getPk() {
		return pk;
	}

	public String getSymptom() {
		return mSymptom;
	}

	public boolean isUrgent() {
		return mIsUrgent;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	
	public String getPatientPhoneNum() {
		return patientPhoneNum;
	}

	public void setPatientPhoneNum(String patientPhoneNum) {
		this.patientPhoneNum = patientPhoneNum;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller are seen by this Call.
	 */
	public ArrayList<String> getAttachedPics() {
		return mAttachedPics;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the ordinal and not the name, which ties the parcel format to the declaration
		// order of Status.
		dest.writeInt(this.mStatus == null ? -1 : this.mStatus.ordinal());
		dest.writeString(this.mTimeDesc);
		dest.writeDouble(this.mTotalAmount);
		dest.writeString(this.mPatientSex);
		dest.writeInt(this.mPatientAge);
		dest.writeInt(this.mDuration);
		dest.writeString(this.mPatientPicUrl);
		dest.writeInt(this.mPhoneFeeUnit);
		dest.writeLong(this.ts);
		dest.writeString(this.mDoctorName);
		dest.writeString(this.mStatusDesc);
		dest.writeString(this.mDepartment);
		dest.writeInt(this.mPhoneFee);
		dest.writeLong(this.mDoctorPk);
		dest.writeLong(this.mPatientPk);
		dest.writeString(this.mDoctorPicUrl);
		dest.writeLong(this.pk);
		dest.writeString(this.mSymptom);		
		dest.writeByte(this.mIsUrgent ? (byte) 1: (byte)0);
		dest.writeString(this.patientName);
		dest.writeString(this.patientPhoneNum);
		dest.writeStringList(this.mAttachedPics);
	}
	
	/**
	 * Declaration order matters: each constant's ordinal is what gets written to a Parcel.
	 */
	public enum Status {
		CAN, NEW, PAD, APV, VRF
	}

}
