/*
 * Holds one template string, fixed in the constructor and never changed.
 */
package com.alvitra.event;

/**
 * The template text chosen for the conversation input.
 */
public class ConversationSetTemplateEvent {
    private String text;

    public ConversationSetTemplateEvent(String text) {
        this.text = text;
    }
}
