/*
 * Holds one text template, or a list of templates in mList parsed from the JSON "template_list"
 * array. The Cursor constructor reads only the "pk" and "text" columns, leaving the timestamp and
 * deleted flag at their defaults.
 */
package com.alvitra.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Template{

	/**
	 * Set only through setRowId; no constructor fills it.
	 */
	private long mRowId;
	private int mPK;
	private String mText;
	private long mTs;
	private boolean mIsDeleted;
	private List<Template> mList;


	public Template(JSONObject jsonObject){
		List<Template> templates = new ArrayList<Template>();
		JSONArray jArray = jsonObject.optJSONArray("template_list");
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject tempObj = jArray.optJSONObject(i);
			// The JSON key "mt_pk" feeds the pk; missing keys fall back to 0, an empty string and
			// false through the opt getters.
			templates.add(new Template(tempObj.optInt("mt_pk"),tempObj.optString("text"),
					tempObj.optLong("ts"),	tempObj.optBoolean("is_deleted")));
		}
		mList = templates;
	}

	public Template(Cursor c){
		mPK = c.getInt(c.getColumnIndex("pk"));
		mText =c.getString(c.getColumnIndex("text"));
	}

	public Template(int pk, String text, long ts, boolean isDeleted){
		mPK = pk;
		mText = text;
		mTs = ts;
		mIsDeleted = isDeleted;
	}

	public Template(){
	}


	public int getPK(){
		return mPK;
	}

	public String getText(){
		return mText;
	}

	public long getTs(){
		return mTs;
	}

	public boolean isDeleted(){
		return mIsDeleted;
	}

	public List<Template> getList(){
		return mList;
	}

	public long getRowId(){
		return mRowId;
	}

	public void setRowId(long mRowId) {
		this.mRowId = mRowId;
	}

	public void setPK(int mPK) {
		this.mPK = mPK;
	}

	public void setText(String mText) {
		this.mText = mText;
	}

	public void setTs(long mTs) {
		this.mTs = mTs;
	}

	public void setIsDeleted(boolean mIsDeleted) {
		this.mIsDeleted = mIsDeleted;
	}

	public void setList(List<Template> mList) {
		this.mList = mList;
	}
}
