/*
 * Immutable holder of one boolean state, fixed in the constructor and read through getState.
 */
package com.alvitra.event;

/**
 * Shows (true) or clears (false) the article-notification red dot.
 */
public class UpdateArticleNotificationRedDotEvent {
    private boolean state;

    public UpdateArticleNotificationRedDotEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
