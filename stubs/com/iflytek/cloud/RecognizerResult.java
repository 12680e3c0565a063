// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

/**
 * Recognized text as JSON: a "ws" array of words, each with a "cw" array of candidates "w".
 */
public class RecognizerResult {

    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
