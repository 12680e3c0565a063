/*
 * Immutable pair of the chosen hospital name and department name, both fixed in the constructor;
 * the names are carried as plain strings, not ids.
 */
package com.alvitra.event;

/**
 * Hospital and department picked for an MDT.
 */
public class MDTSelectHospitalAndDepartmentEvent {
    private String hospitalName;
    private String departmentName;

    public MDTSelectHospitalAndDepartmentEvent(String hospitalName, String departmentName) {
        this.hospitalName = hospitalName;
        this.departmentName = departmentName;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }
}
