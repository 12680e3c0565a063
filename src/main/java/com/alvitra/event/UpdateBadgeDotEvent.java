package com.alvitra.event;

/**
 * Each constructor sets tabId plus at most one of isShow or unReadMsgCount, leaving the others
 * false or 0. Nothing here assigns type, so getType returns null.
 */
public class UpdateBadgeDotEvent {
    private int tabId;
    private boolean isShow;
    private int unReadMsgCount;
    private String type;
    /**
     * Read by the old MyMainActivity (select the tab only); no constructor sets it, tab switches
     * now go through SwitchTableHostEvent.
     */
    private boolean isSwitchTab;

    public UpdateBadgeDotEvent(int tabId, boolean isShow) {
        this.tabId = tabId;
        this.isShow = isShow;
    }

    /**
     * Only tabId is set; isShow is false and unReadMsgCount is 0.
     */
    public UpdateBadgeDotEvent(int tabId) {
        this.tabId = tabId;

    }

    public UpdateBadgeDotEvent(int tabId, int unReadMsgCount) {
        this.tabId = tabId;
        this.unReadMsgCount = unReadMsgCount;
    }

    public String getType() {
        return type;
    }

    public boolean isSwitchTab() {
        return isSwitchTab;
    }

    public int getTabId() {
        return tabId;
    }

    public boolean isShow() {
        return isShow;
    }

    public int getUnReadMsgCount() {
        return unReadMsgCount;
    }
}
