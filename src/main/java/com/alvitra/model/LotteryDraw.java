/*
 * Parses a draw response with a "meta" object of scalar fields and an "objects" array of winner
 * entries. Fields get their values only in the constructor and there are no setters, so an
 * instance is read-only after parsing. Being Serializable lets an instance be kept in arguments.
 */
package com.alvitra.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryDraw implements Serializable {
    private int currentPoints;
    private int requiredPoints;
    private long awardPk;
    private String awardName;
    private long startTs;
    private long endTs;
    private int length;
    private boolean allNumGrabbed;
    // Not serialized (LotteryDrawWinner is not Serializable); the draw dialog, which keeps this
    // object in its arguments, does not read it.
    private transient List<LotteryDrawWinner> winnerList;

    /**
     * When "meta" is missing, every scalar field keeps its Java default: 0, a null awardName and
     * false for allNumGrabbed.
     */
    public LotteryDraw(JSONObject json) {
        JSONObject metaJson = json.optJSONObject("meta");
        JSONArray array = json.optJSONArray("objects");
        if (metaJson != null) {
            currentPoints = metaJson.optInt("points");
            requiredPoints = metaJson.optInt("award_points");
            awardName = metaJson.optString("award_name");
            awardPk = metaJson.optLong("award_pk");
            startTs = metaJson.optLong("start_ts");
            endTs = metaJson.optLong("end_ts");
            length = metaJson.optInt("length");
            allNumGrabbed = metaJson.optBoolean("all_choosed");
        }
        // winnerList stays null, not empty, when "objects" is missing or has no entries, so
        // readers must check for null.
        if (array != null && array.length() > 0) {
            winnerList = new ArrayList<LotteryDrawWinner>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                winnerList.add(new LotteryDrawWinner(o));
            }
        }
    }

    public int getCurrentPoints() {
        return currentPoints;
    }

    public int getRequiredPoints() {
        return requiredPoints;
    }

    public long getAwardPk() {
        return awardPk;
    }

    public String getAwardName() {
        return awardName;
    }

    public long getStartTs() {
        return startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public int getLength() {
        return length;
    }

    public boolean isAllNumGrabbed() {
        return allNumGrabbed;
    }

    public List<LotteryDrawWinner> getWinnerList() {
        return winnerList;
    }
}
