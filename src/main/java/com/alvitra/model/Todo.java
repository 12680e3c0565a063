package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Todo implements Parcelable {
	/**
	 * Lists and counts are set only on the root object; items from the private constructor leave
	 * them null and zero.
	 */
	public List<Todo> mList;
	public List<Todo> mAppointList;
	public int mCallCount;
	public int mOrderCount;
	public int mAppointCount;
	
	public String mTodoType;
	public int mTodoPk;
	public long mTs;
	public String mPatientName;
	public String mPatientAlias;
	public String mStatus;
	public String mStatusDesc;
	public String mRegion;
	public OrderLines mOrderlines;
	public int mYear;
	public int mMonth;
	public int mDay;
	public String mTimeslotDesc;
	public String mCategoryDesc;
	public String mWeekdayDesc;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
	
	public Todo(JSONObject obj){
		JSONArray todoArr = obj.optJSONArray("todo_list");
		JSONArray appointArr = obj.optJSONArray("appointment_list");
		
		List<Todo> list = new ArrayList<Todo>();
		List<Todo> appoint_list = new ArrayList<Todo>();
		
		for(int i = 0; i < todoArr.length(); i++){
			JSONObject todoObj = todoArr.optJSONObject(i);
			list.add(new Todo(todoObj, null));
		}
		
		for(int i = 0; i < appointArr.length(); i++){
			JSONObject appointObj = appointArr.optJSONObject(i);
			appoint_list.add(new Todo(appointObj, null));
		}
		JSONObject countObj = obj.optJSONObject("service_count");
		// optInt gives 0 for a missing code, so a service_count without APT yields mAppointCount
		// 0.
		mAppointCount = countObj.optInt("APT");
		mCallCount = countObj.optInt("PHN");
		mOrderCount = countObj.optInt("ORD");
		
		mList = list;
		mAppointList = appoint_list;
	}
	
	// The unused String parameter only sets this single-item constructor apart from the list one.
	private Todo(JSONObject obj, String unused){
		// optString, optInt and optLong fall back to an empty string or 0 when a key is absent.
		mTodoType = obj.optString("todo_type");
		mTodoPk = obj.optInt("pk");
		mStatus = obj.optString("status");
		mTs = obj.optLong("ts");
		mPatientName = obj.optString("patient_name");
		mPatientAlias = obj.optString("patient_alias");
		mStatusDesc = obj.optString("status_desc");
		mRegion = obj.optString("province");
		if("ORD".equals(mTodoType)){
			mOrderlines = new OrderLines(obj.optJSONArray("orderlines"));
		}
		else if("APT".equals(mTodoType)){
			// APT items expect appointment_date to be an object; year, month and day are copied as
			// given.
			JSONObject dateObj = obj.optJSONObject("appointment_date");
			mYear = dateObj.optInt("year");
			mMonth = dateObj.optInt("month");
			mDay = dateObj.optInt("day");
			mTimeslotDesc = obj.optString("timeslot_desc");
			mCategoryDesc = obj.optString("category_desc");
			mWeekdayDesc = obj.optString("weekday_desc");
		}
	}
}
