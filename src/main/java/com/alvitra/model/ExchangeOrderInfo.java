/*
 * Carries the four figures of one exchange order as a serializable bean with plain getters and
 * setters and no checks, and prints them on one line through toString.
 */
package com.alvitra.model;

import java.io.Serializable;

public class ExchangeOrderInfo implements Serializable {

    private long order_num;
    private int total_amount;
    private int gift_amount;
    private int amount;

    public long getOrder_num() {
        return order_num;
    }

    public void setOrder_num(long order_num) {
        this.order_num = order_num;
    }

    public int getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(int total_amount) {
        this.total_amount = total_amount;
    }

    public int getGift_amount() {
        return gift_amount;
    }

    public void setGift_amount(int gift_amount) {
        this.gift_amount = gift_amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Emits the fields in a fixed order; for example order 7, total 100, gift 20, amount 80 gives
     * ExchangeOrderInfo{order_num=7, total_amount=100, gift_amount=20, amount=80}. The output is
     * not JSON.
     */
    @Override
    public String toString() {
        return "ExchangeOrderInfo{" +
                "order_num=" + order_num +
                ", total_amount=" + total_amount +
                ", gift_amount=" + gift_amount +
                ", amount=" + amount +
                '}';
    }
}
