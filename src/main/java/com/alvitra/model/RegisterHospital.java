/*
 * Parses a JSON array of hospital pk and name pairs. The array constructor fills a list of entries
 * built with the two-argument constructor, and each entry keeps a null list.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterHospital {

    private long hospitalPk;
    private String hospitalName;

    private List<RegisterHospital> registerHospitals;


    public RegisterHospital(JSONArray array) {
        // The field is always null at this point in a constructor, so the list is always created
        // here.
        if (registerHospitals == null) {
            registerHospitals = new ArrayList<RegisterHospital>();
        }
        // The array must not be null, and each element must be an object, because length() and the
        // element's opt getters are called without checks.
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            registerHospitals.add(new RegisterHospital(
                    o.optLong("hospital_pk"), o.optString("hospital_name")
            ));
        }
    }

    public RegisterHospital(long hospitalPk, String hospitalName) {
        this.hospitalPk = hospitalPk;
        this.hospitalName = hospitalName;
    }

    public long getHospitalPk() {
        return hospitalPk;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public List<RegisterHospital> getRegisterHospitals() {
        return registerHospitals;
    }
}
