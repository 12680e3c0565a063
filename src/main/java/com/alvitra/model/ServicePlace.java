/*
 * Represents one row of a service place list: the add row from the no-arg constructor carries no
 * pk or names, while the JSON constructor reads pk, hospital and department. The select flag is
 * never read from JSON and starts false, so selection is set only through setSelect.
 */
package com.alvitra.model;

import org.json.JSONObject;

/**
 * A place where the doctor sees appointment patients. The no-arg constructor makes the "ADD" row
 * of the place list; parsed places have type "PLACE".
 */
public class ServicePlace {

    long pk;
    String hospitalName;
    String departmentName;
    String type;
    boolean select;

    public ServicePlace() {
        this.type = "ADD";
    }

    public ServicePlace(JSONObject json) {
        this.type = "PLACE";
        pk = json.optLong("pk");
        hospitalName = json.optString("hospital_name");
        departmentName = json.optString("department_name");
    }

    public long getPk() {
        return pk;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getType() {
        return type;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
