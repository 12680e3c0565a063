/*
 * Handles an ask push. eventBusPost marks the message tab red. getContentIntent either signals an
 * app already on screen or returns a tap action that restarts the task on MainActivity.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.MyApplication;
import com.alvitra.activity.MainActivity;
import com.alvitra.event.GetNewAskQuestionEvent;
import com.alvitra.event.UpdateMessageTabRedEvent;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushAskQuestion extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateMessageTabRedEvent(true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {

        PendingIntent contentIntent = null;

        // While an activity is visible, no tap action is built; a new-question event is posted
        // instead and null is returned, so the caller must accept a null intent.
        if (MyApplication.isActivityVisible()) {
            EventBus.getDefault().post(new GetNewAskQuestionEvent());
        } else {
            Intent[] contentIntents = new Intent[] {Intent.makeRestartActivityTask(
                    new ComponentName(context, MainActivity.class))};
            contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);
            contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return contentIntent;
    }

}
