/*
 * Robolectric tests for the chat screen's tools: reply templates, search, the customer-service
 * chat, and screens that must survive being recreated or restored after process death. Each test
 * seeds `server.store` through the `ChatTestSupport` helpers, then drives real screens by clicks.
 * Because the app talks to the server asynchronously, the test polls the store or the views with
 * `waitUntil`. The private helpers chain: `chatWith` opens a patient chat from the conversation
 * list, and `openTemplates` goes from that chat to the templates screen. `gallery` installs a
 * picture provider for the photo pickers. `savedAndRestored` round-trips a screen's saved state
 * through a `Parcel`.
 */
package com.alvitra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ChatHistoryActivity;
import com.alvitra.activity.ConversationChoosePicsActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.PhotoDetailActivity;
import com.alvitra.activity.SearchableActivity;
import com.alvitra.activity.TemplateActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatToolsTest extends ChatTestSupport {

    private JSONObject template(String text) throws Exception {
        // Inserts a live, not deleted template for the current doctor. Tests keep the returned
        // object and poll it later to see the server's edits to that row.
        return server.store.insert("templates", new JSONObject().put("doctor_pk", doctorPk).put("template", text)
                .put("ts", Store.now()).put("is_deleted", false));
    }

    /** The templates screen, opened from a patient chat's more panel. */
    private Activity openTemplates(Activity chat) throws Exception {
        chat.findViewById(R.id.input_attach_layout).performClick();
        // The more panel opens on the attach click. Its template button is tapped only once it is
        // actually on screen.
        waitUntil(() -> chat.findViewById(R.id.add_template) != null && chat.findViewById(R.id.add_template).isShown());
        tap(chat.findViewById(R.id.add_template));
        Activity templates = nextActivity();
        assertTrue(templates instanceof TemplateActivity);
        return templates;
    }

    private Activity chatWith(String name) throws Exception {
        MainActivity main = mainWithConversations(name);
        tapRow(main.findViewById(android.R.id.list), name);
        return nextActivity();
    }

    private void save(Activity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.edit)).setText(text);
        screen.findViewById(R.id.right).performClick();
    }

    @Test
    public void templatesAreListedAddedEditedDeletedAndPickedIntoTheChat() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        JSONObject water = template("Drink more water");
        JSONObject week = template("Come back in a week");
        Activity chat = chatWith("Li Lei");
        Activity templates = openTemplates(chat);
        ListView list = templates.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(list, "Drink more water") >= 0 && rowOf(list, "Come back in a week") >= 0);

        // The new-template button opens the editor inside the same screen, which is why the `edit`
        // view appears there.
        templates.findViewById(R.id.btn_new_template).performClick();
        waitUntil(() -> templates.findViewById(R.id.edit) != null);
        save(templates, "Take the pills after meals");
        waitUntil(() -> server.store.first("templates", "template", "Take the pills after meals") != null);
        // The list is rebuilt after each editor closes, so it is looked up again rather than
        // reusing `list`.
        waitUntil(() -> shownList(templates) != null && rowOf(shownList(templates), "Take the pills after meals") >= 0);
        ListView again = shownList(templates);

        // Pressing the right button first puts the list in edit mode. A row tap then opens that
        // template in the editor instead of picking it (compare the pick below).
        templates.findViewById(R.id.right).performClick();
        tapRow(again, "Drink more water");
        waitUntil(() -> templates.findViewById(R.id.edit) != null);
        assertEquals("Drink more water", ((EditText) templates.findViewById(R.id.edit)).getText().toString());
        save(templates, "Drink more warm water");
        // The edit is saved onto the same row, so the object from `template` shows the new text.
        waitUntil(() -> "Drink more warm water".equals(water.optString("template")));

        waitUntil(() -> shownList(templates) != null && rowOf(shownList(templates), "Come back in a week") >= 0);
        ListView third = shownList(templates);
        contextMenu(third, "Come back in a week", "删除");
        // Deleting from the context menu sets `is_deleted` on the row and removes it from the
        // list.
        waitUntil(() -> week.optBoolean("is_deleted") && rowOf(third, "Come back in a week") < 0);

        // Outside edit mode, tapping a row closes the templates screen and puts its text into the
        // chat input.
        tapRow(third, "Take the pills after meals");
        waitUntil(templates::isFinishing);
        EditText input = chat.findViewById(R.id.postText);
        waitUntil(() -> "Take the pills after meals".equals(input.getText().toString()));
    }

    /** The phone's picture gallery (MediaStore) holding these pictures, readable by the app. */
    private static void gallery(String... paths) {
        // The provider answers every query with one `DATA` column holding each given path,
        // ignoring the projection, selection and sort.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor album = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                for (String path : paths) {
                    album.addRow(new Object[] {path});
                }
                return album;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // Without the read permission the pickers would not query the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The state a screen leaves when the app goes to the background and its process is ended, as the
     * screen started again in a new process reads it back.
     */
    private Bundle savedAndRestored(ActivityController<?> screen) {
        Bundle saved = new Bundle();
        // Pause and stop come first, as they would before the system saves state on the way to the
        // background.
        screen.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading back keeps only what survives marshalling, like state
        // handed to a new process.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Without this class loader, the app's own Parcelable values in the bundle could not be
        // read back.
        restored.setClassLoader(getClass().getClassLoader());
        return restored;
    }

    /** The template list once it is back on screen (it is built again after each editor). */
    private static ListView shownList(Activity templates) {
        ListView list = templates.findViewById(android.R.id.list);
        // Returns null while the list is missing or hidden, so `waitUntil` keeps polling until the
        // rebuilt list is shown.
        return list != null && list.isShown() ? list : null;
    }

    @Test
    public void aBlankTemplateCannotBeConfirmed() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        Activity templates = openTemplates(chatWith("Li Lei"));
        templates.findViewById(R.id.btn_new_template).performClick();
        waitUntil(() -> templates.findViewById(R.id.edit) != null);
        EditText edit = templates.findViewById(R.id.edit);
        // Whitespace-only text keeps confirm disabled, the same as empty text.
        edit.setText("   ");
        assertFalse(templates.findViewById(R.id.right).isEnabled());
        edit.setText("Rest");
        assertTrue(templates.findViewById(R.id.right).isEnabled());
        edit.setText("");
        assertFalse(templates.findViewById(R.id.right).isEnabled());
    }

    @Test
    public void searchFindsPatientsAndMessagesAndOpensTheirChats() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        patient(8, "Han Mei", false);
        patient(9, "Han Bo", false);
        fromPatient(7, "TXT", "my head aches", null);
        fromPatient(8, "TXT", "a headache again", null);
        fromPatient(8, "TXT", "the headache is gone", null);
        MainActivity main = mainWithConversations("Li Lei", "Han Mei");
        main.findViewById(R.id.conversataionFragment_add_layout).performClick();
        // Search is reached through the popup of the conversation tab's add button.
        popup(main).getContentView().findViewById(R.id.search_tv).performClick();
        Activity search = nextActivity();
        assertTrue(search instanceof SearchableActivity);
        EditText query = search.findViewById(R.id.search_edit);

        // "Han" matches Han Mei and Han Bo by name, but not Li Lei.
        query.setText("Han");
        String found = texts(search);
        assertTrue(found, found.contains("Han Mei") && found.contains("Han Bo") && !found.contains("Li Lei"));
        tapIn(search, "Han Bo");
        // Han Bo has no conversation yet. Tapping him makes the app create one for patient 9
        // before opening chat `pat_9`.
        waitUntil(() -> server.store.first("conversations", "patient_pk", 9) != null);
        Intent chat = nextIntent();
        assertEquals(ConversationDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pat_9", chat.getStringExtra("CHAT_ID"));

        // "headache" matches only Han Mei's two messages, not Li Lei's "my head aches".
        query.setText("headache");
        found = texts(search);
        assertTrue(found, found.contains("Han Mei") && !found.contains("Li Lei"));
        // "head" also matches Li Lei. Han Mei's result still opens her history, holding her 2
        // matching messages.
        query.setText("head");
        tapIn(search, "Han Mei");
        Activity history = nextActivity();
        assertTrue(history instanceof ChatHistoryActivity);
        ListView messages = history.findViewById(R.id.chats_history_list);
        assertEquals(2, messages.getAdapter().getCount());
        tapRow(messages, "gone");
        Intent opened = nextIntent();
        assertEquals("pat_8", opened.getStringExtra("CHAT_ID"));
        // Opening a message from history passes its message id, so the chat can jump to it.
        assertTrue(opened.getLongExtra("CONVERSATION_MESSAGE_ID", 0) > 0);
    }

    @Test
    public void aSearchHistoryScreenRecreatedOnTurningStillListsItsMessages() throws Exception {
        doctor();
        patient(8, "Han Mei", false);
        fromPatient(8, "TXT", "a headache again", null);
        fromPatient(8, "TXT", "the headache is gone", null);
        MainActivity main = mainWithConversations("Han Mei");
        main.findViewById(R.id.conversataionFragment_add_layout).performClick();
        popup(main).getContentView().findViewById(R.id.search_tv).performClick();
        Activity search = nextActivity();
        ((EditText) search.findViewById(R.id.search_edit)).setText("headache");
        tapIn(search, "Han Mei");
        // The history screen is built from the captured intent, so the test holds its controller
        // and can recreate it.
        ActivityController<ChatHistoryActivity> history = Robolectric.buildActivity(ChatHistoryActivity.class, nextIntent()).setup();
        // Recreating plays a configuration change such as turning the phone. The list and the
        // title must come back from the same intent.
        history.recreate();
        assertEquals(2, texts((ListView) history.get().findViewById(R.id.chats_history_list)).size());
        assertEquals("Han Mei", ((TextView) history.get().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aPhotoPickerRestoredWithItsAlbumListOpenComesBackWithItsPhotos() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        gallery("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg");
        Activity chat = chatWith("Li Lei");
        chat.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chat.findViewById(R.id.add_photo) != null && chat.findViewById(R.id.add_photo).isShown());
        tap(chat.findViewById(R.id.add_photo));
        Intent intent = nextIntent();
        // The picker is built from the intent the chat sent, and the folder list is opened before
        // its state is saved.
        ActivityController<ConversationChoosePicsActivity> picker = Robolectric.buildActivity(ConversationChoosePicsActivity.class, intent).setup();
        picker.get().findViewById(R.id.folder_name).performClick();
        waitUntil(() -> picker.get().getFragmentManager().findFragmentById(R.id.folder_list) != null);

        ActivityController<ConversationChoosePicsActivity> again = Robolectric.buildActivity(ConversationChoosePicsActivity.class, intent)
                .setup(savedAndRestored(picker));
        waitUntil(() -> ((GridView) again.get().findViewById(R.id.grid_view)).getAdapter().getCount() == 2);
        again.get().findViewById(R.id.folder_name).performClick();
        waitUntil(() -> again.get().getFragmentManager().findFragmentById(R.id.folder_list).getView().isShown());
        // Picking the DCIM folder, the parent of both paths, sets the title to its name.
        tapRow(((ListFragment) again.get().getFragmentManager().findFragmentById(R.id.folder_list)).getListView(), "DCIM");
        assertEquals("DCIM", ((TextView) again.get().findViewById(R.id.title)).getText().toString());
        // Saving state again after the restore must finish without an exception; this is the
        // test's last check.
        again.pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void aPhotoPageTurnedOrRestoredAfterTheAppWasPutAwayShowsItsPhotoAndTicksIt() throws Exception {
        doctor();
        patient(7, "Li Lei", false);
        fromPatient(7, "TXT", "my head aches", null);
        gallery("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg");
        Activity chat = chatWith("Li Lei");
        chat.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chat.findViewById(R.id.add_mdt) != null);
        chat.findViewById(R.id.add_mdt).performClick();
        // `add_mdt` opens a photo grid; its first item opens the album, and album item 1 opens the
        // photo page.
        GridView photos = ((Activity) nextActivity()).findViewById(R.id.photo_grid_view);
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        GridView album = ((Activity) nextActivity()).findViewById(R.id.grid_view);
        album.getAdapter().getView(1, null, album).performClick();
        Intent intent = nextIntent();
        ActivityController<PhotoDetailActivity> detail = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup();
        // A recreated photo page must not close itself.
        assertFalse(detail.recreate().get().isFinishing());

        // After a restore from parcelled state, ticking the photo must show the right button.
        PhotoDetailActivity again = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup(savedAndRestored(detail)).get();
        tap(again.findViewById(R.id.select_icon));
        waitUntil(() -> again.findViewById(R.id.right_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void customerServiceFromSettingsOpensTheServiceChat() throws Exception {
        doctor();
        // The customer-service chat is with patient pk 1, so its messages go to `pat_1`.
        server.store.insert("patients", new JSONObject().put("pk", 1).put("name", "客服").put("pic_url", ""));
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(TabHostManager.TabHostType.SETTINGS.ordinal());
        waitUntil(() -> main.findViewById(R.id.contact_cc_layout) != null && main.findViewById(R.id.contact_cc_layout).isShown());
        main.findViewById(R.id.contact_cc_layout).performClick();
        // Contacting customer service first shows a dialog, and the chat option is picked in it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.conv_service).performClick();
        Activity chat = nextActivity();
        assertTrue(chat instanceof ConversationDetailActivity);
        assertEquals(chat.getString(R.string.green_apple_customer_service), ((TextView) chat.findViewById(R.id.title)).getText().toString());
        ((EditText) chat.findViewById(R.id.postText)).setText("My bill is wrong");
        chat.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> server.store.first("messages", "text", "My bill is wrong") != null);
        assertEquals("pat_1", server.store.first("messages", "text", "My bill is wrong").getString("to_user"));
    }

    /** All texts of the search results, over every list in them. */
    private static String texts(Activity search) {
        StringBuilder sb = new StringBuilder();
        // Results sit in the `ListView` children of `out_layout`; any other child is skipped.
        android.view.ViewGroup out = search.findViewById(R.id.out_layout);
        for (int i = 0; i < out.getChildCount(); i++) {
            if (out.getChildAt(i) instanceof ListView) {
                sb.append(ChatTestSupport.texts((ListView) out.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void tapIn(Activity search, String text) {
        android.view.ViewGroup out = search.findViewById(R.id.out_layout);
        for (int i = 0; i < out.getChildCount(); i++) {
            // Taps the first result list that holds the text. If no list does, it fails with an
            // AssertionError naming the text.
            if (out.getChildAt(i) instanceof ListView && rowOf((ListView) out.getChildAt(i), text) >= 0) {
                tapRow((ListView) out.getChildAt(i), text);
                return;
            }
        }
        throw new AssertionError("no result " + text);
    }

    private static android.widget.PopupWindow popup(MainActivity main) throws Exception {
        // The popup is read by reflection from the private `mPopupWindow` field of the fragment
        // tagged with the message tab's title. Renaming that field breaks this helper.
        Object list = main.getSupportFragmentManager().findFragmentByTag(TabHostManager.TabHostType.MESSAGE.getTitle());
        java.lang.reflect.Field field = list.getClass().getDeclaredField("mPopupWindow");
        field.setAccessible(true);
        return (android.widget.PopupWindow) field.get(list);
    }
}
