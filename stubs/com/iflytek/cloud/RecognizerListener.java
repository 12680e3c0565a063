// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Hears one listening session of a SpeechRecognizer.
 */
public interface RecognizerListener {

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
