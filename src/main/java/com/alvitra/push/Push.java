/*
 * Abstract base for one push type: eventBusPost refreshes in-app state over EventBus, and
 * getContentIntent builds the tap action for the notification.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;

import com.alvitra.model.Notification;

public abstract class Push {

    public abstract void eventBusPost(Notification notification);

    /**
     * 获取通知栏pendingIntent
     */
    public abstract PendingIntent getContentIntent(Context context, Notification notification);

}
