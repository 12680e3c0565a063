/*
 * Handles a follow push: it posts badge 3 plus events that fetch new patients and refresh the
 * patient conversation list, and a tap opens MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.event.GetNewPatientEvent;
import com.alvitra.event.RefreshConversationListPatientEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushFollow extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateBadgeDotEvent(3, true));
        eventBus.post(new GetNewPatientEvent());
        eventBus.post(new RefreshConversationListPatientEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // Only one intent is built, so the tap reaches MainActivity without the restart-task flags
        // that the multi-screen types use.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

}
