/*
 * Holds one exchange record as a serializable bean of twenty fields. Each field is read and
 * written only through its own getter and setter. There is no constructor logic, validation or
 * derived value. Nothing here computes total_amount from amount, gift_amount or apple_amount, so
 * each is set on its own and they can disagree.
 */
package com.alvitra.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape. Adding,
 * removing or retyping a field changes that value, and streams written before the change will no
 * longer deserialize.
 */
public class ExchangeCommodityRecordDetail implements Serializable{
    /**
     * doctor_pk, create_ts and order_num are long while exchange_pk is int, so an exchange key
     * above Integer.MAX_VALUE cannot be held here.
     */
    private long doctor_pk;
    /**
     * status and exchange_type are free strings: no set of allowed values is enforced, and both
     * stay null until set.
     */
    private String status;
    private long create_ts;
    private long order_num;
    private int quantity;
    /**
     * The amount fields are plain ints with no range check. Negative values, and any sum rule
     * between them, are left to whoever calls the setters.
     */
    private int amount;
    private int gift_amount;
    private int apple_amount;
    private int total_amount;
    private int exchange_pk;
    private String exchange_pic_url;
    private String exchange_name;
    private String exchange_title;
    private String send_name;
    private String send_phone_num;
    private String send_address;
    private int exchange_amount;
    private int exchange_original_amount;
    private String exchange_type;
    /**
     * A primitive boolean, so it reads false until setIs_enough_apple is called.
     */
    private boolean is_enough_apple;

    public long getDoctor_pk() {
        return doctor_pk;
    }

    public void setDoctor_pk(long doctor_pk) {
        this.doctor_pk = doctor_pk;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCreate_ts() {
        return create_ts;
    }

    public void setCreate_ts(long create_ts) {
        this.create_ts = create_ts;
    }

    public long getOrder_num() {
        return order_num;
    }

    public void setOrder_num(long order_num) {
        this.order_num = order_num;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getGift_amount() {
        return gift_amount;
    }

    public void setGift_amount(int gift_amount) {
        this.gift_amount = gift_amount;
    }

    public int getApple_amount() {
        return apple_amount;
    }

    public void setApple_amount(int apple_amount) {
        this.apple_amount = apple_amount;
    }

    public int getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(int total_amount) {
        this.total_amount = total_amount;
    }

    public int getExchange_pk() {
        return exchange_pk;
    }

    public void setExchange_pk(int exchange_pk) {
        this.exchange_pk = exchange_pk;
    }

    public String getExchange_pic_url() {
        return exchange_pic_url;
    }

    public void setExchange_pic_url(String exchange_pic_url) {
        this.exchange_pic_url = exchange_pic_url;
    }

    public String getExchange_name() {
        return exchange_name;
    }

    public void setExchange_name(String exchange_name) {
        this.exchange_name = exchange_name;
    }

    public String getExchange_title() {
        return exchange_title;
    }

    public void setExchange_title(String exchange_title) {
        this.exchange_title = exchange_title;
    }

    public String getSend_name() {
        return send_name;
    }

    public void setSend_name(String send_name) {
        this.send_name = send_name;
    }

    public String getSend_phone_num() {
        return send_phone_num;
    }

    public void setSend_phone_num(String send_phone_num) {
        this.send_phone_num = send_phone_num;
    }

    public String getSend_address() {
        return send_address;
    }

    public void setSend_address(String send_address) {
        this.send_address = send_address;
    }

    public int getExchange_amount() {
        return exchange_amount;
    }

    public void setExchange_amount(int exchange_amount) {
        this.exchange_amount = exchange_amount;
    }

    public int getExchange_original_amount() {
        return exchange_original_amount;
    }

    public void setExchange_original_amount(int exchange_original_amount) {
        this.exchange_original_amount = exchange_original_amount;
    }

    public String getExchange_type() {
        return exchange_type;
    }

    public void setExchange_type(String exchange_type) {
        this.exchange_type = exchange_type;
    }

    /**
     * The getter keeps the field name instead of the getX/isX form the other accessors use, so its
     * name does not pair with setIs_enough_apple.
     */
    public boolean is_enough_apple() {
        return is_enough_apple;
    }

    public void setIs_enough_apple(boolean is_enough_apple) {
        this.is_enough_apple = is_enough_apple;
    }
}
