/*
 * Carries one mutable isNotice flag, which either constructor or setNotice can fill.
 */
package com.alvitra.event;

public class DutyroomChargeSettingEvent {

    /**
     * Leaves isNotice at its default of false until setNotice is called.
     */
    public DutyroomChargeSettingEvent() {
    }

    public DutyroomChargeSettingEvent(boolean isNotice) {
        this.isNotice = isNotice;
    }

    boolean isNotice;

    public boolean isNotice() {
        return isNotice;
    }

    public void setNotice(boolean notice) {
        isNotice = notice;
    }
}
