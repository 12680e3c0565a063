/*
 * Immutable pair of a checked state and a pager index; receivers find the photo by index, not by
 * path.
 */
package com.alvitra.event;

/**
 * The photo at a pager position was checked or unchecked.
 */
public class PhotoSelectStatusChangeEvent {
    private boolean checked;
    private int position;

    public PhotoSelectStatusChangeEvent(boolean checked, int position) {
        this.checked = checked;
        this.position = position;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getPosition() {
        return position;
    }
}
