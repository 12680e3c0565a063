/*
 * Holds one exchange offer that an announcement can carry: its id, amounts, inventory, type
 * strings, name, publish time, picture and two flags. It only stores values passed to its setters,
 * with no parsing or checks, and is Serializable so it can travel inside a serialized
 * Announcement.
 */
package com.alvitra.model;

import java.io.Serializable;

public class AnnounceExchange implements Serializable {
	/**
	 * Stays 0 until setExchange_id is called; numeric fields here default to 0 and strings to
	 * null.
	 */
	private long exchange_id;
	private int exchange_amount;
	private int exchange_inventory;
	private String exchange_type;
	private String type;
	private String name;
	private long publish_ts;
	private String pic;
	/**
	 * Both flags default to false until set.
	 */
	private boolean is_enable;
	private boolean is_vrf;
	/**
	 * Kept apart from exchange_amount; nothing here relates the two values.
	 */
	private int original_amount;

	/**
	 * Boolean getters are named after the field itself, is_vrf() and is_enable(), not isIs_vrf(),
	 * so code that finds properties by bean naming may not pair them with their setters.
	 */
	public boolean is_vrf() {
		return is_vrf;
	}

	public void setIs_vrf(boolean is_vrf) {
		this.is_vrf = is_vrf;
	}

	public long getExchange_id() {
		return exchange_id;
	}

	public void setExchange_id(long exchange_id) {
		this.exchange_id = exchange_id;
	}

	public int getExchange_amount() {
		return exchange_amount;
	}

	public void setExchange_amount(int exchange_amount) {
		this.exchange_amount = exchange_amount;
	}

	public int getExchange_inventory() {
		return exchange_inventory;
	}

	public void setExchange_inventory(int exchange_inventory) {
		this.exchange_inventory = exchange_inventory;
	}

	public String getExchange_type() {
		return exchange_type;
	}

	public void setExchange_type(String exchange_type) {
		this.exchange_type = exchange_type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPublish_ts() {
		return publish_ts;
	}

	public void setPublish_ts(long publish_ts) {
		this.publish_ts = publish_ts;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public boolean is_enable() {
		return is_enable;
	}

	public void setIs_enable(boolean is_enable) {
		this.is_enable = is_enable;
	}

	public int getOriginal_amount() {
		return original_amount;
	}

	public void setOriginal_amount(int original_amount) {
		this.original_amount = original_amount;
	}

}
