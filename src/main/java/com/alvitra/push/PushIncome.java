/*
 * Handles an income push: it stores an earnings flag and posts badge 3, and a tap opens the income
 * screen above a restarted MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyIncomeActivity;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.model.Notification;
import com.alvitra.utility.Preference;

import de.greenrobot.event.EventBus;

public class PushIncome extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // The flag is set before the badge event, so a subscriber that reads the earnings flag on
        // delivery already finds it set.
        Preference.setFlag("PREFERENCE_MY_EARNING");
        // 更新我的收入小红点
        eventBus.post(new UpdateBadgeDotEvent(3, true));
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {

        Intent[] contentIntents = new Intent[2];
        contentIntents[0] = Intent.makeRestartActivityTask(
                new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);
        contentIntents[1] = new Intent(context, MyIncomeActivity.class);
        // IS_GO_TO_INCOME_DETAIL is passed as true; it is the only extra that MyIncomeActivity
        // receives on this path.
        contentIntents[1].putExtra("IS_GO_TO_INCOME_DETAIL", true);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

}
