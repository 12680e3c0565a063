// Stand-in for MobSDK (com.mob, the base of ShareSDK), which no Maven repository serves.
package com.mob;

import android.content.Context;

/**
 * Keeps the application context the share stand-in works with.
 */
public class MobSDK {

    private static Context sContext;

    public static synchronized void init(Context context, String appKey) {
        // appKey is ignored; MobSDK's init registers the app with it.
        sContext = context.getApplicationContext();
    }

    public static void init(Context context, String appKey, String appSecret) {
        init(context, appKey);
    }

    /**
     * The context given to init, or null before it.
     */
    public static synchronized Context getContext() {
        return sContext;
    }
}
