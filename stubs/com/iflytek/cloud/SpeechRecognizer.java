// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Speech-to-text. This device has no recognizer: every listening session ends, on the main
 * thread, with onError "no recognizer on this device".
 */
public class SpeechRecognizer {

    /** The error code of a session on a device without a recognizer. */
    public static final int ERROR_NO_RECOGNIZER = 21001;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mListening;
    private int mSession;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    /**
     * Ignores key and value, unlike iFlytek's setParameter, which keeps the parameter for later
     * sessions.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Starts a session; returns the error code it will end with.
     */
    public int startListening(final RecognizerListener listener) {
        mListening = true;
        final int session = ++mSession;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // a session stopped (or replaced) before the answer ends quietly
                if (!mListening || session != mSession) {
                    return;
                }
                mListening = false;
                listener.onError(new SpeechError(ERROR_NO_RECOGNIZER, "no recognizer on this device"));
            }
        });
        // Always the no-recognizer code, while iFlytek's startListening returns 0 when a session
        // starts.
        return ERROR_NO_RECOGNIZER;
    }

    public void stopListening() {
        mListening = false;
    }

    public boolean isListening() {
        return mListening;
    }
}
