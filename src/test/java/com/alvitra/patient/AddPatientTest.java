/*
 * Robolectric tests run the add-patient screen against the stub server in its three ways: typing a
 * number on the on-screen keypad, showing the doctor's QR code, and picking from the phone's
 * contacts. openAddPatient reaches the screen from the profile tab. The number and contacts paths
 * switch to tab 1, while the QR test stays on the tab the screen opens on. Contacts is registered
 * as the contacts provider, so the contacts screen reads three fixed rows, and addContacts ticks
 * rows by name before confirming. Each test then checks the next screen opened and the patients,
 * followers and requests the server recorded.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.AddPatientActivity;
import com.alvitra.activity.AddPatientInfoActivity;
import com.alvitra.activity.AddPatientsFromContactsActivity;
import com.alvitra.activity.MyPatientActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 20: add patients by number, QR code and the phone's contacts; alias after adding. */
@RunWith(RobolectricTestRunner.class)
public class AddPatientTest extends PatientTestSupport {

    /**
     * The right_layout on the profile tab opens the add-patient screen; the returned activity is
     * the one that click started.
     */
    private AddPatientActivity openAddPatient() throws Exception {
        mainOnTab(TabHostManager.TabHostType.PROFILE);
        main.findViewById(R.id.right_layout).performClick();
        return nextActivity();
    }

    /**
     * Each character becomes a click on the keypad button with id num_ followed by that character,
     * so the number is entered the way a user's taps would enter it.
     */
    private void typeNumber(AddPatientActivity add, String digits) {
        for (char c : digits.toCharArray()) {
            add.findViewById(getId("num_" + c)).performClick();
        }
    }

