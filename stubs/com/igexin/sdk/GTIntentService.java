// Stand-in for the Getui push SDK (com.igexin.sdk), which no Maven repository serves.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The app's receiver of push events. PushManager makes one instance of the registered subclass
 * and calls these methods on it, as the SDK's intent service would.
 */
public abstract class GTIntentService extends Service {

    public GTIntentService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    /**
     * Gives an instance made by PushManager (not by the system) the app's context, so the
     * subclass can use getResources() and the like.
     */
    final void attach(Context context) {
        attachBaseContext(context);
    }
}
