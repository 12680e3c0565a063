/*
 * Robolectric tests for the broadcast list and its editors. They cover listing sent broadcasts and
 * drafts, deleting a draft, sending a notice to one tag's patients, and drafting an article with
 * an album picture and sending it to all patients. They also cover turning an article link into a
 * draft, saving edited drafts on leaving (also across recreation), the older post screen, sharing
 * while a picture or avatar server never answers, and a pull whose request fails. Each test seeds
 * the stub server's store and drives views, dialogs and started activities. The list screen from
 * openBroadcastList is kept open, so later checks on its rows show that it refreshed after the
 * editors finished.
 */
package com.alvitra.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.activity.BroadcastNoticeAndArticleByEditActivity;
import com.alvitra.activity.BroadcastPostMessageActivity;
import com.alvitra.activity.BroadcastPostSuccessActivity;
import com.alvitra.activity.BroadcastSelectTagActivity;
import com.alvitra.activity.EditBroadcastActivity;
import com.alvitra.model.DoctorProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PatientApi;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest extends ArticleTestSupport {

    @Test
    public void broadcastListShowsSentAndDraftsAndDeletesADraft() throws Exception {
        // The doctor is "VRF", the status every test in this class starts from.
        long doc = loggedInDoctor("VRF").getLong("pk");
        PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011");
        // One TXT and one ART broadcast are sent, plus one draft of each kind. The list shows the
        // two kinds in different row views and marks drafts with a prefix.
        sent(doc, "TXT", "Clinic closed on Monday", 1000);
        JSONObject article = sent(doc, "ART", "Flu season advice", 9000);
        onPage("article_votes", article, "Han", "", 9100);
        draft(doc, "TXT", "Draft notice");
        JSONObject artDraft = draft(doc, "ART", "Draft article");

        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.article_title_show, "[草稿] Draft article") != null);
        assertNotNull(row(list, R.id.notice_msg, "Clinic closed on Monday"));
        // notice_tag_info reads the all-patients label with count 1, since one patient was added
        // above.
        assertNotNull(row(list, R.id.notice_tag_info, "全部患者(1)人"));
        assertNotNull(row(list, R.id.article_title_show, "Flu season advice"));
        assertNotNull(row(list, R.id.notice_msg, "[草稿] Draft notice"));
        // The text row is the separator that heads the drafts.
        assertNotNull(row(list, R.id.text, "--草稿箱--"));

        // Deleting asks for confirmation. After OK only the article draft leaves the store, so the
        // TXT draft remains and the count is 1.
        row(list, R.id.article_title_show, "[草稿] Draft article").findViewById(R.id.delete_img).performClick();
        answerDialog(OK);
        waitUntil(() -> row(list, R.id.article_title_show, "[草稿] Draft article") == null);
        assertNull(server.store.get("broadcast_drafts", artDraft.getLong("pk")));
        assertEquals(1, server.store.all("broadcast_drafts").size());
    }

    @Test
    public void noticeGoesToTheChosenTagsPatients() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        // Li Lei is kept to read patient_pk later, and only Li Lei gets the tag. Wang Fang is
        // added so the tag's audience differs from all patients.
        JSONObject li = PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011");
        PatientApi.addPatient(server.store, doc, "Wang Fang", "13900000012");
        JSONObject tag = server.store.insert("tags", new JSONObject().put("doctor_pk", doc).put("name", "Diabetes"));
        li.put("tag_pks", new JSONArray().put(tag.getLong("pk")));
        BroadcastListActivity screen = openBroadcastList();
        screen.findViewById(R.id.add_broadcast_show).performClick();
        EditBroadcastActivity edit = nextActivity();
        Button send = edit.findViewById(R.id.sent_btn);
        // The send button stays disabled until the notice has text.
        assertFalse(send.isEnabled());
        ((EditText) edit.findViewById(R.id.title_edit)).setText("Flu vaccines have arrived");
        send.performClick();

        BroadcastSelectTagActivity pick = nextActivity();
        ListView tags = pick.findViewById(android.R.id.list);
        waitUntil(() -> row(tags, R.id.tag_name, "Diabetes") != null);
        // The "(2)人" count is checked while both patients exist, so it counts all of the doctor's
        // patients rather than the tag's.
        assertNotNull(row(tags, R.id.fans_count, "(2)人"));
        tags.performItemClick(row(tags, R.id.tag_name, "Diabetes"), 1, 1);
        // Picking the tag and answering OK sends the notice and finishes both the editor and the
        // picker.
        answerDialog(OK);
        waitUntil(() -> edit.isFinishing() && pick.isFinishing());
        JSONObject sent = server.store.all("broadcasts").get(0);
        assertEquals("TXT", sent.getString("category"));
        assertEquals("Flu vaccines have arrived", sent.getString("text"));
        // sent_to holds only Li Lei's patient_pk, so the broadcast reached the tag's patients and
        // not Wang Fang.
        assertEquals("[" + li.getLong("patient_pk") + "]", sent.getJSONArray("sent_to").toString());
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.notice_tag_info, "Diabetes(1)人") != null);
    }

    @Test
    public void articleIsDraftedPreviewedAndSentToAllPatients() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011");
        PatientApi.addPatient(server.store, doc, "Wang Fang", "13900000012");
        BroadcastListActivity screen = openBroadcastList();
        screen.findViewById(R.id.add_broadcast_show).performClick();
        EditBroadcastActivity edit = nextActivity();
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.title_edit)).setText("Eating well in winter");
        ((EditText) edit.findViewById(R.id.article_msg_edit)).setText("Soup, greens and a walk a day.");
        // A picture from the album: the app asks the picker for one and uploads it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.placeholder_img).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the photo menu is the album, which starts an ACTION_PICK request.
        shadowOf(menu).clickOnItem(1);
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A 40x30 PNG in the cache directory is what the picker returns, as a file Uri in the
        // result data.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "soup.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The send button is used only after the picture is stored and the button is enabled, so
        // the draft can carry pic_ids.
        waitUntil(() -> server.store.all("article_pics").size() == 1 && edit.findViewById(R.id.sent_btn).isEnabled());
        edit.findViewById(R.id.sent_btn).performClick();

        BroadcastArticleDetailActivity preview = nextActivity();
        JSONObject draft = server.store.all("broadcast_drafts").get(0);
        assertEquals("Eating well in winter", draft.getString("title"));
        // pic_ids holds exactly the pk of the one uploaded picture.
        assertEquals("[" + server.store.all("article_pics").get(0).getLong("pk") + "]", draft.getJSONArray("pic_ids").toString());
        WebView page = (WebView) ((ViewGroup) preview.findViewById(R.id.web_view_layout)).getChildAt(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/wap/articles/drafts/" + draft.getLong("pk")
                + "/?uid=" + doc + "&utype=DOC", shadowOf(page).getLastLoadedUrl());
        Button submit = preview.findViewById(R.id.submit_btn);
        waitUntil(submit::isEnabled);
        submit.performClick();
        // Submitting asks for confirmation. After OK the draft is removed, a broadcast is stored
        // and both the preview and the editor finish.
        answerDialog(OK);
        waitUntil(() -> preview.isFinishing() && edit.isFinishing());
        assertTrue(server.store.all("broadcast_drafts").isEmpty());
        JSONObject sent = server.store.all("broadcasts").get(0);
        assertEquals("Soup, greens and a walk a day.", sent.getString("content"));
        // No tag was chosen, so sent_to lists both patients.
        assertEquals(2, sent.getJSONArray("sent_to").length());
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.article_title_show, "Eating well in winter") != null);
    }

    @Test
    public void articleLinkBecomesAnArticleOnlyWhenTheServerCanReadItsPage() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        JSONObject article = sent(doc, "ART", "Sleep and blood pressure", 1000);
        BroadcastListActivity screen = openBroadcastList();
        screen.findViewById(R.id.add_broadcast_show).performClick();
        EditBroadcastActivity edit = nextActivity();
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        EditText link = edit.findViewById(R.id.title_edit);
        String site = "http://127.0.0.1:" + server.port() + "/wap/articles/";
        // The link "404/" matches no stored article, so the server cannot read its page. The
        // screen shows the convert_error custom toast and stores no draft.
        link.setText(site + "404/");
        edit.findViewById(R.id.sent_btn).performClick();
        waitUntil(() -> ShadowToast.showedCustomToast(edit.getString(R.string.convert_error), R.id.textView));
        assertTrue(server.store.all("broadcast_drafts").isEmpty());

        // A link to a stored article becomes a draft whose title comes from that article and whose
        // source_url is the link as typed. The preview shows the article_preview title.
        link.setText(site + article.getLong("pk") + "/");
        edit.findViewById(R.id.sent_btn).performClick();
        BroadcastArticleDetailActivity preview = nextActivity();
        JSONObject draft = server.store.all("broadcast_drafts").get(0);
        assertEquals("Sleep and blood pressure", draft.getString("title"));
        assertEquals(site + article.getLong("pk") + "/", draft.getString("source_url"));
        assertEquals(preview.getString(R.string.article_preview), ((TextView) preview.findViewById(R.id.title)).getText());
    }

    @Test
    public void editedLinkOfADraftIsSentToTheServer() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        String site = "http://127.0.0.1:" + server.port() + "/wap/articles/";
        JSONObject first = sent(doc, "ART", "Sleep and blood pressure", 1000);
        JSONObject second = sent(doc, "ART", "Salt and the heart", 2000);
        // The draft starts out pointing at the first article, with that article's title.
        draft(doc, "ART", "Sleep and blood pressure").put("source_url", site + first.getLong("pk") + "/");
        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.article_title_show, "[草稿] Sleep and blood pressure") != null);
        clickRow(list, R.id.article_title_show, "[草稿] Sleep and blood pressure");
        BroadcastNoticeAndArticleByEditActivity edit = nextActivity();
        ((EditText) edit.findViewById(R.id.title_edit)).setText(site + second.getLong("pk") + "/");
        // The right button sends the edited link. The server re-reads the page, so both source_url
        // and title now come from the second article.
        edit.findViewById(R.id.right).performClick();
        waitUntil(edit::isFinishing);
        JSONObject saved = server.store.all("broadcast_drafts").get(0);
        assertEquals(site + second.getLong("pk") + "/", saved.getString("source_url"));
        assertEquals("Salt and the heart", saved.getString("title"));
    }

    @Test
    public void articleWithoutATitleIsNotSavedAsADraft() throws Exception {
        loggedInDoctor("VRF");
        BroadcastListActivity screen = openBroadcastList();
        screen.findViewById(R.id.add_broadcast_show).performClick();
        EditBroadcastActivity edit = nextActivity();
        ((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.article_msg_edit)).setText("Notes without a title");
        // Without a title the send button stays disabled even though the body has text.
        assertFalse(edit.findViewById(R.id.sent_btn).isEnabled());
        edit.findViewById(R.id.left).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Save on the leave sheet fails without a title. The save_failure toast shows, no draft is
        // stored and the editor stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        waitUntil(() -> edit.getString(R.string.save_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.all("broadcast_drafts").isEmpty());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editedDraftIsSavedWhenLeavingTheEditor() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        JSONObject draft = draft(doc, "TXT", "Clinic hours");
        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.notice_msg, "[草稿] Clinic hours") != null);
        clickRow(list, R.id.notice_msg, "[草稿] Clinic hours");
        BroadcastNoticeAndArticleByEditActivity edit = nextActivity();
        EditText text = edit.findViewById(R.id.title_edit);
        // The editor opens with the draft's text already in title_edit.
        assertEquals("Clinic hours", text.getText().toString());
        text.setText("Clinic hours are 9 to 5");
        edit.findViewById(R.id.left).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Save on the leave sheet writes the edited text to the same draft pk and finishes the
        // editor. The kept list then shows the new text with the draft prefix.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Clinic hours are 9 to 5", server.store.get("broadcast_drafts", draft.getLong("pk")).getString("text"));
        waitUntil(() -> row(list, R.id.notice_msg, "[草稿] Clinic hours are 9 to 5") != null);
    }

    @Test
    public void aSaveDraftSheetRecreatedOnTurningStillSavesTheDraft() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        JSONObject draft = draft(doc, "TXT", "Clinic hours");
        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.notice_msg, "[草稿] Clinic hours") != null);
        clickRow(list, R.id.notice_msg, "[草稿] Clinic hours");
        // The editor is built with a controller from the intent the list click started, so that
        // recreate() can be called on it.
        ActivityController<BroadcastNoticeAndArticleByEditActivity> edit =
                Robolectric.buildActivity(BroadcastNoticeAndArticleByEditActivity.class, nextIntent()).setup();
        ((EditText) edit.get().findViewById(R.id.title_edit)).setText("Clinic hours are 9 to 5");
        edit.get().findViewById(R.id.left).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // After recreation the sheet must show again, and the typed text must survive, because the
        // final assertion reads it from the stored draft.
        edit.recreate();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        waitUntil(edit.get()::isFinishing);
        assertEquals("Clinic hours are 9 to 5", server.store.get("broadcast_drafts", draft.getLong("pk")).getString("text"));
    }

    @Test
    public void oldBroadcastScreenPostsTheNoticeItIsGivenAndRefusesABlankOne() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        PatientApi.addPatient(server.store, doc, "Li Lei", "13900000011");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastPostMessageActivity.class)
                .putExtra("post_type", "TXT").putExtra("text", "");
        BroadcastPostMessageActivity post = Robolectric.buildActivity(BroadcastPostMessageActivity.class, intent).setup().get();
        // The form is the view of the fragment in R.id.main. Its first child is the text field and
        // its last child is the send button.
        ViewGroup form = (ViewGroup) post.getFragmentManager().findFragmentById(R.id.main).getView();
        Button send = (Button) form.getChildAt(form.getChildCount() - 1);
        // A blank notice is refused with a toast and nothing is posted.
        send.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        ((EditText) form.getChildAt(0)).setText("Holiday: clinic closed");
        send.performClick();
        waitUntil(post::isFinishing);
        // A successful post finishes with RESULT_OK. sent_to has length 1, the one patient.
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        JSONObject sent = server.store.all("broadcasts").get(0);
        assertEquals("Holiday: clinic closed", sent.getString("text"));
        assertEquals(1, sent.getJSONArray("sent_to").length());
    }

    @Test
    public void sharingAnArticleWhosePictureIsSlowToLoadLeavesTheBroadcastListFree() throws Exception {
        // The picture's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long doc = loggedInDoctor("VRF").getLong("pk");
            JSONObject pic = server.store.insert("article_pics",
                    new JSONObject().put("url", "http://127.0.0.1:" + slow.getLocalPort() + "/flu.png"));
            sent(doc, "ART", "Flu season advice", 9000).put("pic_ids", new JSONArray().put(pic.getLong("pk")));
            BroadcastListActivity screen = openBroadcastList();
            ListView list = screen.findViewById(android.R.id.list);
            waitUntil(() -> row(list, R.id.article_title_show, "Flu season advice") != null);
            row(list, R.id.article_title_show, "Flu season advice").findViewById(R.id.more_selected_img).performClick();
            long start = System.currentTimeMillis();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.share_show).performClick();
            // The 5000 ms bound holds the share click to returning while the picture request is
            // still unanswered.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }

    @Test
    public void sharingASentArticleWhileTheAvatarIsSlowToLoadLeavesTheScreenFree() throws Exception {
        // The avatar's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String avatar = "http://127.0.0.1:" + slow.getLocalPort() + "/me.png";
            // The avatar URL points at the silent socket. The wait below makes sure DoctorProfile
            // holds it before the success screen shares.
            loggedInDoctor("VRF").put("doctor_pic_url", avatar);
            launchMain();
            waitUntil(() -> avatar.equals(DoctorProfile.getInstance().getPicUrl()));
            // Nothing in the app opens this screen, so it is started as Android would start it.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastPostSuccessActivity.class)
                    .putExtra("PARAMS_ARTICLE_ID", 77L).putExtra("PARAMS_ARTICLE_TITLE", "Winter walks")
                    .putExtra("PARAMS_ARTICLE_CONTENT", "Walk a little every day.");
            // The success screen is built directly from an intent with the article's id, title and
            // content extras.
            BroadcastPostSuccessActivity screen = Robolectric.buildActivity(BroadcastPostSuccessActivity.class, intent).setup().get();
            long start = System.currentTimeMillis();
            screen.findViewById(R.id.share).performClick();
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }

    @Test
    public void sharingAnOpenedArticleWhosePictureIsSlowToLoadLeavesItsPageFree() throws Exception {
        // The picture's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long doc = loggedInDoctor("VRF").getLong("pk");
            JSONObject pic = server.store.insert("article_pics",
                    new JSONObject().put("url", "http://127.0.0.1:" + slow.getLocalPort() + "/flu.png"));
            sent(doc, "ART", "Flu season advice", 9000).put("pic_ids", new JSONArray().put(pic.getLong("pk")));
            BroadcastListActivity screen = openBroadcastList();
            ListView list = screen.findViewById(android.R.id.list);
            waitUntil(() -> row(list, R.id.article_title_show, "Flu season advice") != null);
            clickRow(list, R.id.article_title_show, "Flu season advice");
            BroadcastArticleDetailActivity detail = nextActivity();
            long start = System.currentTimeMillis();
            // The right button on the opened article starts the share there.
            tap(detail.findViewById(R.id.right));
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }

    @Test
    public void aPullWhoseRequestFailsStopsRefreshingAndTheNextPullLoadsTheOlderPage() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        // Notices 1 to 11 are sent, each getting i * 1000 as its last argument.
        for (int i = 1; i <= 11; i++) {
            sent(doc, "TXT", "Notice " + i, i * 1000);
        }
        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        // The first load shows Notice 2. Notice 1 is expected only after the later pull, so it
        // sits on an older page.
        waitUntil(() -> row(list, R.id.notice_msg, "Notice 2") != null);
        // pullWhileGone gets the list and the doctor's stored record under "doctors". The header
        // text it returns must be the idle pull label, which shows that the failed request ended
        // the refresh.
        assertEquals("下拉刷新", pullWhileGone(list, "doctors", server.store.get("doctors", doc)));
        // A second pull after the failure still loads the older page holding Notice 1.
        pullDown(list);
        waitUntil(() -> row(list, R.id.notice_msg, "Notice 1") != null);
    }
}
