/*
 * Parses leaderboard JSON into a two-level model. The public constructor takes the array of boards
 * and fills only leaderBoardList. Each element goes through the private object constructor, which
 * reads the board's header fields and builds doctorList from the nested Doctor class. Callers
 * therefore read boards from getLeaderBoardList() of the wrapper, whose own pk, title, myPos,
 * length and doctorList stay at their defaults. lastFetchTime is never read from JSON and only
 * holds what setLastFetchTime stores.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoard {
    private long pk;
    private String title;
    private int length;
    private String lastFetchTime;
    private int myPos;
    private List<Doctor> doctorList;
    private List<LeaderBoard> leaderBoardList;

    /**
     * A null array is treated as empty, so leaderBoardList is non-null after this constructor; an
     * input of [] gives an empty list.
     */
    public LeaderBoard(JSONArray array) {
        if (array == null)
            array = new JSONArray();
        List<LeaderBoard> leaderBoards = new ArrayList<LeaderBoard>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject leaderBoardObj = array.optJSONObject(i);
            // Keeps the array order, so board i of the list comes from element i of the input.
            leaderBoards.add(new LeaderBoard(leaderBoardObj));
        }
        leaderBoardList = leaderBoards;
    }

    /**
     * Reads one board. Missing number keys become 0 and missing string keys become an empty
     * string, as org.json's opt getters default. leaderBoardList stays null on these per-board
     * instances.
     */
    private LeaderBoard(JSONObject json) {
        pk = json.optLong("pk");
        title = json.optString("title");
        myPos = json.optInt("my_pos");
        length = json.optInt("length");
        // The board's rows come from "content"; a missing or non-array value gives an empty
        // doctorList rather than null.
        JSONArray doctorArray = json.optJSONArray("content");
        if (doctorArray == null)
            doctorArray = new JSONArray();
        List<Doctor> doctors = new ArrayList<Doctor>();
        for (int i = 0; i < doctorArray.length(); i++) {
            JSONObject obj = doctorArray.optJSONObject(i);
            doctors.add(new Doctor(obj));
        }
        doctorList = doctors;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMyPos() {
        return myPos;
    }

    public void setMyPos(int myPos) {
        this.myPos = myPos;
    }

    public List<Doctor> getDoctorList() {
        return doctorList;
    }

    public void setDoctorList(List<Doctor> doctorList) {
        this.doctorList = doctorList;
    }

    public List<LeaderBoard> getLeaderBoardList() {
        return leaderBoardList;
    }

    public void setLeaderBoardList(List<LeaderBoard> leaderBoardList) {
        this.leaderBoardList = leaderBoardList;
    }

    public String getLastFetchTime() {
        return lastFetchTime;
    }

    public void setLastFetchTime(String lastFetchTime) {
        this.lastFetchTime = lastFetchTime;
    }

    public int getLength() {
        return length;
    }

    /**
     * One ranked row of a board, built only through the package-private constructor from an
     * element of "content". pos, pk and totalScore default to 0 and the strings to empty when keys
     * are absent.
     */
    public static class Doctor {
        private long pk;
        private int pos;
        private String name;
        private String headerPic;
        private String hospital;
        private String department;
        private String titleMed;
        private int totalScore;

        Doctor(JSONObject json) {
            pk = json.optLong("pk");
            pos = json.optInt("pos");
            name = json.optString("name");
            headerPic = json.optString("header_pic");
            hospital = json.optString("hospital");
            department = json.optString("department");
            titleMed = json.optString("title_med");
            totalScore = json.optInt("total_score");
        }

        public long getPk() {
            return pk;
        }

        public void setPk(long pk) {
            this.pk = pk;
        }

        public int getPos() {
            return pos;
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHeaderPic() {
            return headerPic;
        }

        public void setHeaderPic(String headerPic) {
            this.headerPic = headerPic;
        }

        public String getHospital() {
            return hospital;
        }

        public void setHospital(String hospital) {
            this.hospital = hospital;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getTitleMed() {
            return titleMed;
        }

        public void setTitleMed(String titleMed) {
            this.titleMed = titleMed;
        }

        public int getTotalScore() {
            return totalScore;
        }

        public void setTotalScore(int totalScore) {
            this.totalScore = totalScore;
        }
    }
}
