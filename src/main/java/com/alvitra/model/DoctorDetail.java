/*
 * Holds a doctor's profile read from server JSON, filled either by the JSONObject constructor,
 * which reads the nested "doctor" object, or by setDoctor, which reads a flat object with
 * different key names. Both paths use opt* lookups, so a missing key gives an empty string, 0 or
 * false instead of an exception. The constructor also builds the clinic-time list and maps through
 * ClinicTime, collects the mission completion strings, an optional Income and the first MESSAGE
 * medal. Getters hand back the stored references themselves; only getClinicTimeMapByPlace computes
 * a new value on each call.
 */
package com.alvitra.model;

import com.alvitra.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store doctor information
 *
 */

public class DoctorDetail {
    private String mName;
    /**
     * Starts empty so an instance made with the no-arg constructor reports no bio instead of null;
     * mFeature below does the same.
     */
    private String mBio = "";
    private String mSpecialty;
    private String mPicUrl;
    private String mTitle;
    private boolean isVerified;
    private String mHospital;
    private String mDepartment;
    private String mRating;
    private String mPhoneFee;
    private String mPhoneFeeUnit;
    private int mFollowCount;
    private int mToolCount;
    private String mFeature = "";
    private String mGender;
    private int mNumOfBrowse;
    private String mPaymentMethod;
    private List<ClinicTime> mClinicTimeList;
    private Map<String, List<ClinicTime>> mClinicTimeMap;
    private Map<String, List<ClinicTime>> mClinicTimeMapByPlace;
    private List<String> mMissionCompletionList;
    /**
     * Set only by setDoctor, so it stays 0 for objects built from the "doctor" response.
     */
    private long pk;
    private int mServiceEnableCount;
    private String mMasterStatus;
    private String mMasterName;
    /**
     * Stays null when the response has no "income" object, so callers of getIncome must handle
     * null.
     */
    private Income mIncome;
    private String mInviteCode;
    private int medalLevel;
    private String medalName;
    private String medalDesc;
    private String transferCondition;
    private int transferPrice;

    public DoctorDetail(){
    }


