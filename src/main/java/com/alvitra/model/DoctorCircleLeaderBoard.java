/*
 * Serves both as a whole leaderboard and as one row of it. The JSONArray constructor builds a
 * container whose list holds one row per array element, in array order, with its own row fields
 * left at defaults. The JSONObject constructor builds a row carrying the leaderboard pk, title,
 * doctor details and pos, with a null list.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorCircleLeaderBoard {
    
    private long pk;
    private String title;
    private String hospital;
    private String department;
    private int pos;
    private String doctorName;
    private long doctorId;
    private String doctorPicUrl;
    private List<DoctorCircleLeaderBoard> list;
    
    public DoctorCircleLeaderBoard(JSONArray array){
        // A null array is replaced by an empty one, so a container's list is empty rather than
        // null.
        if(array == null){
            array = new JSONArray();
        }
        List<DoctorCircleLeaderBoard> leaderBoards = new ArrayList<DoctorCircleLeaderBoard>();
        if(array != null && array.length()>0){
            for(int i=0;i < array.length();i++){
                // Each element must be a JSON object; otherwise optJSONObject returns null and the
                // row constructor throws NullPointerException. Rows keep array order and are not
                // sorted by pos.
                JSONObject object = array.optJSONObject(i);
                DoctorCircleLeaderBoard leaderBoard = new DoctorCircleLeaderBoard(object);
                leaderBoards.add(leaderBoard);
            }
        }
        list = leaderBoards;
    }
    
    public DoctorCircleLeaderBoard(JSONObject json) {
        // pk comes from leaderboard_pk and doctorId from doctor_pk, so the two ids are read from
        // different keys.
        pk = json.optLong("leaderboard_pk");
        title = json.optString("title");
        doctorName = json.optString("name");
        hospital = json.optString("hospital");
        department = json.optString("department");
        doctorId = json.optLong("doctor_pk");
        pos = json.optInt("pos");
        doctorPicUrl = json.optString("header_pic_url");
    }

    public long getPk() {
        return pk;
    }

    public String getTitle() {
        return title;
    }

    public String getHospital() {
        return hospital;
    }

    public String getDepartment() {
        return department;
    }

    public int getPos() {
        return pos;
    }

    public String getDoctorPicUrl() {
        return doctorPicUrl;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public long getDoctorId() {
        return doctorId;
    }

    public List<DoctorCircleLeaderBoard> getList() {
        return list;
    }
}
