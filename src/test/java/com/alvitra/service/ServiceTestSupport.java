/*
 * Base for the service screen tests: logs a doctor in before each test, launches the main screen
 * on a tab, and offers the moves these tests share. Some helpers read text and answer alert
 * dialogs. Others do what Robolectric does not do by itself here: bring a screen back to the
 * front, hand results back, and drag wheel pickers. service looks up the doctor's service record
 * by code in server.store. doctor is set before every test, but main only once tab has run, so
 * returnResult(main, …) needs settingsTab to be called first.
 */
package com.alvitra.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.ServiceChangePriceActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The logged-in doctor, their main screen and the moves the service screens' tests share. */
public abstract class ServiceTestSupport extends AppTestSupport {
    /**
     * Tests change this record before opening screens and read the screens' saves back from it.
     */
    JSONObject doctor;
    /**
     * Null until tab runs. Each call to tab replaces it with a newly launched main screen.
     */
    MainActivity main;

    @Before
    public void logIn() throws Exception {
        doctor = loggedInDoctor("VRF");
    }

    /** The view of this tab of the main screen, launched for the logged-in doctor. */
    View tab(TabHostManager.TabHostType type) throws Exception {
        main = launchMain();
        return openTab(main, type);
    }

    /** The Settings tab of the main screen, once it has listed the doctor's services. */
    View settingsTab() throws Exception {
        View view = tab(TabHostManager.TabHostType.SETTINGS);
        // A non-empty message charge row shows that the tab has finished listing the services.
        waitUntil(() -> ((TextView) view.findViewById(R.id.charge_for_message)).getText().length() > 0);
        return view;
    }

    static String text(Activity screen, int id) {
        // Searches the whole window through the decor view, so views outside the content area are
        // found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // Fails with a NullPointerException when no view in the parent has this id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog on the screen, once it shows. */
    static String dialogMessage() throws Exception {
        // A dialog that has been dismissed stays the latest dialog, so isShowing is also needed to
        // avoid reading an earlier one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Answers the alert dialog on the screen with this button. */
    static void answer(int button) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the button's listener posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen below comes back to the front once the one above it has finished. */
    static void resume(Activity screen) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The screen is paused and then resumed so that its onResume runs again, which is where
        // the tests expect lists to reload.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns a wheel by this many items, as a finger dragging it up does. */
    static void turn(View wheel, int items) {
        // One item is 40 dp of drag. At density 2.0 that is 80 px, so two items end the drag at y
        // = 500 - 160 = 340.
        float step = 40 * wheel.getResources().getDisplayMetrics().density;
        // The finger goes down at y = 500, and every move and the final up are measured from that
        // point.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        for (int i = 1; i <= items; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500 - i * step, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500 - items * step, 0));
    }

    /** Hands the finished screen's result back to the screen that started it, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        // The finished screen's own intent is passed along with its result code and result data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Opens the price screen from the row and saves this price there. */
    static void changePrice(Activity screen, int rowId, String price) throws Exception {
        screen.findViewById(rowId).performClick();
        ServiceChangePriceActivity prices = nextActivity();
        ((EditText) prices.findViewById(R.id.fee)).setText(price);
        prices.findViewById(R.id.save).performClick();
        // Idling lets the price screen's save reach the screen underneath before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject service(String code) throws Exception {
        // Records are matched by doctor_pk and code, with optLong so that a record without
        // doctor_pk compares as 0.
        return server.store.first("services", r -> r.optLong("doctor_pk") == doctor.optLong("pk") && code.equals(r.optString("code")));
    }

    static ListView list(Activity screen) {
        // Only finds lists that use android.R.id.list. Other lists need AppointmentTest.list with
        // their own id.
        return screen.findViewById(android.R.id.list);
    }
}
