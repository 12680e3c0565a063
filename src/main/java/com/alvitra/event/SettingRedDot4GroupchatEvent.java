/*
 * Carries one mutable boolean, isShowRedDot, which is false unless the boolean constructor or
 * setShowRedDot sets it.
 */
package com.alvitra.event;

public class SettingRedDot4GroupchatEvent {

    boolean isShowRedDot;

    /**
     * Leaves isShowRedDot false.
     */
    public SettingRedDot4GroupchatEvent() {
    }

    public SettingRedDot4GroupchatEvent(boolean isShowRedDot) {
        this.isShowRedDot = isShowRedDot;
    }

    public boolean isShowRedDot() {
        return isShowRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        isShowRedDot = showRedDot;
    }
}
