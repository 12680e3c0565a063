/*
 * Keeps specialties parsed from a JSON object in one shared static list, which putAll replaces and
 * getList returns; toString yields only the name, so a list of them displays as names.
 */
package com.alvitra.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Specialty {
	static ArrayList<Specialty> mList = new ArrayList<Specialty>();

	public int mPk;
	public String mName;
	
	public static ArrayList<Specialty> getList(){
		return mList;
	}
	
	public Specialty(int pk, String name) {
		mPk = pk;
		mName = name;
	}
	
	@Override
	public String toString(){
		return mName;
	}

	public static void putAll(JSONObject obj){
		try {
			JSONArray arr = obj.getJSONArray("specialty_list");
			ArrayList<Specialty> list = new ArrayList<Specialty>();
			for (int i=0; i < arr.length(); i++){
				JSONObject elem = arr.getJSONObject(i);
				int pk = elem.getInt("pk");
				String name = elem.getString("name");
				
				list.add(new Specialty(pk, name));
			}
			// Assigned only after every element has parsed, so any JSONException leaves the
			// previous list in place.
			mList = list;
		} catch (JSONException e) {
			return;
		}
	}
	
	
}
