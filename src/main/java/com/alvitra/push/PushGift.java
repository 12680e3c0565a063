/*
 * Handles a gift push. It posts badge 3, sets a stored flag for the gift badge and then posts the
 * profile refresh event. A tap opens MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateProfileEvent;
import com.alvitra.model.Notification;
import com.alvitra.utility.Preference;

import de.greenrobot.event.EventBus;

public class PushGift extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateBadgeDotEvent(3, true));
        //我的收礼点亮
        Preference.setFlag("PREFERENCE_MY_APPLE_SHOW_BADGE_DOT");
        // This is posted after the flag is stored, so a profile subscriber that reads the flag on
        // delivery already finds it set.
        eventBus.post(new UpdateProfileEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("TAG_CURRENT_TAB_ID", 3);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
