/*
 * Maps rating JSON onto one class used in two roles. The JSONObject constructor fills the summary
 * from "rating_agg" and builds one child per entry of "review_list". The seven-argument
 * constructor builds those children, so only the summary has a rate list and aggregate counts.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rate {

    private int totalCount;
    private float avgRating;
    private float responseSpeedRating;
    private float serviceAttitudeRating;
    private float valueRating;
    private long patientId;
    private List<Rate> rateList;

    private String name;
    private String review;
    private long id;
    private long ts;
    private boolean expandable;

    public Rate(JSONObject jsonObject) {
        // Without "rating_agg" the summary keeps totalCount 0 and all ratings 0. If the object is
        // there but a key is absent, optDouble returns NaN and the float field becomes NaN.
        JSONObject totalRate = jsonObject.optJSONObject("rating_agg");
        if (totalRate != null) {
            totalCount = totalRate.optInt("reviewer_count");
            avgRating = (float) totalRate.optDouble("total_avg_rating");
            responseSpeedRating = (float) totalRate.optDouble("speed_avg_rating");
            serviceAttitudeRating = (float) totalRate.optDouble("attitude_avg_rating");
            valueRating = (float) totalRate.optDouble("value_avg_rating");
        }
        // rateList stays null when "review_list" is absent and is empty when the array is empty.
        JSONArray array = jsonObject.optJSONArray("review_list");
        if (array != null) {
            rateList = new ArrayList<Rate>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Child reviews get only the three category ratings; their avgRating and
                // totalCount stay 0.
                Rate rate = new Rate(
                        o.optLong("pk"),
                        o.optString("reviewer_name"),
                        (float)o.optDouble("speed_rating"),
                        (float)o.optDouble("attitude_rating"),
                        (float)o.optDouble("value_rating"),
                        o.optString("review_text"),
                        o.optLong("ts")
                );
                rateList.add(rate);
            }

        }
    }

    /**
     * Builds one review entry; rateList stays null and expandable starts false.
     */
    public Rate(long id, String name, float responseSpeedRating, float serviceAttitudeRating
            , float valueRating, String review, long ts) {
        this.id = id;
        this.name = name;
        this.responseSpeedRating = responseSpeedRating;
        this.serviceAttitudeRating = serviceAttitudeRating;
        this.valueRating = valueRating;
        this.review = review;
        this.ts = ts;
    }

    public long getId() {
        return id;
    }

    public long getTs() {
        return ts;
    }

    public String getName() {
        return name;
    }

    public String getReview() {
        return review;
    }

    public float getAvgRating() {
        return avgRating;
    }

    public float getResponseSpeedRating() {
        return responseSpeedRating;
    }

    public float getServiceAttitudeRating() {
        return serviceAttitudeRating;
    }

    public float getValueRating() {
        return valueRating;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public long getPatientId() {
        return patientId;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public List<Rate> getRateList() {
        return rateList;
    }
}
