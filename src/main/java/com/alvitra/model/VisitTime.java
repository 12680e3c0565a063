/*
 * Holds one reminder step: a start timestamp in seconds and an offset such as 2D. The JSON
 * constructor converts that offset into seconds and stores the result in deltaTs.
 */
package com.alvitra.model;

import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

public class VisitTime {
	long startTs;//开始时间戳，单位秒
	String deltaTime;// 提前时间，比如 2D ，提前2天
	String content;//任务内容
	boolean isFirst; //是否是第一个
	long deltaTs;//提前时间距离startTs多少秒
	boolean isLast; //是否是最后一个

	/**
	 * deltaTime的形式为：NQ的形式，其中N为数字，Q取自：D W M Y 分别表示天，周，月，年
	 */

	public VisitTime() {

	}

	public VisitTime(boolean isFirst){
		this.isFirst = isFirst;
		this.content = "";
	}

	public VisitTime(JSONObject jsonObject) {
		startTs = jsonObject.optLong("start_ts");
		deltaTime = jsonObject.optString("next_day");
		content = jsonObject.optString("content");
		//将deltaTime的字符串变为秒数
		if(StringUtil.isNotBlank(deltaTime)) {
			// The last character is the unit and the rest is the count, so 2D gives unit D and
			// count 2.
			String delta = deltaTime.substring(deltaTime.length()-1);
			String num = deltaTime.substring(0, deltaTime.length()-1);
			// A count that is not a number makes Integer.valueOf throw NumberFormatException, and
			// the exception leaves the constructor.
			int key = Integer.valueOf(num);
			long deltaSeconds = 0l;
			switch (delta) {
				case "D":
					deltaSeconds = 86400l;
					break;
				case "W":
					deltaSeconds = 604800l;
					break;
				case "M":
					// A month counts as 30 days, which is 30 × 86400 seconds.
					deltaSeconds = 2592000l;
					break;
				case "Y":
					// A year counts as 365 days, which is 365 × 86400 seconds.
					deltaSeconds = 31536000l;
					break;
				default:
					// An unknown unit leaves the multiplier at zero, so deltaTs becomes 0.
					break;
			}
			// The int count is widened to long before the multiplication, so 2D gives 2 × 86400 =
			// 172800 seconds.
			deltaTs = key * deltaSeconds;
		}
	}

	public long getStartTs() {
		return startTs;
	}

	public void setStartTs(long startTs) {
		this.startTs = startTs;
	}

	public String getDeltaTime() {
		return deltaTime;
	}

	public void setDeltaTime(String deltaTime) {
		this.deltaTime = deltaTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String taskContent) {
		this.content = taskContent;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public long getDeltaTs() {
		return deltaTs;
	}

	public void setDeltaTs(long deltaTs) {
		this.deltaTs = deltaTs;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

}
