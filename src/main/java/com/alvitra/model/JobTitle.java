/*
 * Keeps one static list of available job titles, shared by every caller in the process. putAll
 * replaces it wholesale from the "availabletitles" array of {value, name} objects, with value
 * stored as the pk. toString returns the name, so anything that renders an object by its string
 * shows the title name.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobTitle {
	/**
	 * Empty until a putAll call succeeds. getList hands out this same list object, not a copy.
	 */
	static ArrayList<JobTitle> mList = new ArrayList<JobTitle>();
	private String mPk;
	private String mName;

	public static List<JobTitle> getList() {
		return mList;
	}

	public static void putAll(JSONObject json) {
		// Uses strict getX calls and fills a temporary list, assigning it only after every element
		// parses. A JSONException is swallowed, leaving the previous list in place.
		try {
			JSONArray jsonArray = json.getJSONArray("availabletitles");
			ArrayList<JobTitle> titles = new ArrayList<JobTitle>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject title = jsonArray.getJSONObject(i);
				titles.add(new JobTitle(title.getString("value"), title.getString("name")));
			}
			mList = titles;
		} catch (JSONException e) {
		}
	}

	public String getPk() {
		return mPk;
	}

	public String getName() {
		return mName;
	}

	public JobTitle(String pk, String name) {
		mName = name;
		mPk = pk;
	}

	@Override
	public String toString() {
		return mName;
	}
}
