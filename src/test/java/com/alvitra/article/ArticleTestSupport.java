/*
 * Gives the article tests a way to open the broadcast list from the main screen. It also gives
 * them helpers that insert broadcasts, drafts and page activity rows into the server store, each
 * returning the inserted row so tests can read its pk.
 */
package com.alvitra.article;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

/** What the article area's tests share: the broadcast list, broadcasts as the stand-in keeps them. */
public abstract class ArticleTestSupport extends AppTestSupport {

    /** The broadcast list as the Messages tab's "+" menu opens it. */
    BroadcastListActivity openBroadcastList() throws Exception {
        MainActivity main = launchMain();
        // The add layout opens a popup window, and group_send_tv inside its content view starts
        // the broadcast list.
        main.findViewById(R.id.conversataionFragment_add_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.group_send_tv).performClick();
        return nextActivity();
    }

    /** A broadcast the doctor sent (TXT: text, ART: title and content) to all his patients. */
    JSONObject sent(long doctorPk, String category, String text, long ts) throws Exception {
        // Sent broadcasts carry tag_pk 0, a fixed tag name and a sent_to list with one entry, so
        // the list shows that name with a count of 1.
        return server.store.insert("broadcasts", row(doctorPk, category, text).put("ts", ts)
                .put("tag_pk", 0).put("sent_tag_name", "全部患者").put("sent_to", new JSONArray("[1]")));
    }

    JSONObject draft(long doctorPk, String category, String text) throws Exception {
        // Drafts are stamped with Store.now() and carry no tag or recipients.
        return server.store.insert("broadcast_drafts", row(doctorPk, category, text).put("ts", Store.now()));
    }

    private static JSONObject row(long doctorPk, String category, String text) throws Exception {
        JSONObject row = new JSONObject().put("doctor_pk", doctorPk).put("category", category);
        // TXT rows store text. Any other category stores title as text and content as text plus "
        // in full"; for example, "Flu" gives content "Flu in full".
        return "TXT".equals(category) ? row.put("text", text) : row.put("title", text).put("content", text + " in full");
    }

    /** What a patient did on an article's page (article_views / _votes / _comments). */
    void onPage(String table, JSONObject article, String user, String comment, long ts) throws Exception {
        // broadcast_pk ties the row to the article, and comment is empty for views and votes.
        server.store.insert(table, new JSONObject().put("broadcast_pk", article.getLong("pk"))
                .put("user_name", user).put("comment", comment).put("ts", ts));
    }

    /**
     * The button passed to answerDialog to confirm a prompt.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
