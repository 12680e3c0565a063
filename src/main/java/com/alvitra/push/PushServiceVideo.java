/*
 * Handles a video service push: it stores the task badge flag and posts a profile red-dot event,
 * and a tap opens MyTaskActivity above a restarted MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyTaskActivity;
import com.alvitra.event.UpdateProfileRedDotEvent;
import com.alvitra.model.Notification;
import com.alvitra.utility.Preference;

import de.greenrobot.event.EventBus;

public class PushServiceVideo extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        //任务小红点
        Preference.setFlag("MY_TASK_BADGE_DOT");
        // This is posted after the flag is stored, so the red-dot subscriber can read the flag on
        // delivery; no UpdateBadgeDotEvent is posted for this type.
        eventBus.post(new UpdateProfileRedDotEvent());
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        // This is the same stack as in PushToDos: MainActivity on tab 3 under the task screen.
        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);
        contentIntents[1] = new Intent(context, MyTaskActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }
}
