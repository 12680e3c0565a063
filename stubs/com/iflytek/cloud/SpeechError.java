// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

/**
 * Why a listening session failed.
 */
public class SpeechError extends Exception {

    private final int mErrorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
    }

    /**
     * The description, with the error code after it when withCode is true.
     */
    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (error " + mErrorCode + ")" : getMessage();
    }
}
