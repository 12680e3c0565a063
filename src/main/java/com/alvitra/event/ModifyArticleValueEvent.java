/*
 * Holds one flag, fixed in the constructor and never changed afterwards.
 */
package com.alvitra.event;

/**
 * Tells whether the article being edited has changed.
 */
public class ModifyArticleValueEvent {
    private boolean modified;

    public ModifyArticleValueEvent(boolean modified) {
        this.modified = modified;
    }
}
