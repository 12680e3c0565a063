/*
 * Handles a notice push: it posts a fetch-new-notices event and then an update-notices event, and
 * a tap opens MyNoticeActivity above a restarted MainActivity on tab 0.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyNoticeActivity;
import com.alvitra.event.GetNewNoticeEvent;
import com.alvitra.event.UpdateNoticeEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushNotice extends Push {

    // 通知
    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new GetNewNoticeEvent());
        eventBus.post(new UpdateNoticeEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // The notice screen sits on top, so Back from it lands on MainActivity tab 0 rather than
        // leaving the app.
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
        contentIntents[1] = new Intent(context, MyNoticeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

}
