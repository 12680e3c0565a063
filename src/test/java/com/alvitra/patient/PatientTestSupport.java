/*
 * Shared base for the patient tests. It logs a doctor in, opens the main screen on a chosen tab,
 * seeds followers and tags into server.store, and finds and clicks rows, tiles and menu items by
 * the text they show. doctor and main are per-test state: most helpers read doctor's pk, so
 * loggedInDoctorOnly or mainOnTab has to run first. openMyPatients leaves main set for later
 * clicks on it. Lookups lay a list out before reading its children, and waitUntil gives
 * asynchronous work time to land before a view is searched.
 */
package com.alvitra.patient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.PatientApi;

/** The patients area's way in: the main screen's tabs, and patients the stand-in holds. */
abstract class PatientTestSupport extends AppTestSupport {
    /**
     * Set by loggedInDoctorOnly; patient, tag and the request paths the tests wait for all read
     * its pk.
     */
    JSONObject doctor;
    /**
     * The main screen last launched by mainOnTab.
     */
    MainActivity main;

    /** A verified doctor on the main screen, with the tab of this type shown. */
    MainActivity mainOnTab(TabHostManager.TabHostType type) throws Exception {
        // A new login happens only when no doctor is set, so a test that already called
        // loggedInDoctorOnly keeps its doctor.
        if (doctor == null) {
            loggedInDoctorOnly();
        }
        main = launchMain();
        openTab(main, type);
        return main;
    }

    /** My patients, as the Me tab opens it. */
    com.alvitra.activity.MyPatientActivity openMyPatients() throws Exception {
        mainOnTab(TabHostManager.TabHostType.PROFILE);
        main.findViewById(R.id.my_patients_rl).performClick();
        return nextActivity();
    }

    /** A patient's detail, as my patients list opens it. */
    com.alvitra.activity.PatientDetailActivity openDetail(String name) throws Exception {
        // The row is matched by its visible name, and the detail activity is whatever that click
        // started.
        clickRow((ListView) openMyPatients().findViewById(android.R.id.list), name);
        return nextActivity();
    }

    void loggedInDoctorOnly() throws Exception {
        doctor = loggedInDoctor("VRF");
    }

    static String text(int id, Object... args) {
        // Formats the app's string resource with args, so tests can compare against the app's own
        // text.
        return String.format(RuntimeEnvironment.getApplication().getString(id), args);
    }

    /** A patient of the logged-in doctor (its follower row on the stand-in). */
    JSONObject patient(String name, String phone) throws Exception {
        // Returns the follower object the store holds; tests keep it to read what later requests
        // change.
        return PatientApi.addPatient(server.store, doctor.getLong("pk"), name, phone);
    }

    /** A tag of the logged-in doctor's, given to these patients. */
    JSONObject tag(String name, JSONObject... followers) throws Exception {
        JSONObject tag = server.store.insert("tags", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("name", name));
        for (JSONObject f : followers) {
            // Each follower's tag_pks is replaced by a new one-element array, so a follower passed
            // to two tag calls ends up only in the last tag.
            f.put("tag_pks", new JSONArray().put(tag.getLong("pk")));
        }
        return tag;
    }

    long pk(JSONObject follower) {
        // The follower's patient_pk, or 0 when it has none (optLong).
        return follower.optLong("patient_pk");
    }

    /** Clicks the list row whose view shows this text (rows are laid out by the list first). */
    static void clickRow(ListView list, String text) throws Exception {
        waitUntil(() -> rowOf(list, text) >= 0);
        int position = rowOf(list, text);
        // rowOf gives an adapter position, so the first visible position is subtracted to get the
        // child view's index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A touch reaches only rows the adapter enables.
        org.junit.Assert.assertTrue(list.getAdapter().isEnabled(position));
        // The item id is taken from the adapter, as a real click would pass it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static int rowOf(ListView list, String text) {
        // Only laid-out children are searched, so a row outside the laid-out area gives -1.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    static boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView) {
            // Hidden text views never match, and the whole text must be equal, not merely
            // contained.
            return view.getVisibility() == View.VISIBLE
                    && text.equals(((android.widget.TextView) view).getText().toString());
        }
        // Groups are searched depth first, and any descendant showing the text makes the whole
        // view match.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A view shown in any window (a popup's too), by id; null when none shows it. */
    static View inWindows(int id) {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        // Every window root is walked, so views in popups and dialogs outside the activity's own
        // window are found; the first shown match wins.
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the row showing this text and picks the context menu's item of this title. */
    static void contextMenu(ListView list, String rowText, String item) throws Exception {
        waitUntil(() -> rowOf(list, rowText) >= 0);
        org.junit.Assert.assertTrue(list.getAdapter().isEnabled(rowOf(list, rowText)));
        // The row is long-pressed, and the context menu it opens is then taken as the latest
        // dialog.
        list.getChildAt(rowOf(list, rowText) - list.getFirstVisiblePosition()).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The menu's items are rows of the dialog's list view, so clickRow picks the item by its
        // title.
        clickRow(menu.getListView(), item);
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    static void returnResult(android.app.Activity child, android.app.Activity parent) throws Exception {
        // The finished child's result code and data are read from its shadow and delivered to the
        // parent, with the child's intent standing as the request.
        waitUntil(child::isFinishing);
        org.robolectric.shadows.ShadowActivity finished = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), finished.getResultCode(), finished.getResultIntent());
        waitUntil(() -> true);
    }

    /** Like nextActivity, keeping its controller so that the test can end it as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> nextController()
            throws Exception {
        Intent next = nextIntent();
        // The class comes from the started intent's component name; the cast is unchecked, so a T
        // that does not match the started activity fails only where it is used.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        waitUntil(() -> true);
        return controller;
    }
}
