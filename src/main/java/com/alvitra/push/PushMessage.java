/*
 * Handles a chat message push. eventBusPost refreshes only the conversation screen that is
 * current. getContentIntent returns null while an activity is visible, or otherwise a two-screen
 * stack into a private or group chat.
 */
package com.alvitra.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alvitra.MyApplication;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.event.UpdateConversationDetailEvent;
import com.alvitra.event.UpdateConversationListEvent;
import com.alvitra.event.UpdateConversationVirtualListEvent;
import com.alvitra.greenDao.Message;
import com.alvitra.model.Notification;
import com.alvitra.utility.StringUtil;

import de.greenrobot.event.EventBus;

public class PushMessage extends Push {

    @Override
    public void eventBusPost(Notification notification) {
        EventBus eventBus = EventBus.getDefault();
        // No badge event is posted here. On a screen other than the three names checked nothing is
        // posted, and a null CURRENT_FRAGMENT_NAME matches none of them.
        if ("CONVERSATION_LIST".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationListEvent());
        } else if ("CONVERSATION_ONLINE_LIST_FRAGMENT".equals(MyApplication.getInstance()
                .CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationVirtualListEvent());
        } else if ("CONVERSATION_DETAIL_FRAGMENT".equals(MyApplication.getInstance().CURRENT_FRAGMENT_NAME)) {
            eventBus.post(new UpdateConversationDetailEvent());
        }
    }

    @Override
    public PendingIntent getContentIntent(Context context, Notification notification) {

        PendingIntent contentIntent = null;

        // The visible branch is empty, so contentIntent stays null and the caller gets no tap
        // action while the app is in front.
        if (MyApplication.isActivityVisible()) {
        } else {

            Intent[] contentIntents = new Intent[2];
            contentIntents[0] = Intent.makeRestartActivityTask(
                    new ComponentName(context, MainActivity.class));
            contentIntents[0].putExtra("TAG_CURRENT_TAB_ID", 0);

            // A blank chat id is treated as a one-to-one patient chat, and its CHAT_ID is derived
            // from the patient id; a non-blank id opens GroupChatActivity with that id unchanged.
            if (StringUtil.isBlank(notification.getChatId())) {
                contentIntents[1] = new Intent(context, ConversationDetailActivity.class);
                contentIntents[1].putExtra("CHAT_ID",
                        Message.combinationPatientType(notification.getPatientId()));
            } else {
                contentIntents[1] = new Intent(context, GroupChatActivity.class);
                contentIntents[1].putExtra("CHAT_ID", notification.getChatId());
            }

            // Android ignores extras when it matches pending intents, so with request code 0 and
            // FLAG_CANCEL_CURRENT a newer message to the same activity cancels the intent held by
            // the older notification.
            contentIntent = PendingIntent.getActivities(context, 0, contentIntents,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }
        return contentIntent;
    }

}
