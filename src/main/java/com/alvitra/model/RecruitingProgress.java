/*
 * Converts a server list of recruiting items into objects. The JSONObject constructor walks the
 * "objects" array and builds each item through createNewRecruit, which copies fields and works out
 * whole days left until expiry. The outer instance holds only the list, and each item's list stays
 * empty.
 */
package com.alvitra.model;

import com.alvitra.utility.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecruitingProgress {

    /**
     * Seconds in a day (24 × 60 × 60). getRestDays divides by it, so its result counts days only
     * when both timestamps are in seconds.
     */
    static final long ONE_DAY_TS = 86400L;

    public static enum RecruitingStatus {
        INA, PRC, SUC, CMP, FAL;
    }

    private long pk;
    private String name;
    private String title;
    private int patientAmountRecruited;
    private int patientAmountRequired;
    private String statusCode;
    private String statusDesc;
    private String bagUrl;
    private String description;
    private int restDays;
    /**
     * Created with the instance, so it is never null; items and no-argument instances keep it
     * empty.
     */
    private List<RecruitingProgress> recruitingList = new ArrayList<RecruitingProgress>();

    public RecruitingProgress() {
    }

    public RecruitingProgress(JSONObject jsonObject) {
        JSONArray jsonObjects = jsonObject.optJSONArray("objects");
        // A missing or empty "objects" array leaves the list empty.
        if (jsonObjects != null && jsonObjects.length() != 0) {
            for (int i = 0; i < jsonObjects.length(); i++) {
                JSONObject object = jsonObjects.optJSONObject(i);
                recruitingList.add(createNewRecruit(object));
            }
        } 
    }
    
    /**
     * Fills a fresh item's private fields directly, which is allowed because it is the same class.
     */
    private RecruitingProgress createNewRecruit(JSONObject object){
        RecruitingProgress temp = new RecruitingProgress();
        
        temp.pk = object.optLong("pk");
        temp.name = object.optString("name");
        temp.title = object.optString("title");
        temp.patientAmountRecruited = object
                .optInt("patient_amount_recruited");
        temp.patientAmountRequired = object
                .optInt("patient_amount_required");
        // The status is kept as the raw string and is not converted to RecruitingStatus.
        temp.statusCode = object.optString("status");
        temp.statusDesc = object.optString("status_description");
        temp.bagUrl = object.optString("apple_gifts_bag_url");
        temp.description = object.optString("description");
        // Computed once at parse time against the current clock, so the value does not change
        // while the object is kept.
        temp.restDays = getRestDays(object.optLong("expired_ts"));
        
        return temp;
    }

    /**
     * Whole days left, rounded down: a gap of 200000 s gives 200000 / 86400 = 2. An expiry at or
     * before now gives 0.
     */
    private int getRestDays(long expiredTs) {
        long nowTs = DateTimeUtil.getNowTS();
        return expiredTs > nowTs
                ? (int) ((expiredTs - nowTs) / ONE_DAY_TS)
                : 0;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getPatientAmountRecruited() {
        return patientAmountRecruited;
    }

    public int getPatientAmountRequired() {
        return patientAmountRequired;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getBagUrl() {
        return bagUrl;
    }

    public String getDescription() {
        return description;
    }

    public int getRestDays() {
        return restDays;
    }

    public List<RecruitingProgress> getRecruitingList() {
        return recruitingList;
    }

}
