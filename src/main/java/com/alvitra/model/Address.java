/*
 * Parses a shipping address from server JSON and carries it between components as a Parcelable.
 * The JSON constructor reads pk, name, phone_num, region and address_detail. select is never read
 * from JSON and starts false, so it only changes through setSelect or when it comes back from a
 * Parcel.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 积分兑换的收货地址；select 只在地址列表里标记当前选中的一条，不来自服务器。
 */
public class Address implements Parcelable {

    long pk;
    String name;
    String phoneNum;
    String region;
    String address;
    boolean select;

    /**
     * A new address has pk 0, which the screens read as "not saved yet".
     */
    public Address() {
    }

    public Address(JSONObject json) {
        // The opt getters return defaults for missing keys instead of throwing, so a partial
        // object still yields an Address.
        pk = json.optLong("pk");
        name = json.optString("name");
        phoneNum = json.optString("phone_num");
        region = json.optString("region");
        // The detail is posted and returned under "address_detail".
        address = json.optString("address_detail");
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pk);
        dest.writeString(name);
        dest.writeString(phoneNum);
        dest.writeString(region);
        dest.writeString(address);
        // select is stored as a byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(select ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same place in both methods, since a Parcel is read by position.
     */
    protected Address(Parcel in) {
        pk = in.readLong();
        name = in.readString();
        phoneNum = in.readString();
        region = in.readString();
        address = in.readString();
        select = in.readByte() != 0;
    }
}
