/*
 * Robolectric tests that drive SplashScreenActivity against the stub server held by the
 * AppTestSupport base: each test seeds the server's store, preferences or connectivity first, then
 * builds the splash and asserts on the dialog, toast or activity the launch produces. publish
 * seeds a release row, and launchToNewVersionDialog starts the splash and polls for its alert.
 * click and started are static so other tests can share them (RegisterTest imports started). The
 * arranging has to happen before setup, because the version and account checks begin as the
 * activity is created.
 */
package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.activity.UpgradeActivity;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.Preference;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The launcher: version check and upgrade, then the account-status check that routes the start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

    /**
     * Inserts a "releases" row whose download_url points at the stub server's own port, so the
     * upgrade downloads from it. The first test later reads its downloads count back from the
     * returned object.
     */
    private JSONObject publish(String version, boolean force) throws Exception {
        // The version goes into the file name, e.g. "99.1" gives /downloads/doctor-99.1.apk.
        String url = "http://127.0.0.1:" + server.port() + "/downloads/doctor-" + version + ".apk";
        return server.store.insert("releases", new JSONObject().put("latest_version", version)
                .put("download_url", url).put("whats_new", "Faster chats").put("force_upgrade", force));
    }

    /** Launches the splash and waits for the new-version dialog it shows. */
    private AlertDialog launchToNewVersionDialog(SplashScreenActivity[] splash) throws Exception {
        // The array slot hands the built activity back to callers that need it, such as
        // forcedUpgradeOffersOnlyExit, because the return value is already taken by the dialog.
        splash[0] = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The dialog only appears once the version check has answered, so the test polls for it
        // rather than reading it right after setup.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button and lets the click (posted by the dialog) run. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the main looper, the click's effects (dismissal, a started activity,
        // finish) would not yet be visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next activity this one started, passing over the system's permission dialog. */
    static String started(Activity activity) {
        // Drains the started-intent queue, skipping implicit intents that have no component. It
        // returns null if nothing with a component was started, which tests use to assert that no
        // screen opened.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void newReleaseIsOfferedAndUpgradeDownloadsItThenRestarts() throws Exception {
        // force false gives the optional offer, whose negative button cancels; the version must
        // compare newer than the app's for the dialog to appear.
        JSONObject release = publish("99.1", false);
        // Mounts external storage and registers block counts for it, so the upgrade has space to
        // save the apk to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        AlertDialog dialog = launchToNewVersionDialog(new SplashScreenActivity[1]);
        // The dialog's message is the release's whats_new text.
        assertEquals("Faster chats", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        UpgradeActivity upgrade = nextActivity();
        assertTrue(((TextView) upgrade.findViewById(R.id.download_title)).getText().toString().contains("99.1"));
        // The upgrade screen finishes itself after the download, so once isFinishing is true all
        // the intents it started can be read.
        waitUntil(upgrade::isFinishing);
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(upgrade).getNextStartedActivity()) != null; ) {
            // Explicit intents are recorded by class name and the rest by MIME type, so the
            // install request shows up as the apk type next to the restart of the splash.
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getType());
        }
        assertTrue(started.contains(SplashScreenActivity.class.getName()));
        assertTrue(started.contains("application/vnd.android.package-archive"));
        // Exactly one fetch of the apk was counted on the release row.
        assertEquals(1, release.getInt("downloads"));
    }

    @Test
    public void cancelledUpgradeGoesOnToLoginAndIsNotOfferedAgainWithinTwoDays() throws Exception {
        publish("99.1", false);
        AlertDialog dialog = launchToNewVersionDialog(new SplashScreenActivity[1]);
        // On a non-forced release the negative button declines the upgrade and the launch carries
        // on.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(nextActivity() instanceof MyLoginActivity);
        // A second launch with the same release still published goes straight to login.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(nextActivity() instanceof MyLoginActivity);
        // No new dialog was created, so the latest dialog is still the first one: the decline was
        // remembered.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpgradeOffersOnlyExit() throws Exception {
        publish("99.2", true);
        SplashScreenActivity[] splash = new SplashScreenActivity[1];
        AlertDialog dialog = launchToNewVersionDialog(splash);
        Button exit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // For a forced release the negative button is relabelled with exit_app.
        assertEquals(splash[0].getString(R.string.exit_app), exit.getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash[0].isFinishing());
        // Exiting finishes the splash without starting any activity, not even login.
        assertNull(started(splash[0]));
    }

    @Test
    public void unboundPhoneNumberShowsTheServersMessageThenLogsOff() throws Exception {
        loggedInDoctor("VRF");
        // The status check answers with the server's message for this number, which the dialog
        // shows word for word.
        Preference.putString("phone_num", "13911112222");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This phone number is no longer bound to the account", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MyLoginActivity.class.getName(), started(splash));
        // Logging off resets the stored doctor key to 0.
        assertEquals(0L, DoctorProfile.getPK());
    }

    @Test
    public void failedStatusChecksCloseTheAppUntilTheFourthForgetsTheDoctor() throws Exception {
        // A doctor key is set but no doctor is seeded for it here, so every account-status check
        // fails.
        DoctorProfile.putPK(999);
        // The first three failed launches each toast toast_account_failed and finish without
        // routing anywhere; the failure count must therefore survive across launches.
        for (int launch = 1; launch <= 3; launch++) {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            waitUntil(splash::isFinishing);
            assertEquals(splash.getString(R.string.toast_account_failed), ShadowToast.getTextOfLatestToast());
            assertNull(started(splash));
        }
        // On the fourth failure the doctor is forgotten instead: the key drops to 0 and the launch
        // goes on to login.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(nextActivity() instanceof MyLoginActivity);
        assertEquals(0L, DoctorProfile.getPK());
    }

    @Test
    public void offlineLaunchOffersRetryWhichGoesOnOnceOnline() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Keeps the current network info so it can be restored before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clears the active, wifi and mobile network info so the app sees no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int port;
        // Binding to port 0 takes a free ephemeral port; closing the socket leaves a port that
        // nothing listens on, so requests fail even past the connectivity check.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        MyApplication.getInstance().setUrlPort(port);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.network_error_message), shadowOf(dialog).getMessage().toString());

        // The network and the real server port are restored before tapping retry, which reruns the
        // launch checks; with no doctor logged in, they route to login.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        MyApplication.getInstance().setUrlPort(server.port());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(nextActivity() instanceof MyLoginActivity);
    }
}
