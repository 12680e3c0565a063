/*
 * Handles a medal push: nothing is posted in-app, and a tap opens medal details above the doctor
 * detail screen and a restarted MainActivity on tab 3.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.activity.DoctorDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyMedalDetailActivity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Notification;

public class PushMessageMedal extends Push {

    /**
     * Posts no events; the medal push refreshes no in-app state.
     */
    @Override
    public void eventBusPost(Notification notification) {

    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent[] contentIntents = new Intent[3];
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 3);
        contentIntents[1] = new Intent(context, DoctorDetailActivity.class);
        // DOCTOR_ID comes from the static DoctorProfile.getPK(), not from the notification, which
        // this method never reads.
        contentIntents[1].putExtra("DOCTOR_ID", DoctorProfile.getPK());
        contentIntents[2] = new Intent(context, MyMedalDetailActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
