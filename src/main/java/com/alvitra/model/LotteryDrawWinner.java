/*
 * Models one winner entry or, through the array constructor, a list of entries; the two
 * constructors fill disjoint fields. An instance built from an object has a null list. One built
 * from an array has only list set, with doctorPk, ts and the rest left at defaults.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryDrawWinner {
    private long doctorPk;
    private String doctorName;
    private long ts;
    private long stockIndex;
    private String awardName;
    private int length;
    private long[] selectedStockIndexs;
    private List<LotteryDrawWinner> list;

    public LotteryDrawWinner(JSONObject json) {
        doctorPk = json.optLong("doctor_pk");
        doctorName = json.optString("doctor_name");
        ts = json.optLong("ts");
        // Read with optInt, so the value is limited to int range before being widened to long.
        stockIndex = json.optInt("stock_index");
        awardName = json.optString("award_name");
        length = json.optInt("length");
        JSONArray array = json.optJSONArray("selected_index");
        // selectedStockIndexs stays null when "selected_index" is missing or empty. Each
        // non-numeric entry becomes 0 via optLong.
        if (array != null && array.length() != 0) {
            selectedStockIndexs = new long[array.length()];
            for (int i = 0; i < array.length(); i++) {
                selectedStockIndexs[i] = array.optLong(i);
            }
        }
    }

    public LotteryDrawWinner(JSONArray array) {
        // A null or empty array leaves list null rather than an empty list.
        if (array != null && array.length() != 0) {
            list = new ArrayList<LotteryDrawWinner>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new LotteryDrawWinner(array.optJSONObject(i)));
            }
        }
    }

    public long getDoctorPk() {
        return doctorPk;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public long getTs() {
        return ts;
    }

    public long getStockIndex() {
        return stockIndex;
    }

    public String getAwardName() {
        return awardName;
    }

    public int getLength() {
        return length;
    }

    public long[] getSelectedStockIndexs() {
        return selectedStockIndexs;
    }

    public List<LotteryDrawWinner> getList() {
        return list;
    }

}
