/*
 * An empty Service subclass whose onBind returns null. No client can bind to it, so it runs only
 * when started.
 */
package com.alvitra.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service class handed to Getui's PushManager.initialize; the push SDK runs its connection in
 * it. Messages themselves reach GetuiIntentService.
 */
public class GetuiPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
