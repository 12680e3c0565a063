/*
 * Robolectric tests that drive the patient detail screen against the stub server, which each test
 * seeds through `server.store` before opening the screen. After each click the test waits for the
 * views or the stored records to change. The two slow-load tests open a loopback socket that is
 * never accepted from. Its backlog completes the TCP connect, but no reply ever comes. The tests
 * check that the save or download click returns within five seconds, then close the socket so the
 * request fails and a failure toast appears.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.PictureAlbumActivity;
import com.alvitra.activity.PictureAlbumZoomActivity;
import com.alvitra.activity.SinglePicGalleryActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ChatApi;

/** Job 22: a patient's detail: profile, alias, the doctor's remark, album, remind to follow. */
@RunWith(RobolectricTestRunner.class)
public class PatientDetailTest extends PatientTestSupport {

    /**
     * Reads the current text of the view with this id, which must be a `TextView`; the lambdas
     * passed to `waitUntil` use it to poll the screen.
     */
    private static String shown(PatientDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Seeds one album entry: a PIC chat message from the patient to the logged-in doctor. Its
     * `data` is a JSON string with the same URL as both full picture and thumbnail.
     */
    private void picture(JSONObject f, String url) throws Exception {
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_" + pk(f))
                .put("to_user", "doc_" + doctor.getLong("pk")).put("type", "PIC").put("doctor_pk", doctor.getLong("pk"))
                .put("data", new JSONObject().put("pic", url).put("pic_thumbnail", url).toString()));
    }

    @Test
    public void detailShowsTheProfileAndKeepsAliasAndRemark() throws Exception {
        loggedInDoctorOnly();
        // The remark goes on the test's own patient object, while sex, age and region go on the
        // stored patient record.
        JSONObject f = patient("Li Lei", "13900000001").put("doctor_remark", "Type 2 diabetes");
        server.store.get("patients", pk(f)).put("sex", "男").put("age", "45").put("region", "北京");
        // The tag belongs to this doctor and is linked to the patient through `tag_pks`, so its
        // name should appear in the flow layout.
        JSONObject tag = server.store.insert("tags", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("name", "复诊"));
        f.put("tag_pks", new JSONArray().put(tag.getLong("pk")));
        picture(f, "http://127.0.0.1/p1.jpg");
        picture(f, "http://127.0.0.1/p2.jpg");
        PatientDetailActivity detail = openDetail("Li Lei");
        waitUntil(() -> "Type 2 diabetes".equals(shown(detail, R.id.remark_edit)));
        // Sex, age and region are shown joined by single spaces.
        assertEquals("男 45 北京", shown(detail, R.id.sex_and_age_and_region_show));
        // The two pictures seeded above give a count of two.
        assertEquals("2张", shown(detail, R.id.image_count_show));
        assertTrue(PatientTestSupport.shows(detail.findViewById(R.id.flow_layout), "复诊"));
        assertTrue(detail.findViewById(R.id.send_message_btn).isShown());

        detail.findViewById(R.id.remark_name_add).performClick();
        waitUntil(() -> detail.findViewById(R.id.editor) != null);
        ((EditText) detail.findViewById(R.id.editor)).setText(" Old Li ");
        detail.findViewById(R.id.left).performClick();
        // The test reads `f` after the save, so the alias saved through the screen has to show up
        // in that same object.
        waitUntil(() -> "Old Li".equals(f.getString("patient_alias")));
        waitUntil(() -> detail.findViewById(R.id.remark_name_show) != null && "Old Li".equals(shown(detail, R.id.remark_name_show)));

        detail.findViewById(R.id.remark_ll).performClick();
        waitUntil(() -> detail.findViewById(R.id.edit) != null);
        ((EditText) detail.findViewById(R.id.edit)).setText("Type 2 diabetes, insulin");
        detail.findViewById(R.id.left).performClick();
        waitUntil(() -> "Type 2 diabetes, insulin".equals(f.getString("doctor_remark")));
        waitUntil(() -> detail.findViewById(R.id.remark_edit) != null
                && "Type 2 diabetes, insulin".equals(shown(detail, R.id.remark_edit)));

        detail.findViewById(R.id.album_layout).performClick();
        PictureAlbumActivity album = nextActivity();
        GridView grid = album.findViewById(R.id.grid_view);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }

