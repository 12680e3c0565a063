/*
 * Holds one clinic time slot read from JSON or from a Parcel, and converts between weekday codes
 * and Chinese weekday labels through two parallel arrays. The Parcel constructor reads pk, week
 * and time in the same order writeToParcel writes them, so the two methods must change together.
 */
package com.alvitra.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One UFH clinic time: weekday code ("1MO".."7SU", as in ClinicTime) and work time such as
 * "8:00".
 */
public class UFHAppointmentTime implements Parcelable {

    /**
     * Parallel to WEEK_NAMES: index i of one matches index i of the other, so both arrays must
     * keep the same length and order.
     */
    private static final String[] WEEK_CODES = {"1MO", "2TU", "3WE", "4TH", "5FR", "6SA", "7SU"};
    private static final String[] WEEK_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    long pk;
    String week;
    String time;

    public UFHAppointmentTime(JSONObject json) {
        pk = json.optLong("pk");
        week = json.optString("week");
        // The JSON key is "work_time", but the field and its getter are named time.
        time = json.optString("work_time");
    }

    /**
     * Weekday code to label, e.g. "1MO" to "周一"; an unknown code gives "".
     */
    public static String getWeekString(String weekCode) {
        // equals is called on the array element, so a null code matches nothing and gives ""
        // without throwing.
        for (int i = 0; i < WEEK_CODES.length; i++) {
            if (WEEK_CODES[i].equals(weekCode)) {
                return WEEK_NAMES[i];
            }
        }
        return "";
    }

    /**
     * Label to weekday code, e.g. "周一" to "1MO"; an unknown label gives "".
     */
    public static String getWeekAbbrString(String weekName) {
        // Mirror of getWeekString, so a round trip holds: getWeekAbbrString(getWeekString("3WE"))
        // gives "3WE".
        for (int i = 0; i < WEEK_NAMES.length; i++) {
            if (WEEK_NAMES[i].equals(weekName)) {
                return WEEK_CODES[i];
            }
        }
        return "";
    }

    public long getPk() {
        return pk;
    }

    public String getWeek() {
        return week;
    }

    public String getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pk);
        dest.writeString(week);
        dest.writeString(time);
    }

    public static final Parcelable.Creator<UFHAppointmentTime> CREATOR = new Parcelable.Creator<UFHAppointmentTime>() {
        @Override
        public UFHAppointmentTime createFromParcel(Parcel source) {
            return new UFHAppointmentTime(source);
        }

        @Override
        public UFHAppointmentTime[] newArray(int size) {
            return new UFHAppointmentTime[size];
        }
    };

    /**
     * Reads long, string, string, the exact order writeToParcel writes; used by CREATOR.
     */
    protected UFHAppointmentTime(Parcel in) {
        pk = in.readLong();
        week = in.readString();
        time = in.readString();
    }
}
