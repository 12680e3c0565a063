/*
 * Robolectric tests for the doctor's own articles. They cover the My Articles screen with its sent
 * and draft pages, the vote push and the notifications list, editing a draft into a preview and
 * picking its tag, sending an article into a patient's chat, and sharing while a picture server
 * never answers. Each test seeds the stub server's store with sent, draft, onPage and the API
 * helpers, then opens screens by clicks and takes each started activity with nextActivity. page
 * and pageFragment locate a page's ListView through the ARTICLE_POSITION argument its fragment
 * carries.
 */
package com.alvitra.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.activity.BroadcastSelectTagActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyArticleNotificationsActivity;
import com.alvitra.activity.MyArticlesListActivity;
import com.alvitra.activity.SendArticleListActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.utility.Preference;
import com.igexin.sdk.PushManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatApi;
import stubserver.PatientApi;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends ArticleTestSupport {

    /** My articles as the Me tab opens them. */
    MyArticlesListActivity openMyArticles() throws Exception {
        // The Me tab is opened first because my_articles_layout lives in the profile tab's view.
        openTab(launchMain(), TabHostManager.TabHostType.PROFILE).findViewById(R.id.my_articles_layout).performClick();
        return nextActivity();
    }

    /** The list of the sent (0) or drafts (1) page. */
    static ListView page(MyArticlesListActivity screen, int position) throws Exception {
        // Both conditions are needed: a fragment can be registered before its view exists, and
        // getView() would then be null.
        waitUntil(() -> pageFragment(screen, position) != null && pageFragment(screen, position).getView() != null);
        return pageFragment(screen, position).getView().findViewById(android.R.id.list);
    }

    /**
     * This scans every fragment of the support manager and returns the first one whose
     * ARTICLE_POSITION matches. Fragments without arguments are skipped. getInt returns 0 for a
     * missing key, so a fragment with arguments but no such key matches position 0.
     */
    private static Fragment pageFragment(MyArticlesListActivity screen, int position) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("ARTICLE_POSITION") == position) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void myArticlesListSentAndDraftsAndAVotePushLeadsToTheNotifications() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        // Two ART broadcasts and one TXT broadcast are sent. The assertion on "Clinic closed on
        // Monday" shows that the sent page lists only articles.
        JSONObject flu = sent(doc, "ART", "Flu season advice", 9000);
        sent(doc, "ART", "Walking every day", 8000);
        sent(doc, "TXT", "Clinic closed on Monday", 7000);
        draft(doc, "ART", "Unfinished article");
        // One view and one comment are recorded on flu. With browse_voted_comment taking views,
        // votes and comments in that order, flu's row first reads format(counts, 1, 0, 1).
        onPage("article_views", flu, "Han Mei", "", 9001);
        onPage("article_comments", flu, "Li Lei", "Very useful, thanks", 9002);
        MyArticlesListActivity screen = openMyArticles();
        ListView sentList = page(screen, 0);
        waitUntil(() -> row(sentList, R.id.article_title_show, "Walking every day") != null);
        String counts = screen.getString(R.string.browse_voted_comment);
        assertNotNull(row(sentList, R.id.extra_info_show, String.format(counts, 1, 0, 1)));
        assertEquals(null, row(sentList, R.id.article_title_show, "Clinic closed on Monday"));
        ListView drafts = page(screen, 1);
        waitUntil(() -> row(drafts, R.id.article_title_show, "Unfinished article") != null);

        // A patient votes on the article page: the push refreshes its counts and raises the red dot.
        onPage("article_votes", flu, "Wang Fang", "", 9003);
        // The push payload is UTF-8 JSON naming flu's pk. The vote recorded just before it raises
        // the middle count, so the row becomes format(counts, 1, 1, 1).
        PushManager.getInstance().deliver(RuntimeEnvironment.getApplication(),
                new JSONObject().put("type", "vote").put("title", "New vote").put("broadcast_id", flu.getLong("pk"))
                        .toString().getBytes("UTF-8"));
        waitUntil(() -> row(sentList, R.id.extra_info_show, String.format(counts, 1, 1, 1)) != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.red_dot).getVisibility());

        // The right button opens the notifications. Opening them clears the
        // article_notification_red_dot flag and hides the red dot back on the list screen.
        screen.findViewById(R.id.right).performClick();
        MyArticleNotificationsActivity notifications = nextActivity();
        ListView list = notifications.findViewById(R.id.xlist);
        // The like row, the comment row and the voter's name row come from the three onPage
        // records, one of each kind.
        waitUntil(() -> row(list, R.id.like_content, "赞了《Flu season advice》") != null);
        assertNotNull(row(list, R.id.comment, "Very useful, thanks"));
        assertNotNull(row(list, R.id.name_tv, "Wang Fang"));
        assertFalse(Preference.isFlag("article_notification_red_dot"));
        assertEquals(View.GONE, screen.findViewById(R.id.red_dot).getVisibility());
    }

    @Test
    public void aDateRowOfTheSentArticlesTakesATapWithoutOpeningAnything() throws Exception {
        sent(loggedInDoctor("VRF").getLong("pk"), "ART", "Flu season advice", 9000);
        ListView sentList = page(openMyArticles(), 0);
        waitUntil(() -> row(sentList, R.id.article_title_show, "Flu season advice") != null);
        // Row 0 is the pull-to-refresh header; row 1 is the article's date row.
        sentList.performItemClick(sentList.getAdapter().getView(1, null, sentList), 1, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void draftArticleIsEditedPreviewedAndItsNewTagSavedOnLeaving() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        // Li Lei gets the tag's pk in tag_pks, so the tag counts one patient. The preview later
        // shows it as "Diabetes(1人)".
        JSONObject li = PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011");
        JSONObject tag = server.store.insert("tags", new JSONObject().put("doctor_pk", doc).put("name", "Diabetes"));
        li.put("tag_pks", new JSONArray().put(tag.getLong("pk")));
        JSONObject draft = draft(doc, "ART", "Insulin basics");
        MyArticlesListActivity screen = openMyArticles();
        ListView drafts = page(screen, 1);
        waitUntil(() -> row(drafts, R.id.article_title_show, "Insulin basics") != null);
        clickRow(drafts, R.id.article_title_show, "Insulin basics");
        BroadcastNoticeAndArticleByEditActivity edit = nextActivity();
        ((TextView) edit.findViewById(R.id.title_edit)).setText("Insulin basics for beginners");
        // The right button saves the edited title to the draft before the preview starts, so the
        // store already holds the new title when the preview is taken.
        edit.findViewById(R.id.right).performClick();

        BroadcastArticleDetailActivity detail = nextActivity();
        assertEquals("Insulin basics for beginners", server.store.get("broadcast_drafts", draft.getLong("pk")).getString("title"));
        // The preview's WebView is the first child of web_view_layout. It loads the draft page
        // with the doctor's pk as uid and utype DOC.
        WebView page = (WebView) ((ViewGroup) detail.findViewById(R.id.web_view_layout)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/wap/articles/drafts/" + draft.getLong("pk")
                + "/?uid=" + doc + "&utype=DOC", shadowOf(page).getLastLoadedUrl());
        // The tag is picked only once submit_btn is enabled.
        waitUntil(() -> detail.findViewById(R.id.submit_btn).isEnabled());
        tap(detail.findViewById(R.id.tag_layout));
        BroadcastSelectTagActivity pick = nextActivity();
        ListView tags = pick.findViewById(android.R.id.list);
        waitUntil(() -> row(tags, R.id.tag_name, "Diabetes") != null);
        tags.performItemClick(row(tags, R.id.tag_name, "Diabetes"), 1, 1);
        waitUntil(() -> "Diabetes(1人)".equals(((TextView) detail.findViewById(R.id.tag_name)).getText().toString()));

        detail.findViewById(R.id.left).performClick();
        // Leaving the preview asks a question. Answering OK saves the chosen tag on the draft,
        // finishes the preview and shows the update toast.
        answerDialog(OK);
        waitUntil(detail::isFinishing);
        assertEquals("文章已更新！", ShadowToast.getTextOfLatestToast());
        assertEquals(tag.getLong("pk"), server.store.get("broadcast_drafts", draft.getLong("pk")).getLong("tag_pk"));
    }

    @Test
    public void articleIsPickedAndSentIntoThePatientsChat() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        // The customer service account's chat holds its own patient pk (the app pins it as pat_<pk>).
        server.store.insert("patients", new JSONObject().put("pk", MyApplication.getInstance().getKKHServicePK()));
        long patient = PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011").getLong("patient_pk");
        // A text message from the patient to the doctor puts a "Li Lei" conversation on the main
        // list for the next click.
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_" + patient).put("to_user", "doc_" + doc)
                .put("actual_sender", "pat_" + patient).put("type", "TXT").put("text", "Any advice?").put("data", "").put("doctor_pk", doc));
        JSONObject flu = sent(doc, "ART", "Flu season advice", 9000);
        sent(doc, "ART", "Walking every day", 8000);
        MainActivity main = launchMain();
        ListView conversations = main.findViewById(android.R.id.list);
        waitUntil(() -> row(conversations, R.id.name, "Li Lei") != null);
        clickRow(conversations, R.id.name, "Li Lei");
        ConversationDetailActivity chat = nextActivity();
        chat.findViewById(R.id.input_attach_layout).performClick();
        // Idling runs the tasks posted by the attach click, so add_article is in place before it
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.add_article).performClick();

        SendArticleListActivity pick = nextActivity();
        ListView articles = pick.findViewById(android.R.id.list);
        // The wait is for the second article, so the list has loaded before the first one is
        // clicked.
        waitUntil(() -> row(articles, R.id.title, "Walking every day") != null);
        clickRow(articles, R.id.title, "Flu season advice");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Flu season advice", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
        // Confirming finishes the picker and stores a message of type ART to pat_<patient>. Its
        // data field is JSON holding flu's pk.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        waitUntil(pick::isFinishing);
        waitUntil(() -> server.store.first("messages", "type", "ART") != null);
        JSONObject message = server.store.first("messages", "type", "ART");
        assertEquals("pat_" + patient, message.getString("to_user"));
        assertEquals(flu.getLong("pk"), new JSONObject(message.getString("data")).getLong("pk"));
    }

    @Test
    public void sharingAnArticleWhosePictureIsSlowToLoadLeavesMyArticlesFree() throws Exception {
        // The picture's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long doc = loggedInDoctor("VRF").getLong("pk");
            JSONObject pic = server.store.insert("article_pics",
                    new JSONObject().put("url", "http://127.0.0.1:" + slow.getLocalPort() + "/flu.png"));
            sent(doc, "ART", "Flu season advice", 9000).put("pic_ids", new JSONArray().put(pic.getLong("pk")));
            ListView sentList = page(openMyArticles(), 0);
            waitUntil(() -> row(sentList, R.id.article_title_show, "Flu season advice") != null);
            row(sentList, R.id.article_title_show, "Flu season advice").findViewById(R.id.more_selected_img).performClick();
            // The share click must return within 5000 ms, so the picture request must not hold the
            // main thread while its server stays silent.
            long start = System.currentTimeMillis();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.share_show).performClick();
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            // A shared_logs row appears only after the socket closes and the share goes on.
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }
}
