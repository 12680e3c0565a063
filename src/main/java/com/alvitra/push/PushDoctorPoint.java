/*
 * Handles a points push: no in-app event is posted, and a tap opens the level-points detail screen
 * above MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.LevelPointsDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.model.Notification;

public class PushDoctorPoint extends Push {

    /**
     * Posts nothing; this push type refreshes no in-app state.
     */
    @Override
    public void eventBusPost(Notification notification) {

    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);
        contentIntents[1] = new Intent(context, LevelPointsDetailActivity.class);
        // IS_FROM_PUSH is set to true only on this path, which marks the launch as coming from the
        // notification.
        contentIntents[1].putExtra("IS_FROM_PUSH", true);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
