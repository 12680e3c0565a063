/*
 * Immutable holder of one bio string, fixed in the constructor; null is not rejected.
 */
package com.alvitra.event;

/**
 * The edited bio text for the card screen.
 */
public class UpdateMyCardBioEvent {
    private String text;

    public UpdateMyCardBioEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
