/*
 * Immutable bundle of four strings: contact name, phone number, address and address detail. All
 * four are set together in the constructor and exposed only through getters.
 */
package com.alvitra.event;

public class ModifyAddressEvent {

    private String name;
    private String phoneNum;
    private String address;
    private String addressDetail;

    /**
     * Stores each argument as given; null or empty strings are accepted without checks.
     */
    public ModifyAddressEvent(String name, String phoneNum, String address, String addressDetail) {
        this.name = name;
        this.phoneNum = phoneNum;
        this.address = address;
        this.addressDetail = addressDetail;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressDetail() {
        return addressDetail;
    }
}
