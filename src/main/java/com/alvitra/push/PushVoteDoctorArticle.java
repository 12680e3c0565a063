/*
 * Handles a vote on a doctor's article. It stores the article-notification red-dot flag and posts
 * events to show the dot and to refresh the list item for the notification's broadcast pk. Tapping
 * the notification opens a three-screen back stack.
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

public class PushVoteDoctorArticle extends Push {

	@Override
	public void eventBusPost(Notification ntf) {
		EventBus eventBus = EventBus.getDefault();
		Preference.setFlag("article_notification_red_dot");
		eventBus.post(new UpdateArticleNotificationRedDotEvent(true));
		eventBus.post(new UpdateMyArticleListItemEvent(ntf.getBroadcastPk()));
	}

	@Override
	public PendingIntent getContentIntent(Context context, Notification ntf) {
		// getActivities puts the last intent on top with the others beneath it, so back goes from
		// the notifications screen to the article list and then to MainActivity on tab 3.
		// makeRestartActivityTask clears the existing task first.
		Intent[] intents = new Intent[3];
		intents[0] = Intent.makeRestartActivityTask(new ComponentName(context,
				MainActivity.class));
		intents[0].putExtra("TAG_CURRENT_TAB_ID", 3);
		intents[1] = new Intent(context, MyArticlesListActivity.class);
		intents[2] = new Intent(context, MyArticleNotificationsActivity.class);
		return PendingIntent.getActivities(context, 0, intents,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
