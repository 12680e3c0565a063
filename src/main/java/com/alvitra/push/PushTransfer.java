/*
 * Handles a transfer push: it posts badge 3 and a profile refresh, and a tap opens
 * MyTransferActivity above a restarted MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyTransferActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushTransfer extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // These are the same two events that PushToDos posts; neither carries data from the
        // notification.
        eventBus.post(new UpdateBadgeDotEvent(3, true));
        eventBus.post(new UpdateProfileEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(
                new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);

        contentIntents[1] = new Intent(context, MyTransferActivity.class);

        // MyTransferActivity is last in the array, so it is the screen shown, and Back from it
        // reaches MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

}
