/*
 * Holds one Tag reference from the constructor; the Tag is stored as given, not copied.
 */
package com.alvitra.event;

import com.alvitra.model.Tag;

/**
 * The tag newly chosen for a broadcast article.
 */
public class ModifyTagEvent {
    private Tag tag;

    public ModifyTagEvent(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }
}
