/*
 * Data holder for a month header row: the month as text and the month's total as a whole number.
 */
package com.alvitra.model.applemine;

/**
 * Month header of the recommend list, with the month's total.
 */
public class RecommendTitleBean extends BasePinnerModel {

    private String month;
    /**
     * A long, unlike the double amount of each RecommendBean row, so fractions never appear in the
     * header total.
     */
    private long total_amount;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public long getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(long total_amount) {
        this.total_amount = total_amount;
    }
}
