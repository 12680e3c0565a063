/*
 * Tests the pop-ups that appear over the main screen: a server announcement, a verification push,
 * a patient's first gift and the add-patient guide. Each test seeds the server's store or pushes a
 * message, launches main as a logged-in doctor, waits for the pop-up under the tag "ALERT" and
 * then checks its texts and what its buttons start. Started activities are read from Robolectric's
 * record and never brought up.
 */
package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.dialog.AnnouncementsDialogFragment;
import com.alvitra.dialog.AuthSuccessDialogFragment;
import com.alvitra.dialog.GiftDialogFragment;
import com.alvitra.manager.GlobalEventManager;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ChatApi;
import stubserver.Store;

/** The pop-ups the main screen queues through GlobalEvent and the activity in front shows. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDialogsTest extends AppTestSupport {

    /** The pop-up the activity shows (MyHandlerManager adds them under the tag "ALERT"). */
    static <T extends DialogFragment> T popUp(MainActivity main, Class<T> type) throws Exception {
        // The wait is for a pop-up of the right type, not just any fragment under the tag, because
        // another pop-up may hold the tag first. Lookup uses the framework fragment manager, not
        // the support one.
        waitUntil(() -> type.isInstance(main.getFragmentManager().findFragmentByTag("ALERT")));
        return type.cast(main.getFragmentManager().findFragmentByTag("ALERT"));
    }

    @Test
    public void announcementPopsUpOverMainAndShowMoreOpensItsPage() throws Exception {
        loggedInDoctor("VRF");
        // The announcement is stored before launch, so the main screen can fetch it during
        // start-up.
        server.store.insert("announcements", new JSONObject().put("title", "Video calls").put("ts", Store.now())
                .put("detail", "Patients can now call you by video").put("click_enable", true)
                .put("link_url", "http://127.0.0.1/pages/video"));
        MainActivity main = launchMain();
        Dialog dialog = popUp(main, AnnouncementsDialogFragment.class).getDialog();
        assertEquals("Video calls", ((TextView) dialog.findViewById(R.id.title_show)).getText().toString());
        assertEquals("Patients can now call you by video", ((TextView) dialog.findViewById(R.id.message_show)).getText().toString());
        dialog.findViewById(R.id.ll_show_more).performClick();
        // The intent is read from the activity's record without starting the page.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseWebViewForPayActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/video", page.getStringExtra("arg_url"));
        // Following the link also closes the pop-up.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void verificationPushShowsApprovalWhichLeadsToTheUploadScreen() throws Exception {
        loggedInDoctor("VRF");
        MainActivity main = launchMain();
        String push = new JSONObject().put("type", "vf").put("title", "Verified").put("description", "You are verified")
                .put("membership_level", "GEN").put("is_first_time_verified", true).toString();
        // The payload goes in as UTF-8 bytes, the form a received push takes. Its type "vf" marks
        // a verification, and is_first_time_verified marks the first one.
        assertTrue(PushManager.getInstance().deliver(main, push.getBytes(StandardCharsets.UTF_8)));
        Dialog dialog = popUp(main, AuthSuccessDialogFragment.class).getDialog();
        // The title expected is the one for a first-time, general-level verification.
        assertEquals(main.getString(R.string.tips_normal_verify_success_1),
                ((TextView) dialog.findViewById(R.id.register_title)).getText().toString());
        dialog.findViewById(R.id.try_btn).performClick();
        Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(UploadVerifyDataActivity.class.getName(), upload.getComponent().getClassName());
        // Expected to be true for this push, which marks a first-time verification.
        assertTrue(upload.getBooleanExtra("is_first", false));
    }

    @Test
    public void firstGiftFromAPatientShowsTheGiftPopUp() throws Exception {
        long doctorPk = loggedInDoctor("VRF").getLong("pk");
        // The patient and the follower row must exist before the message, so the gift comes from a
        // patient who follows this doctor.
        server.store.insert("patients", new JSONObject().put("pk", 7).put("name", "Ann").put("sex", "F").put("age", "30"));
        server.store.insert("followers", new JSONObject().put("doctor_pk", doctorPk).put("patient_pk", 7)
                .put("patient_alias", "Ann").put("is_follower", true).put("ts", Store.now()));
        JSONObject gift = new JSONObject().put("gift_amount", 100).put("gift_transaction_status", "PEG");
        // The gift message goes from "pat_7" to "doc_<pk>" with type GFT. Its data field holds the
        // gift as a JSON string, with status PEG.
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_7").put("to_user", "doc_" + doctorPk)
                .put("actual_sender", "pat_7").put("type", "GFT").put("text", "").put("data", gift.toString())
                .put("doctor_pk", doctorPk));
        MainActivity main = launchMain();
        // The gift pop-up's dialog is an AlertDialog, so its title and message can be read through
        // its shadow.
        AlertDialog dialog = (AlertDialog) popUp(main, GiftDialogFragment.class).getDialog();
        assertEquals("24小时内回复获取青苹果", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("送您青苹果"));
    }

    @Test
    public void addPatientGuidePointsAtTheAddButtonUntilTapped() throws Exception {
        loggedInDoctor("PND");
        MainActivity main = launchMain();
        View decor = main.getWindow().getDecorView();
        ArrayList<View> tips = new ArrayList<>();
        // findViewsWithText matches text containing the searched string, ignoring case, and keeps
        // adding to the list each round until the guide's text has appeared.
        waitUntil(() -> {
            decor.findViewsWithText(tips, main.getString(R.string.guide_add_patient), View.FIND_VIEWS_WITH_TEXT);
            return !tips.isEmpty();
        });
        // The guide overlay is the parent of the view showing the tip.
        View guide = (View) tips.get(0).getParent();
        guide.performClick();
        // Tapping the guide removes it from the view hierarchy altogether, not just from sight.
        assertNull(guide.getParent());
        // Once the guide is gone, the badge dot on the main screen shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_badge_dot).getVisibility());
    }
}
