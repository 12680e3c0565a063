/*
 * Handles a duty question reload push: nothing is posted in-app, and a tap opens DutyroomActivity
 * above a restarted MainActivity on tab 0.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.model.Notification;

public class PushDutyQuestionReload extends Push {

    /**
     * Posts no events; only the tap action matters for this type.
     */
    @Override
    public void eventBusPost(Notification notification) {
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
        contentIntents[1] = new Intent(context, DutyroomActivity.class);
        // from_notification is set to true only here, which marks this launch of DutyroomActivity
        // as coming from the notification.
        contentIntents[1].putExtra("from_notification",true);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
