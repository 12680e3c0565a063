/*
 * Posts auto-cancelling notifications that open either the main activity on a given tab, or a
 * given activity stacked above a freshly restarted main activity. Both posting paths build the
 * same notification content. Each uses typeId as both the pending intent request code and the
 * notification id, so a later call with the same typeId replaces the shown notification. The
 * seven-argument overload forwards to the bundle version with no extras.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alvitra.R;
import com.alvitra.activity.MyMainActivity;

public class KKHNotificationManager {
    /**
     * Builds a two-intent stack: the first clears the task and restarts the main activity, and the
     * second opens the target on top with optional extras, so going back from the target lands on
     * the main activity.
     */
    private static Intent[] makeIntentStack(Context context, Class<? extends Activity> activity, Bundle bundle) {
        Intent[] intents = new Intent[2];
        intents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MyMainActivity.class));
        intents[1] = new Intent(context, activity);
        if (bundle != null)
            intents[1].putExtras(bundle);
        return intents;
    }

    public static void buildNotification(Context context, String title, String message, int number, int tabId, int typeId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setNumber(number)
                        .setTicker(title + " " + message)
                        .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MyMainActivity.class);
        // The tab id travels under the "TAG_CURRENT_TAB_ID" extra key, so whatever reads the tab
        // must use this exact key.
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", tabId);
        // The request code is the notification id, so only a repeat typeId replaces the previous
        // pending intent along with its notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, typeId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(typeId, mBuilder.build());
    }

    public static void buildNotification(Context context, String title, String message, int number, int tabId, int typeId, Class<? extends Activity> activity) {
        buildNotification(context, title, message, number, tabId, typeId, activity, null);
    }

    public static void buildNotification(Context context, String title, String message, int number, int tabId, int typeId, Class<? extends Activity> activity, Bundle bundle) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setNumber(number)
                        .setTicker(title + " " + message)
                        .setAutoCancel(true);

        // Uses the notification id as request code, so only a repeat typeId replaces the
        // intents of the earlier notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivities(context, typeId, makeIntentStack(context, activity, bundle), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(typeId, mBuilder.build());
    }
}
