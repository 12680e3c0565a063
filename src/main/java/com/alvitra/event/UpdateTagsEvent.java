/*
 * Holds one tag id, fixed in the constructor and never changed.
 */
package com.alvitra.event;

/**
 * A patient tag was changed; carries its id.
 */
public class UpdateTagsEvent {
    private long tagId;

    public UpdateTagsEvent(long tagId) {
        this.tagId = tagId;
    }
}
