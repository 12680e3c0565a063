/*
 * Immutable holder of one open flag, fixed in the constructor and never changed.
 */
package com.alvitra.event;

/**
 * Whether the group chat is now open.
 */
public class UpdateGroupchatStatusEvent {
    private boolean open;

    public UpdateGroupchatStatusEvent(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }
}
