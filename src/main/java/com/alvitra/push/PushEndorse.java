/*
 * Handles an endorse push by posting badge 1 and, on tap, opening MainActivity on tab 1.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushEndorse extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateBadgeDotEvent(1, true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // A single plain intent is used with no restart-task flags, unlike the multi-screen types,
        // so the existing task is not cleared first.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", 1);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
