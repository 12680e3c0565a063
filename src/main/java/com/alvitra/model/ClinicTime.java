/*
 * Models one clinic session (weekday, time slot, category, place) read from JSON, and converts
 * between lists of sessions, maps keyed by weekday or by hospital name, a JSON string for posting,
 * and readable summary text. The usual path is getList to parse and sort a JSONArray, convertToMap
 * to split the sorted list into seven weekday buckets, then convertPostList, convertViewList or
 * convertStringByWhatDay to produce output. The weekday keys come from the per-instance weekdays
 * resource array. convertToMap reads indexes 0 to 6 of that array, so it needs at least seven
 * entries. The text and post builders walk the same array, so their output follows its order.
 */
package com.alvitra.model;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClinicTime {

	private String mTimesLotDesc;
	private String mCategory;
	private String mWeekday;
	private String mTimesLot;
	private long pk;
	private long placePk;
	private String mCategoryDesc;
	private String mWeekdayDesc;
	private int mAppointmentLimit;
	private String mDetail;
	private List<String> mTimesLotList;
	private String hospitalName;
	private String departmentName;
	
	/**
	 * Loaded from resources each time an instance is created. The instance methods use it as the
	 * fixed set and order of weekday keys.
	 */
	private String[] weekdays = ResUtil.getStringArray(R.array.weekdays);
	
	public ClinicTime(){}

	public ClinicTime(JSONObject json) {
		this.mTimesLotDesc = json.optString("timeslot_desc");
		this.mCategory = json.optString("category");
		this.mWeekday = json.optString("weekday");
		this.mTimesLot = json.optString("timeslot");
		this.pk = json.optLong("pk");
		this.placePk = json.optLong("place_pk");
		this.mCategoryDesc = json.optString("category_desc");
		this.mWeekdayDesc = json.optString("weekday_desc");
		this.mAppointmentLimit = json.optInt("appointment_limit");
		this.mDetail = json.optString("detail");
		this.hospitalName = json.optString("place_hospital_name");
		this.departmentName = json.optString("place_department_name");
	}

	public void setDetail(String detail) {
		this.mDetail = detail;
	}

	public void setAppointmentLimit(int appointmentLimit) {
		this.mAppointmentLimit = appointmentLimit;
	}

	public void setTimesLotList(List<String> timesLotList) {
		this.mTimesLotList = timesLotList;
	}

	public void setWeekdayDesc(String weekdayDesc) {
		this.mWeekdayDesc = weekdayDesc;
	}

	public void setCategoryDesc(String categoryDesc) {
		this.mCategoryDesc = categoryDesc;
	}

	public void setTimesLot(String timesLot) {
		this.mTimesLot = timesLot;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public void setWeekday(String weekday) {
		this.mWeekday = weekday;
	}

	public void setTimesLotDesc(String timesLotDesc) {
		this.mTimesLotDesc = timesLotDesc;
	}

	public String getDetail() {
		return mDetail;
	}

	public int getAppointmentLimit() {
		return mAppointmentLimit;
	}

	public List<String> getTimesLotList() {
		return mTimesLotList;
	}

	public String getWeekdayDesc() {
		return mWeekdayDesc;
	}

	public String getCategoryDesc() {
		return mCategoryDesc;
	}

	public long getPk() {
		return pk;
	}

	public String getTimesLot() {
		return mTimesLot;
	}

	public String getTimesLotDesc() {
		return mTimesLotDesc;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getWeekday() {
		return mWeekday;
	}

	public long getPlacePk() {
		return placePk;
	}

	public void setPlacePk(long place_pk) {
		this.placePk = place_pk;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getHospitalName() {
		// Blank or missing names come back as an empty string, and others come back trimmed. The
		// place-grouping methods rely on this, so sessions without a hospital name share the ""
		// key.
		return StringUtil.isNotBlank(hospitalName) ? hospitalName.trim() : "";
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	/**
	 * Linear search of the categorys resource array that returns the first matching index, or -1
	 * when nothing matches or category is null.
	 */
	public static int getCategoryPosition(String category) {
		String[] categorys = ResUtil.getStringArray(R.array.categorys);
		int res = -1;
		int length = categorys.length;
		for (int i = 0; i < length; i++) {
			if (categorys[i].equals(category)) {
				res = i;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Turns a weekday code into a short Chinese label; for example "3WE" gives "周三". Unknown codes
	 * and null give an empty string.
	 */
	public String getWeekdayDesc(String weekday){
		String weekdayDesc = "";
		if("1MO".equals(weekday)){
			weekdayDesc = "周一";
		}else if("2TU".equals(weekday)){
			weekdayDesc = "周二";
		}else if("3WE".equals(weekday)){
			weekdayDesc = "周三";
		}else if("4TH".equals(weekday)){
			weekdayDesc = "周四";
		}else if("5FR".equals(weekday)){
			weekdayDesc = "周五";
		}else if("6SA".equals(weekday)){
			weekdayDesc = "周六";
		}else if("7SU".equals(weekday)){
			weekdayDesc = "周日";
		}
		return weekdayDesc;
	}
	
	/**
	 * Compares the description against the first four entries of the timesLotsDesc array and
	 * returns the code for that position. No match gives an empty string, and the array needs at
	 * least four entries.
	 */
	public static String getTimesLotCode(String timesLotDesc) {
		String[] timesLotsDesc = ResUtil.getStringArray(R.array.timesLotsDesc);
		String code = "";
		if (timesLotsDesc[0].equals(timesLotDesc)) {
			code = "1MO";
		} else if (timesLotsDesc[1].equals(timesLotDesc)) {
			code = "2AF";
		} else if (timesLotsDesc[2].equals(timesLotDesc)) {
			code = "3EV";
		} else if (timesLotsDesc[3].equals(timesLotDesc)) {
			code = "4WD";
		}
		return code;
	}
	
	/**
	 * Unlike getTimesLotCode, no match falls back to 0, so an unknown description gives the same
	 * position as the first entry.
	 */
	public static int getTimesLotPosition(String timesLotDesc) {
		String[] timesLotsDesc = ResUtil.getStringArray(R.array.timesLotsDesc);
		int res = 0;
		if (timesLotsDesc[0].equals(timesLotDesc)) {
			res = 0;
		} else if (timesLotsDesc[1].equals(timesLotDesc)) {
			res = 1;
		} else if (timesLotsDesc[2].equals(timesLotDesc)) {
			res = 2;
		} else if (timesLotsDesc[3].equals(timesLotDesc)) {
			res = 3;
		}
		return res;
	}

	/**
	 * Maps a Chinese category label to its three-letter code; for example "专家" gives "EXP".
	 * Unknown labels and null give an empty string.
	 */
	public static String getCategoryCode(String categoryDesc) {
		String code = "";
		if ("普通".equals(categoryDesc)) {
			code = "ORD";
		} else if ("专家".equals(categoryDesc)) {
			code = "EXP";
		} else if ("特需".equals(categoryDesc)) {
			code = "SPR";
		} else if ("专科".equals(categoryDesc)) {
			code = "SPC";
		} else if ("会诊".equals(categoryDesc)) {
			code = "CST";
		} else if ("夜间".equals(categoryDesc)) {
			code = "NIG";
		}
		return code;
	}

	/**
	 * Builds a JSON array string in weekday-array order, with one object per session and the
	 * weekday taken from the map key rather than the session. A null map gives "[]".
	 */
	public String convertPostList(Map<String, List<ClinicTime>> clinicTimeMap) {
		JSONArray postClinicList = new JSONArray();
		if(null != clinicTimeMap){
			for(String key:weekdays){
				List<ClinicTime> clinicTimes = clinicTimeMap.get(key);
				if(null != clinicTimes){
					// An exception while building one weekday's objects ends that weekday's loop,
					// but objects already added stay in the array and later weekdays are still
					// processed.
					try {
						for (ClinicTime clinicTime : clinicTimes) {
							JSONObject postObj = new JSONObject();
							postObj.put("weekday", key);
							postObj.put("timeslot", clinicTime.mTimesLot);
							postObj.put("category", clinicTime.mCategory);
							postObj.put("detail", clinicTime.mDetail);
							postObj.put("place_pk", clinicTime.placePk);
							postObj.put("place_hospital_name", clinicTime.hospitalName);
							postObj.put("place_department_name", clinicTime.departmentName);
							postClinicList.put(postObj);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return postClinicList.toString();
	}

	/**
	 * Needs a list for every weekday key, as convertToMap provides, because a missing key leaves
	 * clinicTimes null. Each session becomes "weekday slot（text）、", where text is the detail if it
	 * is not blank and the category description otherwise.
	 */
	public String convertViewList(Map<String, List<ClinicTime>> clinicTimeMap) {
		StringBuilder sb = new StringBuilder();
		for (String key : weekdays) {
			List<ClinicTime> clinicTimes = clinicTimeMap.get(key);
			for (ClinicTime clinicTime : clinicTimes) {
				sb.append(clinicTime.mWeekdayDesc).append(clinicTime.mTimesLotDesc)
						.append("（");
				if (StringUtil.isNotBlank(clinicTime.mDetail)) {
					sb.append(clinicTime.mDetail).append("）").append("、");
				} else {
					sb.append(clinicTime.mCategoryDesc).append("）")
							.append("、");
				}
			}
		}
		// Strips only the trailing "、". For example, two Monday sessions give "周一上午（A）、周一下午（B）",
		// and an empty map gives "".
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	
	/**
	 * Sorting here puts sessions in weekday order and then time-slot order before convertToMap
	 * splits them into buckets, so each weekday's list keeps that order.
	 */
	public List<ClinicTime> getList(JSONArray array){
		List<ClinicTime> cList  = new ArrayList<ClinicTime>();
		for(int i= 0;i < array.length();i++){
			JSONObject clinicObj = array.optJSONObject(i);
		    cList.add(new ClinicTime(clinicObj));
		}
		ComparatorClinicTime comparatorClinicTime = new ComparatorClinicTime();
		Collections.sort(cList, comparatorClinicTime);
		return cList;
	}
	
	/**
	 * Groups the clinic times by hospital name.
	 */
	public static Map<String, List<ClinicTime>> convert2MapByPlace(List<ClinicTime> cList){
		// Buckets sessions by their trimmed hospital name. Each list keeps the input order, and a
		// blank name groups under "".
		Map<String, List<ClinicTime>> map = new HashMap<String, List<ClinicTime>>();
		for(ClinicTime clinicTime:cList){
			if(!map.containsKey(clinicTime.getHospitalName())){
				List<ClinicTime> list = new ArrayList<ClinicTime>();
				list.add(clinicTime);
				map.put(clinicTime.getHospitalName(), list);
			}else{
				List<ClinicTime> list = map.get(clinicTime.getHospitalName());
				list.add(clinicTime);
			}
		}
		return map;
	}
	
	/**
	 * Flattens the given map and regroups its clinic times by hospital name.
	 */
	public static Map<String, List<ClinicTime>> convert2MapByPlace(Map<String, List<ClinicTime>> map){
		// Flattens every bucket into one list before regrouping, so sessions from any key that
		// share a hospital name end up in the same list.
		List<ClinicTime> list = new ArrayList<ClinicTime>();
		for(Map.Entry<String, List<ClinicTime>> entry:map.entrySet()){
			list.addAll(entry.getValue());
		}
		Map<String, List<ClinicTime>> result = new HashMap<String, List<ClinicTime>>();
		for(ClinicTime clinicTime:list){
			if(!result.containsKey(clinicTime.getHospitalName())){
				List<ClinicTime> l = new ArrayList<ClinicTime>();
				l.add(clinicTime);
				result.put(clinicTime.getHospitalName(), l);
			}else{
				List<ClinicTime> l = result.get(clinicTime.getHospitalName());
				l.add(clinicTime);
			}
		}
		return result;
	}
	
	/**
	 * A session whose weekday matches none of the first seven weekdays entries is dropped. All
	 * seven keys are always put in the map, even with empty lists, which the text builders depend
	 * on.
	 */
	public Map<String, List<ClinicTime>> convertToMap(List<ClinicTime> cList){
		List<ClinicTime> moList = new ArrayList<ClinicTime>();
		List<ClinicTime> tuList = new ArrayList<ClinicTime>();
		List<ClinicTime> weList = new ArrayList<ClinicTime>();
		List<ClinicTime> thList = new ArrayList<ClinicTime>();
		List<ClinicTime> frList = new ArrayList<ClinicTime>();
		List<ClinicTime> saList = new ArrayList<ClinicTime>();
		List<ClinicTime> suList = new ArrayList<ClinicTime>();
		for(ClinicTime clinicTime:cList){
			if(weekdays[0].equals(clinicTime.mWeekday)){
			    moList.add(clinicTime);
			}else if(weekdays[1].equals(clinicTime.mWeekday)){
				tuList.add(clinicTime);
			}else if(weekdays[2].equals(clinicTime.mWeekday)){
				weList.add(clinicTime);
			}else if(weekdays[3].equals(clinicTime.mWeekday)){
				thList.add(clinicTime);
			}else if(weekdays[4].equals(clinicTime.mWeekday)){
				frList.add(clinicTime);
			}else if(weekdays[5].equals(clinicTime.mWeekday)){
				saList.add(clinicTime);
			}else if(weekdays[6].equals(clinicTime.mWeekday)){
				suList.add(clinicTime);
			}
		}
		Map<String, List<ClinicTime>> map = new HashMap<String, List<ClinicTime>>();
		map.put(weekdays[0], moList);
		map.put(weekdays[1], tuList);
		map.put(weekdays[2], weList);
		map.put(weekdays[3], thList);
		map.put(weekdays[4], frList);
		map.put(weekdays[5], saList);
		map.put(weekdays[6], suList);
		return map;
	}
	
	/**
	 * Same format as convertViewList but for one day and without the weekday label. whatDay must
	 * be a key in the map, because a missing key leaves clinicTimes null.
	 */
	public String convertStringByWhatDay(String whatDay,Map<String, List<ClinicTime>> clinicTimeMap){
		StringBuffer sb = new StringBuffer();
		List<ClinicTime> clinicTimes = clinicTimeMap.get(whatDay);
		for (ClinicTime clinicTime : clinicTimes) {
			sb.append(clinicTime.mTimesLotDesc).append("（");
			if (StringUtil.isNotBlank(clinicTime.mDetail)) {
				sb.append(clinicTime.mDetail).append("）").append("、");
			} else {
				sb.append(clinicTime.mCategoryDesc).append("）").append("、");
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	
	/**
	 * Orders sessions by comparing weekday codes as strings and then time-slot codes. Because the
	 * codes start with a digit, "1MO" sorts before "2TU" and "1MO" before "2AF".
	 */
	private static class ComparatorClinicTime implements Comparator, Serializable{
		@Override
		public int compare(Object object1, Object object2) {
			ClinicTime clinicTime0 = (ClinicTime)object1;
			ClinicTime clinicTime1 = (ClinicTime)object2;
			// Both fields must be non-null. The JSON constructor guarantees this through
			// optString, but the no-argument constructor leaves them null.
			int flag = clinicTime0.mWeekday.compareTo(clinicTime1.mWeekday);
			if(flag == 0){
				flag = clinicTime0.mTimesLot.compareTo(clinicTime1.mTimesLot);
			}
			return flag;
		}
		
	}

}
