/*
 * Robolectric tests of a doctor's patient group room: showing and sending room messages, messages
 * delivered by push, link popups, the room detail screen, the settings screen that opens and joins
 * a room, and refusal and history paging. `roomWithPatients` seeds a room with two patient members
 * who have each written one message and keeps them in the fields `room`, `mother` and `hanMei`.
 * `say` relies on these fields, so it needs `roomWithPatients`, or at least an assigned `room`, to
 * run first. Most tests open the room from its main-list row with `openRoom`; one opens it
 * directly from a chat id. Checks read both the rendered lists and the records in `server.store`,
 * looked up through `ChatApi.member` with the doctor's "doc_" id.
 */
package com.alvitra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.GroupChatActivity;
import com.alvitra.activity.GroupRoomDetailActivity;
import com.alvitra.activity.GroupchatSettingActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.manager.TabHostManager;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChatApi;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends ChatTestSupport {
    /**
     * Label of the group room's row in the main conversation list.
     */
    static final String ROOM_ROW = "患者交流群";

    /**
     * The seeded room record; its "pk" builds the "grp_" chat id and the `room_pk` of messages.
     */
    private JSONObject room;
    /**
     * Member record of patient 7's relative, used as the sender of `say`.
     */
    private JSONObject mother;
    private JSONObject hanMei;

    /** The doctor's open room with two patients in it who wrote one message each. */
    private void roomWithPatients() throws Exception {
        // `doctor()` has to come first: `room(false)` and the member lookups use the doctor's
        // identity.
        doctor();
        room = room(false);
        mother = member(room, "pat_7", "Li Lei's mother");
        hanMei = member(room, "pat_8", "Han Mei");
        say(mother, "pat_7", "is coffee bad for migraine");
        say(hanMei, "pat_8", "it is for me");
    }

    /**
     * Stores a room message directly on the server, with no push. `from_user` is the patient's
     * chat id, `to_user` is the room's "grp_" id, and `actual_sender` is the member record's
     * "grm_" id, which the app uses to show who wrote it.
     */
    private void say(JSONObject member, String user, String text) throws Exception {
        ChatApi.newMessage(server.store, new JSONObject().put("room_pk", room.getLong("pk")).put("from_user", user)
                .put("to_user", "grp_" + room.getLong("pk")).put("actual_sender", "grm_" + member.getLong("pk"))
                .put("type", "TXT").put("text", text).put("data", ""));
    }

    /**
     * Opens the main list with the room row present, taps it and returns the started activity,
     * typed by the caller.
     */
    private GroupChatActivity openRoom() throws Exception {
        MainActivity main = mainWithConversations(ROOM_ROW);
        tapRow(main.findViewById(android.R.id.list), ROOM_ROW);
        return nextActivity();
    }

    @Test
    public void roomShowsMembersMessagesAndSendsTheDoctorsToTheRoom() throws Exception {
        roomWithPatients();
        GroupChatActivity chat = openRoom();
        ListView list = chat.findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "it is for me") >= 0);
        // Each message row carries its sender's display name, taken from the member named in
        // `actual_sender`.
        assertTrue(texts(list).get(rowOf(list, "is coffee bad")).contains("Li Lei's mother"));
        assertTrue(texts(list).get(rowOf(list, "it is for me")).contains("Han Mei"));
        EditText input = chat.findViewById(R.id.post_edit_text);
        input.setText("a cup a day is fine");
        chat.findViewById(R.id.send_btn).performClick();
        input.setText("but not at night");
        chat.findViewById(R.id.send_btn).performClick();
        // 4 is the 2 seeded messages plus the doctor's 2 sends; both sends must reach the server.
        waitUntil(() -> server.store.where("messages", "room_pk", room.getLong("pk")).size() == 4);
        JSONObject me = ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk);
        // The doctor posts as a room member, so `actual_sender` is the doctor's own "grm_" member
        // id rather than "doc_".
        assertEquals("grm_" + me.getLong("pk"), server.store.first("messages", "text", "but not at night").getString("actual_sender"));
        // The two sends must be shown in the order they were sent.
        waitUntil(() -> rowOf(list, "but not at night") > rowOf(list, "a cup a day is fine"));

        // A member's message pushed while the room is open shows in it.
        say(hanMei, "pat_8", "only after noon");
        // The push payload only names the room in `from_user`; the message itself is already
        // stored by `say`, so the app must fetch it on receipt.
        assertTrue(PushManager.getInstance().deliver(chat, new JSONObject().put("type", "m").put("title", "Han Mei")
                .put("description", "only after noon").put("from_user", "grp_" + room.getLong("pk")).toString().getBytes("UTF-8")));
        waitUntil(() -> rowOf(list, "only after noon") > rowOf(list, "but not at night"));

        // Tapping a message with two links lists them; the second link's row opens that page.
        say(mother, "pat_7", "see http://127.0.0.1/a.html or http://127.0.0.1/b.html");
        assertTrue(PushManager.getInstance().deliver(chat, new JSONObject().put("type", "m").put("title", "Li Lei's mother")
                .put("description", "see").put("from_user", "grp_" + room.getLong("pk")).toString().getBytes("UTF-8")));
        waitUntil(() -> rowOf(list, "b.html") >= 0);
        list.getAdapter().getView(rowOf(list, "b.html"), null, list).findViewById(R.id.text).performClick();
        View links = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Child 1 of the popup list is the second link found in the message, b.html.
        tap(((ViewGroup) links.findViewById(R.id.popup_list)).getChildAt(1));
        assertEquals("http://127.0.0.1/b.html", nextIntent().getStringExtra("arg_url"));
    }

    @Test
    public void aRoomNotYetOnTheDeviceOpensFromItsChatIdAndTakesTheDoctorsMessages() throws Exception {
        roomWithPatients();
        // As a message notification opens it, before the room list reached this device.
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GroupChatActivity.class).putExtra("CHAT_ID", "grp_" + room.getLong("pk"))).setup().get();
        ListView list = chat.findViewById(R.id.list);
        // `talking_layout` being shown means the input area is available, which the send below
        // needs.
        waitUntil(() -> rowOf(list, "it is for me") >= 0 && chat.findViewById(R.id.talking_layout).isShown());
        ((EditText) chat.findViewById(R.id.post_edit_text)).setText("a cup a day is fine");
        chat.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> server.store.first("messages", "text", "a cup a day is fine") != null);
        JSONObject me = ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk);
        // Even when opened from a bare chat id, the doctor's message is sent as the doctor's room
        // member.
        assertEquals("grm_" + me.getLong("pk"), server.store.first("messages", "text", "a cup a day is fine").getString("actual_sender"));
    }

    @Test
    public void aLinkEndingASentenceOpensWithoutTheFullStop() throws Exception {
        roomWithPatients();
        // The URL is followed by a full stop, as at the end of a sentence.
        say(mother, "pat_7", "read http://127.0.0.1/a.html.");
        ListView list = openRoom().findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "a.html") >= 0);
        list.getAdapter().getView(rowOf(list, "a.html"), null, list).findViewById(R.id.text).performClick();
        View links = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(((ViewGroup) links.findViewById(R.id.popup_list)).getChildAt(0));
        // Child 0 is the only link, and its URL must come without the trailing dot.
        assertEquals("http://127.0.0.1/a.html", nextIntent().getStringExtra("arg_url"));
    }

    @Test
    public void roomDetailsListMembersMuteShowHistoryInviteAndExit() throws Exception {
        roomWithPatients();
        GroupChatActivity chat = openRoom();
        waitUntil(() -> rowOf(chat.findViewById(R.id.list), "it is for me") >= 0);
        chat.findViewById(R.id.right_img).performClick();
        Activity detail = nextActivity();
        assertTrue(detail instanceof GroupRoomDetailActivity);
        // Expects 2 in the member-count format, the number of members `roomWithPatients` added.
        assertEquals(String.format(detail.getString(R.string.group_member_count), 2),
                ((TextView) detail.findViewById(R.id.group_member_count)).getText().toString());

        JSONObject me = ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk);
        detail.findViewById(R.id.group_no_disturb_sbv).performClick();
        // The no-disturb switch must set `is_no_disturb` on the doctor's member record on the
        // server.
        waitUntil(() -> me.optBoolean("is_no_disturb"));

        tap(detail.findViewById(R.id.group_member_count_layout));
        // The member list is a fragment loaded into the detail screen, so its list view only
        // exists after loading.
        waitUntil(() -> detail.findViewById(R.id.list) != null);
        ListView members = detail.findViewById(R.id.list);
        assertTrue(texts(members).toString(), rowOf(members, "Li Lei's mother") >= 0 && rowOf(members, "Han Mei") >= 0);
        // Pops the member fragment so that the detail views tapped next are visible again.
        detail.getFragmentManager().popBackStackImmediate();

        tap(detail.findViewById(R.id.group_history_message_layout));
        Activity history = nextActivity();
        ListView old = history.findViewById(R.id.list);
        waitUntil(() -> rowOf(old, "is coffee bad for migraine") >= 0 && rowOf(old, "it is for me") >= 0);
        // The history screen is read-only: the message input is GONE.
        assertEquals(View.GONE, history.findViewById(R.id.talking_layout).getVisibility());

        tap(detail.findViewById(R.id.right));
        waitUntil(() -> server.store.first("shared_logs", "shared_type", "group_chat_invite") != null);
        // The invite URL names the room and the inviting doctor as "doc_" plus the doctor pk.
        assertTrue(server.store.first("shared_logs", "shared_type", "group_chat_invite").getString("url")
                .contains("/group_chat/rooms/" + room.getLong("pk") + "/invite/?inviter=doc_" + doctorPk));

        tap(detail.findViewById(R.id.group_drop_out));
        confirm(detail.getString(R.string.group_chat_exit_tips));
        // Leaving sets the member status to "EXT" and then sends the doctor back to the main
        // screen.
        waitUntil(() -> "EXT".equals(me.optString("status")));
        Intent main = nextIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void groupChatSettingsOpenTheRoomAndJoinAndLeaveIt() throws Exception {
        doctor();
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(TabHostManager.TabHostType.SETTINGS.ordinal());
        waitUntil(() -> main.findViewById(R.id.patients_groupchat_layout) != null && main.findViewById(R.id.patients_groupchat_layout).isShown());
        main.findViewById(R.id.patients_groupchat_layout).performClick();
        Activity settings = nextActivity();
        assertTrue(settings instanceof GroupchatSettingActivity);
        waitUntil(() -> settings.findViewById(R.id.tips_open_groupchat).isShown());
        // The room record is looked up before the open switch is flipped, and the join layout
        // stays GONE until the room is opened.
        JSONObject room = server.store.first("group_rooms", "doctor_pk", doctorPk);
        assertEquals(View.GONE, settings.findViewById(R.id.join_groupchat_layout).getVisibility());

        settings.findViewById(R.id.open_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_open_your_groupchat_room));
        // Opening the room sets `enable` on the server record and only then shows the join switch.
        waitUntil(() -> room.optBoolean("enable") && settings.findViewById(R.id.join_groupchat_layout).isShown());
        settings.findViewById(R.id.join_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_join_your_groupchat_room));
        waitUntil(() -> ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk) != null);
        JSONObject me = ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk);
        assertEquals("JIN", me.getString("status"));
        // The same join switch both joins ("JIN") and leaves ("EXT"), each with its own
        // confirmation text.
        settings.findViewById(R.id.join_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_exit_your_groupchat_room));
        waitUntil(() -> "EXT".equals(me.optString("status")));
    }

    @Test
    public void aDoctorUnderReviewLeavesTheRoomFromTheSettingsItsChatListNeverLoaded() throws Exception {
        // The main screen opens on the profile tab, so the rooms never reach this device.
        doctorPk = loggedInDoctor("IRV").getLong("pk");
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(TabHostManager.TabHostType.SETTINGS.ordinal());
        waitUntil(() -> main.findViewById(R.id.patients_groupchat_layout) != null && main.findViewById(R.id.patients_groupchat_layout).isShown());
        main.findViewById(R.id.patients_groupchat_layout).performClick();
        Activity settings = nextActivity();
        waitUntil(() -> settings.findViewById(R.id.tips_open_groupchat).isShown());
        settings.findViewById(R.id.open_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_open_your_groupchat_room));
        waitUntil(() -> settings.findViewById(R.id.join_groupchat_layout).isShown());
        settings.findViewById(R.id.join_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_join_your_groupchat_room));
        // `settle()` stands in for a wait here because the test checks the store only once, after
        // both switches.
        settle();
        settings.findViewById(R.id.join_groupchat_swb).performClick();
        confirm(settings.getString(R.string.sure_2_exit_your_groupchat_room));
        settle();
        JSONObject room = server.store.first("group_rooms", "doctor_pk", doctorPk);
        assertEquals("EXT", ChatApi.member(server.store, room.getLong("pk"), "doc_" + doctorPk).getString("status"));
        // Leaving from settings must keep the settings screen open, unlike leaving from the room
        // detail screen.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aMessageToARoomClosedMeanwhileIsRefusedAndMarkedUnsent() throws Exception {
        roomWithPatients();
        GroupChatActivity chat = openRoom();
        ListView list = chat.findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "it is for me") >= 0);
        // Closes the room on the server after it is open in the app, so the app's local state
        // still shows it as open.
        room.put("enable", false);
        ((EditText) chat.findViewById(R.id.post_edit_text)).setText("anyone here");
        chat.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> "This group chat is closed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        View row = list.getAdapter().getView(rowOf(list, "anyone here"), null, list);
        // The refused message stays in the list, marked with its send-error icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.send_error_left).getVisibility());
        // Still 2: only the seeded messages, the refused one was never stored.
        assertEquals(2, server.store.where("messages", "room_pk", room.getLong("pk")).size());
    }

    @Test
    public void aHistoryPullWhoseRequestFailsStopsRefreshingAndTheNextPullLoadsTheOlderMessages() throws Exception {
        roomWithPatients();
        // Twenty more messages, 22 in total, so the history screen starts at the newest ones and
        // needs a pull to reach the first.
        for (int i = 1; i <= 20; i++) {
            say(hanMei, "pat_8", "later " + i);
        }
        GroupChatActivity chat = openRoom();
        waitUntil(() -> rowOf(chat.findViewById(R.id.list), "later 20") >= 0);
        chat.findViewById(R.id.right_img).performClick();
        tap(nextActivity().findViewById(R.id.group_history_message_layout));
        ListView history = nextActivity().findViewById(R.id.list);
        waitUntil(() -> rowOf(history, "later 20") >= 0);
        // `pullWhileGone` pulls with the room record passed to it and returns the pull header's
        // label. The expected label shows the header went back from refreshing after the failure.
        assertEquals("下拉刷新", pullWhileGone(history, "group_rooms", room));
        pullDown(history);
        // A second pull, made normally, must reach the oldest seeded message.
        waitUntil(() -> rowOf(history, "is coffee bad for migraine") >= 0);
    }
}
