/*
 * Holds the logged-in doctor's account and profile data in a lazily created, process-wide
 * singleton. Identity values (pk, kkid, user token, phone, status) are backed by Preference
 * storage. Server JSON enters through three paths: refreshInstance swaps in a new profile built
 * from a pk/fields record, setAccount applies an account_status payload, and set fills profile
 * details from a doctor payload. Several of these writes also persist values, raise badge flags or
 * post EventBus events, so parsing has side effects beyond this object. Static getters read the
 * in-memory field first and fall back to Preference when it is empty, caching what they load.
 */
package com.alvitra.model;

import android.text.TextUtils;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateBannerEvent;
import com.alvitra.log.LogWrapper;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers normally reach the profile through getInstance. refreshInstance and reset replace or
 * drop the shared object, so a reference kept from before either call still points at the old
 * instance.
 */
public class DoctorProfile {
    /**
     * setStatus(String) maps the server's status codes onto these constants. Any code without a
     * matching branch becomes UNK.
     */
    public enum AccountStatus {
        NEW, IRV, VRF, PND, PTO, DCL, OFL, LNK, IRL, UNK
    };

    /**
     * Parsed by setAdvancedAuthPicStatus and setGeneralAuthPicStatus. Unknown codes fall back to
     * NOU, which is also the default when nothing has been stored.
     */
    public enum AuthPicStatus {
        NOU, UPL, DCL, VRF
    };

    /**
     * Twelve ranks in ascending order. The static helpers index values() from zero, so a server
     * level n maps to values()[n - 1] (see getPointsLevelImage).
     */
    public enum PointsLevel {
        LV1("游医", R.drawable.points_level_1),
        LV2("医徒", R.drawable.points_level_2),
        LV3("医生", R.drawable.points_level_3),
        LV4("医侠", R.drawable.points_level_4),
        LV5("大医侠", R.drawable.points_level_5),
        LV6("仁心大医侠", R.drawable.points_level_6),
        LV7("医王", R.drawable.points_level_7),
        LV8("大医王", R.drawable.points_level_8),
        LV9("仁心大医王", R.drawable.points_level_9),
        LV10("医圣", R.drawable.points_level_10),
        LV11("大医圣", R.drawable.points_level_11),
        LV12("仁心大医圣", R.drawable.points_level_12);


        /**
         * The index is the zero-based ordinal. Anything outside 0 to 11 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String getName(int index) {
            return values()[index].name;
        }

        /**
         * Uses the same zero-based indexing as getName. For example, getIcon(2) returns the LV3
         * drawable.
         */
        public static int getIcon(int index) {
            return values()[index].icon;
        }

        private String name;
        private int icon;

