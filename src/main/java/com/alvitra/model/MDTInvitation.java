/*
 * Holds the editable state of one invitation. isFirst is fixed at construction, while hospital,
 * department and remark start null and are filled through the setters.
 */
package com.alvitra.model;

/**
 * One invited hospital/department of a new MDT, edited on the second release step. The first
 * invitation of the list is marked by isFirst.
 */
public class MDTInvitation {

    /**
     * There is no setter, so whether an item is first cannot change after it is created.
     */
    boolean isFirst;
    String hospitalName;
    String departmentName;
    String remark;

    public MDTInvitation(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