    /**
     * Expects the response to wrap the profile in a "doctor" object. If that key is missing or is
     * not an object, getJSONObject throws, the catch below swallows it, and every field keeps its
     * default (null, 0, false, or "" for bio and feature).
     */
    public DoctorDetail(JSONObject response) {
        try {
            JSONObject jsonObject = response.getJSONObject("doctor");
            mName = jsonObject.optString("doctor_name");
            mBio = jsonObject.optString("bio");
            mRating = jsonObject.optString("rating");
            mTitle = jsonObject.optString("title");
            isVerified = jsonObject.optBoolean("is_verified");
            mHospital = jsonObject.optString("hospital");
            mPhoneFee = jsonObject.optString("phone_fee");
            mPhoneFeeUnit = jsonObject.optString("phone_fee_unit");
            mSpecialty = jsonObject.optString("specialty");
            mFollowCount = jsonObject.optInt("followers_count");
            mToolCount = jsonObject.optInt("tools");
            mFeature = jsonObject.optString("feature");
            mGender = jsonObject.optString("sex");
            mPicUrl = jsonObject.optString("doctor_pic_url");
            mDepartment = jsonObject.optString("department");
            mNumOfBrowse = jsonObject.optInt("num_of_browse");
            mServiceEnableCount = jsonObject.optInt("service_enable_count");
            mPaymentMethod = jsonObject.optString("payment_method");
            // When StringUtil.isBlank reports the value as blank, it is replaced by an empty
            // string, so feature and bio are never null after a successful parse.
            if (StringUtil.isBlank(mFeature)) {
                mFeature = "";
            }
            if (StringUtil.isBlank(mBio)) {
                mBio = "";
            }

            // A missing "master_doctor" is swapped for an empty object so that both optString
            // calls still run and return their defaults instead of dereferencing null.
            JSONObject master = jsonObject.optJSONObject("master_doctor");
            if (master == null) {
                master = new JSONObject();
            }
            mMasterStatus = master.optString("status");
            mMasterName = master.optString("name");

            // A null array is replaced by an empty one so that getList and convertToMap always get
            // input. The ClinicTime instance exists only to call those two instance methods.
            JSONArray clinicTimeList = jsonObject.optJSONArray("clinic_time");
            ClinicTime clinicTime = new ClinicTime();
            if (clinicTimeList == null) {
                clinicTimeList = new JSONArray();
            }
            // The map built next is derived from this list, so the list must be parsed first.
            mClinicTimeList = clinicTime.getList(clinicTimeList);
            mClinicTimeMap = clinicTime.convertToMap(mClinicTimeList);
            // This place-keyed map is stored but never read here; getClinicTimeMapByPlace rebuilds its
            // result from mClinicTimeMap instead.
            mClinicTimeMapByPlace = ClinicTime.convert2MapByPlace(mClinicTimeList);

            // Each element is read with optString(i), so a missing or empty
            // "mission_completion_list" yields an empty list rather than null.
            List<String> missionCompletionList = new ArrayList<String>();
            JSONArray missionCompletionArray = jsonObject.optJSONArray("mission_completion_list");

            if (missionCompletionArray == null) {
                missionCompletionArray = new JSONArray();
            }
            for (int i = 0; i < missionCompletionArray.length(); i++) {
                missionCompletionList.add(missionCompletionArray.optString(i));
            }

            mMissionCompletionList = missionCompletionList;


            JSONObject incomeJson = jsonObject.optJSONObject("income");
            if (incomeJson != null) {
                mIncome = new Income(incomeJson);
            }

            mInviteCode = jsonObject.optString("inv_code");

            // Scans the medals and keeps the first one whose category, upper-cased, equals the
            // MESSAGE constant name. For example, "message" becomes "MESSAGE" and matches, and the
            // break stops at that entry. With no match, the level stays 0 and the name and
            // description stay null.
            JSONArray medalList = jsonObject.optJSONArray("medal_list");

            if (medalList != null && medalList.length() > 0) {
                for (int i = 0; i < medalList.length(); i++) {
                    // getString throws JSONException when an entry has no "category"; the outer
                    // catch then ends parsing, and the medal fields keep their defaults.
                    String medalCategory = medalList.optJSONObject(i).getString("category");
                    if (medalCategory != null && DoctorProfile.MedalType.MESSAGE.name().equals(medalCategory.toUpperCase())) {
                        JSONObject medalJson = medalList.optJSONObject(i);
                        medalLevel = medalJson.optInt("level");
                        medalName = medalJson.optString("name");
                        medalDesc = medalJson.optString("description");
                        break;
                    }
                }
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Overwrites only these ten fields and uses the keys of a different payload ("header_pic",
     * "name", "title_med", "hospital_name"). Every other field keeps whatever the constructor set.
     * pk, transferPrice and transferCondition are filled only here.
     */
    public void setDoctor(JSONObject response) {
        mPicUrl = response.optString("header_pic");
        pk = response.optLong("pk");
        mName = response.optString("name");
        mTitle = response.optString("title_med");
        mHospital = response.optString("hospital_name");
        mDepartment = response.optString("department");
        // transferPrice is read from "gift_amount" and transferCondition from "condition".
        transferPrice = response.optInt("gift_amount");
        transferCondition = response.optString("condition");
        mFeature = response.optString("feature");
        mBio = response.optString("bio");
    }

    public long getPk() {
        return pk;
    }

    public int getServiceEnableCount() {
        return mServiceEnableCount;
    }

    public String getName() {
        return mName;
    }

    public int getMedalLevel() {
        return medalLevel;
    }

    public String getMedalDesc() {
        return medalDesc;
    }

    public String getMedalName() {
        return medalName;
    }

    public String getGender() {
        return mGender;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public String getHospital() {
        return mHospital;
    }

    public String getSpecialty() {
        return mSpecialty;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public String getBio() {
        return mBio;
    }

    public String getRating() {
        return mRating;
    }

    public String getPhoneFee() {
        return mPhoneFee;
    }

    public String getPhoneFeeUnit() {
        return mPhoneFeeUnit;
    }

    public int getFollowCount() {
        return mFollowCount;
    }

    public int getToolCount() {
        return mToolCount;
    }

    public String getFeature() {
        return mFeature;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public int getNumOfBrowse() {
        return mNumOfBrowse;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public List<ClinicTime> getClinicTimeList() {
        return mClinicTimeList;
    }

    public Map<String, List<ClinicTime>> getClinicTimeMap() {
        return mClinicTimeMap;
    }

    /**
     * Derives the result from mClinicTimeMap on every call; a value passed to setClinicTimeMapByPlace
     * is not what this returns.
     */
    public Map<String, List<ClinicTime>> getClinicTimeMapByPlace() {
        return ClinicTime.convert2MapByPlace(mClinicTimeMap);
    }

    public void setClinicTimeMapByPlace(Map<String, List<ClinicTime>> mClinicTimeMapByPlace) {
        this.mClinicTimeMapByPlace = mClinicTimeMapByPlace;
    }

    public String getMasterStatus() {
        return mMasterStatus;
    }

    public String getMasterName() {
        return mMasterName;
    }

    public List<String> getMissionCompletionList() {
        return mMissionCompletionList;
    }

    public Income getIncome() {
        return mIncome;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    /**
     * Null unless setDoctor was called, because the JSON constructor never sets it.
     */
    public String getTransferCondition() {
        return transferCondition;
    }

    /**
     * 0 unless setDoctor was called and "gift_amount" was present.
     */
    public int getTransferPrice() {
        return transferPrice;
    }
}
