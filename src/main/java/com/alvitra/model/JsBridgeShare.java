/*
 * Holds sharing settings read from one flat JSON object: text, links, image, a type string, and
 * switches for auto-share, hiding a button and each share channel. The JSON constructor sets every
 * field. Setters allow later overrides for only part of them: rightItemTitle, needAutoShare,
 * articleTitle and hideButton can only come from JSON. The no-arg constructor leaves strings null
 * and flags false. JsShareType lists link, video and music, but type itself stays a plain string.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class JsBridgeShare {

	private String title;
	private String description;
	private String url;
	private String imgUrl;
	private String type;
	private String dataUrl;
	private String rightItemTitle;
	private boolean needAutoShare;
	private String articleTitle;
	private boolean hideButton;
	private String usp;
	private String comId;
	private boolean needShareAppMessage;
	private boolean needShareTimeline;
	private boolean needShareWeibo;
	private boolean needShareGroupchat;

	/**
	 * Keys mix camelCase and snake_case and must match exactly. Missing strings become "" and
	 * missing flags false. optBoolean also accepts the strings "true" and "false".
	 */
	public JsBridgeShare(JSONObject obj) {
		title = obj.optString("title");
		description = obj.optString("description");
		url = obj.optString("url");
		imgUrl = obj.optString("imgUrl");
		type = obj.optString("type");
		dataUrl = obj.optString("dataUrl");
		rightItemTitle = obj.optString("right_item_title");
		needAutoShare = obj.optBoolean("need_auto_share");
		articleTitle = obj.optString("article_title");
		hideButton = obj.optBoolean("hide_button");
		usp = obj.optString("usp");
		comId = obj.optString("comId");
		needShareAppMessage = obj.optBoolean("needShareAppMessage");
		needShareTimeline = obj.optBoolean("needShareTimeline");
		needShareWeibo = obj.optBoolean("needShareWeibo");
		needShareGroupchat = obj.optBoolean("needShareGroupchat");
	}

	public boolean isHideButton() {
		return hideButton;
	}

	/**
	 * Unlike the JSON constructor, this leaves every string null rather than empty, so callers
	 * testing for empty text must handle both.
	 */
	public JsBridgeShare() {
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRightItemTitle() {
		return rightItemTitle;
	}

	public boolean isNeedAutoShare() {
		return needAutoShare;
	}

	public String getUsp() {
		return usp;
	}

	public void setUsp(String usp) {
		this.usp = usp;
	}

	public String getComId() {
		return comId;
	}

	public void setComId(String comId) {
		this.comId = comId;
	}

	public boolean isNeedShareAppMessage() {
		return needShareAppMessage;
	}

	public void setNeedShareAppMessage(boolean needShareAppMessage) {
		this.needShareAppMessage = needShareAppMessage;
	}

	public boolean isNeedShareTimeline() {
		return needShareTimeline;
	}

	public void setNeedShareTimeline(boolean needShareTimeline) {
		this.needShareTimeline = needShareTimeline;
	}

	public boolean isNeedShareWeibo() {
		return needShareWeibo;
	}

	public void setNeedShareWeibo(boolean needShareWeibo) {
		this.needShareWeibo = needShareWeibo;
	}

	public boolean isNeedShareGroupchat() {
		return needShareGroupchat;
	}

	public void setNeedShareGroupchat(boolean needShareGroupchat) {
		this.needShareGroupchat = needShareGroupchat;
	}

	/**
	 * Constant names are lowercase, so Enum.valueOf matches only the exact strings "link", "video"
	 * and "music".
	 */
	public enum JsShareType {
		link, video, music
	}
}
