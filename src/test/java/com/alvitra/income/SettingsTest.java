/*
 * Robolectric tests drive the More screen reached from the Settings tab against a stub server,
 * then check both the widgets and the records the server kept in server.store and server.requests.
 * more() opens the screen once per test. numbers and askCode walk the phone-number list used by
 * the binding tests. open pushes pages that have no visible row onto More's frame. Each check of
 * server state goes through waitUntil rather than running right after the click that causes it.
 */
package com.alvitra.income;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MoreActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.UpgradeActivity;
import com.alvitra.fragment.FeedbackFragment;
import com.alvitra.fragment.FeedbackMatchFragment;
import com.alvitra.fragment.SwitchHostFragment;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends IncomeTestSupport {

    /** More, as the Settings tab opens it. */
    MoreActivity more() throws Exception {
        // The Settings tab's more_layout row starts MoreActivity, and nextActivity hands back the
        // activity that click started, so callers get the live screen.
        tab(TabHostManager.TabHostType.SETTINGS).findViewById(R.id.more_layout).performClick();
        return nextActivity();
    }

    static ListView numbers(MoreActivity more) throws Exception {
        // Waits until the list exists and has an adapter, since its rows are filled only after the
        // screen loads, then returns it ready for its row views to be clicked and read.
        waitUntil(() -> more.findViewById(android.R.id.list) != null
                && ((ListView) more.findViewById(android.R.id.list)).getAdapter() != null);
        return laidOut(more.findViewById(android.R.id.list));
    }

    /** Asks for a code for the number on the bind screen. */
    static void askCode(MoreActivity more, String phone) throws Exception {
        ListView list = numbers(more);
        // The last row is the add-number row. With nothing bound, the count is 1 and the add row
        // is index 0. After one number is bound, the count is 2, row 0 holds that number and the
        // add row is index 1.
        int add = list.getAdapter().getCount() - 1;
        // The position is passed as the item id too.
        list.performItemClick(row(list, add), add, add);
        // Runs the main looper's pending tasks so the bind form is showing before its fields are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) more.findViewById(R.id.phone_num_edit)).setText(phone);
        // Asks the server for a code for the typed number; callers wait for the outcome
        // themselves.
        more.findViewById(R.id.get_identifying_code_btn).performClick();
    }

    @Test
    public void accountBindsAnotherNumberWithItsCodeAndRemovesIt() throws Exception {
        MoreActivity more = more();
        // Before anything is bound, the shown number is the doctor's own login number.
        assertEquals(doctor.getString("phone_num"), text(more, R.id.phone_num_show));
        more.findViewById(R.id.current_phone_num_ll).performClick();
        // A count of 1 means only the add row is listed.
        waitUntil(() -> numbers(more).getAdapter().getCount() == 1);
        assertEquals(doctor.getString("phone_num"), text(more, R.id.current_phone_num_show));
        // The right button stays hidden until a code has been asked for.
        assertEquals(View.GONE, more.findViewById(R.id.right).getVisibility());

        askCode(more, "13800000009");
        // The stub server records each issued code in bound_codes, so the test reads the real code
        // from there instead of knowing it in advance.
        waitUntil(() -> server.store.first("bound_codes", "account_num", "13800000009") != null);
        ((EditText) more.findViewById(R.id.password_edit)).setText(server.store.first("bound_codes", "account_num", "13800000009").getString("code"));
        // right becomes usable once a code is typed into password_edit.
        assertTrue(more.findViewById(R.id.right).isEnabled());
        more.findViewById(R.id.right).performClick();
        // Binding returns to the list, now with the new number in row 0 above the add row.
        waitUntil(() -> more.findViewById(R.id.current_phone_num_show) != null && numbers(more).getAdapter().getCount() == 2);
        assertEquals("13800000009", text(row(numbers(more), 0), R.id.phone_num_show));
        // The server must hold a bound account for this doctor carrying the new number.
        JSONObject bound = server.store.first("bound_accounts", "doctor_pk", doctor.getLong("pk"));
        assertEquals("13800000009", bound.getString("account_num"));

        // right is pressed again before a row's action image is pressed, and that press then asks
        // for confirmation.
        more.findViewById(R.id.right).performClick();
        row(numbers(more), 0).findViewById(R.id.action_img).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> numbers(more).getAdapter().getCount() == 1);
        // Removing the only bound number leaves no bound_accounts record for the doctor.
        assertTrue(server.store.where("bound_accounts", "doctor_pk", doctor.getLong("pk")).isEmpty());
    }

    @Test
    public void bindingRefusesANumberInUseAndAWrongCode() throws Exception {
        // A second doctor registered with 13800000007 makes that number already in use.
        AccountApi.newDoctor(server.store, "13800000007");
        MoreActivity more = more();
        more.findViewById(R.id.current_phone_num_ll).performClick();
        askCode(more, "13800000007");
        // A number in use shows tips_ll and leaves the code button enabled, so another number can
        // be tried at once.
        waitUntil(() -> more.findViewById(R.id.tips_ll).getVisibility() == View.VISIBLE);
        assertTrue(more.findViewById(R.id.get_identifying_code_btn).isEnabled());

        ((EditText) more.findViewById(R.id.phone_num_edit)).setText("13800000008");
        more.findViewById(R.id.get_identifying_code_btn).performClick();
        // A number not in use hides the tips again.
        waitUntil(() -> more.findViewById(R.id.tips_ll).getVisibility() == View.GONE);
        ((EditText) more.findViewById(R.id.password_edit)).setText("xxxx");
        // A code the server never issued is refused with an alert, and nothing is bound.
        more.findViewById(R.id.right).performClick();
        waitUntil(() -> alert().findViewById(android.R.id.message) != null);
        assertEquals("The verification code is wrong",
                ((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.store.all("bound_accounts").isEmpty());
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateCheckOffersANewerRelease() throws Exception {
        MoreActivity more = more();
        more.findViewById(R.id.about_us_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is built from MyApplication's version field, so the check holds whatever the
        // build's version is.
        assertEquals("V " + MyApplication.getInstance().version, text(more, R.id.version));
        // left leaves the about page and returns to More's list, where the update row is.
        more.findViewById(R.id.left).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        more.findViewById(R.id.check_version_layout).performClick();
        // With no release in the store, the check answers with a fixed message in an alert.
        waitUntil(() -> alert().findViewById(android.R.id.message) != null);
        assertEquals("当前已是最新版本", ((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        // A release with version 99.0 counts as newer than the app, so the check now offers it and
        // shows whats_new as the alert's message.
        server.store.insert("releases", new JSONObject().put("latest_version", "99.0")
                .put("download_url", "http://127.0.0.1/downloads/doctor-99.0.apk").put("whats_new", "Faster charts"));
        more.findViewById(R.id.check_version_layout).performClick();
        waitUntil(() -> alert().findViewById(android.R.id.message) != null
                && "Faster charts".equals(((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString()));
        // Accepting starts UpgradeActivity with the release's version and download address as
        // extras.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("99.0", upgrade.getStringExtra("latestVersion"));
        assertEquals("http://127.0.0.1/downloads/doctor-99.0.apk", upgrade.getStringExtra("url"));
    }

    @Test
    public void logOutEndsTheSessionAndOpensTheLogin() throws Exception {
        MoreActivity more = more();
        more.findViewById(R.id.btnLogoff).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The doctor key reads 0, the login screen is started and More is finishing as soon as the
        // dialog is accepted.
        assertEquals(0L, DoctorProfile.getPK());
        assertEquals(MyLoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(more.isFinishing());
        // Only the logout request has to be waited for; the local effects above already hold.
        waitUntil(() -> server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/logout/"));
    }

    /** A page of More that only a debug build's row or no row at all opens, in More's frame. */
    static void open(MoreActivity more, Fragment page) {
        // The page replaces whatever fills R.id.main and goes on the back stack, so back returns
        // to More's list.
        more.getFragmentManager().beginTransaction().replace(R.id.main, page).addToBackStack(null).commit();
        // commit only schedules the transaction; idling the main looper runs it, so the page's
        // views exist when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostSwitchPointsTheAppAtTheGivenServer() throws Exception {
        MoreActivity more = more();
        // The host-switch row is hidden here, so the page is opened directly.
        assertEquals(View.GONE, more.findViewById(R.id.switch_host_layout).getVisibility());
        open(more, new SwitchHostFragment());
        // Switching is disabled while the host and port fields are empty.
        assertFalse(more.findViewById(R.id.switch_btn).isEnabled());
        ((EditText) more.findViewById(R.id.host_edit)).setText("localhost");
        ((EditText) more.findViewById(R.id.port_edit)).setText(String.valueOf(server.port()));
        more.findViewById(R.id.switch_btn).performClick();
        // The click sets the new host and port on MyApplication synchronously.
        assertEquals("localhost", MyApplication.getInstance().getUrlhost());
        assertEquals(server.port(), MyApplication.getInstance().getUrlPort());
        shadowOf(Looper.getMainLooper()).idle();
        // Counting requests before the update check, then seeing the count grow, shows the next
        // call reaches the stub server at its own port.
        int sent = server.requests.size();
        more.findViewById(R.id.check_version_layout).performClick();
        waitUntil(() -> server.requests.size() > sent);
    }

    @Test
    public void feedbackIsSentFromBothEditors() throws Exception {
        MoreActivity more = more();
        open(more, new FeedbackMatchFragment());
        // Sending is disabled until some text is typed.
        assertFalse(more.findViewById(R.id.button).isEnabled());
        ((EditText) more.findViewById(R.id.text)).setText("Please add dark mode");
        more.findViewById(R.id.button).performClick();
        waitUntil(() -> server.store.first("feedbacks", "feedback", "Please add dark mode") != null);
        JSONObject sent = server.store.first("feedbacks", "feedback", "Please add dark mode");
        // Feedback goes out under the doctor's identity: user type DOC and the doctor's key as
        // user_id.
        assertEquals("DOC", sent.getString("user_type"));
        assertEquals(doctor.getLong("pk"), sent.getLong("user_id"));
        // Success is reported by a toast carrying the send_success string.
        waitUntil(() -> more.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));

        // FeedbackFragment uses the same text and button ids, so the same steps send from the
        // second editor.
        open(more, new FeedbackFragment());
        ((EditText) more.findViewById(R.id.text)).setText("Charts are slow");
        more.findViewById(R.id.button).performClick();
        waitUntil(() -> server.store.first("feedbacks", "feedback", "Charts are slow") != null);
    }
}
