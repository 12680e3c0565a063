/*
 * Immutable holder of one int type, fixed in the constructor; no range check is done here.
 */
package com.alvitra.event;

/**
 * Reloads the commodity tab; the type is passed on to the specialty request.
 */
public class UpdateCommodityEvent {
    private int eventType;

    public UpdateCommodityEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
