/*
 * Immutable holder of one tab id, fixed in the constructor and never changed.
 */
package com.alvitra.event;

/**
 * Asks the main screen to switch to the tab with the given id.
 */
public class SwitchTableHostEvent {
    private int tabId;

    public SwitchTableHostEvent(int tabId) {
        this.tabId = tabId;
    }

    public int getTabId() {
        return tabId;
    }
}
