package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task {

    /**
     * Summary form: builds both item lists and reads the per-type counts; the item-level fields
     * stay at their defaults.
     */
    public Task(JSONObject obj) {
        JSONArray todoList = obj.optJSONArray("todo_list");
        JSONArray appointmentlist = obj.optJSONArray("appointment_list");
        // optJSONArray gives null for a missing or non-array key, so an empty array stands in and
        // the loop runs zero times, leaving an empty list rather than a null one.
        if (todoList == null) {
            todoList = new JSONArray();
        }
        if (appointmentlist == null) {
            appointmentlist = new JSONArray();
        }

        List<Task> tasks = new ArrayList<Task>();
        List<Task> appointmentTasks = new ArrayList<Task>();
        for (int i = 0; i < todoList.length(); i++) {
            JSONObject one = todoList.optJSONObject(i);
            // The null second argument only selects the private item constructor; that constructor
            // never reads it.
            tasks.add(new Task(one, null));
        }
        for (int i = 0; i < appointmentlist.length(); i++) {
            JSONObject one = appointmentlist.optJSONObject(i);
            appointmentTasks.add(new Task(one, null));
        }

        JSONObject serviceCount = obj.optJSONObject("service_count");
        // Counts are keyed by the type codes APT, PHN, ORD and OTH; optInt yields 0 for a code
        // that is absent.
        this.mAppointCount = serviceCount.optInt("APT");
        this.mCallCount = serviceCount.optInt("PHN");
        this.mOrderCount = serviceCount.optInt("ORD");
        this.elseCount = serviceCount.optInt("OTH");
        this.mList = tasks;
        this.mAppointList = appointmentTasks;
    }

    private Task(JSONObject obj, String unused) {
        this.mType = obj.optString("todo_type");
        this.pk = obj.optLong("pk");
        this.mStatus = obj.optString("status");
        this.mTs = obj.optLong("ts");
        this.mPatientName = obj.optString("patient_name");
        this.mPatientAlias = obj.optString("patient_alias");
        this.mStatusDesc = obj.optString("status_desc");
        this.mRegion = obj.optString("province");

        if ("ORD".equals(mType)) {
            this.orderLines = new OrderLines(obj.optJSONArray("orderlines"));
        } else if ("APT".equals(mType)) {
            // The date comes from a nested object; each missing year, month or day part reads as
            // 0.
            JSONObject date = obj.optJSONObject("appointment_date");
            this.mYear = date.optInt("year");
            this.mMonth = date.optInt("month");
            this.mDay = date.optInt("day");
            this.mTimesLotDesc = obj.optString("timeslot_desc");
            this.mCategoryDesc = obj.optString("category_desc");
            this.mWeekdayDesc = obj.optString("weekday_desc");
            // optBoolean yields false and optLong yields 0 when these keys are absent.
            this.isUfhAppointment = obj.optBoolean("is_ufh_appointment");
            this.workTs = obj.optLong("work_ts");
        } else if ("OTH".equals(mType)) {
            this.patientSex = obj.optString("patient_sex");
            this.patientAge = obj.optString("patient_age");
            this.serviceName = obj.optString("service_name");
        }
    }

    public String getType() {
        return mType;
    }

    public long getPk() {
        return pk;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getTs() {
        return mTs;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public String getPatientAlias() {
        return mPatientAlias;
    }
    
    public String getPatientAge(){
    	return patientAge;
    }
    
    public String getPatientSex(){
    	return patientSex;
    }
    
    public String getServiceName(){
    	return serviceName;
    }
    
    

    public String getStatusDesc() {
        return mStatusDesc;
    }

    /**
     * Only the summary constructor assigns the two lists, so both list getters return null on an
     * item.
     */
    public List<Task> getList() {
        return mList;
    }

    public List<Task> getAppointList() {
        return mAppointList;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public String getTimesLotDesc() {
        return mTimesLotDesc;
    }

    public String getCategoryDesc() {
        return mCategoryDesc;
    }

    public String getWeekdayDesc() {
        return mWeekdayDesc;
    }

    /**
     * The four counts are set only on a summary; on an item they read 0.
     */
    public int getAppointCount() {
        return mAppointCount;
    }

    public int getCallCount() {
        return mCallCount;
    }

    public int getOrderCount() {
        return mOrderCount;
    }
    
    public int getElseCount(){
    	return elseCount;
    }

    public String getRegion() {
        return mRegion;
    }

    /**
     * Null unless this item was built with type ORD.
     */
    public OrderLines getOrderLines() {
        return orderLines;
    }

    public boolean isUfhAppointment() {
        return isUfhAppointment;
    }

    /**
     * These two setters let callers override the values parsed for APT items after construction.
     */
    public void setUfhAppointment(boolean isUfhAppointment) {
        this.isUfhAppointment = isUfhAppointment;
    }

    public long getWorkTs() {
        return workTs;
    }

    public void setWorkTs(long workTs) {
        this.workTs = workTs;
    }

    private int mYear;
    private int mMonth;
    private int mDay;
    private String mTimesLotDesc;
    private String mCategoryDesc;
    private String mWeekdayDesc;
    private String mStatusDesc;
    private String mType;
    private String mStatus;
    private String mPatientName;
    private String mPatientAlias;
    private String mRegion;
    private String patientSex;
    private String patientAge;
    private String serviceName;
    private long pk;
    private long mTs;
    private long workTs;
    private int mAppointCount;
    private int mCallCount;
    private int mOrderCount;
    private int elseCount;
    private boolean isUfhAppointment;
    private OrderLines orderLines;
    private List<Task> mList;
    private List<Task> mAppointList;
}
