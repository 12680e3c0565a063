/*
 * Handles an exchange update push by posting a commodity-tab red event and, on tap, opening
 * MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateCommodityTabRedEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushUpdateExchange extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateCommodityTabRedEvent(true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // One plain intent is used with no restart-task flags, so no back stack is built beneath
        // MainActivity.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

}
