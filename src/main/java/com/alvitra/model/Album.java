/*
 * Builds picture records for an album, either from a database cursor, a message whose data field
 * holds JSON, a bare URL, or JSON from the server. The same class serves two roles: one picture
 * with its URLs, timestamp and size, or, through the JSONArray constructor, a holder whose list
 * field carries one Album per array entry. Fields that a given constructor doesn't read stay null
 * or 0.
 */
package com.alvitra.model;

import android.database.Cursor;

import com.alvitra.greenDao.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable {
	private String picUrl;
	private String picThumbnailUrl;
	private long ts;
	private int width;
	private int height;

	/**
	 * Only the JSONArray constructor fills this, so it is null on every single-picture Album
	 * unless setList is called.
	 */
	private List<Album> mList;

	/**
	 * Reads just the PIC_URL and TS columns, so the thumbnail stays null and width and height stay
	 * 0.
	 */
	public Album(Cursor aCursor) {
		picUrl = aCursor.getString(aCursor.getColumnIndex("PIC_URL"));
		ts = aCursor.getLong(aCursor.getColumnIndex("TS"));
	}

	public Album(Message aMessage) {
		// The timestamp is set before parsing, so it survives even when the message data is not
		// valid JSON and the URL fields stay null.
		ts = aMessage.getTs();
		try {
			JSONObject json = new JSONObject(aMessage.getData());

			picUrl = json.optString("pic");
			picThumbnailUrl = json.optString("pic_thumbnail");
			height = json.optInt("height");
			width = json.optInt("width");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	//pic_thumbnail 与 pic 相同
	public Album(String aPicUrl) {
		picUrl = aPicUrl;
		picThumbnailUrl = aPicUrl;
	}

	//pic_thumbnail 与 pic 相同
	public Album(String aPicUrl, long aTs) {
		picUrl = aPicUrl;
		picThumbnailUrl = aPicUrl;
		ts = aTs;
	}

	public Album(JSONArray aJsonArray) {
		if (aJsonArray == null) {
			// A null array is treated as empty, so getList then returns an empty list rather than
			// null.
			aJsonArray = new JSONArray();
		}

		List<Album> aList = new ArrayList<Album>();
		for (int i = 0; i < aJsonArray.length(); i++) {
			aList.add(new Album(aJsonArray.optJSONObject(i)));
		}

		mList = aList;
	}

	/**
	 * Entries in a list do not read width or height, so those stay 0 for them.
	 */
	private Album(JSONObject aJsonObj) {
		picUrl = aJsonObj.optString("pic");
		picThumbnailUrl = aJsonObj.optString("pic_thumbnail");
		ts = aJsonObj.optLong("ts");
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getPicThumbnail() {
		return picThumbnailUrl;
	}

	public long getTs() {
		return ts;
	}

	public List<Album> getList() {
		return mList;
	}

	public void setList(List<Album> mList) {
		this.mList = mList;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
