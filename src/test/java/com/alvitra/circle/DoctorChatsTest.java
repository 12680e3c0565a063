/*
 * Seeds two incoming text messages from colleagues and opens the colleague chat list from the
 * Circle tab. Each conversation must show the sender's name and last message.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.ConversationListToDocActivity;
import com.alvitra.activity.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ChatApi;

/** Job 62: the chats with colleagues, opened from the Circle tab. */
@RunWith(RobolectricTestRunner.class)
public class DoctorChatsTest extends CircleTestSupport {

    void message(JSONObject from, JSONObject to, String text) throws Exception {
        // Users are addressed as doc_ plus the pk, the sender is also the actual sender, and
        // doctor_pk names the recipient.
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "doc_" + from.getLong("pk"))
                .put("to_user", "doc_" + to.getLong("pk")).put("actual_sender", "doc_" + from.getLong("pk"))
                .put("type", "TXT").put("text", text).put("doctor_pk", to.getLong("pk")));
    }

    @Test
    public void chatsWithColleaguesListTheirNamesAndLastMessages() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = colleague("Dr Wang", "协和医院").put("department", "心内科");
        JSONObject li = colleague("Dr Li", "协和医院").put("department", "骨科");
        message(wang, me, "Can you see my patient?");
        message(li, me, "Lunch today?");
        MainActivity main = openCircle();
        main.findViewById(R.id.to_doc_msg_layout).performClick();
        ConversationListToDocActivity chats = nextActivity();
        ListView list = chats.findViewById(android.R.id.list);
        // Requiring no empty name keeps the wait from ending on rows whose names are still blank.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && !column(list, R.id.name).contains(""));
        // Compared as sets because the test fixes no order for the conversations.
        assertEquals(new HashSet<>(Arrays.asList("Dr Wang", "Dr Li")), new HashSet<>(column(list, R.id.name)));
        assertEquals(new HashSet<>(Arrays.asList("Can you see my patient?", "Lunch today?")), new HashSet<>(column(list, R.id.msg)));
        // The rows must come from the chat_friends request, which the log must show.
        assertTrue(server.requests.contains("GET doctors/1/doctor_circle/chat_friends/"));
    }
}
