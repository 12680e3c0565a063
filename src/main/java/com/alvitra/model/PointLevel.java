/*
 * Reads a point total, the current level number and name, and the next level's point value and
 * name from one JSON object, where absent keys give 0 or an empty string. Values are fixed at
 * construction and exposed only through getters.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class PointLevel {

    private int totalPoint;
    private int currentLevel;
    private String currentLevelName;
    private int nextLevelPoints;
    private String nextLevelName;

    public PointLevel(JSONObject jsonObject) {
        totalPoint = jsonObject.optInt("total_point");
        currentLevel = jsonObject.optInt("level");
        currentLevelName = jsonObject.optString("level_desc");
        // Stored exactly as read; nothing here subtracts the current total from it.
        nextLevelPoints = jsonObject.optInt("next_level_point");
        nextLevelName = jsonObject.optString("next_level_desc");
    }

    public int getTotalPoint() {
        return totalPoint;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getCurrentLevelName() {
        return currentLevelName;
    }

    public int getNextLevelPoints() {
        return nextLevelPoints;
    }

    public String getNextLevelName() {
        return nextLevelName;
    }

}
