/*
 * Holds an int position fixed at construction; no bounds check is made.
 */
package com.alvitra.event;

public class ShareAchievementEvent {

    private int currentPosition;

    public ShareAchievementEvent(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