        private PointsLevel(String name, int icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * set() upper-cases each medal's category before comparing it with MESSAGE, so "message" and
     * "Message" both match.
     */
    public enum MedalType {
        MESSAGE
    }

    /**
     * setMembershipLevel recognises only GEN and SNR. Every other value, including an empty
     * string, becomes NON.
     */
    public enum MembershipLavel {
        NON, GEN, SNR
    };

    /**
     * Raw doctor_point_level from set(). It is one-based for getPointsLevelImage, and 0 means no
     * level.
     */
    private int pointsLevel;
    private boolean hasRedPackages;
    /**
     * Null until the first getInstance or refreshInstance call, and set back to null by reset.
     */
    static DoctorProfile mDoctorProfileSingleton = null;

    /**
     * A field value of 0 counts as not loaded, so "doctor_pk" is read from Preference and cached.
     * If the stored value is also 0, the read repeats on every call.
     */
    public static long getPK() {
        DoctorProfile mDoctorProfile = getInstance();
        if (mDoctorProfile.mPk == 0) {
            mDoctorProfile.mPk = Preference.getLong("doctor_pk");
        }
        return mDoctorProfile.mPk;
    }

    /**
     * Writes Preference first, then the in-memory field, then asks the application to set up its
     * database for this pk. setAccount calls this when the server sends a non-zero
     * update_doctor_pk.
     */
    public static void putPK(long pk) {
        Preference.putLong("doctor_pk", pk);
        DoctorProfile mDoctorProfile = getInstance();
        mDoctorProfile.mPk = pk;
        MyApplication application = MyApplication.getInstance();
        application.setupDatabase(pk);
    }

    /**
     * Writes both Preference and the field, so getKKID finds the value even after reset drops the
     * singleton.
     */
    public static void putKKID(String kkid) {
        Preference.putString("doctor_kkid", kkid);
        DoctorProfile mDoctorProfile = getInstance();
        mDoctorProfile.mKkid = kkid;
    }

    /**
     * A null or empty field triggers a reload from "doctor_kkid", and the loaded value is cached
     * in the singleton.
     */
    public static String getKKID() {
        DoctorProfile mDoctorProfile = getInstance();
        if (TextUtils.isEmpty(mDoctorProfile.mKkid)) {
            mDoctorProfile.mKkid = Preference.getString("doctor_kkid");
        }
        return mDoctorProfile.mKkid;
    }

    /**
     * Like putKKID, the value is kept in both places so it survives reset.
     */
    public static void putUserToken(String token) {
        Preference.putString("doctor_usertoken", token);
        DoctorProfile mDoctorProfile = getInstance();
        mDoctorProfile.mUserToken = token;
    }

    /**
     * Lazily reloads "doctor_usertoken" when the in-memory token is empty.
     */
    public static String getUserToken() {
        DoctorProfile mDoctorProfile = getInstance();
        if (TextUtils.isEmpty(mDoctorProfile.mUserToken)) {
            mDoctorProfile.mUserToken = Preference.getString("doctor_usertoken");
        }
        return mDoctorProfile.mUserToken;
    }

    /**
     * Falls back to the "phone_num" preference with an empty default. Within this class, mPhoneNum
     * is filled only by set() and refreshInstance, and the "phone_num" key is never written here.
     */
    public static String getMobile() {
        DoctorProfile profile = getInstance();
        if (StringUtil.isBlank(profile.mPhoneNum)) {
            profile.mPhoneNum = Preference.getString("phone_num", "");
        }
        return profile.mPhoneNum;
    }

    /**
     * setAccount stores the server's now_ts here, in seconds, each time it runs.
     */
    public static long getAnnouncementsTs() {
        return Preference.getLong("TAG_ANNOUNCEMENTS_TS");
    }

    /**
     * The server now_ts of the last notice fetch the old store (db/NoticeServer) saved, or "".
     */
    public static String getNoticeAfterTs() {
        return Preference.getString("TAG_NOTICE_AFTER_TS");
    }

    /**
     * Returns false only when the stored notice-after timestamp is greater than the last_notice_ts
     * that setAccount saved. For example, after 1000 and last 900 gives false, while after 1000
     * and last 1200 gives true. A missing last value reads as 0 in that comparison.
     */
    public static boolean isGetNewNotice() {
        boolean result = true;
        long afterTs = Preference.getLong("TAG_NOTICE_AFTER_TS");
        if (!StringUtil.isBlank(afterTs)) {
            long lastTs = Preference.getLong("TAG_NOTICE_LAST_TS");
            if (afterTs > lastTs) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Clears the stored pk, resets the DAO session, then drops the singleton. In-memory kkid,
     * token and status are discarded, but their Preference entries stay, so the lazy getters
     * reload them on the next call.
     */
    public static void forgetPK() {
        Preference.putLong("doctor_pk", 0);
        MyApplication.getInstance().resetDaoSession();
        reset();
    }

    /**
     * An enum's name() is never blank, so this returns mStatus whenever it is set. Otherwise it
     * returns the persisted "doctor_status", or "" if nothing was stored.
     */
    public static String getStatus() {
        DoctorProfile profile = getInstance();
        if (profile.mStatus != null && StringUtil.isNotBlank(profile.mStatus.name())) {
            return profile.mStatus.name();
        } else {
            return Preference.getString("doctor_status", "");
        }
    }

    /**
     * Level 0 maps to the first icon, and level n maps to values()[n - 1]. For example, 3 gives
     * the LV3 icon. Negative levels and levels above 12 throw.
     */
    public static int getPointsLevelImage(int level) {
        return level != 0 ? PointsLevel.getIcon(level - 1) : R.drawable.points_level_1;
    }

    /**
     * Unlike forgetPK, the singleton is kept. Its mPk still holds the old non-zero value, so getPK
     * keeps returning it until reset is called.
     */
    public static void forgetPkOnly() {
        Preference.putLong("doctor_pk", 0);
        MyApplication.getInstance().resetDaoSession();
    }

    /**
     * Numeric medal levels that match the 0 to 3 cases handled by getMedalLevelImageId.
     */
    static final int NONE_LEVEL = 0;
    static final int COPPER_LEVEL = 1;
    static final int SILVER_LEVEL = 2;
    static final int GOLD_LEVEL = 3;

    /**
     * Filled from broadcast_draft_count in set().
     */
    public int getBroadcastDraftCount() {
        return broadcastDraftCount;
    }

    public void setBroadcastDraftCount(int broadcastDraftCount) {
        this.broadcastDraftCount = broadcastDraftCount;
    }

    /**
     * set() mirrors this value into the TAG_MY_TRANSFER_BADGE_DOT flag. The setter below changes
     * only the field, not the flag.
     */
    public boolean isTransferHasUnread() {
        return transferHasUnread;
    }

    public void setTransferHasUnread(boolean transferHasUnread) {
        this.transferHasUnread = transferHasUnread;
    }

    /**
     * The next getInstance call builds an empty profile. Preference-backed values come back
     * through the lazy getters; everything else stays unset until set() or setAccount runs again.
     */
    public static void reset() {

        mDoctorProfileSingleton = null;
    }

    /**
     * Creates the shared instance on first use with all fields at their defaults.
     */
    public static DoctorProfile getInstance() {
        if (mDoctorProfileSingleton == null) {
            mDoctorProfileSingleton = new DoctorProfile();
        }
        return mDoctorProfileSingleton;
    }

    /**
     * Builds a separate profile and installs it only if every getString/getInt read succeeds. A
     * missing key throws JSONException, which is swallowed, leaving the previous singleton active.
     * setStatus runs part-way through and persists "doctor_status" before later reads, so a
     * failure after that point still changes the stored status.
     */
    public static void refreshInstance(JSONObject response) {
        DoctorProfile profile = new DoctorProfile();
        try {
            profile.mPk = response.getInt("pk");
            JSONObject fields = response.getJSONObject("fields");
            profile.mPhoneNum = fields.getString("phone_num");
            profile.setStatus(fields.getString("account_status"));
            profile.mPassword = fields.getString("password");
            profile.mHospital = fields.getString("hospital");
            profile.mSpecialty = fields.getString("specialty");
            profile.mOfficePhone = fields.getString("dept_phone");
            profile.mRefer = fields.getString("referer");
            profile.mName = fields.getString("real_name");
            profile.mTitlePk = fields.getString("title_med");
            profile.mDepartment = fields.getString("department");

            // Assigned last, so the singleton is replaced only after all the reads above have
            // succeeded.
            mDoctorProfileSingleton = profile;

        } catch (JSONException e) {
        }
    }

    /**
     * A null or unrecognised code yields UNK. The result is persisted so getStatus can recover it
     * after reset.
     */
    void setStatus(String statusValue) {
        if ("NEW".equals(statusValue)) {
            mStatus = AccountStatus.NEW;
        } else if ("IRV".equals(statusValue)) {
            mStatus = AccountStatus.IRV;
        } else if ("VRF".equals(statusValue)) {
            mStatus = AccountStatus.VRF;
        } else if ("PND".equals(statusValue)) {
            mStatus = AccountStatus.PND;
        } else if ("DCL".equals(statusValue)) {
            mStatus = AccountStatus.DCL;
        } else if ("OFL".equals(statusValue)) {
            mStatus = AccountStatus.OFL;
        } else if ("LNK".equals(statusValue)) {
            mStatus = AccountStatus.LNK;
        } else if ("IRL".equals(statusValue)) {
            mStatus = AccountStatus.IRL;
        } else {
            mStatus = AccountStatus.UNK;
        }

        Preference.putString("doctor_status", mStatus.name());
    }

    /**
     * Reads the status code from the nested account_status object. Only mStatus and
     * "doctor_status" change.
     */
    public void setStatus(JSONObject accountStatusJson) {
        JSONObject accountStatus = accountStatusJson.optJSONObject("account_status");
        setStatus(accountStatus.optString("status"));
    }

    /**
     * The status is applied before the approval block further down, because that block reads it
     * back through getStatus. The sign-in flag, log level and apple badge are all handled before
     * the status.
     */
    public void setAccount(JSONObject accountStatusJson) {
        JSONObject accountStatus = accountStatusJson.optJSONObject("account_status");
        setSignFlag(accountStatus);
        initLogLevel(accountStatus);
        setMyApples(accountStatus.optJSONArray("account_gifts"));

        setStatus(accountStatus.optString("status"));

        // optLong returns 0 when the key is missing. In that case the pk and database stay as they
        // are; only a non-zero value goes through putPK.
        final long updateDoctorPk = accountStatus.optLong("update_doctor_pk");
        if (0 != updateDoctorPk) {
            DoctorProfile.putPK(updateDoctorPk);
        }

        mPicUrl = accountStatus.optString("pic_url");

        // The local clock is in milliseconds and now_ts is in seconds, hence the factor of 1000.
        // For example, local 10,005,000 ms and now_ts 10,000 give an offset of 5,000 ms, meaning
        // the device is 5 s ahead. A missing now_ts makes the offset equal to the whole local
        // time.
        Date localDate = new Date();
        long localTime = localDate.getTime();
        long serverTime = accountStatus.optLong("now_ts") * 1000;
        // Stored as raw seconds for both keys. getAnnouncementsTs reads the second key back.
        Preference.putLong("TAG_SERVER_TS", accountStatus.optLong("now_ts"));
        Preference.putLong("TAG_ANNOUNCEMENTS_TS", accountStatus.optLong("now_ts"));

        JSONArray announcements = accountStatus.optJSONArray("announcements");
        // The session key is the same string that getAnnouncements() returns. When the array is
        // missing or empty, whatever the session already held under that key is kept.
        if(announcements != null && announcements.length() > 0){ //prevent null announcements.
            MyApplication.getInstance().session.put("ANNOUNCEMENTS", announcements);
        }
        // isGetNewNotice compares this value against the notice-after timestamp.
        Preference.putLong("TAG_NOTICE_LAST_TS", accountStatus.optLong("last_notice_ts"));
        Preference.putLong("TAG_OFFSET_TIME", localTime - serverTime);

        //banner
        setBanner(accountStatus);

        // When a VRF or LNK status arrives and the unapproved flag is set, that flag is swapped
        // for the show-approved-dialog flag exactly once. Every other status sets the unapproved
        // flag, so the dialog flag needs at least two calls: first an unapproved status, then an
        // approved one.
        if(AccountStatus.VRF.name().equals(getStatus()) || AccountStatus.LNK.name().equals(getStatus())) {
            if(Preference.isFlag("PREFERENCE_DOCTOR_UNAPPROVED")) {
                Preference.clearFlag("PREFERENCE_DOCTOR_UNAPPROVED");
                Preference.setFlag("PREFERENCE_SHOW_DIALOG_APPROVED");
            }
        }else{
            Preference.setFlag("PREFERENCE_DOCTOR_UNAPPROVED");
        }

        // The setter also persists the level, so getMembershipLevel can restore it later.
        setMembershipLevel(accountStatus.optString("membership_level"));
        JSONObject authStatus = accountStatus.optJSONObject("auth_status");
        // Auth picture statuses and URLs change only when auth_status is present. Otherwise the
        // earlier values remain.
        if(authStatus != null) {
            this.setAdvancedAuthPicStatus(authStatus.optString("senior_auth_pic_status"));
            this.setGeneralAuthPicStatus(authStatus.optString("general_auth_pic_status"));
            this.generalAuthPicUrl = authStatus.optString("general_auth_pic");
            this.advancedAuthPicUrl = authStatus.optString("senior_auth_pic");
        }

        // A missing key reads as false.
        this.hasRedPackages = accountStatus.optBoolean("has_red_packages");

        // When lucky_button is absent, both URLs are reset to "", so callers can test for an empty
        // string instead of null.
        JSONObject luckyBtnObj = accountStatus.optJSONObject("lucky_button");
        if (luckyBtnObj != null) {
            this.luckyButtonPicUrl = luckyBtnObj.optString("pic_url");
            this.luckyButtonUrl = luckyBtnObj.optString("url");
        } else {
            this.luckyButtonUrl = "";
            this.luckyButtonPicUrl = "";
        }

    }

    /**
     * A missing is_sign_in reads as false, which clears the flag.
     */
    private void setSignFlag(JSONObject jsonObject) {
        boolean isSign = jsonObject.optBoolean("is_sign_in");
        if (isSign) {
            Preference.setFlag("TAG_SIGN_IN");
        } else {
            Preference.clearFlag("TAG_SIGN_IN");
        }
    }

    /**
     * Compares account_balance in the first gift entry with the stored count. A stored 0, or no
     * stored value, just saves the server value and returns without a badge. When the counts
     * differ (for example stored 5, server 8), the badge flag is set and an event is posted. The
     * stored count is not rewritten on that path.
     */
    private void setMyApples(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }

        int appleCount = jsonArray.optJSONObject(0).optInt("account_balance");
        int preferenceAppleCount = Preference.getInt("PREFERENCE_MY_APPLE_COUNT", 0);
        if (preferenceAppleCount == 0) {
            Preference.putInt("PREFERENCE_MY_APPLE_COUNT", appleCount);
            return;
        }

        if (appleCount != preferenceAppleCount) {
            Preference.setFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT");
            EventBus.getDefault().post(new UpdateBadgeDotEvent(3, true));
        }
    }

    /**
     * A missing banner stores null under "BANNER", replacing any earlier banner. UpdateBannerEvent
     * is posted in both cases so listeners can refresh.
     */
    private void setBanner(JSONObject jsonObject) {
        JSONObject bannerJson = jsonObject.optJSONObject("banner");
        if (bannerJson != null) {
            Banner banner = new Banner(bannerJson);
            MyApplication.getInstance().session.put("BANNER", banner);
        } else {
            MyApplication.getInstance().session.put("BANNER", null);
        }
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateBannerEvent());
    }

    /**
     * A missing debug_level writes 0 into LOG_LEVEL. The expiry is overwritten only by a non-zero
     * debug_expire_ts, so an earlier expiry survives otherwise.
     */
    private void initLogLevel(JSONObject jsonObject) {
        LogWrapper.getInstance().LOG_LEVEL = jsonObject.optInt("debug_level");
        final long debug_expire_ts = jsonObject.optLong("debug_expire_ts");
        if (0 != debug_expire_ts) {
            LogWrapper.getInstance().LOG_EXPIRED_TS = jsonObject.optLong("debug_expire_ts");
        }
    }

    /**
     * If the "doctor" key is missing, a JSONException is caught and nothing changes. Most reads
     * use opt*, so missing fields become "", 0 or false rather than failing. Only
     * getString("category") in the medal loop can throw part-way, and fields assigned before it
     * stay updated. account_gifts is read twice: once for the apple badge and once for the gift
     * totals.
     */
    public void set(JSONObject response) {
        try {
            JSONObject doctor = response.getJSONObject("doctor");

            setMyApples(doctor.optJSONArray("account_gifts"));

            // Maps the literal text "null" to an empty name.
            mName = ("null".equals(doctor.optString("doctor_name")) ? "" : doctor.optString("doctor_name"));
            mBio = doctor.optString("bio");
            mRating = doctor.optString("rating");
            mTitle = doctor.optString("title");
            titleMed = doctor.optString("title_med");
            mHospital = doctor.optString("hospital");
            mPhoneNum = doctor.optString("phone_num");
            mPhoneFee = doctor.optInt("phone_fee");
            mPhoneFeeUnit = doctor.optString("phone_fee_unit");
            virtualPatientFee = doctor.optString("");
            mSpecialty = doctor.optString("specialty");
            mFollowCount = doctor.optInt("followers_count");
            reviewCount = doctor.optInt("review_total_count");
            mToolCount = doctor.optInt("tools");
            mFeature = doctor.optString("feature");
            mGender = doctor.optString("sex");
            mPicUrl = doctor.optString("doctor_pic_url");
            mDepartment = doctor.optString("department");

            broadcastDraftCount = doctor.optInt("broadcast_draft_count");
            mNumOfBrowse = doctor.optInt("num_of_browse");
            mServiceEnableCount = doctor.optInt("service_enable_count");
            mPaymentMethod = doctor.optString("payment_method");

            // payment is replaced only when payment_method_dict is present. Otherwise the earlier
            // Payment object stays.
            if (doctor.optJSONObject("payment_method_dict") != null) {
                JSONObject paymentMethodDict = doctor.optJSONObject("payment_method_dict");
                payment = new Payment();
                payment.setPayment(paymentMethodDict);
            }
            mAuthPicUrl = doctor.optString("auth_pic_url");
            mDeptPhone = doctor.optString("dept_phone");
            ts = doctor.optLong("ts");
            mCurrentTs = doctor.optInt("current_ts");
            Preference.putInt("TODO_LAST_TS", mCurrentTs);
            mTodo = new Todo(doctor.optJSONObject("todos"));
            if (mTodo.ismHasTodo()) {
                Preference.setFlag("MY_TASK_BADGE_DOT");
            }
            // An absent patient_transfer object clears the badge flag but leaves transferHasUnread
            // at its earlier value.
            JSONObject patient_transfer = doctor.optJSONObject("patient_transfer");
            if (null != patient_transfer) {
                transferHasUnread = patient_transfer.optBoolean("has_unread");
                if (this.transferHasUnread) {
                    Preference.setFlag("TAG_MY_TRANSFER_BADGE_DOT");
                } else {
                    Preference.clearFlag("TAG_MY_TRANSFER_BADGE_DOT");
                }
            } else {
                Preference.clearFlag("TAG_MY_TRANSFER_BADGE_DOT");
            }

            setStatus(doctor.optString("account_status"));

            // Blank feature and bio values are replaced with an empty string.
            if (StringUtil.isBlank(mFeature)) {
                mFeature = "";
            }
            if (StringUtil.isBlank(mBio)) {
                mBio = "";
            }

            // A missing master_doctor is treated as an empty object, so the status and name become
            // "".
            JSONObject masterDoctor = doctor.optJSONObject("master_doctor");
            if (masterDoctor == null) {
                masterDoctor = new JSONObject();
            }
            mMasterStatus = masterDoctor.optString("status");
            mMasterName = masterDoctor.optString("name");

            hasExchangeCommodity = doctor.optBoolean("exchange", false);
            inWhiteList = doctor.optBoolean("in_white_list");
            // A missing clinic_time array gives an empty list and map. Both are rebuilt on each
            // call.
            JSONArray clinicTimeStr = doctor.optJSONArray("clinic_time");
            ClinicTime clinicTime = new ClinicTime();
            if (clinicTimeStr == null) {
                clinicTimeStr = new JSONArray();
            }
            mClinicTimeList = clinicTime.getList(clinicTimeStr);
            mClinicTimeMap = clinicTime.convertToMap(mClinicTimeList);

            // The mission list is replaced as a whole on each call. A missing array gives an empty
            // list.
            List<String> missionList = new ArrayList<String>();
            JSONArray missionArray = doctor.optJSONArray("mission_completion_list");
            if (missionArray == null) {
                missionArray = new JSONArray();
            }
            for (int i = 0; i < missionArray.length(); i++) {
                missionList.add(missionArray.optString(i));
            }
            mMissionCompletionList = missionList;
            // mIncome is replaced only when an income object is present.
            JSONObject incomeObj = doctor.optJSONObject("income");
            if (incomeObj != null) {
                mIncome = new Income(incomeObj);
            }
            // org.json's optDouble yields NaN when the key is missing.
            withdrawableCashLimit = doctor.optDouble("gift_cash_out_max_income_amount");
            mInviteCode = doctor.optString("inv_code");
            pointsLevel = doctor.optInt("doctor_point_level");
            JSONArray giftsArray = doctor.optJSONArray("account_gifts");
            if (giftsArray == null) {
                giftsArray = new JSONArray();
            }

            // cash_balance is divided by 100.0 through MathUtil.dDiv with scale 2, so 12345
            // becomes 123.45. A JSON null cash_balance is treated as 0.0.
            if (giftsArray.optJSONObject(0) != null) {
                mGiftAmount = giftsArray.optJSONObject(0).optInt("account_amount");
                giftLevel = giftsArray.optJSONObject(0).optInt("grade");
                giftBalance = giftsArray.optJSONObject(0).optInt("account_balance");
                cashBalance = MathUtil.dDiv(giftsArray.optJSONObject(0).isNull("cash_balance") ? 0.0 : giftsArray.optJSONObject(0).optDouble("cash_balance"), 100.0, 2);
            } else {
                mGiftAmount = 0;
                giftBalance = 0;
            }
            
            //医生勋章设置
            JSONArray doctorMedalList = doctor.optJSONArray("medal_list");
            // The first medal whose category is MESSAGE wins, and the loop breaks there. If no
            // medal matches, every medal field keeps its previous value.
            if(doctorMedalList != null && doctorMedalList.length() > 0) {
            	for(int i = 0; i < doctorMedalList.length(); i++) {
            		// getString throws when category is missing. The outer catch then abandons the
            		// rest of this method.
            		String doctorMedalCategory = doctorMedalList.optJSONObject(i).getString("category");
            		if(doctorMedalCategory != null && MedalType.MESSAGE.name().equals(doctorMedalCategory.toUpperCase())) {
            			JSONObject doctorMedal = doctorMedalList.optJSONObject(i);
            			medalLevel = doctorMedal.optInt("level");
            			medalName = doctorMedal.optString("name");
            			medalDesc = doctorMedal.optString("description");
            			medalStatusDesc = doctorMedal.optString("status_desc");
            			needToPopMedal = doctorMedal.optBoolean("need_pop");
            			medalExperience = doctorMedal.optInt("experience");
            			experienceOfCurrentMedalLevel = doctorMedal.optInt("keep_level_experience_condition");
            			experienceOfNextMedalLevel = doctorMedal.optInt("next_level_experience_condition");
            			break;
            		}
            	}
            }
        } catch (JSONException e) {
        }
    }

    /**
     * isMedal chooses between the icon_ drawables and the plain drawables. Levels outside 0 to 3
     * return 0.
     */
    public static int getMedalLevelImageId(int medalLevel, boolean isMedal){
    	int imageId = 0;
    	if(isMedal) {
    		switch (medalLevel) {
			case 0:
				imageId = R.drawable.icon_none_medal;
				break;
			case 1:
				imageId = R.drawable.icon_copper_medal;
				break;
			case 2:
				imageId = R.drawable.icon_silver_medal;
				break;
			case 3:
				imageId = R.drawable.icon_gold_medal;
				break;
			default:
				break;
			}
    	} else {
	        switch (medalLevel) {
	            case 0:
	            	imageId = R.drawable.none_medal;
	                break;
	            case 1:
	            	imageId = R.drawable.copper_medal;
	                break;
	            case 2:
	            	imageId = R.drawable.silver_medal;
	                break;
	            case 3:
	            	imageId = R.drawable.gold_medal;
	                break;
	        }
    	}
        return imageId;
    }
    
    /**
     * Only levels 1 to 3 have a share image. Level 0 and any other value return 0.
     */
    public static int getMedalLevelImageIdToShare(int medalLevel){
    	int imageId = 0;
        switch (medalLevel) {
            case 1:
            	imageId = R.drawable.icon_shared_copper_medal;
                break;
            case 2:
            	imageId = R.drawable.icon_shared_silver_medal;
                break;
            case 3:
            	imageId = R.drawable.icon_shared_gold_medal;
                break;
        }
        return imageId;
    }

    /**
     * Checks the singleton's field, but the fallback loads the stored code (default "NOU") into
     * this object and writes it back to Preference. A non-null enum always has a non-blank name,
     * so the check amounts to a null test.
     */
    public AuthPicStatus getAdvancedAuthPicStatus() {
        DoctorProfile profile = getInstance();
        if (profile.advancedAuthPicStatus != null && StringUtil.isNotBlank(profile.advancedAuthPicStatus.name())) {
            return profile.advancedAuthPicStatus;
        } else {
            setAdvancedAuthPicStatus(Preference.getString("advanced_auth_pic_status", "NOU"));
        }
        return this.advancedAuthPicStatus;
    }

    /**
     * Unknown or null codes become NOU. The chosen value is persisted under
     * "advanced_auth_pic_status".
     */
    public void setAdvancedAuthPicStatus(String status) {
        if ("NOU".equals(status)) {
            this.advancedAuthPicStatus = AuthPicStatus.NOU;
        } else if ("UPL".equals(status)) {
            this.advancedAuthPicStatus = AuthPicStatus.UPL;
        } else if ("DCL".equals(status)) {
            this.advancedAuthPicStatus = AuthPicStatus.DCL;
        } else if ("VRF".equals(status)) {
            this.advancedAuthPicStatus = AuthPicStatus.VRF;
        } else {
            this.advancedAuthPicStatus = AuthPicStatus.NOU;
        }

        Preference.putString("advanced_auth_pic_status", this.advancedAuthPicStatus.name());
    }

    /**
     * Works the same way as getAdvancedAuthPicStatus, using the general auth picture status and
     * its own preference key.
     */
    public AuthPicStatus getGeneralAuthPicStatus() {
        DoctorProfile profile = getInstance();
        if (profile.generalAuthPicStatus != null && StringUtil.isNotBlank(profile.generalAuthPicStatus.name())) {
            return profile.generalAuthPicStatus;
        } else {
            setGeneralAuthPicStatus(Preference.getString("general_auth_pic_status", "NOU"));
        }
        return this.generalAuthPicStatus;
    }

    /**
     * Unknown or null codes become NOU. The result is persisted under "general_auth_pic_status".
     */
    public void setGeneralAuthPicStatus(String status) {
        if ("NOU".equals(status)) {
            this.generalAuthPicStatus = AuthPicStatus.NOU;
        } else if ("UPL".equals(status)) {
            this.generalAuthPicStatus = AuthPicStatus.UPL;
        } else if ("DCL".equals(status)) {
            this.generalAuthPicStatus = AuthPicStatus.DCL;
        } else if ("VRF".equals(status)) {
            this.generalAuthPicStatus = AuthPicStatus.VRF;
        } else {
            this.generalAuthPicStatus = AuthPicStatus.NOU;
        }

        Preference.putString("general_auth_pic_status", this.generalAuthPicStatus.name());
    }

    /**
     * Reads the singleton's level. If it is unset, the stored code is loaded into this object,
     * with "NON" as the default.
     */
    public MembershipLavel getMembershipLevel() {
        DoctorProfile profile = getInstance();
        if (profile.membershipLevel != null && StringUtil.isNotBlank(profile.membershipLevel.name())) {
            return profile.membershipLevel;
        } else {
            setMembershipLevel(Preference.getString("membership_level", "NON"));
        }
        return this.membershipLevel;
    }

    /**
     * Any value other than GEN or SNR is stored as NON, and the result is persisted.
     */
    public void setMembershipLevel(String membershipLevel) {
        if ("GEN".equals(membershipLevel)) {
            this.membershipLevel = MembershipLavel.GEN;
        } else if ("SNR".equals(membershipLevel)) {
            this.membershipLevel = MembershipLavel.SNR;
        } else {
            this.membershipLevel = MembershipLavel.NON;
        }

        Preference.putString("membership_level", this.membershipLevel.name());
    }

    public boolean isHasRedPackages() {
        return hasRedPackages;
    }

    public void setHasRedPackages(boolean hasRedPackages) {
        this.hasRedPackages = hasRedPackages;
    }

    /**
     * Returns the session key, not the announcements themselves. setAccount stores a JSONArray
     * under this key.
     */
    public static String getAnnouncements() {
        return "ANNOUNCEMENTS";
    }

    /**
     * Unlike getInstance, this can return null when no profile has been created yet.
     */
    public static DoctorProfile getDoctorProfileSingleton() {
        return mDoctorProfileSingleton;
    }

    public long getPk() {
        return mPk;
    }

    public AccountStatus getAccountStatus() {
        return mStatus;
    }

    public Todo getTodo() {
        return mTodo;
    }

    public int getServiceEnableCount() {
        return mServiceEnableCount;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public String getName() {
        return mName;
    }

    public int getMedalLevel() {
		return medalLevel;
	}

    public String getMedalName() {
		return medalName;
	}
    
    public int getMedalExperience() {
		return medalExperience;
	}
    
    public String getMedalStatusDesc() {
		return medalStatusDesc;
	}
    
    public String getMedalDesc() {
		return medalDesc;
	}
    
    public boolean isNeedToPopMedal() {
		return needToPopMedal;
	}
    
    public int getExperienceOfCurrentMedalLevel() {
		return experienceOfCurrentMedalLevel;
	}
    
    public int getExperienceOfNextMedalLevel() {
		return experienceOfNextMedalLevel;
	}
    
    public String getOfficePhone() {
        return mOfficePhone;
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

    public String getTitleMed() {
        return titleMed;
    }

    public String getTitlePk() {
        return mTitlePk;
    }

    public String getRefer() {
        return mRefer;
    }

    public String getBio() {
        return mBio;
    }

    public String getRating() {
        return mRating;
    }

    public int getPhoneFee() {
        return mPhoneFee;
    }

    public String getPhoneFeeUnit() {
        return mPhoneFeeUnit;
    }

    public String getVirtualPatientFee() {
        return virtualPatientFee;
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

    public Payment getPayment() {
        return payment;
    }

    public List<ClinicTime> getClinicTimeList() {
        return mClinicTimeList;
    }

    public Map<String, List<ClinicTime>> getClinicTimeMap() {
        return mClinicTimeMap;
    }

    /**
     * Computed from mClinicTimeMap on each call. It does not read mClinicTimeMapByPlace, which
     * only the setter below writes.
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

    public double getWithdrawableCashLimit() {
        return withdrawableCashLimit;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public String getAuthPicUrl() {
        return mAuthPicUrl;
    }

    public String getDeptPhone() {
        return mDeptPhone;
    }

    public long getTs() {
        return ts;
    }

    public int getCurrentTs() {
        return mCurrentTs;
    }

    public int getGiftBalance() {
        return giftBalance;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public int getGiftAmount() {
        return mGiftAmount;
    }

    public int getGiftLevel() {
        return giftLevel;
    }

    public boolean isInWhiteList() {
        return inWhiteList;
    }

    /**
     * Changes only the in-memory value.
     */
    public void setGiftBalance(int value) {
        giftBalance = value;
    }

    public void setPhoneFee(int mPhoneFee) {
        this.mPhoneFee = mPhoneFee;
    }

    public void setClinicTimeMap(Map<String, List<ClinicTime>> mClinicTimeMap) {
        this.mClinicTimeMap = mClinicTimeMap;
    }

    public void setPicUrl(String mPicUrl) {
        this.mPicUrl = mPicUrl;
    }

    public boolean isHasExchangeCommodity() {
        return hasExchangeCommodity;
    }

    public void setHasExchangeCommodity(boolean hasExchangeCommodity) {
        this.hasExchangeCommodity = hasExchangeCommodity;
    }


    public void setPaymentMethod(String mPaymentMethod) {
        this.mPaymentMethod = mPaymentMethod;
    }

    public void setMasterStatus(String mMasterStatus) {
        this.mMasterStatus = mMasterStatus;
    }

    public void setMasterName(String mMasterName) {
        this.mMasterName = mMasterName;
    }

    public void setAuthPicUrl(String mAuthPicUrl) {
        this.mAuthPicUrl = mAuthPicUrl;
    }

    public void setBio(String bio) {
        this.mBio = bio;
    }

    public void setFeature(String feature) {
        this.mFeature = feature;
    }

    public int getReviewCount() {
        return reviewCount;
    }



    public String getGeneralAuthPicUrl() {
        return generalAuthPicUrl;
    }

    public void setGeneralAuthPicUrl(String generalAuthPicUrl) {
        this.generalAuthPicUrl = generalAuthPicUrl;
    }

    public String getAdvancedAuthPicUrl() {
        return advancedAuthPicUrl;
    }

    public void setAdvancedAuthPicUrl(String advancedAuthPicUrl) {
        this.advancedAuthPicUrl = advancedAuthPicUrl;
    }

    public int getPointsLevel() {
        return pointsLevel;
    }

    public String getLuckyButtonPicUrl() {
        return luckyButtonPicUrl;
    }

    public void setLuckyButtonPicUrl(String luckyButtonPicUrl) {
        this.luckyButtonPicUrl = luckyButtonPicUrl;
    }

    public String getLuckyButtonUrl() {
        return luckyButtonUrl;
    }

    public void setLuckyButtonUrl(String luckyButtonUrl) {
        this.luckyButtonUrl = luckyButtonUrl;
    }


    /**
     * Starts as "" so getBio does not return null before set() runs.
     */
    private String mBio = "";

    private String mRating;

    private String mTitle;
    private String titleMed;
    private String mTitlePk;

    /**
     * Null until setStatus runs on this instance. getStatus falls back to Preference in that case.
     */
    public AccountStatus mStatus;

    private String mHospital;


    private String mSpecialty;

    private String mRefer;
    private String mName;

    private List<ClinicTime> mClinicTimeList;
    private Map<String, List<ClinicTime>> mClinicTimeMap;
    private Map<String, List<ClinicTime>> mClinicTimeMapByPlace;
    private int mGiftAmount;
    private Todo mTodo;
    private int broadcastDraftCount;
    /**
     * 0 means not loaded yet. getPK then reloads the value from Preference.
     */
    public long mPk = 0;
    private String mKkid;
    private String mUserToken;
    private String mPhoneNum;
    private int mPhoneFee;
    private String mPhoneFeeUnit;
    private String virtualPatientFee;
    private int mFollowCount;
    private int reviewCount;
    private int mToolCount;
    private String mFeature = "";
    private String mGender;
    private String mPicUrl;
    private String mDepartment;
    private int mNumOfBrowse;
    private int mServiceEnableCount;
    private String mPaymentMethod;
    private String mAuthPicUrl;
    private String mDeptPhone;
    private long ts;
    private int mCurrentTs;
    private List<String> mMissionCompletionList;
    private String mMasterStatus;
    private String mMasterName;
    private Income mIncome;
    private double withdrawableCashLimit;
    private String mInviteCode;
    private String mOfficePhone;
    private String mPassword;
    private Payment payment;
    private String advancedAuthPicUrl;
    private String generalAuthPicUrl;
    private boolean transferHasUnread;
    private boolean hasExchangeCommodity;

    private int medalLevel;
    private String medalName;
    private int medalExperience;
    private String medalDesc;
    private String medalStatusDesc;
    private boolean needToPopMedal;
    private int experienceOfCurrentMedalLevel;
    private int experienceOfNextMedalLevel;
   
    private AuthPicStatus generalAuthPicStatus;
    private AuthPicStatus advancedAuthPicStatus;
    private MembershipLavel membershipLevel;

    private String luckyButtonPicUrl;
    private String luckyButtonUrl;

    private boolean inWhiteList;
    private int giftLevel;

    private int giftBalance;
    private double cashBalance;

    public static class Todo {
        private boolean mHasTodo;
        private boolean mAPT;
        private boolean mORD;
        private boolean mPHN;
        private boolean mOTH;
        private boolean mVDO;

        /**
         * A null response leaves every flag false, including mHasTodo.
         */
        public Todo(JSONObject response) {
            if (response != null) {
                mAPT = response.optBoolean("APT");
                mORD = response.optBoolean("ORD");
                mPHN = response.optBoolean("PHN");
                mOTH = response.optBoolean("OTH");
                mVDO = response.optBoolean("VDO");
                if (mAPT || mORD || mPHN || mOTH || mVDO) {
                    mHasTodo = true;
                }
            }
        }

        public boolean ismHasTodo() {
            return mHasTodo;
        }

        public boolean ismAPT() {
            return mAPT;
        }

        public boolean ismORD() {
            return mORD;
        }

        public boolean ismPHN() {
            return mPHN;
        }

        public boolean isOTH() {
            return mOTH;
        }
    }
}