    @Test
    public void blankAliasKeepsTheOldOne() throws Exception {
        loggedInDoctorOnly();
        JSONObject f = patient("Li Lei", "13900000001").put("patient_alias", "Old Li");
        // Once an alias is set, the patient is found under the alias rather than the name.
        PatientDetailActivity detail = openDetail("Old Li");
        waitUntil(() -> detail.findViewById(R.id.remark_name_edit).isShown());
        detail.findViewById(R.id.remark_name_edit).performClick();
        waitUntil(() -> detail.findViewById(R.id.editor) != null);
        ((EditText) detail.findViewById(R.id.editor)).setText("   ");
        detail.findViewById(R.id.left).performClick();
        waitUntil(() -> detail.findViewById(R.id.remark_name_show) != null);
        assertEquals("Old Li", f.getString("patient_alias"));
        // A blank alias must not reach the server at all; no alias POST for this doctor and
        // patient appears in the request log.
        assertFalse(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/followers/" + pk(f) + "/patientalias/"));
    }

    @Test
    public void patientNotSignedUpIsRemindedToFollow() throws Exception {
        loggedInDoctorOnly();
        // The name equals the phone number, and the record is marked as not registered.
        JSONObject f = patient("13900000009", "13900000009");
        server.store.get("patients", pk(f)).put("registered", false);
        PatientDetailActivity detail = openDetail("13900000009");
        // The phone number is shown grouped 3-4-4 with dashes.
        waitUntil(() -> "139-0000-0009".equals(shown(detail, R.id.remark_name_show)));
        // An unregistered patient cannot be messaged, so the send button is hidden.
        assertFalse(detail.findViewById(R.id.send_message_btn).isShown());
        detail.findViewById(R.id.remind_2_follow).performClick();
        // The reminder is stored against the patient and keeps the raw, undashed phone number.
        waitUntil(() -> server.store.first("follow_reminders", "patient_pk", pk(f)) != null);
        assertEquals("13900000009", server.store.first("follow_reminders", "patient_pk", pk(f)).getString("phone_num"));
    }

    @Test
    public void savingAnAlbumPictureSlowToLoadLeavesTheScreenFree() throws Exception {
        // The picture's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            loggedInDoctorOnly();
            JSONObject f = patient("Li Lei", "13900000001");
            // The only picture points at the silent socket, so loading it never completes while
            // the socket is open.
            picture(f, "http://127.0.0.1:" + slow.getLocalPort() + "/p1.jpg");
            PatientDetailActivity detail = openDetail("Li Lei");
            waitUntil(() -> "1张".equals(shown(detail, R.id.image_count_show)));
            detail.findViewById(R.id.album_layout).performClick();
            PictureAlbumActivity album = nextActivity();
            GridView grid = album.findViewById(R.id.grid_view);
            waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
            // Tapping the single grid cell opens the zoom screen, and a long press there brings up
            // the dialog with the save row.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            PictureAlbumZoomActivity zoom = nextActivity();
            zoom.findViewById(R.id.imageswitch).performLongClick();
            long start = System.currentTimeMillis();
            // If the save waited on the main thread for the never-answering load, this click would
            // block and fail the five-second bound.
            clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Save pic");
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the screen says so.
            slow.close();
            // Closing the socket ends the pending load with an error, which the screen reports
            // with the `loading_pic_fail` text.
            waitUntil(() -> zoom.getString(R.string.loading_pic_fail).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void downloadingAnAvatarSlowToLoadLeavesTheScreenFree() throws Exception {
        // The avatar's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            loggedInDoctorOnly();
            JSONObject f = patient("Li Lei", "13900000001");
            // The avatar URL sits on the stored patient record, which is where the detail screen
            // takes it from.
            server.store.get("patients", pk(f)).put("pic_url", "http://127.0.0.1:" + slow.getLocalPort() + "/li.jpg");
            PatientDetailActivity detail = openDetail("Li Lei");
            detail.findViewById(R.id.avatar).performClick();
            SinglePicGalleryActivity single = nextActivity();
            // The right action-bar button is the download control; the wait makes sure it is shown
            // before it is pressed.
            waitUntil(() -> single.findViewById(R.id.right).isShown());
            long start = System.currentTimeMillis();
            // The download must run off the main thread, or this click would not return while the
            // socket stays silent.
            single.findViewById(R.id.right).performClick();
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The download fails once the picture's server goes, and the screen says so.
            slow.close();
            waitUntil(() -> "下载图片失败".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
