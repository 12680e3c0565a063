/*
 * Parses a daily points history. The array constructor turns each element into a per-day
 * PointsDetail held in list, while the object constructor fills one day's total, its date and its
 * grouped detail entries built as PointsDetailMap. The nested enum maps a category display name to
 * the drawable used as its icon.
 */
package com.alvitra.model;

import com.alvitra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsDetail {

    private int totalPoints;
    private int year;
    private int month;
    private int day;
    private List<PointsDetailMap> detailList;
    private List<PointsDetail> list;

    public enum PointsCategory {
        LOGIN("登录", R.drawable.lv_rules_login),
        MESSAGE("医患沟通", R.drawable.lv_rules_msg),
        ARTICLE("患教文章", R.drawable.lv_rules_article),
        CIRCLE("医生互动", R.drawable.lv_rules_circle),
        RATE("患者评价", R.drawable.lv_rules_rate),
        GIFT("活动分享", R.drawable.lv_rules_gift);

        private String categoryName;
        private int categoryIcon;

        PointsCategory(String categoryName, int categoryIcon) {
            this.categoryName = categoryName;
            this.categoryIcon = categoryIcon;
        }

        /**
         * Scans every constant and returns the icon of the one whose name equals categoryName, or
         * 0 when none matches; categoryName must be non-null.
         */
        public static int getIconId(String categoryName) {
            int iconId = 0;
            for (PointsCategory pc : values()) {
                if (categoryName.equals(pc.categoryName))
                    iconId = pc.categoryIcon;
            }
            return iconId;
        }
    }

    public PointsDetail(JSONArray array) {
        // A null array leaves list null rather than empty.
        if (array != null) {
            list = new ArrayList<PointsDetail>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new PointsDetail(array.optJSONObject(i)));
            }
        }
    }

    public PointsDetail(JSONObject jsonObject) {
        totalPoints = jsonObject.optInt("total_points");
        JSONObject dateJson = jsonObject.optJSONObject("date");
        // The "date" object must be present in each element for these reads.
        year = dateJson.optInt("year");
        month = dateJson.optInt("month");
        day = dateJson.optInt("day");
        JSONArray array = jsonObject.optJSONArray("points_detail");
        // Without "points_detail", detailList stays null.
        if (array != null) {
            detailList = new ArrayList<PointsDetailMap>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                detailList.add(new PointsDetailMap(object));
            }
        }
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public List<PointsDetailMap> getDetailList() {
        return detailList;
    }

    public List<PointsDetail> getList() {
        return list;
    }
    
}
