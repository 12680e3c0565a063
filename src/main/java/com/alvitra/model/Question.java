/*
 * Parses a duty-room question list from a JSON array and indexes it by calendar day. The public
 * constructor builds a holder whose own question fields stay at defaults; each array element goes
 * through the private JSONObject constructor, which fills only the question fields. The holder
 * keeps three views of the same objects: the flat list in array order, the day labels, and a map
 * from label to that day's questions.
 */
package com.alvitra.model;

import com.alvitra.utility.DateTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A duty-room question. The JSONArray constructor builds a holder of the parsed questions
 * (getList), also grouped by day: getDayList keeps the days in list order, as "yyyy年MM月dd日"
 * of each question's ts, and getQuestionsByDayMap gives the questions of each day.
 */
public class Question implements Serializable {

    /**
     * Question status codes; WAT waits for this doctor's answer, NML is an ongoing question.
     */
    public enum QuestionType {
        WAT, NML
    }

    long pk;
    String description;
    int rewardAmount;
    long expiredTs;
    String patientRealName;
    String callName;
    String headerPic;
    String patientSex;
    String patientAge;
    boolean hasNew;
    String status;
    String statusDesc;
    long ts;
    long lastTs;

    /**
     * Set only on the holder; on each parsed question these three stay null.
     */
    List<Question> list;
    List<String> dayList;
    Map<String, List<Question>> questionsByDayMap;

    /**
     * A null array gives a holder with an empty list, day list and map, not nulls.
     */
    public Question(JSONArray array) {
        list = new ArrayList<Question>();
        dayList = new ArrayList<String>();
        questionsByDayMap = new HashMap<String, List<Question>>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element must be a JSON object: optJSONObject returns null otherwise and the
                // private constructor dereferences it.
                Question question = new Question(array.optJSONObject(i));
                list.add(question);
                // A label enters dayList the first time the loop meets it, so days keep their
                // order of first appearance and are not sorted; e.g. questions on days A, B, A
                // give dayList [A, B], and A's bucket holds the first and third questions.
                String day = DateTimeUtil.tsToString(DateTimeUtil.getDateDateFormat(), question.getTs());
                if (!questionsByDayMap.containsKey(day)) {
                    dayList.add(day);
                    questionsByDayMap.put(day, new ArrayList<Question>());
                }
                questionsByDayMap.get(day).add(question);
            }
        }
    }

    /**
     * Private, so items are built only by the array constructor; a missing key reads as 0, false
     * or "".
     */
    private Question(JSONObject json) {
        pk = json.optLong("pk");
        description = json.optString("description");
        rewardAmount = json.optInt("reward_amount");
        expiredTs = json.optLong("expired_ts");
        patientRealName = json.optString("patient_real_name");
        callName = json.optString("call_name");
        headerPic = json.optString("header_pic");
        patientSex = json.optString("patient_sex");
        patientAge = json.optString("patient_age");
        hasNew = json.optBoolean("has_new");
        status = json.optString("status");
        statusDesc = json.optString("status_desc");
        ts = json.optLong("ts");
        lastTs = json.optLong("last_ts");
    }

    public long getPk() {
        return pk;
    }

    public String getDescription() {
        return description;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public long getExpiredTs() {
        return expiredTs;
    }

    public String getPatientRealName() {
        return patientRealName;
    }

    public String getCallName() {
        return callName;
    }

    public String getHeaderPic() {
        return headerPic;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public boolean isHasNew() {
        return hasNew;
    }

    public void setHasNew(boolean hasNew) {
        this.hasNew = hasNew;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public long getTs() {
        return ts;
    }

    public long getLastTs() {
        return lastTs;
    }

    public List<Question> getList() {
        return list;
    }

    public List<String> getDayList() {
        return dayList;
    }

    public Map<String, List<Question>> getQuestionsByDayMap() {
        return questionsByDayMap;
    }
}
