/*
 * Carries a patient id, an int amount and a Message.MessageType for the first gift received, all
 * set by the constructor. Only type can be changed afterwards.
 */
package com.alvitra.event;

import com.alvitra.greenDao.Message;

/**
 * 首次收到红包、咨询券
 */

public class ShowFirstGetGiftEvent {


    public ShowFirstGetGiftEvent(long patientId, int amount, Message.MessageType type) {
        this.amount = amount;
        this.patientId = patientId;
        this.type = type;
    }

    private int amount;
    private long patientId;
    private Message.MessageType type;

    public int getAmount() {
        return amount;
    }

    public long getPatientId() {
        return patientId;
    }

    public Message.MessageType getType() {
        return type;
    }

    /**
     * The only setter; amount and patientId stay as constructed.
     */
    public void setType(Message.MessageType type) {
        this.type = type;
    }
}
