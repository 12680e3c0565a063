/*
 * Immutable holder of one feature string, fixed in the constructor; null is not rejected.
 */
package com.alvitra.event;

/**
 * The edited feature text for the card screen.
 */
public class UpdateMyCardFeatureEvent {
    private String text;

    public UpdateMyCardFeatureEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
