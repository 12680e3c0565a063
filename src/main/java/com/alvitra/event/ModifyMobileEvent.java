/*
 * Carries a single mobile string, set only in the constructor.
 */
package com.alvitra.event;

public class ModifyMobileEvent {

    private String mobile;

    public ModifyMobileEvent(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }
}
