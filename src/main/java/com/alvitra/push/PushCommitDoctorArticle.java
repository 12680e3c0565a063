/*
 * Handles an article comment push. It sets a stored red-dot flag and posts events that redraw the
 * dot and the commented list item. On tap it builds a three-screen back stack.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyArticleNotificationsActivity;
import com.alvitra.activity.MyArticlesListActivity;
import com.alvitra.event.UpdateArticleNotificationRedDotEvent;
import com.alvitra.event.UpdateMyArticleListItemEvent;
import com.alvitra.model.Notification;
import com.alvitra.utility.Preference;

import de.greenrobot.event.EventBus;

public class PushCommitDoctorArticle extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // The flag is stored before the events are posted, so a subscriber that reads it on
        // delivery already finds it set.
        Preference.setFlag("article_notification_red_dot");
        eventBus.post(new UpdateArticleNotificationRedDotEvent(true));
        // The broadcast pk picks which entry of the article list is refreshed.
        eventBus.post(new UpdateMyArticleListItemEvent(notification.getBroadcastPk()));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {


        // getActivities shows the last intent and stacks the others beneath it, so Back from the
        // notifications screen goes to the article list and then to MainActivity on tab 3.
        Intent[] contentIntents = new Intent[3];
        contentIntents[0] = Intent.makeRestartActivityTask(
                new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);

        contentIntents[1] = new Intent(context, MyArticlesListActivity.class);
        contentIntents[2] = new Intent(context, MyArticleNotificationsActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

}
