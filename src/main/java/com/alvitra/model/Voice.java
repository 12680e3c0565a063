/*
 * Reads a voice path and a voice length from a JSON object as strings, each empty when its key is
 * absent.
 */
package com.alvitra.model;

import org.json.JSONObject;

public class Voice {
    private String voicePath;
    private String voiceLength;

    public Voice(JSONObject jknVoice) {
        this.voicePath=jknVoice.optString("voice");
        this.voiceLength=jknVoice.optString("voice_length");
    }

    public String getVoicePath() {
        return voicePath;
    }

    public String getVoiceLength() {
        return voiceLength;
    }
}
