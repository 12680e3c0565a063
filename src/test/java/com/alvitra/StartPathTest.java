/*
 * Tests the paths from launch. With no stored doctor, the splash screen leads to login. Logging in
 * with the code the server sent leads to the main screen's tabs or to registration, depending on
 * the account status the server holds. A wrong code stays on login, and a stored login goes to
 * main after an account-status check. Each test seeds the server's store, then drives the real
 * activities through the AppTestSupport helpers.
 */
package com.alvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.MyRegisterActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest extends AppTestSupport {
    /**
     * A fixed number, so each test can look up the code and the account the server stored under
     * it.
     */
    static final String PHONE = "13800000001";

    /**
     * With no phone number or pk stored, the splash screen's next screen is login. The generic
     * cast in nextActivity makes any other screen fail here.
     */
    private MyLoginActivity launchToLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextActivity();
    }

    /** Types the phone number, asks for the code and types the code the stand-in sent. */
    private void logIn(Activity login, boolean rightCode) throws Exception {
        EditText phone = login.findViewById(R.id.phone_num);
        phone.setText(PHONE);
        final Button send = login.findViewById(R.id.btnSend);
        assertTrue(send.isEnabled());
        send.performClick();
        // The server stores the code when it handles the send request, so waiting for that row
        // also waits for the request.
        waitUntil(() -> server.store.first("sms_codes", "phone_num", PHONE) != null);
        String sent = server.store.first("sms_codes", "phone_num", PHONE).getString("code");
        // The wrong code is the sent one plus one, wrapped to four digits: "0420" gives "0421",
        // and "9999" gives "0000". It therefore never equals a four-digit sent code.
        String wrong = String.format("%04d", (Integer.parseInt(sent) + 1) % 10000);
        ((EditText) login.findViewById(R.id.pwd)).setText(rightCode ? sent : wrong);
        Button btnLogin = login.findViewById(R.id.btnLogin);
        // The login button must be enabled once both fields are filled in; otherwise the click
        // below would prove nothing.
        assertTrue(btnLogin.isEnabled());
        btnLogin.performClick();
    }

    private JSONObject doctorWithStatus(String status) throws Exception {
        return AccountApi.newDoctor(server.store, PHONE).put("account_status", status).put("doctor_name", "Dr Wang");
    }

    @Test
    public void launchWithoutDoctorReachesLogin() throws Exception {
        MyLoginActivity login = launchToLogin();
        assertNotNull(login.findViewById(R.id.phone_num));
        assertTrue(server.requests.contains("GET apps/green_doctor/android/checkupdate/"));
    }

    @Test
    public void loginWithTheSentCodeReachesTheFiveTabs() throws Exception {
        // With a PND doctor on the server, logging in leads to the main screen rather than
        // registration.
        doctorWithStatus("PND");
        MyLoginActivity login = launchToLogin();
        logIn(login, true);
        MainActivity main = nextActivity();
        assertEquals(PHONE, Preference.getString("phone_num", ""));
        // Opening each tab waits for its fragment's view, so any tab that cannot build makes the
        // test time out.
        for (TabHostManager.TabHostType type : TabHostManager.TabHostType.values()) {
            openTab(main, type);
        }
        // The only doctor stored in this test is expected to have pk 1.
        assertTrue(server.requests.contains("POST doctors/1/accountstatus/"));
    }

    @Test
    public void wrongCodeStaysOnLoginWithTheServersMessage() throws Exception {
        doctorWithStatus("PND");
        MyLoginActivity login = launchToLogin();
        logIn(login, false);
        // The toast text is the message the server returned for a wrong code.
        waitUntil(() -> "The verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A pk of 0 means no login was saved on the device.
        assertEquals(0L, DoctorProfile.getPK());
    }

    @Test
    public void emptyPhoneNumberCannotAskForACode() throws Exception {
        MyLoginActivity login = launchToLogin();
        ((EditText) login.findViewById(R.id.phone_num)).setText("");
        Button send = login.findViewById(R.id.btnSend);
        assertFalse(send.isEnabled());
        // performClick calls the listener even on a disabled view, so this also checks that the
        // app's own handler sends nothing for an empty number.
        send.performClick();
        assertFalse(server.requests.contains("POST doctors/add/"));
    }

    @Test
    public void launchWithStoredDoctorChecksAccountStatusThenMain() throws Exception {
        JSONObject doctor = loggedInDoctor("PND");
        assertTrue(launchMain() instanceof MainActivity);
        assertTrue(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/accountstatus/"));
    }

    @Test
    public void newAccountGoesToRegister() throws Exception {
        // No doctor is seeded, so the account comes into being through this login. The last
        // assertion reads its NEW status from the server's store.
        MyLoginActivity login = launchToLogin();
        logIn(login, true);
        Activity next = nextActivity();
        assertTrue(next instanceof MyRegisterActivity);
        assertEquals("NEW", server.store.first("doctors", "phone_num", PHONE).getString("account_status"));
    }
}
