/*
 * Reads the two text fields of a transfer message payload from JSON; a missing key reads as an
 * empty string, never null.
 */
package com.alvitra.model;

import org.json.JSONObject;

/**
 * Payload of a patient-transfer (TSF) chat message: the transferred patient's tags and the
 * referring doctor's note.
 */
public class TransferMessage {

    String tagShow;
    String noteMessage;

    public TransferMessage(JSONObject json) {
        tagShow = json.optString("tag_show");
        noteMessage = json.optString("note_message");
    }

    public String getTagShow() {
        return tagShow;
    }

    public String getNoteMessage() {
        return noteMessage;
    }
}
