/*
 * Holds a visit template, built either from a bare title or from a JSON object, and turns the JSON
 * reminder_list into VisitTime entries marked first and last by their position. The title
 * constructor sets the type to TITLE and the JSON constructors set it to ITEM. The two-argument
 * constructor runs the JSON parse first and then records the system-template flag.
 */
package com.alvitra.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitTemplate {
	String title;
	String type;
	long pk;
	/**
	 * Starts empty, so the JSON constructor can append to it and callers get an empty list rather
	 * than null when no reminders are parsed.
	 */
	ArrayList<VisitTime> reminderList = new ArrayList<>();
	String advancedTime;

	boolean isSystemTemplate; //是否是系统预定义模板

	public VisitTemplate() {
	}

	public VisitTemplate(String title) {
		this.title = title;
		this.type = "TITLE";
	}

	public VisitTemplate(JSONObject jsonObject) {
		pk = jsonObject.optLong("pk");
		title = jsonObject.optString("title");
		// Kept as the raw string; optString gives an empty string when the key is absent.
		advancedTime = jsonObject.optString("reminder_day");
		JSONArray jsonArray = jsonObject.optJSONArray("reminder_list");
		// A missing or non-array reminder_list makes optJSONArray return null, which leaves the
		// list empty.
		if (jsonArray != null && jsonArray.length() > 0) {
			for(int i = 0;i < jsonArray.length();i++) {
				VisitTime vt = new VisitTime(jsonArray.optJSONObject(i));
				if(i == 0){
					vt.setFirst(true);
				}else{
					vt.setFirst(false);
				}
				// With a single element, index 0 is both first and last, so that reminder gets
				// both flags.
				if(i == jsonArray.length()-1){
					vt.setLast(true);
				}else{
					vt.setLast(false);
				}
				reminderList.add(vt);
			}
		}
		this.type = "ITEM";
	}

	public VisitTemplate(JSONObject jsonObject, boolean isSystemTemplate) {
		this(jsonObject);
		this.isSystemTemplate = isSystemTemplate;
	}

	public long getPk() {
		return pk;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<VisitTime> getReminderList() {
		return reminderList;
	}

	public void setReminderList(ArrayList<VisitTime> reminderList) {
		this.reminderList = reminderList;
	}

	public String getAdvancedTime() {
		return advancedTime;
	}

	public void setAdvancedTime(String advancedTime) {
		this.advancedTime = advancedTime;
	}

	public boolean isSystemTemplate() {
		return isSystemTemplate;
	}

	public void setSystemTemplate(boolean isSystemTemplate) {
		this.isSystemTemplate = isSystemTemplate;
	}



}
