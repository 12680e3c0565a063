package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateDutyroomEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

/**
 * A new question has come into the duty room.
 */
public class PushDutyOfficeQuestion extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // An open duty room reloads its status and with it the waiting questions.
        eventBus.post(new UpdateDutyroomEvent());
        eventBus.post(new UpdateBadgeDotEvent(0, true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // Two levels: MainActivity on tab 0 under the duty room.
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
        contentIntents[1] = new Intent(context, DutyroomActivity.class);
        contentIntents[1].putExtra("from_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT);
        return contentIntent;
    }

}
