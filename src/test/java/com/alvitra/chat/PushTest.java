/*
 * Checks how push payloads become notifications and which screen each one opens. appInBackground
 * runs the launcher flow into MainActivity, waits for its notice request, then pauses and stops
 * it, so pushes arrive with no screen in front. push clears all notifications, hands one JSON
 * payload to PushManager's deliver and returns the first notification shown. target reads back the
 * intent a tap would start, which the tests compare by activity class and CHAT_ID extra.
 */
package com.alvitra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.DutyroomHistoryQuestionsActivity;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.LevelPointsDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyArticleNotificationsActivity;
import com.alvitra.activity.MyIncomeActivity;
import com.alvitra.activity.MyMedalDetailActivity;
import com.alvitra.activity.MyNoticeActivity;
import com.alvitra.activity.MyTaskActivity;
import com.alvitra.activity.MyTransferActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.R;
import com.igexin.sdk.PushManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ChatTestSupport {

    /** The app started from its launcher, then sent to the background. */
    private void appInBackground() throws Exception {
        // The splash screen starts MainActivity. nextIntent takes that intent, so main is built
        // the way the launcher would build it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = nextIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // The request for doctors/<pk>/notice/ shows MainActivity has done its start-up work
        // before it is sent to the background.
        waitUntil(() -> server.requests.contains("GET doctors/" + doctorPk + "/notice/"));
        controller.pause().stop();
    }

    /** Hands the payload to the Getui stand-in and returns the notification the app showed, or null. */
    private Notification push(JSONObject payload) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes get(0) this payload's notification, and an empty list mean the
        // payload showed none.
        manager.cancelAll();
        assertTrue(PushManager.getInstance().deliver(app, payload.toString().getBytes("UTF-8")));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** The screen a tap on the notification opens: the last of the intents it starts. */
    private static Intent target(Notification notification) {
        // A content intent built from several intents saves an array, and one built from a single
        // intent saves that intent. For a stack such as a parent screen followed by a detail, the
        // screen a tap ends on is the last.
        List<Intent> intents = shadowOf(notification.contentIntent).getSavedIntents() == null
                ? java.util.Collections.singletonList(shadowOf(notification.contentIntent).getSavedIntent())
                : java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        return intents.get(intents.size() - 1);
    }

    @Test
    public void eachPushTypeReachesItsHandlerAndItsNotificationOpensItsScreen() throws Exception {
        doctor();
        appInBackground();
        // Insertion order keeps the types in a fixed sequence. Every assertion message is the type
        // key, so a failure names the type. Several types share MainActivity or the same detail
        // screen.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("f", MainActivity.class);
        screens.put("i", MyIncomeActivity.class);
        screens.put("e", MainActivity.class);
        screens.put("n", MyNoticeActivity.class);
        screens.put("vf", MainActivity.class);
        screens.put("g", MainActivity.class);
        screens.put("tsf", MyTransferActivity.class);
        screens.put("d", MyTaskActivity.class);
        screens.put("dom", DutyroomHistoryQuestionsActivity.class);
        screens.put("doq", DutyroomActivity.class);
        screens.put("mm", MyMedalDetailActivity.class);
        screens.put("dtdm", ConversationDetailActivity.class);
        screens.put("comt", MyArticleNotificationsActivity.class);
        screens.put("vote", MyArticleNotificationsActivity.class);
        screens.put("dp", LevelPointsDetailActivity.class);
        screens.put("dqr", DutyroomActivity.class);
        screens.put("vdo", MyTaskActivity.class);
        screens.put("uec", MainActivity.class);
        screens.put("ask", MainActivity.class);
        for (Map.Entry<String, Class<?>> type : screens.entrySet()) {
            // Every payload carries doctor_pk 5 and pk 3, so types that open a record have ids to
            // read.
            Notification shown = push(new JSONObject().put("type", type.getKey()).put("title", "T " + type.getKey())
                    .put("description", "about " + type.getKey()).put("doctor_pk", 5).put("pk", 3));
            assertEquals(type.getKey(), "T " + type.getKey(), shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(type.getKey(), type.getValue().getName(), target(shown).getComponent().getClassName());
        }
        // A cancelled video call only updates the open screens.
        assertNull(push(new JSONObject().put("type", "vcr").put("title", "T vcr")));
        // An unknown type must also show no notification.
        assertNull(push(new JSONObject().put("type", "unknown").put("title", "T unknown")));
    }

    @Test
    public void aMessagePushOpensThePatientOrGroupChatItNames() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        appInBackground();
        // patient_pk 7 selects the patient chat with CHAT_ID pat_7. A from_user of grp_31 instead
        // selects the group chat with CHAT_ID grp_31.
        Notification patient = push(new JSONObject().put("type", "m").put("title", "Li Lei").put("description", "my head aches")
                .put("patient_pk", 7));
        Intent chat = target(patient);
        assertEquals(ConversationDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pat_7", chat.getStringExtra("CHAT_ID"));
        Notification group = push(new JSONObject().put("type", "m").put("title", "group").put("from_user", "grp_31"));
        assertEquals(GroupChatActivity.class.getName(), target(group).getComponent().getClassName());
        assertEquals("grp_31", target(group).getStringExtra("CHAT_ID"));

        // Building the chat from the saved intent alone shows it carries enough to load the
        // patient's earlier message.
        patient.contentIntent.send();
        Activity opened = Robolectric.buildActivity(ConversationDetailActivity.class, chat).setup().get();
        ListView list = opened.findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "my head aches") >= 0);
    }
}
