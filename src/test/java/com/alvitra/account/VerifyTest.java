/*
 * Robolectric tests for the identity-verification screen of a logged-in doctor whose status is
 * "PND". openVerification reaches the screen from the main activity's verify-status row. Each test
 * seeds the stub server's store, acts on the screen's views, tabs and dialogs, and then checks the
 * stored records and the views. The photo test follows a picture from the camera request through
 * the commit button to a stored record and back to MainActivity.
 */
package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.UploadVerifyDataActivity;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Identity verification, opened from the Me tab where an unverified account lands. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest extends AppTestSupport {

    /**
     * The wait comes before the click, because findViewById returns null until the row is in the
     * view tree. The screen returned is whatever nextActivity yields after the click.
     */
    UploadVerifyDataActivity openVerification() throws Exception {
        MainActivity main = launchMain();
        waitUntil(() -> main.findViewById(R.id.verify_status_layout) != null);
        main.findViewById(R.id.verify_status_layout).performClick();
        return nextActivity();
    }

    @Test
    public void certificatePhotoIsTakenAndUploadedForReview() throws Exception {
        // The test keeps this doctor object and later reads senior_auth_pic_status from it, so it
        // relies on the stub server changing the same object when the upload arrives.
        JSONObject doctor = loggedInDoctor("PND");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        UploadVerifyDataActivity upload = openVerification();
        // The sample image opens a menu dialog. Its first list item leads to the camera request
        // read just below, and menu is kept so the later wait can tell it apart from newer
        // dialogs.
        upload.findViewById(R.id.advaced_sample_img).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        RegisterTest.clickItem(items, 0);

        // The camera request names its output file in the "path" extra. Writing an 80x60 JPEG at
        // quality 90 there plays the camera's part.
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("path"))) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries an empty intent, so the screen can only find the photo at the path it
        // put in its own request.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent());
        upload.findViewById(R.id.advanced_commit_btn).performClick();
        // The upload's answer: its success dialog, not the loading one shown while it is on the way.
        waitUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // size > 0 shows that the JPEG's bytes reached the server, and "SNR" shows that the upload
        // counts as senior verification.
        JSONObject pic = server.store.first("auth_pics", "doctor_pk", doctor.getLong("pk"));
        assertEquals("SNR", pic.getString("membership_level"));
        assertTrue(pic.getInt("size") > 0);
        assertEquals("UPL", doctor.getString("senior_auth_pic_status"));

        // getIntExtra falls back to 0, so the check on 3 also fails when the extra is missing.
        LaunchTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent main = shadowOf(upload).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("TAG_CURRENT_TAB_ID", 0));
    }

    @Test
    public void generalVerificationLimitsAreListed() throws Exception {
        loggedInDoctor("PND");
        // Rows are inserted in this order. The dialog numbers them from 1 in that order and joins
        // them with "\n", with no newline at the end.
        server.store.insert("auth_limitations", new JSONObject().put("text", "No patient transfers"));
        server.store.insert("auth_limitations", new JSONObject().put("text", "No price above 50"));
        UploadVerifyDataActivity upload = openVerification();
        TabHost tabs = upload.findViewById(android.R.id.tabhost);
        // Tab 1 is the general verification tab. Clicking its tab view, not calling setCurrentTab,
        // goes through the screen's own tab handling.
        View normalTab = tabs.getTabWidget().getChildTabViewAt(1);
        normalTab.performClick();
        assertEquals(View.VISIBLE, upload.findViewById(R.id.normal_layout).getVisibility());
        normalTab.findViewById(R.id.info_limitations).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView lines = ShadowDialog.getLatestDialog().findViewById(R.id.info_limitations);
        assertEquals("1.No patient transfers\n2.No price above 50", lines.getText().toString());
    }

    @Test
    public void pictureUnderReviewKeepsItsTab() throws Exception {
        // Setting "UPL" before the screen opens makes the server report the senior picture as
        // under review.
        loggedInDoctor("PND").put("senior_auth_pic_status", "UPL");
        UploadVerifyDataActivity upload = openVerification();
        TabHost tabs = upload.findViewById(android.R.id.tabhost);
        TextView status = tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.verify_status);
        assertEquals(upload.getString(R.string.approving), status.getText().toString());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.advanced_show_identification_pic).getVisibility());

        // While the picture is under review, tab 1 is refused: a toast appears, tab 0 stays
        // current and normal_layout stays GONE.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(upload.getString(R.string.tips_advanced_verifying), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(View.GONE, upload.findViewById(R.id.normal_layout).getVisibility());
    }
}
