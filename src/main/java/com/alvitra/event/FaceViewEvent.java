/*
 * Describes one action from the emoji face panel: a type string, plus an Emojicon when the action
 * concerns a specific emoji. The three constants give the known type values, but the type field
 * accepts any string.
 */
package com.alvitra.event;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class FaceViewEvent {

    /**
     * Compared against getType; nothing checks type against these three values.
     */
    public static final String FACE_TYPE = "face_type";
    public static final String DELETE_TYPE = "delete_type";
    public static final String SEND_TYPE = "send_type";

    Emojicon emojicon;
    String type;

    /**
     * Leaves emojicon null, so readers of this form must not expect an emoji.
     */
    public FaceViewEvent(String type) {
        this.type = type;
    }

    public FaceViewEvent(String type, Emojicon emojicon) {
        this.emojicon = emojicon;
        this.type = type;
    }

    public Emojicon getEmojicon() {
        return emojicon;
    }

    public void setEmojicon(Emojicon emojicon) {
        this.emojicon = emojicon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
