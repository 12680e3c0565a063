/*
 * Holds one announcement: its key, time, title, target user type and platform, picture and link,
 * text and display flags, plus an optional exchange offer. It is a plain Serializable bean filled
 * only through setters, with no parsing or checks of its own.
 */
package com.alvitra.model;

import java.io.Serializable;

public class Announcement implements Serializable {
	/**
	 * An int key, while the timestamp and the exchange id are longs.
	 */
	private int pk;
	private long ts;
	private String title; // 通知标题
	private String user_type; //通知所属的用户类型
	private String os; // 所属终端平台

	private String pic_url;
	private String link_url;
	private String detail; // 通知内容
	/**
	 * May be null; because it is a non-transient field, serializing an Announcement also
	 * serializes this object, which works since AnnounceExchange is Serializable.
	 */
	private AnnounceExchange exchange;
	private boolean click_enable;//点击是否跳转
	private boolean full_screen; //是否全屏显示

	/**
	 * Both flags default to false when never set.
	 */
	public boolean isFull_screen() {
		return full_screen;
	}

	public void setFull_screen(boolean full_screen) {
		this.full_screen = full_screen;
	}

	public boolean isClick_enable() {
		return click_enable;
	}

	public void setClick_enable(boolean click_enable) {
		this.click_enable = click_enable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public AnnounceExchange getExchange() {
		return exchange;
	}

	public void setExchange(AnnounceExchange exchange) {
		this.exchange = exchange;
	}
}
