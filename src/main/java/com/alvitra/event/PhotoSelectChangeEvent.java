/*
 * Immutable pair of a photo path and its new checked state; receivers identify the photo by path,
 * unlike the position-based status event.
 */
package com.alvitra.event;

/**
 * A photo (by path) was checked or unchecked in the photo pager.
 */
public class PhotoSelectChangeEvent {
    private String path;
    private boolean checked;

    public PhotoSelectChangeEvent(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }
}
