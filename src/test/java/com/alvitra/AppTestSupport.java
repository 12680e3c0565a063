package com.alvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import com.alvitra.activity.MainActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.Preference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.AccountApi;
import stubserver.StubServer;

/** Starts the server stand-in on the port the app's settings name, and lets the app's looper run. */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The app's crash handler ends the process; here a crash on another thread is printed instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        int port = Integer.getInteger("stub.port", StubServer.PORT);
        server = StubServer.start(port);
        if (port != StubServer.PORT) {
            // Another port (several test runs at once): pointed at as the switch-host screen does.
            MyApplication app = MyApplication.getInstance();
            app.setUrlPort(port);
            app.urlhostShop = "http://127.0.0.1:" + port + "/shop/";
            java.lang.reflect.Field ask = MyApplication.class.getDeclaredField("urlhostAsk");
            ask.setAccessible(true);
            ask.set(app, "http://127.0.0.1:" + port + "/ask/");
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // A new test is a new process for the app: its cached profile goes with the old one.
        DoctorProfile.reset();
    }

    /**
     * A doctor the stand-in knows, with this account status, logged in on this device as a login
     * leaves it (pk, phone number, the message-settings walkthrough done).
     */
    protected JSONObject loggedInDoctor(String status) throws Exception {
        String phone = "1390000" + (1000 + server.store.all("doctors").size());
        JSONObject doctor = AccountApi.newDoctor(server.store, phone)
                .put("account_status", status).put("doctor_name", "Dr Test");
        Preference.putString("phone_num", phone);
        Preference.setFlag("message_settings");
        DoctorProfile.putPK(doctor.getLong("pk"));
        return doctor;
    }

    /** The main screen as the launcher reaches it for the logged-in doctor. */
    protected MainActivity launchMain() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextActivity();
    }

    /** Runs the main looper (and its delayed work) until the condition holds; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextActivity() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        // Implicit intents (the system's permission dialog) are passed over.
        waitUntil(() -> {
            Intent next = app.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
