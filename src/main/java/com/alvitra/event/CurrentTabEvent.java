/*
 * Immutable holder of one tab index, fixed in the constructor; no range check is done here.
 */
package com.alvitra.event;

/**
 * Asks the main screen to switch to the given tab index.
 */
public class CurrentTabEvent {
    private int currentTab;

    public CurrentTabEvent(int currentTab) {
        this.currentTab = currentTab;
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
