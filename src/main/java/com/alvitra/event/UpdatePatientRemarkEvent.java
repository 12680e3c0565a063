/*
 * Wraps a single remark string, fixed at construction with no setter.
 */
package com.alvitra.event;

public class UpdatePatientRemarkEvent {

    private String remark;

    public UpdatePatientRemarkEvent(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }
}
