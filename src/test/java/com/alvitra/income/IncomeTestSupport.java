/*
 * Shared base for the income, profile and cash-out tests: it logs a doctor in before each test,
 * opens main-screen tabs, and reads views, alerts and the doctor's stored row. The doctor field is
 * filled in @Before, so every helper that reads its pk depends on that having run. main is set
 * only when tab() launches the main screen.
 */
package com.alvitra.income;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.activity.MainActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** The income, profile and settings screens' way in: a logged-in doctor and the main screen's tabs. */
abstract class IncomeTestSupport extends AppTestSupport {
    JSONObject doctor;
    MainActivity main;

    @Before
    public void logIn() throws Exception {
        // The name, hospital, department and title set here are the values the profile tests
        // expect to see on screen.
        doctor = loggedInDoctor("VRF").put("doctor_name", "Dr Wang").put("hospital", "City Hospital")
                .put("department", "Cardiology").put("title", "主任医师");
    }

    /** The view of this tab of the main screen, launched for the logged-in doctor. */
    View tab(TabHostManager.TabHostType type) throws Exception {
        main = launchMain();
        return openTab(main, type);
    }

    /**
     * Both overloads cast the found view to TextView. An id that is missing gives a
     * NullPointerException, and an id on another kind of view gives a ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The alert on the screen, once it shows. */
    static AlertDialog alert() throws Exception {
        waitUntil(() -> showing() != null);
        return showing();
    }

    /** The latest alert still on the screen (a loading indicator may have come up after it). */
    static AlertDialog showing() {
        // Walks the shown dialogs from newest to oldest. The first AlertDialog still showing wins,
        // so a dismissed alert or a later non-alert dialog is skipped. Returns null when none is
        // showing.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Answers the alert on the screen with this button. */
    static void answer(int button) throws Exception {
        // After the click the main looper is idled so that work posted by the button, such as
        // starting the next screen, runs before the caller's next step.
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of this item of the list (after its header views), once laid out. */
    static View row(ListView list, int position) {
        // Maps an adapter position to a child view. With 1 header and the first visible position
        // at 0, item 2 is child 3. The list must already be laid out, or the result is null.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    JSONObject stored() {
        // The server store's row for this doctor. Tests write to it before or between screen loads
        // to change what the server returns.
        return server.store.get("doctors", doctor.optLong("pk"));
    }
}
