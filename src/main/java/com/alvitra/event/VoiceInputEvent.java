/*
 * Immutable holder of one recognised text, fixed in the constructor and read through getContent.
 */
package com.alvitra.event;

/**
 * Text recognised from voice input, to append to the chat input.
 */
public class VoiceInputEvent {
    private String content;

    public VoiceInputEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
