/*
 * Pairs a tab id with a show flag, both changeable through setters. The field initializer of true
 * is always overwritten, because the only constructor assigns the caller's value.
 */
package com.alvitra.event;

public class UpdateTransferBadgeDotEvent {

    public UpdateTransferBadgeDotEvent(int tabId, boolean isShow) {
        this.tabId = tabId;
        this.isShow = isShow;
    }

    private int tabId;
    private boolean isShow = true;

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }
}
