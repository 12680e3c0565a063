/*
 * Holds one past question record read from a JSON object, and lets it travel between Android
 * components as a Parcelable. The JSON constructor fills every field with optX calls, so a missing
 * key becomes 0 or an empty string instead of throwing. writeToParcel and the protected Parcel
 * constructor must handle the fields in exactly the same order, because a Parcel carries no field
 * names. The static sort reorders a list in place by pk, largest first; getMax scans a list for
 * its largest pk.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONObject;

public class HistoryQuestion implements Parcelable {

	private long pk;
	private long patientPk;
	private String callName;
	private String sex;
	private int age;
	private String patientRealName;
	private String patientSex;
	private String patientAge;
	private int month;
	private String picUrl;
	private String desc;
	private String doctorName;
	private long ts;

	public HistoryQuestion() {
	}

	/**
	 * patientAge is read as a string while age and month are ints, so the same kind of value is
	 * typed differently for the patient and for the caller.
	 */
	public HistoryQuestion(JSONObject obj) {
		pk = obj.optLong("pk");
		patientPk = obj.optLong("patient_pk");
		patientRealName = obj.optString("patient_real_name");
		patientSex = obj.optString("patient_sex");
		patientAge = obj.optString("patient_age");
		callName = obj.optString("call_name");
		sex = obj.optString("sex");
		age = obj.optInt("age");
		month = obj.optInt("month");
		picUrl = obj.optString("header_pic");
		desc = obj.optString("description");
		doctorName = obj.optString("doctor_name");
		ts = obj.optLong("ts");
	}

	/**
	 * 按pk倒序排列（最新的一次问答排在最上面），空列表返回null
	 */
	public static List<HistoryQuestion> sort(List<HistoryQuestion> newHistoryQuestionList) {

		// Selection sort in place: each pass i finds the largest pk from i onward and swaps it
		// into slot i. The same list object is mutated and returned, and a null or empty list
		// returns null. For example, pks [3,7,5] become [7,3,5] after pass 0 and [7,5,3] after
		// pass 1.
		if (null != newHistoryQuestionList && 0 != newHistoryQuestionList.size()) {

			if (1 != newHistoryQuestionList.size()) {
				for (int i = 0; i < newHistoryQuestionList.size() - 1; i++) {
					HistoryQuestion maxHistoryQuestion = newHistoryQuestionList.get(i);
					int maxI = i;
					for (int j = i + 1; j < newHistoryQuestionList.size(); j++) {
						if (maxHistoryQuestion.getPk() < newHistoryQuestionList.get(j).getPk()) {
							maxHistoryQuestion = newHistoryQuestionList.get(j);
							maxI = j;
						}
					}
					// The swap is done with remove/add pairs, which also works when maxI equals i.
					// For example, with [3,7,5], i=0 and maxI=1, the list goes [3,5], then
					// [3,3,5], then [3,5], then [7,3,5].
					newHistoryQuestionList.remove(maxI);
					newHistoryQuestionList.add(maxI, newHistoryQuestionList.get(i));
					newHistoryQuestionList.remove(i);
					newHistoryQuestionList.add(i, maxHistoryQuestion);
				}
			}
		} else {
			newHistoryQuestionList = null;
		}
		return newHistoryQuestionList;
	}

	/**
	 * 取该列表中pk最大的一次问答
	 */
	private static HistoryQuestion getMax(List<HistoryQuestion> list) {
		// Returns null for a null or empty list. The comparison is strict, so when pks tie, the
		// earliest of them is kept.
		HistoryQuestion maxHistoryQuestion = null;
		if (null != list && 0 != list.size()) {
			if (1 == list.size()) {
				maxHistoryQuestion = list.get(0);
			} else {
				maxHistoryQuestion = list.get(0);
				for (int i = 1; i < list.size(); i++) {
					HistoryQuestion temporaryHistoryQuestion = list.get(i);

					if (maxHistoryQuestion.getPk() < temporaryHistoryQuestion.getPk()) {
						maxHistoryQuestion = temporaryHistoryQuestion;
					}
				}
			}
		}
		return maxHistoryQuestion;
	}

	public long getPk() {
		return pk;
	}

	public long getPatientPk() {
		return patientPk;
	}

	public String getCallName() {
		return callName;
	}

	public String getPatientRealName() {
		return patientRealName;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public String getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getDesc() {
		return desc;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public long getTs() {
		return ts;
	}

	public int getMonth() {
		return month;
	}

	@Override
	public int describeContents() {
		// Returns 0 because none of the written fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in this order, and patientRealName, patientSex and patientAge are
		// last. The Parcel constructor below reads them back in the same sequence.
		dest.writeLong(pk);
		dest.writeLong(patientPk);
		dest.writeString(callName);
		dest.writeString(sex);
		dest.writeInt(age);
		dest.writeInt(month);
		dest.writeString(picUrl);
		dest.writeString(desc);
		dest.writeString(doctorName);
		dest.writeLong(ts);
		dest.writeString(patientRealName);
		dest.writeString(patientSex);
		dest.writeString(patientAge);
	}
	
	/**
	 * Reads fields in the exact order writeToParcel wrote them. Adding or reordering a field in
	 * one place without the other shifts every later value.
	 */
	protected HistoryQuestion(Parcel in) {
		pk = in.readLong();
		patientPk = in.readLong();
		callName = in.readString();
		sex = in.readString();
		age = in.readInt();
		month = in.readInt();
		picUrl = in.readString();
		desc = in.readString();
		doctorName = in.readString();
		ts = in.readLong();
		patientRealName = in.readString();
		patientSex = in.readString();
		patientAge = in.readString();
	}

	/**
	 * The Parcelable framework looks up this static CREATOR to rebuild instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<HistoryQuestion> CREATOR = new Parcelable.Creator<HistoryQuestion>() {

		@Override
		public HistoryQuestion createFromParcel(Parcel source) {
			return new HistoryQuestion(source);
		}

		@Override
		public HistoryQuestion[] newArray(int size) {
			return new HistoryQuestion[size];
		}

	};

}
