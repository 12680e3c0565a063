/*
 * Holds a doctor's card application: its category, status and text, whether the form may be
 * submitted, and the shipping name, phone, region and address. It is built from server JSON, where
 * the same constructor also parses a nested list of older cards, and passed between Android
 * components as a Parcelable. Only the eight scalar fields cross the parcel; mList and mDetail are
 * lost on the way.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyDocCard implements Parcelable {
	private String category;
	private String status;
	private String statusDesc;
	/**
	 * Shipping fields start as empty strings, so they stay "" when the JSON has no ship_info
	 * object.
	 */
	private String name = "";
	private String phone = "";
	private String region = "";
	private String address = "";
	private boolean allowSubmit;// 是否允许提交表单
	/**
	 * The old card list (GET doctors/%d/applycard/: "objects", each with category, detail and
	 * status_description); not parcelled.
	 */
	public List<ApplyDocCard> mList = new ArrayList<ApplyDocCard>();
	/**
	 * The detail text from the JSON; like mList it is not written to the parcel.
	 */
	public String mDetail;

	/**
	 * 提交表单后的状态
	 */
	public enum Status {
		NEW,
		INP
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.category);
		dest.writeString(this.status);
		dest.writeString(this.statusDesc);
		dest.writeString(this.name);
		dest.writeString(this.phone);
		dest.writeString(this.region);
		dest.writeString(this.address);
		// The boolean is sent as one byte, 1 for true and 0 for false, and read back as any
		// non-zero byte meaning true.
		dest.writeByte(allowSubmit ? (byte) 1 : (byte) 0);
	}

	public static final Parcelable.Creator<ApplyDocCard> CREATOR = new Parcelable.Creator<ApplyDocCard>() {
		@Override
		public ApplyDocCard createFromParcel(Parcel source) {
			return new ApplyDocCard(source);
		}

		@Override
		public ApplyDocCard[] newArray(int size) {
			return new ApplyDocCard[size];
		}
	};

	public ApplyDocCard() {

	}

	/**
	 * Reads in exactly the order writeToParcel wrote; mList comes back empty and mDetail null.
	 */
	protected ApplyDocCard(Parcel in) {
		this.category = in.readString();
		this.status = in.readString();
		this.statusDesc = in.readString();
		this.name = in.readString();
		this.phone = in.readString();
		this.region = in.readString();
		this.address = in.readString();
		this.allowSubmit = in.readByte() != 0;
	}

	/**
	 * category stays null when the JSON has none.
	 */
	public ApplyDocCard(JSONObject jsonObject) {
		JSONObject shipInfo = jsonObject.optJSONObject("ship_info");
		JSONArray objects = jsonObject.optJSONArray("objects");

		this.category = jsonObject.optString("category", null);
		this.mDetail = jsonObject.optString("detail");
		// Each entry of "objects" goes through this same constructor, so nested cards get their
		// own category, detail, status and possibly their own nested list.
		for (int i = 0; objects != null && i < objects.length(); i++) {
			mList.add(new ApplyDocCard(objects.optJSONObject(i)));
		}

		// Unlike category, a missing status or description becomes "", not null.
		this.status = jsonObject.optString("status");
		this.statusDesc = jsonObject.optString("status_description");
		this.allowSubmit = jsonObject.optBoolean("allow_submit");

		if (shipInfo != null) {
			this.name = shipInfo.optString("name");
			this.phone = shipInfo.optString("phone_num");
			this.region = shipInfo.optString("region");
			this.address = shipInfo.optString("address");
		}
	}

	public boolean isAllowSubmit() {
		return allowSubmit;
	}

	public void setAllowSubmit(boolean allowSubmit) {
		this.allowSubmit = allowSubmit;
	}

	public String getCategory() {
		return category;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getRegion() {
		return region;
	}

	public String getAddress() {
		return address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
