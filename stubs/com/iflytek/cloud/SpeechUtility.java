// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no Maven repository serves.
package com.iflytek.cloud;

import android.content.Context;

/**
 * The speech service of the app. There is no speech engine behind this stand-in.
 */
public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        // params is ignored; iFlytek's createUtility initializes its SDK with them.
        return new SpeechUtility();
    }
}
