// Stand-in for Baidu Push (com.baidu.android.pushservice), which no Maven repository serves; used only by the old MyMainActivity.
package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Baidu's push service. There is no Baidu push service behind this stand-in: starting it binds
 * nothing, so no bind answer (and no push) ever comes.
 */
public class PushManager {

    /**
     * Does nothing; Baidu's startWork starts its push service and binds the app to it.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
