/*
 * Groups a list of RecommendBean items with a long total amount and a month. Here the month is a
 * String, unlike the int month in BannerMonthBean. The list and the month are null, and the total
 * is 0, until they are set.
 */
package com.alvitra.model.applemine;

import java.io.Serializable;
import java.util.List;

public class RecommendListModel implements Serializable {

    private List<RecommendBean> commodity_list;

    private long total_amount;

    private String month;

    public List<RecommendBean> getCommodity_list() {
        return commodity_list;
    }

    public void setCommodity_list(List<RecommendBean> commodity_list) {
        this.commodity_list = commodity_list;
    }

    public long getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(long total_amount) {
        this.total_amount = total_amount;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
