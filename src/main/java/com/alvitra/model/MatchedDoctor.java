/*
 * Parses doctor-match results, either as a single entry from a JSON object or as a holder whose
 * matchedDoctorList collects entries from a JSON array. Both forms travel through a Parcel. The
 * parcel format nests the list recursively, with each child written by its own writeToParcel.
 * There are no setters, so values come only from JSON or from a parcel.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchedDoctor implements Parcelable {
    private long pk;
    private String name;
    private String title_pk;
    private String title_name;
    private long hospital_pk;
    private String hospital_name;
    private long department_pk;
    private String department_name;
    /**
     * Initialized at declaration so the list is non-null for every constructor, which
     * readTypedList relies on because it fills an existing list.
     */
    private List<MatchedDoctor> matchedDoctorList = new ArrayList<MatchedDoctor>();

    /**
     * Gives zero ids, null strings and an empty list.
     */
    public MatchedDoctor() {
    }

    public MatchedDoctor(JSONArray array) {
        // A null or empty array leaves the list empty; entries are added in array order, and the
        // holder's own fields keep their defaults.
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                matchedDoctorList.add(new MatchedDoctor(json));
            }
        }
    }

    public MatchedDoctor(JSONObject json) {
        pk = json.optLong("pk");
        // A value whose text is the literal string "null", as org.json may return for a JSON null,
        // is turned into an empty string. The same check is applied to the three name fields
        // below, while title_pk is copied without it.
        name = "null".equals(json.optString("doctor_name")) ? "" : json.optString("doctor_name");
        title_pk = json.optString("title_pk");
        title_name = "null".equals(json.optString("title_name")) ? "" : json.optString("title_name");
        hospital_pk = json.optLong("hospital_pk");
        hospital_name = "null".equals(json.optString("hospital_name")) ? "" : json.optString("hospital_name");
        department_pk = json.optLong("department_pk");
        department_name = "null".equals(json.optString("department_name")) ? "" : json.optString("department_name");
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getTitle_pk() {
        return title_pk;
    }

    public String getTitle_name() {
        return title_name;
    }

    public long getHospital_pk() {
        return hospital_pk;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public long getDepartment_pk() {
        return department_pk;
    }

    public String getDepartment_name() {
        return department_name;
    }

    public List<MatchedDoctor> getMatchedDoctorList() {
        return matchedDoctorList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pk);
        dest.writeString(this.name);
        dest.writeString(this.title_pk);
        dest.writeString(this.title_name);
        dest.writeLong(this.hospital_pk);
        dest.writeString(this.hospital_name);
        dest.writeLong(this.department_pk);
        dest.writeString(this.department_name);
        // The list goes last, and the parcel constructor reads it last as well. Each child writes
        // its own fields followed by its own list, which is empty for entries built from a JSON
        // object.
        dest.writeTypedList(matchedDoctorList);
    }

    private MatchedDoctor(Parcel in) {
        this.pk = in.readLong();
        this.name = in.readString();
        this.title_pk = in.readString();
        this.title_name = in.readString();
        this.hospital_pk = in.readLong();
        this.hospital_name = in.readString();
        this.department_pk = in.readLong();
        this.department_name = in.readString();
        // Appends children rebuilt through CREATOR to the list created at field initialization, at
        // the same position writeTypedList used.
        in.readTypedList(matchedDoctorList, CREATOR);
    }

    public static final Creator<MatchedDoctor> CREATOR = new Creator<MatchedDoctor>() {
        @Override
        public MatchedDoctor createFromParcel(Parcel source) {
            return new MatchedDoctor(source);
        }

        @Override
        public MatchedDoctor[] newArray(int size) {
            return new MatchedDoctor[size];
        }
    };
}