    /**
     * Looks up an id by name at run time. getIdentifier returns 0 for a name with no such id, so
     * only characters that have a num_ keypad button may be passed to typeNumber.
     */
    private static int getId(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void newNumberIsAddedThenGivenAnAlias() throws Exception {
        AddPatientActivity add = openAddPatient();
        ((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> add.findViewById(R.id.et_phone_number) != null);
        typeNumber(add, "13912345678");
        // The field groups the 11 digits 3-4-4 with dashes, while the server stores the bare
        // digits.
        assertEquals("139-1234-5678", ((EditText) add.findViewById(R.id.et_phone_number)).getText().toString());
        add.findViewById(R.id.confirm).performClick();

        AddPatientInfoActivity info = nextActivity();
        // Confirming a new number creates the patient on the server before the alias screen is
        // used.
        JSONObject patient = server.store.first("patients", "phone_num", "13912345678");
        assertNotNull(patient);
        EditText alias = info.findViewById(R.id.rename);
        // The alias is typed only after the screen has asked the server for this follower's
        // existing doctor remark.
        waitUntil(() -> server.requests.contains("GET doctors/" + doctor.getLong("pk") + "/followers/"
                + patient.getLong("pk") + "/doctorremark/"));
        alias.setText("Uncle Wang");
        // Saving becomes possible once an alias has been typed.
        waitUntil(() -> info.findViewById(R.id.bt_store).isEnabled());
        info.findViewById(R.id.bt_store).performClick();

        PatientDetailActivity detail = nextActivity();
        JSONObject follower = server.store.first("followers", "patient_pk", patient.getLong("pk"));
        // The alias is stored on the doctor's follower record, not on the patient record.
        assertEquals("Uncle Wang", follower.getString("patient_alias"));
        waitUntil(() -> "Uncle Wang".equals(((TextView) detail.findViewById(R.id.remark_name_show)).getText().toString()));
        // Not signed up yet: the doctor can remind the patient to follow, not send a message.
        assertTrue(detail.findViewById(R.id.remind_2_follow).isShown());
        assertFalse(detail.findViewById(R.id.send_message_btn).isShown());
    }

    @Test
    public void numberOfAPatientAlreadyAddedOpensItsDetail() throws Exception {
        AddPatientActivity add = openAddPatient();
        JSONObject f = patient("Li Lei", "13700001111");
        // A patient this doctor already follows, with the number about to be typed.
        final long pk = pk(f);
        ((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> add.findViewById(R.id.et_phone_number) != null);
        typeNumber(add, "13700001111");
        add.findViewById(R.id.confirm).performClick();
        PatientDetailActivity detail = nextActivity();
        // A known number skips the alias screen and opens that patient's detail, with its key in
        // PATIENT_PK.
        assertEquals(pk, detail.getIntent().getLongExtra("PATIENT_PK", 0));
        waitUntil(() -> "Li Lei".equals(((TextView) detail.findViewById(R.id.remark_name_show)).getText().toString()));
        // No second follower record is created for the same patient.
        assertEquals(1, server.store.where("followers", "patient_pk", pk).size());
    }

    @Test
    public void wrongNumberIsRefusedWithoutAsking() throws Exception {
        AddPatientActivity add = openAddPatient();
        ((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> add.findViewById(R.id.et_phone_number) != null);
        typeNumber(add, "1231234");
        // Short of 11 digits: confirm is not clickable yet.
        assertFalse(add.findViewById(R.id.confirm).isClickable());
        // Eleven digits make confirm clickable, yet this number is still refused by the app
        // itself: no patient is stored and no add_patients request is sent.
        typeNumber(add, "5678");
        assertTrue(add.findViewById(R.id.confirm).isClickable());
        add.findViewById(R.id.confirm).performClick();
        assertTrue(server.store.all("patients").isEmpty());
        assertFalse(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/add_patients/"));
    }

    @Test
    public void qrCodeTabShowsTheDoctorsCode() throws Exception {
        AddPatientActivity add = openAddPatient();
        // The doctor's QR picture address is fetched from the server when the screen opens, and
        // the image fills once it has loaded.
        waitUntil(() -> server.requests.contains("GET doctors/" + doctor.getLong("pk") + "/wxqrpicurl/"));
        ImageView qr = add.findViewById(R.id.qr_code_image);
        waitUntil(() -> qr.getDrawable() != null);
        assertEquals("Dr Test", ((TextView) add.findViewById(R.id.doctor_name_show)).getText().toString());
    }

    /** The phone's contacts, as the contacts provider answers the app's query. */
    public static class Contacts extends ContentProvider {
        /**
         * Three contacts, each with a name, a lowercase form of the name and a number. The first
         * number contains spaces and the last has only five digits.
         */
        static final String[][] ROWS = {{"Han Meimei", "han meimei", "139 0000 1111"},
                {"Zhang San", "zhang san", "13900002222"}, {"Bad Number", "bad number", "12345"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the caller's projection, and MatrixCursor.addRow
            // throws IllegalArgumentException unless a row has as many values as there are
            // columns. The query must therefore ask for exactly three columns, in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every query returns all rows, whatever its uri, selection or sort order.
            for (String[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query matters here; the other operations return null or 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AddPatientsFromContactsActivity openContacts() throws Exception {
        // The provider is registered under the contacts authority and READ_CONTACTS is granted
        // before the screen opens, so the screen's first query reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddPatientActivity add = openAddPatient();
        ((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> add.findViewById(R.id.address_list) != null);
        // The contacts entry sits on the same tab as the keypad.
        add.findViewById(R.id.address_list).performClick();
        return nextActivity();
    }

    /** The contacts screen, once these contacts have been ticked on it and confirmed. */
    private AddPatientsFromContactsActivity addContacts(String... names) throws Exception {
        AddPatientsFromContactsActivity contacts = openContacts();
        ListView list = contacts.findViewById(R.id.list);
        // Each name is found in the list and its row clicked, which ticks that contact.
        for (String name : names) {
            clickRow(list, name);
        }
        // right confirms the ticked contacts; callers check what follows.
        contacts.findViewById(R.id.right).performClick();
        return contacts;
    }

    @Test
    public void contactsPickedAreAddedAndListed() throws Exception {
        addContacts("Han Meimei", "Zhang San");

        MyPatientActivity patients = nextActivity();
        // The spaces in 139 0000 1111 are dropped, so the stored number is 13900001111.
        assertNotNull(server.store.first("patients", "phone_num", "13900001111"));
        assertNotNull(server.store.first("patients", "phone_num", "13900002222"));
        // Both contacts become followers of this doctor.
        assertEquals(2, server.store.where("followers", "doctor_pk", doctor.getLong("pk")).size());
        ListView shown = patients.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(shown, "13900001111") >= 0 && rowOf(shown, "13900002222") >= 0);
    }

    @Test
    public void contactWithABadNumberIsRefusedByTheServer() throws Exception {
        // Zhang San on its own would be added, as the test above shows.
        AddPatientsFromContactsActivity contacts = addContacts("Zhang San", "Bad Number");
        waitUntil(() -> server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/add_patients/"));
        waitUntil(() -> contacts.findViewById(R.id.right).isEnabled());
        // The server refuses the whole batch, so not even the valid number is stored.
        assertTrue(server.store.all("patients").isEmpty());
        // The contacts screen stays open, with right enabled again once the reply arrives, so the
        // choice can be changed.
        assertFalse(contacts.isFinishing());
    }
}
