/*
 * Carries figures for one month: the year, the month, several int amounts, a status list and a
 * last_level flag. The getters and setters keep the underscored field names, as in
 * getBalance_amount. Nothing is checked or derived; the ints start at 0, the flag at false and the
 * list at null until they are set.
 */
package com.alvitra.model.applemine;

import java.io.Serializable;
import java.util.List;

public class BannerMonthBean implements Serializable{

    /**
     * Amounts in this class are int, while RecommendListModel stores its total as a long.
     */
    private int balance_amount;
    private int can_receive_amount;
    private int total_amount;
    private int sales_amount;
    private int year;
    private int month;
    private int total_receive_amount;
    /**
     * Stays null until setStatus is called, and the setter stores the given list reference as it
     * is.
     */
    private List<Integer> status;
    private boolean last_level;

    public List<Integer> getStatus() {
        return status;
    }

    public void setStatus(List<Integer> status) {
        this.status = status;
    }

    public int getBalance_amount() {
        return balance_amount;
    }

    public void setBalance_amount(int balance_amount) {
        this.balance_amount = balance_amount;
    }

    public int getCan_receive_amount() {
        return can_receive_amount;
    }

    public void setCan_receive_amount(int can_receive_amount) {
        this.can_receive_amount = can_receive_amount;
    }

    public int getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(int total_amount) {
        this.total_amount = total_amount;
    }

    public int getSales_amount() {
        return sales_amount;
    }

    public void setSales_amount(int sales_amount) {
        this.sales_amount = sales_amount;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getTotal_receive_amount() {
        return total_receive_amount;
    }

    public void setTotal_receive_amount(int total_receive_amount) {
        this.total_receive_amount = total_receive_amount;
    }

    /**
     * The boolean getter uses the is prefix, so it is isLast_level rather than getLast_level.
     */
    public boolean isLast_level() {
        return last_level;
    }

    public void setLast_level(boolean last_level) {
        this.last_level = last_level;
    }
}
