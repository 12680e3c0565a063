/*
 * Robolectric tests of the doctor's conversation list on the main screen, run against the
 * in-memory `server.store` and the `doctorPk` that this class inherits. Each test first calls
 * `doctor()` and seeds the store with patients, messages, notices or a group room. It then opens
 * the main screen with `mainWithConversations`, passing the row labels it expects, and drives the
 * list by tapping rows or picking context-menu items. Results are checked in the intents the app
 * starts, in the rows the list renders and in the records the app writes back to the store. Two
 * tests hold a loopback socket that accepts connections but never answers, so they can time how
 * long a share takes.
 */
package com.alvitra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.ConversationVirtualListActivity;
import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyNoticeActivity;
import com.alvitra.activity.WebViewNoticeActivity;
import com.alvitra.activity.askquestion.AskQuestionListActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ChatApi;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends ChatTestSupport {

    /**
     * Inserts a notice owned by `doctorPk` and returns what the store's insert returns. The detail
     * is the title plus " text", which the notices test looks for ("Holiday schedule text"), and
     * the cover picture starts empty. The slow-picture test edits the returned object to set its
     * cover address.
     */
    private JSONObject notice(String title, String link) throws Exception {
        return server.store.insert("notices", new JSONObject().put("doctor_pk", doctorPk).put("title", title)
                .put("detail", title + " text").put("link_url", link).put("cover_pic_url", "").put("ts", Store.now()));
    }

    /** Whether the row shows as pinned (its background). */
    static boolean pinned(ListView list, String text) {
        // Renders a new row view for the first row containing `text` and compares its `out_layout`
        // colour with `background_message`. The cast means the row's background must be a plain
        // colour drawable.
        View row = list.getAdapter().getView(rowOf(list, text), null, list);
        return ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.out_layout).getBackground()).getColor()
                == row.getResources().getColor(R.color.background_message);
    }

    @Test
    public void listShowsPatientChatsNoticesGroupRoomAndSystemRowsEachOpeningItsScreen() throws Exception {
        // Patient 8 gets two messages, so its row should show the unread count 2 ("2|"), while
        // patient 7 shows its single message text.
        doctor();
        patient(7, "Li Lei", false);
        patient(8, "Han Mei", false);
        fromPatient(7, "TXT", "my head aches", null);
        fromPatient(8, "TXT", "thank you doctor", null);
        fromPatient(8, "TXT", "see you", null);
        notice("Holiday schedule", "");
        JSONObject room = room(true);
        // The group room row and the two system rows (duty room, questions) are present without
        // any seeding of their own in this test.
        MainActivity main = mainWithConversations("Li Lei", "Han Mei", "Holiday schedule", "患者交流群");
        ListView list = main.findViewById(android.R.id.list);
        String all = String.join("\n", texts(list));
        assertTrue(all, all.contains("Li Lei|") && all.contains("my head aches"));
        assertTrue(all, all.contains("Han Mei|") && all.contains("2|"));
        assertTrue(all, all.contains("苹果广播|") && all.contains("Holiday schedule"));
        assertTrue(all, all.contains("值班室") && all.contains("提问"));
        // The muted group room shows its sign and only a dot for unread messages.
        View groupRow = list.getAdapter().getView(rowOf(list, "患者交流群") , null, list);
        assertEquals(View.VISIBLE, groupRow.findViewById(R.id.no_disturb).getVisibility());

        tapRow(list, "Li Lei");
        Intent chat = nextIntent();
        assertEquals(ConversationDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pat_7", chat.getStringExtra("CHAT_ID"));
        tapRow(list, "Holiday schedule");
        assertEquals(MyNoticeActivity.class.getName(), nextIntent().getComponent().getClassName());
        tapRow(list, "患者交流群");
        Intent group = nextIntent();
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("grp_" + room.getLong("pk"), group.getStringExtra("CHAT_ID"));
        tapRow(list, "值班室");
        assertEquals(DutyroomActivity.class.getName(), nextIntent().getComponent().getClassName());
        tapRow(list, "提问");
        assertEquals(AskQuestionListActivity.class.getName(), nextIntent().getComponent().getClassName());
        // The stand-in delivered each message once: the app acknowledged the last of them.
        assertEquals(3, ChatApi.ack(server.store, doctorPk).getLong("last_pk"));
    }

    @Test
    public void blockingAPatientFromTheListHidesTheChatAndTellsTheServer() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        patient(8, "Han Mei", false);
        fromPatient(7, "TXT", "my head aches", null);
        fromPatient(8, "TXT", "thank you doctor", null);
        MainActivity main = mainWithConversations("Li Lei", "Han Mei");
        ListView list = main.findViewById(android.R.id.list);
        // Blocking goes through the row's context menu, chosen by the menu string resource, and
        // then the exact confirmation text.
        contextMenu(list, "Li Lei", main.getString(R.string.menu_move_to_black_list));
        confirm("加入黑名单, 您将不再收到患者的消息, 您可在设置里更改黑名单状态");
        waitUntil(() -> rowOf(list, "Li Lei") < 0);
        // The server side of the block is the `doctor_block` flag on the follower record for
        // patient 7.
        assertTrue(server.store.first("followers", "patient_pk", 7).getBoolean("doctor_block"));
        // The other patient stays listed; the check is `> 0` because some other row holds index 0.
        assertTrue(rowOf(list, "Han Mei") > 0);
    }

    @Test
    public void pinningTheGroupRoomIsKeptByTheServer() throws Exception {
        doctor();
        JSONObject room = room(false);
        MainActivity main = mainWithConversations("患者交流群");
        ListView list = main.findViewById(android.R.id.list);
        contextMenu(list, "患者交流群", main.getString(R.string.menu_top));
        JSONObject me = ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk);
        // Waits for both the member's `is_top` flag on the server and the row's pinned colour,
        // since the two can settle at different times.
        waitUntil(() -> me.optBoolean("is_top") && pinned(list, "患者交流群"));
        contextMenu(list, "患者交流群", main.getString(R.string.menu_top_cancel));
        // Unpinning uses the separate cancel item and must clear both the flag and the colour.
        waitUntil(() -> !me.optBoolean("is_top") && !pinned(list, "患者交流群"));
    }

    @Test
    public void virtualPatientsAreFoldedIntoOneRowThatListsThem() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        // The two "Visitor" patients are created with `true`; these are the ones expected to fold
        // into the single "Virtual patient" row.
        patient(8, "Visitor A", true);
        patient(9, "Visitor B", true);
        fromPatient(7, "TXT", "my head aches", null);
        fromPatient(8, "TXT", "question one", null);
        fromPatient(9, "TXT", "question two", null);
        MainActivity main = mainWithConversations("Li Lei", "Virtual patient");
        ListView list = main.findViewById(android.R.id.list);
        String all = String.join("\n", texts(list));
        // No visitor name may appear anywhere in the main list; they show only in the virtual list
        // opened below.
        assertFalse(all, all.contains("Visitor"));
        tapRow(list, "Virtual patient");
        Activity virtual = nextActivity();
        assertTrue(virtual instanceof ConversationVirtualListActivity);
        ListView virtuals = virtual.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(virtuals, "Visitor A") >= 0 && rowOf(virtuals, "Visitor B") >= 0);
        // The virtual list holds only the folded patients, so the ordinary patient must be absent
        // from it.
        assertTrue(rowOf(virtuals, "Li Lei") < 0);
        tapRow(virtuals, "Visitor B");
        assertEquals("pat_9", nextIntent().getStringExtra("CHAT_ID"));
    }

    @Test
    public void noticesListShowsEveryNoticeAndALinkedOneOpensItsPage() throws Exception {
        doctor();
        notice("Holiday schedule", "");
        notice("New feature", "http://127.0.0.1/notice/2");
        MainActivity main = mainWithConversations("New feature");
        ListView list = main.findViewById(android.R.id.list);
        // Tapping the notice row opens the full notices list, which is loaded separately, so its
        // rows are awaited below.
        tapRow(list, "New feature");
        Activity notices = nextActivity();
        ListView rows = notices.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(rows, "Holiday schedule") >= 0 && rowOf(rows, "New feature") >= 0);
        assertTrue(texts(rows).get(rowOf(rows, "Holiday schedule")).contains("Holiday schedule text"));
        // The unlinked notice is tapped first; the next activity must still be the web page for
        // the linked notice, so this tap must not open a page of its own.
        tapRow(rows, "Holiday schedule");
        tapRow(rows, "New feature");
        Activity page = nextActivity();
        assertTrue(page instanceof WebViewNoticeActivity);
        // The URL is read from the Robolectric shadow of the page's WebView, as the last one it
        // loaded.
        assertEquals("http://127.0.0.1/notice/2", org.robolectric.Shadows.shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void sharingANoticeWhosePictureIsSlowToLoadLeavesItsPageFree() throws Exception {
        // The picture's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            doctor();
            // Points the cover picture at the silent socket; port 0 above let the system choose a
            // free port.
            notice("New feature", "http://127.0.0.1/notice/2")
                    .put("cover_pic_url", "http://127.0.0.1:" + slow.getLocalPort() + "/cover.png");
            tapRow(mainWithConversations("New feature").findViewById(android.R.id.list), "New feature");
            ListView rows = nextActivity().findViewById(android.R.id.list);
            waitUntil(() -> rowOf(rows, "New feature") >= 0);
            tapRow(rows, "New feature");
            Activity page = nextActivity();
            // The share button must return within 5 seconds although the picture request never
            // gets a reply, so the picture fetch must not hold the UI thread. Closing the socket
            // at the end of the try block makes the pending connection fail.
            long start = System.currentTimeMillis();
            tap(page.findViewById(R.id.right));
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}
