/*
 * Drives a patient's settings screen, reached from the patient's detail screen, and checks what
 * each switch writes to the follower record in server.store and to the local FollowerRepository.
 * Each test logs a doctor in and seeds patients through PatientTestSupport. It then clicks views
 * and uses waitUntil so that asynchronous requests can land before it reads the follower JSON. The
 * special-price tests also open MessagePriceSpecialActivity and check that the amount typed there
 * comes back to the settings screen. The block-list test reaches its list from the settings tab's
 * more screen.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MessagePriceSpecialActivity;
import com.alvitra.activity.MoreActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.PatientSettingsActivity;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: a patient's own settings: virtual, block, special message price; the block list. */
@RunWith(RobolectricTestRunner.class)
public class PatientSettingsTest extends PatientTestSupport {

    /**
     * Opens the named patient's detail and then its right header button; nextActivity returns the
     * settings activity that click started, so the patient must already be seeded.
     */
    private PatientSettingsActivity openSettings(String name) throws Exception {
        PatientDetailActivity detail = openDetail(name);
        detail.findViewById(R.id.right).performClick();
        return nextActivity();
    }

    @Test
    public void virtualBlockAndOwnPriceAreKeptByTheServer() throws Exception {
        loggedInDoctorOnly();
        JSONObject f = patient("Li Lei", "13900000001");
        PatientSettingsActivity settings = openSettings("Li Lei");
        // top_ll is visible before the virtual switch is turned on; that it hides afterwards is
        // checked below.
        assertTrue(settings.findViewById(R.id.top_ll).isShown());

        settings.findViewById(R.id.virtual_sbv).performClick();
        // f is the follower object the store keeps, so the flag flips in it only once the request
        // has been served; waitUntil polls until then.
        waitUntil(() -> f.getBoolean("is_virtual"));
        waitUntil(() -> !settings.findViewById(R.id.top_ll).isShown());
        // The local repository is updated too, looked up by the follower's patient_pk through
        // pk().
        assertTrue(FollowerRepository.getFollowerForId(pk(f)).getIsVirtual());

        settings.findViewById(R.id.block_sbv).performClick();
        // Blocking asks for confirmation in a dialog fragment tagged ALERT, and the flag reaches
        // the server only after its positive button is pressed.
        waitUntil(() -> settings.getFragmentManager().findFragmentByTag("ALERT") != null);
        DialogFragment alert = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ALERT");
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> f.getBoolean("doctor_block"));
        // Once the patient is blocked, the virtual row is hidden.
        waitUntil(() -> !settings.findViewById(R.id.virtual_ll).isShown());

        settings.findViewById(R.id.special_charges_sbv).performClick();
        // Turning the special charge switch on shows the price row that leads to the price screen.
        assertTrue(settings.findViewById(R.id.charge_price_ll).isShown());
        settings.findViewById(R.id.charge_price_ll).performClick();
        MessagePriceSpecialActivity price = nextActivity();
        // The field is clicked before text is set; the touch path to focus is covered by a later
        // test.
        price.findViewById(R.id.apple_count_edit).performClick();
        ((EditText) price.findViewById(R.id.apple_count_edit)).setText("5");
        price.findViewById(R.id.left).performClick();
        // Leaving the price screen with an amount filled in finishes it at once.
        assertTrue(price.isFinishing());
        // With 5 typed, the settings label reads 5个/条.
        waitUntil(() -> "5个/条".equals(((TextView) settings.findViewById(R.id.charge_price_show)).getText().toString()));

        // Settings reach the server only on leaving this screen: the charge flag and the amount
        // land in the follower record after this tap, and the activity then finishes.
        tap(settings.findViewById(R.id.left));
        waitUntil(() -> f.getBoolean("enable_specialty_charge"));
        // The typed text "5" is stored as the integer 5.
        assertEquals(5, f.getInt("message_charge_amount"));
        waitUntil(settings::isFinishing);
    }

    @Test
    public void ownPriceLeftEmptyCannotBeLeft() throws Exception {
        loggedInDoctorOnly();
        JSONObject f = patient("Li Lei", "13900000001");
        PatientSettingsActivity settings = openSettings("Li Lei");
        settings.findViewById(R.id.special_charges_sbv).performClick();
        settings.findViewById(R.id.charge_price_ll).performClick();
        MessagePriceSpecialActivity price = nextActivity();
        price.findViewById(R.id.apple_count_edit).performClick();
        price.findViewById(R.id.left).performClick();
        // Going back with the field empty shows a dialog instead of finishing, and the charge flag
        // stays false because nothing was sent.
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(price.isFinishing());
        assertFalse(f.getBoolean("enable_specialty_charge"));
    }

    @Test
    public void ownPriceTypedAfterAFingerTouchIsKept() throws Exception {
        loggedInDoctorOnly();
        patient("Li Lei", "13900000001");
        PatientSettingsActivity settings = openSettings("Li Lei");
        settings.findViewById(R.id.special_charges_sbv).performClick();
        settings.findViewById(R.id.charge_price_ll).performClick();
        MessagePriceSpecialActivity price = nextActivity();
        EditText amount = (EditText) onPhone(price.findViewById(R.id.apple_count_edit));
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; the test waits for the focus
        // this gives, so the 7 typed next has to survive focus taken by touch.
        amount.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        amount.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        waitUntil(amount::isFocused);
        amount.setText("7");
        price.findViewById(R.id.left).performClick();
        // 7 typed becomes the label 7个/条.
        waitUntil(() -> "7个/条".equals(((TextView) settings.findViewById(R.id.charge_price_show)).getText().toString()));
    }

    @Test
    public void blockListShowsBlockedPatientsAndUnblocks() throws Exception {
        loggedInDoctorOnly();
        // put returns the same JSONObject, so li is the stored follower, now marked blocked; Zhang
        // San stays unblocked.
        JSONObject li = patient("Li Lei", "13900000001").put("doctor_block", true);
        patient("Han Meimei", "13900000002").put("doctor_block", true);
        patient("Zhang San", "13900000003");
        mainOnTab(TabHostManager.TabHostType.SETTINGS);
        // The repository must hold both blocked followers before the block list is opened from the
        // more screen.
        waitUntil(() -> FollowerRepository.getBlockFollowerList().size() == 2);
        main.findViewById(R.id.more_layout).performClick();
        MoreActivity more = nextActivity();
        more.findViewById(R.id.blocked_patients_ll).performClick();
        // The block list appears in MoreActivity itself under android.R.id.list, so the test waits
        // for that view to exist.
        waitUntil(() -> more.findViewById(android.R.id.list) != null);
        ListView list = more.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(list, "Li Lei") >= 0 && rowOf(list, "Han Meimei") >= 0);
        // Only blocked patients are listed.
        assertEquals(-1, rowOf(list, "Zhang San"));

        // The context-menu item 移出 removes the row at once; the wait after it checks both the
        // server record and the repository.
        contextMenu(list, "Li Lei", "移出");
        assertEquals(-1, rowOf(list, "Li Lei"));
        waitUntil(() -> !li.getBoolean("doctor_block") && !FollowerRepository.getFollowerForId(pk(li)).getIsBlock());
    }
}
