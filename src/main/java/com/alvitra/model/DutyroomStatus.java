/*
 * Snapshot of a duty room's state read from JSON. The four timestamps are multiplied by 1000 on
 * parse, so the getters return milliseconds when the server sends seconds; every other value is
 * kept as received. Setters store their argument unchanged, so any timestamp passed to them must
 * already be in milliseconds.
 */
package com.alvitra.model;

import org.json.JSONObject;

/**
 * Class to store dutyroom information
 *
 */
public class DutyroomStatus {
    private long startTs;
    private long endTs;
    private boolean isBooking;
    private boolean isEnable;
    private boolean isOpen;
    private boolean isOnDuty;
    private long dutyTurnPk;
    private long bookingStartTs;
    private long bookingEndTs;
    private String ruleDescription;
    private int questionClosedSec;
    private boolean hasNewMessage;

    public DutyroomStatus(JSONObject jsonObject) {
        // Example: "start_ts" 1500 becomes 1500000, and a missing key stays 0 because 0 * 1000 is
        // 0.
        startTs = jsonObject.optLong("start_ts") * 1000;
        endTs = jsonObject.optLong("end_ts") * 1000;
        isBooking = jsonObject.optBoolean("is_booking");
        isEnable = jsonObject.optBoolean("is_enable");
        isOpen = jsonObject.optBoolean("is_open");
        isOnDuty = jsonObject.optBoolean("is_on_duty");
        dutyTurnPk = jsonObject.optLong("duty_turn_pk");
        bookingStartTs = jsonObject.optLong("booking_start_ts") * 1000;
        bookingEndTs = jsonObject.optLong("booking_end_ts") * 1000;
        ruleDescription = jsonObject.optString("rule_description");
        // Unlike the timestamps, this is not scaled and stays in seconds as received.
        questionClosedSec = jsonObject.optInt("question_closed_sec");
        hasNewMessage = jsonObject.optBoolean("has_new_message");
    }

    public long getDutyTurnPk() {
        return dutyTurnPk;
    }

    /**
     * Takes an int although the field is a long, so this setter cannot store ids beyond the int
     * range that the JSON parse can produce.
     */
    public void setDutyTurnPk(int dutyTurnPk) {
        this.dutyTurnPk = dutyTurnPk;
    }

    public long getStartTs() {
        return startTs;
    }

    /**
     * The value is stored without the ×1000 step, so callers must pass milliseconds to match what
     * the constructor produces.
     */
    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    public boolean isBooking() {
        return isBooking;
    }

    public void setIsBooking(boolean isBooking) {
        this.isBooking = isBooking;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public boolean isOnDuty() {
        return isOnDuty;
    }

    public void setIsOnDuty(boolean isOnDuty) {
        this.isOnDuty = isOnDuty;
    }

    public long getBookingStartTs() {
        return bookingStartTs;
    }

    public void setBookingStartTs(long bookingStartTs) {
        this.bookingStartTs = bookingStartTs;
    }

    public long getBookingEndTs() {
        return bookingEndTs;
    }

    public void setBookingEndTs(long bookingEndTs) {
        this.bookingEndTs = bookingEndTs;
    }

    public String getRuleDescription() {
        return ruleDescription;
    }

    public void setRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
    }

    public int getQuestionClosedSec() {
        return questionClosedSec;
    }

    public void setQuestionClosedSec(int questionClosedSec) {
        this.questionClosedSec = questionClosedSec;
    }

    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }
}
