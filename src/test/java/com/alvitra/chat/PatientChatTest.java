/*
 * Tests the doctor's one-to-one chat with a patient. Each test seeds a doctor, a patient and the
 * patient's messages into server.store, then opens the chat through MainActivity's conversation
 * list. From there it acts through the text input, the attachment panel, the speak button or a
 * system row. Results are checked on both sides: the rows the list adapter builds, and the
 * messages, uploads and counts the server stored. sentTo is the shared server-side check,
 * filtering stored messages to one patient by type. The photo part installs MdtTest's media
 * provider and lays grid cells out at a fixed width so their pictures can be read.
 */
package com.alvitra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.transfer.MdtTest;
import com.alvitra.utility.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PatientChatTest extends ChatTestSupport {

    /** The chat with the patient, opened from the conversation list. */
    private Activity openChat(String name) throws Exception {
        // The conversation row is found by text, so name must be the one the patient was created
        // with.
        MainActivity main = mainWithConversations(name);
        tapRow(main.findViewById(android.R.id.list), name);
        Activity chat = nextActivity();
        assertTrue(chat instanceof ConversationDetailActivity);
        return chat;
    }

    /**
     * Sending is asynchronous, so callers wait on sentTo rather than checking the store straight
     * away.
     */
    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.postText)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private List<JSONObject> sentTo(long patientPk, String type) {
        // Messages the doctor sends are addressed to pat_<pk>. type is the message code, such as
        // TXT, PIC, ART or VOE.
        return server.store.where("messages", m -> m.optString("to_user").equals("pat_" + patientPk)
                && m.optString("type").equals(type));
    }

    @Test
    public void chatShowsThePatientsMessagesMarksThemReadAndSendsTypedTexts() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        // Four messages of different types in this order: text, a 3-second voice, a gift of amount
        // 5 with status PEG, and an 80x60 picture. The row checks below depend on this order.
        fromPatient(7, "TXT", "my head aches", null);
        fromPatient(7, "VOE", "[voice]", new JSONObject().put("voice", "http://127.0.0.1/v/1.amr").put("voice_length", "3"));
        fromPatient(7, "GFT", "[gift]", new JSONObject().put("gift_amount", 5).put("gift_transaction_status", "PEG"));
        fromPatient(7, "PIC", "[picture]", new JSONObject().put("pic", "http://127.0.0.1/p/1.jpg")
                .put("pic_thumbnail", "http://127.0.0.1/p/1.jpg").put("width", 80).put("height", 60));
        Activity chat = openChat("Li Lei");
        ListView list = chat.findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "my head aches") >= 0);
        String all = String.join("\n", texts(list));
        // A voice row shows its length followed by ″, so 3″ proves the voice row. The gift row
        // must show the thanks text and the amount formatted with 5.
        assertTrue(all, all.contains("3″"));
        assertTrue(all, all.contains(chat.getString(R.string.thanks_4_your_help)));
        assertTrue(all, all.contains(String.format(chat.getString(R.string.apple_amount_2), 5)));
        // The picture row sits two positions below the voice row (voice, gift, picture), and its
        // image view must be visible.
        View picture = list.getAdapter().getView(rowOf(list, "3″") + 2, null, list).findViewById(R.id.image);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Read receipts: every message the patient sent is read on the stand-in.
        waitUntil(() -> server.store.where("messages", m -> m.optString("from_user").equals("pat_7")
                && m.optBoolean("read")).size() == 4);

        // The second send waits until the first is stored. That keeps store order equal to send
        // order, so get(0) is the first text.
        send(chat, "take two pills");
        waitUntil(() -> sentTo(7, "TXT").size() == 1);
        send(chat, "and rest well");
        waitUntil(() -> sentTo(7, "TXT").size() == 2);
        assertEquals("take two pills", sentTo(7, "TXT").get(0).getString("text"));
        waitUntil(() -> rowOf(list, "and rest well") > rowOf(list, "take two pills"));
    }

    @Test
    public void morePanelSendsACameraPhotoAnArticleAndAnAlbumPhoto() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        // An article broadcast owned by the doctor, so the article picker opened later has exactly
        // one row to choose.
        server.store.insert("broadcasts", new JSONObject().put("doctor_pk", doctorPk).put("category", "ART")
                .put("title", "Migraine care").put("content", "Sleep and water").put("tag_pk", 0)
                .put("sent_to", new org.json.JSONArray()).put("ts", Store.now()));
        // Granted in advance so the camera and photo taps lead straight to their activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chat = openChat("Li Lei");
        chat.findViewById(R.id.input_attach_layout).performClick();
        // The attachment panel is shown by the click; the wait ends once its camera button is on
        // screen.
        waitUntil(() -> chat.findViewById(R.id.add_camera) != null && chat.findViewById(R.id.add_camera).isShown());

        tap(chat.findViewById(R.id.add_camera));
        // No camera runs. The test takes the intent started for result and writes a 40x30 PNG into
        // the last message_ file by name in FileUtil's directory, the file the app named for the
        // shot. It then returns RESULT_OK with no data, so the app reads that file.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        File[] shots = FileUtil.getDir().listFiles((d, n) -> n.startsWith("message_"));
        java.util.Arrays.sort(shots);
        try (FileOutputStream out = new FileOutputStream(shots[shots.length - 1])) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The shot is uploaded first (one uploads record) and then sent as a PIC message.
        waitUntil(() -> sentTo(7, "PIC").size() == 1);
        assertEquals(1, server.store.all("uploads").size());

        chat.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chat.findViewById(R.id.add_article).isShown());
        tap(chat.findViewById(R.id.add_article));
        Activity articles = nextActivity();
        ListView rows = articles.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(rows, "Migraine care") >= 0);
        // Choosing the article shows a confirmation dialog. Its positive button sends an ART
        // message whose data includes the title.
        tapRow(rows, "Migraine care");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        waitUntil(() -> sentTo(7, "ART").size() == 1);
        assertTrue(sentTo(7, "ART").get(0).getString("data").contains("Migraine care"));

        // The photo picker: the gallery's two pictures (newest first), then the album of one.
        String xray = picture("Xray", Color.BLUE);
        String ward = picture("Ward", Color.RED);
        // PATHS is static and shared across tests, so it is cleared before the two pictures are
        // added. The provider is registered under the media authority so the picker reads these
        // paths.
        MdtTest.Gallery.PATHS.clear();
        MdtTest.Gallery.PATHS.addAll(Arrays.asList(xray, ward));
        Robolectric.setupContentProvider(MdtTest.Gallery.class, "media");
        chat.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chat.findViewById(R.id.add_photo).isShown());
        tap(chat.findViewById(R.id.add_photo));
        Activity picker = nextActivity();
        GridView photos = picker.findViewById(R.id.grid_view);
        // Cells are told apart by colour: blue is the Xray picture at 0, red is the Ward picture
        // at 1.
        waitUntil(() -> colour(cell(photos, 0)) == Color.BLUE && colour(cell(photos, 1)) == Color.RED);
        tap(picker.findViewById(R.id.folder_name));
        waitUntil(() -> picker.findViewById(android.R.id.list) != null);
        // The album list has a first row for all pictures with a count of 2, then one row per
        // folder with a count of 1. laidOut sizes the list so its rows exist to be read.
        ListView albums = laidOut(picker.findViewById(android.R.id.list));
        assertEquals(Arrays.asList("所有图片|2张|", "Xray|1张|", "Ward|1张|"), texts(albums));
        // Picking Ward filters the grid to its one picture. Selecting that cell sets the right
        // button's count to 1, and tapping the button uploads a second file and sends a second
        // PIC.
        touchRow(albums, "Ward");
        assertEquals(1, photos.getAdapter().getCount());
        waitUntil(() -> colour(cell(photos, 0)) == Color.RED);
        tap(cell(photos, 0));
        assertEquals("发送(1)张", ((TextView) picker.findViewById(R.id.right)).getText().toString());
        tap(picker.findViewById(R.id.right));
        waitUntil(() -> sentTo(7, "PIC").size() == 2);
        assertEquals(2, server.store.all("uploads").size());
    }

    /** A picture of one colour in a folder of the phone's storage. */
    private static String picture(String folder, int colour) throws Exception {
        // Writes a 40x30 PNG filled with colour to <filesDir>/<folder>/<folder in lower case>.png
        // and returns its path; the folder name becomes the album name.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
        dir.mkdirs();
        File file = new File(dir, folder.toLowerCase() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The grid's cell as the screen draws it, at a phone's width. */
    private static View cell(GridView grid, int i) {
        // A GridView creates its child views only during layout. The grid is measured at 480 px
        // wide with unbounded height and laid out at that size, and getChildAt then gives cell i,
        // or null if none is laid out at i.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        return grid.getChildAt(i);
    }

    /** The colour at the middle of the cell's picture, or 0 while it shows none. */
    private static int colour(View cell) {
        // A null cell, a missing image view, a non-bitmap drawable or a zero height all give 0,
        // which neither blue nor red equals, so the wait keeps polling. Otherwise the centre
        // pixel, e.g. (20, 15) for a 40x30 bitmap, tells which picture loaded.
        ImageView image = cell == null ? null : cell.findViewById(R.id.imageView1);
        Drawable picture = image == null ? null : image.getDrawable();
        if (!(picture instanceof BitmapDrawable) || image.getHeight() == 0) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aMessageToAPatientTheDoctorDeletedFailsWithTheServersReasonAndCanBeResent() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        Activity chat = openChat("Li Lei");
        // With the patient no longer followed, the server refuses the send. Its reason appears as
        // the toast, the row shows its error mark, and no TXT is stored.
        server.store.first("followers", "patient_pk", 7).put("is_follower", false);
        send(chat, "are you there");
        waitUntil(() -> "This is not your patient".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = chat.findViewById(R.id.list);
        View row = list.getAdapter().getView(rowOf(list, "are you there"), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.send_error_left).getVisibility());
        assertEquals(0, sentTo(7, "TXT").size());

        // Following again, then tapping the error mark and confirming, resends the same text, so
        // exactly one TXT ends up stored.
        server.store.first("followers", "patient_pk", 7).put("is_follower", true);
        row.findViewById(R.id.send_error_left).performClick();
        confirm(chat.getString(R.string.confirm_send_msg_service));
        waitUntil(() -> sentTo(7, "TXT").size() == 1);
    }

    @Test
    public void holdingTheSpeakButtonRecordsAndUploadsAVoiceMessage() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chat = openChat("Li Lei");
        // input_rec switches the input area to the speak button.
        chat.findViewById(R.id.input_rec).performClick();
        View speak = chat.findViewById(R.id.speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        // ACTION_DOWN starts recording. Sleeping 1200 ms gives a length of about 1.2 s, which must
        // be reported as voice_length 1.
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1200);
        // The microphone's recording: the file the recorder was given.
        java.lang.reflect.Field name = com.alvitra.fragment.ConversationDetailFragment.class.getDeclaredField("voiceName");
        name.setAccessible(true);
        Object fragment = chat.getFragmentManager().findFragmentById(R.id.main);
        try (FileOutputStream out = new FileOutputStream(FileUtil.getLocalFilePath((String) name.get(fragment)))) {
            out.write("#!AMR\n0123456789".getBytes("UTF-8"));
        }
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1200, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        waitUntil(() -> sentTo(7, "VOE").size() == 1);
        assertEquals("1", new JSONObject(sentTo(7, "VOE").get(0).getString("data")).getString("voice_length"));
        assertEquals("amr/*", server.store.all("uploads").get(0).getString("mime"));
    }

    @Test
    public void theFreeMessageTipGivesThePatientThreeMoreMessages() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        // An FMP message is shown as a system row with the tips_free_message_present text. Tapping
        // that row's system_layout grants free messages.
        fromPatient(7, "FMP", "free messages used up", null);
        Activity chat = openChat("Li Lei");
        ListView list = chat.findViewById(R.id.list);
        String tip = chat.getString(R.string.tips_free_message_present);
        waitUntil(() -> rowOf(list, tip) >= 0);
        list.getAdapter().getView(rowOf(list, tip), null, list).findViewById(R.id.system_layout).performClick();
        // The grant creates the patient's free_counts record with count 3. The list then gains a
        // row about the three messages and drops the tip row.
        waitUntil(() -> server.store.first("free_counts", "patient_pk", 7) != null);
        assertEquals(3, server.store.first("free_counts", "patient_pk", 7).getInt("count"));
        waitUntil(() -> rowOf(list, "3条免费消息") >= 0 && rowOf(list, tip) < 0);
    }
}
