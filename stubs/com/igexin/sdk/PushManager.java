// Stand-in for the Getui push SDK (com.igexin.sdk), which no Maven repository serves.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the app's push service and intent service classes. There is no push server behind it:
 * a push arrives only through deliver, the stand-in's entry for a push payload. Once both
 * initialize and registerPushIntentService have been called, the client id (derived from the
 * device's ANDROID_ID and the package name) reaches onReceiveClientId on the main thread, again
 * on every later initialize.
 */
public class PushManager {

    private static PushManager instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mDeliveredMessageIds = new HashSet<>();
    private Context mContext;
    private Class<? extends Service> mServiceClass;
    private GTIntentService mIntentService;
    private String mClientId;
    private String mAppId;
    private int mTaskCount;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
        mContext = context.getApplicationContext();
        // Kept only as a sign that initialize ran; nothing starts this service, unlike Getui's
        // initialize, which starts it.
        mServiceClass = userServiceClass;
        if (mClientId == null) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            mClientId = UUID.nameUUIDFromBytes((androidId + "/" + mContext.getPackageName()).getBytes())
                    .toString().replace("-", "");
            mAppId = readAppId(mContext);
        }
        reportClientId();
    }

    public synchronized <T extends GTIntentService> void registerPushIntentService(Context context,
                                                                                 Class<T> userIntentServiceClass) {
        if (mIntentService == null || mIntentService.getClass() != userIntentServiceClass) {
            try {
                // Built through the public no-argument constructor, so the system never creates it
                // and onCreate never runs, unlike Getui, which has Android start the registered
                // service.
                mIntentService = userIntentServiceClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create " + userIntentServiceClass.getName(), e);
            }
            mIntentService.attach(context.getApplicationContext());
            reportClientId();
        }
    }

    /**
     * The client id, or null before initialize.
     */
    public synchronized String getClientid(Context context) {
        return mClientId;
    }

    /**
     * True when messageId names a message handed out by deliver.
     */
    public synchronized boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        // Sends nothing and ignores taskid and actionid; Getui's sendFeedbackMessage reports the
        // action on the task to its server.
        return mDeliveredMessageIds.contains(messageid);
    }

    /**
     * Stand-in entry for a push arriving: hands payload, as a transmitted message of this app
     * with a new task id and message id, to the registered intent service's onReceiveMessageData,
     * on the calling thread. Returns false, delivering nothing, before initialize and
     * registerPushIntentService have both been called.
     */
    public boolean deliver(Context context, byte[] payload) {
        GTIntentService service;
        GTTransmitMessage message;
        synchronized (this) {
            if (mServiceClass == null || mIntentService == null) {
                return false;
            }
            mTaskCount++;
            String messageId = UUID.randomUUID().toString().replace("-", "");
            mDeliveredMessageIds.add(messageId);
            message = new GTTransmitMessage(mAppId, "task-" + mTaskCount, messageId, payload,
                    mContext.getPackageName(), mClientId);
            service = mIntentService;
        }
        service.onReceiveMessageData(context, message);
        return true;
    }

    private void reportClientId() {
        if (mServiceClass == null || mIntentService == null) {
            return;
        }
        final GTIntentService service = mIntentService;
        final Context context = mContext;
        final String clientId = mClientId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The app's own pid, where Getui reports the pid of its push service process.
                service.onReceiveServicePid(context, Process.myPid());
                service.onReceiveClientId(context, clientId);
            }
        });
    }

    /**
     * The PUSH_APPID meta-data of the app's manifest, or null.
     */
    private static String readAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("PUSH_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
