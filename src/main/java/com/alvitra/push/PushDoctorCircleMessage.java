/*
 * Handles a doctor-circle chat push. eventBusPost always posts a badge event and a new-message
 * event, then a refresh aimed at whichever conversation screen is current. getContentIntent opens
 * that doctor's chat above the doctor conversation list.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.MyApplication;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.ConversationListToDocActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.event.GetNewMessageEvent;
import com.alvitra.event.UpdateBadgeDotEvent;
import com.alvitra.event.UpdateConversationDetailEvent;
import com.alvitra.event.UpdateConversationListToDocEvent;
import com.alvitra.greenDao.Message;
import com.alvitra.model.Notification;

import de.greenrobot.event.EventBus;

public class PushDoctorCircleMessage extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new UpdateBadgeDotEvent(1, true));
        eventBus.post(new GetNewMessageEvent());
        // The constant sits on the left of equals, so a null CURRENT_FRAGMENT_NAME simply matches
        // neither branch; on any other screen only the two events above are posted.
        if ("CONVERSATION_LIST_TO_DOC".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationListToDocEvent());
        } else if ("CONVERSATION_DETAIL_FRAGMENT".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationDetailEvent());
        }
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {
        Intent[] contentIntents = new Intent[3];
        // makeRestartActivityTask clears the existing task, so MainActivity on tab 1 becomes the
        // root below the conversation list and the chat.
        contentIntents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
        contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 1);
        contentIntents[1] = new Intent(context, ConversationListToDocActivity.class);
        contentIntents[2] = new Intent(context, ConversationDetailActivity.class);
        // The chat id is built by Message.combinationChatId from the name of the doc user type and
        // the doctor id in the notification.
        contentIntents[2].putExtra("CHAT_ID", Message.combinationChatId(Message.UserType.doc.name(), notification.getDoctorId()));
        PendingIntent contentIntent = PendingIntent.getActivities(context, 0, contentIntents, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
