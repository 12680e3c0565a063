/*
 * Handles a duty-room message push. eventBusPost refreshes the conversation named by the
 * notification pk, the question list and badge 0. A tap rebuilds a stack that ends on the
 * duty-room question history.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.DutyroomHistoryQuestionsActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateDutyroomConversationEvent;
import com.alvitra.event.UpdateQuestionsEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushDutyOfficeMessage extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // Only this event carries data: the notification pk selects which duty-room conversation
        // is refreshed.
        eventBus.post(new UpdateDutyroomConversationEvent(notification.getPk()));
        eventBus.post(new UpdateQuestionsEvent());
        eventBus.post(new UpdateBadgeDotEvent(0, true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // Back from the history screen returns to DutyroomActivity and then to MainActivity on tab
        // 0, because getActivities stacks the intents in array order.
        Intent[] contentIntents = new Intent[3];
        contentIntents[0] = Intent.makeRestartActivityTask(
                new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
        contentIntents[1] = new Intent(context, DutyroomActivity.class);
        contentIntents[2] = new Intent(context, DutyroomHistoryQuestionsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0,
                contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }

}
