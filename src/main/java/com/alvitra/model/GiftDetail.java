/*
 * Builds one row of an income listing, and the type string decides which fields are filled. A
 * month header gets a key, a title and a formatted total. An item gets its source, texts, date,
 * gift amount, fee and flags. A special header gets only a fixed note. Fields that do not belong
 * to the chosen type keep their defaults, and messageViewState changes only through its setter.
 */
package com.alvitra.model;

import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.StringUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class GiftDetail {
    long pk;
    private String date;
    private int year;
    private int month;
    private String type;
    private String giftType;
    private String key;
    String monthTitle;
    String monthTotal;
    private String specialTitle;
    private String title;
    private String desc;
    private boolean messageViewState = false;
    private long ts;
    private int giftAmount;
    private String fee;
    private String message;
    private boolean isFromSystemAward;
    private boolean isExpenditure;

    public GiftDetail() {
    }

    /**
     * Only the exact string special fills anything; any other value, including null, leaves type
     * and specialTitle null.
     */
    public GiftDetail(String type) {
        if ("special".equals(type)) {
            this.type = type;
            specialTitle = "以下苹果价格是1.4元/个";
        }
    }

    /**
     * type must not be null, since equals is called on it. An unrecognised value leaves every
     * field at its default, type included.
     */
    public GiftDetail(JSONObject json, String type) {
        if (type.equals("month")) {
            this.type = type;
            year = json.optInt("year");
            month = json.optInt("month");
            // Year and month are joined with no separator, so month 1 and month 11 of the same
            // year differ only by the extra digit.
            key = "" + year + month;
            // The current year and month give the fixed this-month title. Another month of the
            // current year gets the month name. Any other year also carries the year number.
            if (DateTimeUtil.getYearFromTs(DateTimeUtil.getNowTS()) == year) {
                if (DateTimeUtil.getMonthFromTs(DateTimeUtil.getNowTS()) == month) {
                    monthTitle = "本月收入";
                } else {
                    monthTitle = DateTimeUtil.getMonthStringFromInt(month) + "收入";
                }
            } else {
                monthTitle = year + "年" + DateTimeUtil.getMonthStringFromInt(month) + "收入";
            }
            // Amounts arrive in hundredths and are shown with one decimal: 12368 becomes 123.68
            // and is formatted as 123.7. A missing key yields NaN from optDouble.
            double total = json.optDouble("amount") / 100.0;
            DecimalFormat df = new DecimalFormat("0.0");
            monthTotal = df.format(total);
        } else if (type.equals("item")) {
            this.type = type;
            giftType = json.optString("source_type");
            pk = json.optLong("pk");
            title = json.optString("category");
            desc = json.optString("description");
            ts = json.optLong("ts");
            date = DateTimeUtil.getDateStringFromTs(ts);
            giftAmount = json.optInt("gift_amount");
            double total = json.optDouble("income_amount") / 100.0;
            DecimalFormat df = new DecimalFormat("0.0");
            fee = df.format(total);
            boolean isFromSystemAwardDefault = false;
            // Uses the optBoolean value unless StringUtil.isBlank reports it blank, in which case
            // false is used; a missing key also reads as false.
            isFromSystemAward = !StringUtil.isBlank(json.optBoolean("is_from_system_award")) ? json.optBoolean("is_from_system_award") : isFromSystemAwardDefault;
            // optString returns an empty string for a missing key, so giftType is non-null here.
            // isExpenditure is read only for user_gift_entry rows and stays false for all others.
            if (giftType.equals("user_gift_entry")) {
                isExpenditure = json.optBoolean("is_expenditure");
            }
            message = json.optString("message");
        }
    }

    public String getDate() {
        return date;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public long getPk() {
        return pk;
    }

    public String getMonthTotal() {
        return monthTotal;
    }

    public String getMonthTitle() {
        return monthTitle;
    }

    public String getType() {
        return type;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getSpecialTitle() {
        return specialTitle;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public boolean getMessageViewState() {
        return messageViewState;
    }

    public void setMessageViewState(boolean value) {
        messageViewState = value;
    }

    public long getTs() {
        return ts;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public String getFee() {
        return fee;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFromSystemAward() {
        return isFromSystemAward;
    }

    public boolean isExpenditure() {
        return isExpenditure;
    }
}
