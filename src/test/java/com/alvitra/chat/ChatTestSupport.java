/*
 * Base for the chat tests. It seeds the server's store with a doctor, the doctor's patients and
 * follower rows, patient messages, and a group room with members. It reads lists the way a user
 * sees them, as the visible text of each row. doctor() must run first, because patient,
 * fromPatient and room all read doctorPk. tapRow, contextMenu and mainWithConversations all find
 * rows by a piece of their visible text through texts and rowOf. Their failures report the text of
 * every row.
 */
package com.alvitra.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ChatApi;
import stubserver.Store;

/** Seeds the stand-in with patients, messages and rooms, and reads lists as a user sees them. */
public abstract class ChatTestSupport extends AppTestSupport {
    /**
     * Set by doctor(); it stays 0 until then, so anything seeded before that call would be tied to
     * doctor 0.
     */
    protected long doctorPk;

    /** The logged-in doctor (verified, so the main screen opens on the Messages tab). */
    protected long doctor() throws Exception {
        doctorPk = loggedInDoctor("VRF").getLong("pk");
        return doctorPk;
    }

    /** A patient of the doctor's: the patient's account and the doctor's follower row. */
    protected void patient(long pk, String name, boolean virtual) throws Exception {
        // The phone number is derived from the pk: pk 7 gives "1370000" + 1007 = "13700001007", so
        // each patient gets a distinct number.
        server.store.insert("patients", new JSONObject().put("pk", pk).put("name", name).put("sex", "F")
                .put("age", "30").put("region", "Beijing").put("pic_url", "").put("phone_num", "1370000" + (1000 + pk)));
        // The follower row ties the patient to the doctor. is_virtual decides whether the
        // conversation list folds the patient into the shared virtual row, and doctor_block starts
        // false so the chat is listed.
        server.store.insert("followers", new JSONObject().put("doctor_pk", doctorPk).put("patient_pk", pk)
                .put("patient_alias", name).put("is_follower", true).put("is_virtual", virtual)
                .put("doctor_block", false).put("follow_ts", Store.now()).put("ts", Store.now()));
    }

    /** A message the patient sent the doctor. */
    protected JSONObject fromPatient(long patientPk, String type, String text, JSONObject data) throws Exception {
        // User ids carry the pat_ and doc_ prefixes the app uses as chat ids, and a null data is
        // sent as an empty string rather than the text null.
        return ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_" + patientPk)
                .put("to_user", "doc_" + doctorPk).put("actual_sender", "pat_" + patientPk).put("type", type)
                .put("text", text).put("data", data == null ? "" : data.toString()).put("doctor_pk", doctorPk));
    }

    /** The doctor's patient group room, open, with the doctor in it; returns the room. */
    protected JSONObject room(boolean noDisturb) throws Exception {
        // The pk is always 31, so a second call in one test would insert another row with the same
        // pk.
        JSONObject room = server.store.insert("group_rooms", new JSONObject().put("pk", 31).put("doctor_pk", doctorPk)
                .put("name", "Dr Test's patients").put("pic_url", "").put("enable", true).put("ts", Store.now()));
        // The doctor's own membership carries the no-disturb flag, which the list shows as the
        // muted sign.
        member(room, "doc_" + doctorPk, "Dr Test").put("is_no_disturb", noDisturb);
        return room;
    }

    protected JSONObject member(JSONObject room, String userId, String nickname) throws Exception {
        return server.store.insert("group_members", new JSONObject().put("room_pk", room.getLong("pk"))
                .put("user_id", userId).put("nickname", nickname).put("header_pic_url", "").put("status", "JIN")
                .put("join_ts", Store.now()).put("is_top", false).put("top_ts", 0).put("is_no_disturb", false)
                .put("ts", Store.now()));
    }

    /** The main screen once its conversation list shows rows with each of the texts. */
    protected MainActivity mainWithConversations(String... rows) throws Exception {
        MainActivity main = launchMain();
        ListView list = main.findViewById(android.R.id.list);
        for (String row : rows) {
            try {
                // The adapter is checked first because the list has none until it loads. A failed
                // wait is replaced by an error that names the missing text and lists every row's
                // text.
                waitUntil(() -> list.getAdapter() != null && rowOf(list, row) >= 0);
            } catch (AssertionError e) {
                throw new AssertionError("no row with " + row + " in " + texts(list));
            }
        }
        return main;
    }

    /** The visible texts of each row of a list, joined by "|". */
    public static List<String> texts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Each row is built through the adapter's getView with no recycled view, so rows
            // scrolled off screen are read too; a list without an adapter yields an empty list.
            collect(adapter.getView(i, null, list), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    /** The position of the first row whose texts contain the text, or -1. */
    public static int rowOf(ListView list, String text) {
        List<String> rows = texts(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static void collect(View v, StringBuilder sb) {
        // A hidden view is skipped together with everything inside it, so a row yields only text a
        // user could see.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing. Each non-empty one adds its text and a '|' separator, so a
        // row with a name and a count reads like "Han Mei|2|".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Taps the row holding the text. */
    public static void tapRow(ListView list, String text) {
        int position = rowOf(list, text);
        if (position < 0) {
            throw new AssertionError("no row with " + text + " in " + texts(list));
        }
        // The row view is built fresh from the adapter, and its position doubles as the id passed
        // to the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Long-presses the row holding the text and picks the context menu item with this title. */
    public static void contextMenu(ListView list, String text, String item) throws Exception {
        final View[] row = new View[1];
        waitUntil(() -> {
            int position = rowOf(list, text);
            // Unlike tapRow, the long press needs the attached child view, found by subtracting
            // the first visible position. The wait repeats until that view itself shows the text,
            // which covers a list that has not laid the row out yet.
            row[0] = position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
            StringBuilder shown = new StringBuilder();
            if (row[0] != null) {
                collect(row[0], shown);
            }
            return shown.toString().contains(text);
        });
        // The context menu opens as an alert dialog whose list items are the menu titles; the item
        // is clicked by its position in that list.
        list.showContextMenuForChild(row[0]);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Presses the positive button of the alert the app shows with this message. */
    public static void confirm(String message) throws Exception {
        waitUntil(() -> {
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Waits for a showing alert whose message matches exactly, so an older dialog with
            // another message is never pressed.
            return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
