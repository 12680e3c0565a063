/*
 * Parses the duty-room schedule on two levels. A holder is built from a JSONArray of days, and
 * each day comes from the private JSONObject constructor with its date, week and a Plan holder
 * made from its "plans" array. Plan repeats this pattern for the slots. equals and hashCode
 * compare days by date alone.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Duty-room booking plan. The JSONArray constructor builds the holder of all days (getList); each
 * day has its date, week label and the bookable slots of that day (getPlan().getList()).
 */
public class DutyroomPlan {

    int year;
    int month;
    int day;
    String week;
    Plan plan;
    /**
     * Set only in the holder; each parsed day keeps list null.
     */
    List<DutyroomPlan> list;

    public DutyroomPlan(JSONArray array) {
        list = new ArrayList<DutyroomPlan>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A null array leaves the holder with an empty list.
                list.add(new DutyroomPlan(array.optJSONObject(i)));
            }
        }
    }

    private DutyroomPlan(JSONObject json) {
        year = json.optInt("year");
        month = json.optInt("month");
        day = json.optInt("day");
        week = json.optString("week");
        // A day without "plans" still gets a Plan holder, with an empty list.
        plan = new Plan(json.optJSONArray("plans"));
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getWeek() {
        return week;
    }

    public Plan getPlan() {
        return plan;
    }

    public List<DutyroomPlan> getList() {
        return list;
    }

    /**
     * Two plans are the same day when year, month and day match.
     */
    @Override
    public boolean equals(Object o) {
        // Only the date fields count, so week and plan may differ between equal days. A holder has
        // all date fields 0, so any two holders are equal.
        if (!(o instanceof DutyroomPlan)) {
            return false;
        }
        DutyroomPlan other = (DutyroomPlan) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Packs the date into one int. For example, year 5, month 3, day 7 gives (500 + 3) * 100 +
        // 7 = 50307, and equal dates always give equal codes, as equals requires.
        return (year * 100 + month) * 100 + day;
    }

    /**
     * One bookable slot; the JSONArray constructor builds the holder of a day's slots. turnId is
     * the pk of this doctor's booking of the slot, 0 when not booked.
     */
    public static class Plan {

        long pk;
        String startTime;
        String endTime;
        boolean isBooking;
        long turnId;
        /**
         * Set only in the slot holder; individual slots keep list null.
         */
        List<Plan> list;

        public Plan(JSONArray array) {
            list = new ArrayList<Plan>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Plan(array.optJSONObject(i)));
                }
            }
        }

        private Plan(JSONObject json) {
            pk = json.optLong("pk");
            startTime = json.optString("start_time");
            endTime = json.optString("end_time");
            isBooking = json.optBoolean("is_booking");
            // isBooking and turnId are the only slot fields with setters, so they are the only
            // ones that can change after parsing.
            turnId = json.optLong("turn_id");
        }

        public long getPk() {
            return pk;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public boolean isBooking() {
            return isBooking;
        }

        public void setIsBooking(boolean isBooking) {
            this.isBooking = isBooking;
        }

        public long getTurnId() {
            return turnId;
        }

        public void setTurnId(long turnId) {
            this.turnId = turnId;
        }

        public List<Plan> getList() {
            return list;
        }
    }
}
