/*
 * Plain data holder for one reward level. Because status has a setter, the month's status can be
 * written onto a rule after the rule has been parsed.
 */
package com.alvitra.model.applemine;

import java.io.Serializable;

/**
 * One reward level of doctor/point/award_rules/: the sales to reach, the reward, and the level's
 * status this month (0, 1 or 2, overlaid from the month's status list). Field names are the JSON
 * keys, filled by FastJsonUtils through the setters.
 */
public class RewardRuleBean implements Serializable {

    private int sale;
    private int amount;
    /**
     * Stays 0 until a status is set, so a rule with no overlaid status reads as status 0.
     */
    private int status;

    public int getSale() {
        return sale;
    }

    public void setSale(int sale) {
        this.sale = sale;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
