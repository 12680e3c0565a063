/*
 * Holds one banner read from a JSON object: its title, type, picture URL, target URL, countdown
 * minutes and start and end times. Values are fixed in the constructor and exposed only through
 * getters.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Banner {
	private String title;
	private String type;
	private String picUrl;
	private String url;
	private int countdownMinute;
	private long startTime;
	private long endTime;
	
	/**
	 * Missing keys give "" for strings and 0 for numbers; the start and end times are stored as
	 * given, with no check that start comes before end.
	 */
	public Banner(JSONObject aJsonObj) {
		title = aJsonObj.optString("title");
		type = aJsonObj.optString("type");
		picUrl = aJsonObj.optString("pic_url");
		url = aJsonObj.optString("url");
		countdownMinute = aJsonObj.optInt("countdown_minute");
		startTime = aJsonObj.optLong("start_time");
		endTime = aJsonObj.optLong("end_time");
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getUrl() {
		return url;
	}

	public int getCountdownMinute() {
		return countdownMinute;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
