/*
 * Plain data holder for a commodity row. It adds a name, the commodity name, the creation time and
 * the amount to the row type inherited from BasePinnerModel.
 */
package com.alvitra.model.applemine;

/**
 * One recommended commodity of a month; field names mirror the JSON keys of
 * doctor/point/recommend_list/ (filled by FastJsonUtils through the setters).
 */
public class RecommendBean extends BasePinnerModel {

    private String name;
    private String commodity_name;
    /**
     * Kept as text, unlike the long times of the ask question models, so nothing here parses or
     * formats it.
     */
    private String create_time;
    /**
     * A double, while the month header total is a long.
     */
    private double amount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommodity_name() {
        return commodity_name;
    }

    public void setCommodity_name(String commodity_name) {
        this.commodity_name = commodity_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
