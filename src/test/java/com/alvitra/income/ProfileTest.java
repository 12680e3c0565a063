/*
 * Robolectric tests of the doctor's Me tab and the screens it opens: the profile summary, the name
 * card with its bio, feature, avatar and sharing, ratings, consultations, and an older profile
 * fragment. The tests change the doctor record, either `doctor` before the tab loads or `stored()`
 * afterwards. `me()` opens the profile tab and waits until the seeded name shows, and each test
 * starts from there. Data flows from the server store to the screens, and edits flow back and are
 * checked in the store, in `DoctorProfile` or in started intents. Pausing and resuming `main` is
 * how a test makes the tab reload from the server.
 */
package com.alvitra.income;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.BioActivity;
import com.alvitra.activity.ConsultationDetailActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.DoctorDetailActivity;
import com.alvitra.activity.FeatureActivity;
import com.alvitra.activity.MyConsultationActivity;
import com.alvitra.activity.MyConsultationHistoryActivity;
import com.alvitra.activity.MyRateActivity;
import com.alvitra.fragment.MyProfile2Fragment;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.PatientApi;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends IncomeTestSupport {

    /**
     * Opens the PROFILE tab and waits until the name "Dr Wang" appears, so the profile has loaded
     * before any assertion.
     */
    View me() throws Exception {
        View tab = tab(TabHostManager.TabHostType.PROFILE);
        waitUntil(() -> "Dr Wang".equals(text(tab, R.id.name)));
        return tab;
    }

    @Test
    public void meTabSummarisesTheProfileAndItsVerification() throws Exception {
        // Review count and the two verification statuses are set on the doctor before the tab
        // loads.
        doctor.put("review_total_count", 12).put("general_auth_pic_status", "VRF").put("senior_auth_pic_status", "NOU");
        PatientApi.addPatient(server.store, doctor.getLong("pk"), "Li Lei", "13900000001");
        PatientApi.addPatient(server.store, doctor.getLong("pk"), "Han Meimei", "13900000002");
        View me = me();
        assertEquals("Cardiology 主任医师", text(me, R.id.department_and_title_show));
        assertEquals("City Hospital", text(me, R.id.hospital_show));
        assertEquals("12", text(me, R.id.my_review_count_show));
        assertEquals(View.VISIBLE, me.findViewById(R.id.approved_img).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.verify_status_layout).getVisibility());
        assertEquals(me.getContext().getString(R.string.normal_verified), text(me, R.id.verify_status));
        assertEquals(me.getContext().getString(R.string.open_advanced_verify), text(me, R.id.operate_status));
        // The patient count arrives later than the rest of the profile, so it is awaited rather
        // than asserted.
        waitUntil(() -> "2".equals(text(me, R.id.my_patients_count_show)));

        // A name changed on the server shows when the tab comes back.
        stored().put("doctor_name", "Dr Wang Wei");
        // Pausing then resuming the main screen is what makes the tab fetch the profile again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        waitUntil(() -> "Dr Wang Wei".equals(text(me, R.id.name)));
        me.findViewById(R.id.verify_status_layout).performClick();
        // The next started activity is read from `main`'s shadow, because the Me tab is part of
        // `main`.
        assertEquals(com.alvitra.activity.UploadVerifyDataActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardShowsTheProfileEditsBioAndFeatureAndUploadsTheAvatar() throws Exception {
        View me = me();
        me.findViewById(R.id.doctor_header_layout).performClick();
        DoctorDetailActivity card = nextActivity();
        waitUntil(() -> "Dr Wang".equals(text(card, R.id.doctor_name)));
        // Hospital and department are joined with two spaces on the card.
        assertEquals("City Hospital  Cardiology", text(card, R.id.hospital_and_department_show));
        assertEquals(View.VISIBLE, card.findViewById(R.id.clinic_time_null_tips_show).getVisibility());
        waitUntil(() -> ((android.widget.ImageView) card.findViewById(R.id.qr_code)).getDrawable() != null);

        card.findViewById(R.id.right).performClick();
        card.findViewById(R.id.bio_layout).performClick();
        BioActivity bio = nextActivity();
        ((EditText) bio.findViewById(R.id.edit)).setText("20 years in cardiology");
        bio.findViewById(R.id.left).performClick();
        assertTrue(bio.isFinishing());
        card.findViewById(R.id.feature_layout).performClick();
        FeatureActivity feature = nextActivity();
        ((EditText) feature.findViewById(R.id.edit)).setText("Heart failure");
        feature.findViewById(R.id.left).performClick();
        assertEquals("20 years in cardiology", text(card, R.id.bio));
        assertEquals("Heart failure", text(card, R.id.feature));
        card.findViewById(R.id.right).performClick();
        // `feature` is saved after `bio`, so once it arrives both are on the server.
        waitUntil(() -> "Heart failure".equals(stored().optString("feature")));
        assertEquals("20 years in cardiology", stored().getString("bio"));

        // The avatar: a photo taken with the camera is uploaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        card.findViewById(R.id.right).performClick();
        card.findViewById(R.id.avatar_layout).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the avatar menu is the camera choice, which starts a capture for a result.
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        // Takes the most recent file in the app's photo directory as the camera's output file and
        // writes a real 80x60 JPEG into it.
        File photo = newest(FileUtil.getDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands back RESULT_OK, which sets off the upload; success is seen as a `header_pics`
        // address on the profile.
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitUntil(() -> stored().optString("doctor_pic_url").contains("header_pics"));
        assertTrue(server.store.first("header_pics", "doctor_pk", doctor.getLong("pk")).getInt("size") > 0);

        // Name, hospital and title are changed through the customer service chat.
        card.findViewById(R.id.doctor_header_layout).performClick();
        // Idling the main looper lets the header click take effect before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        card.findViewById(R.id.button).performClick();
        // Polls started activities until the customer service chat appears, skipping any others
        // started before it.
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && ConversationDetailActivity.class.getName().equals(next.getComponent().getClassName());
        });

        // Back on the Me tab, its header loads the 80x60 photo from the address the server gave.
        card.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // `DoctorProfile` must first pick up the uploaded address from the server before the Me
        // header can load it.
        waitUntil(() -> stored().getString("doctor_pic_url").equals(DoctorProfile.getInstance().getPicUrl()));
        waitUntil(() -> {
            Bitmap shown = ((BitmapDrawable) ((ImageView) me.findViewById(R.id.avatar_profile)).getDrawable()).getBitmap();
            // 80x60 is the size of the photo written above, so the header shows that very image.
            return shown.getWidth() == 80 && shown.getHeight() == 60;
        });
    }

    @Test
    public void cardIsSharedWithTheServersTextOnceItHasContent() throws Exception {
        // The share title comes from a `dynamic_texts` entry whose id is the share-title string
        // resource; "%s" and "%s" get the name and the department.
        server.store.insert("dynamic_texts", new JSONObject().put("id",
                RuntimeEnvironment.getApplication().getString(R.string.doctor_share_profile_sns_title)).put("text", "Follow %s of %s"));
        me().findViewById(R.id.doctor_header_layout).performClick();
        DoctorDetailActivity card = nextActivity();
        waitUntil(() -> card.findViewById(R.id.share_card_btn).isEnabled());
        card.findViewById(R.id.share_card_btn).performClick();
        // With an empty bio the share is cancelled through the dialog's negative button, and no
        // share log may be written.
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.store.all("shared_logs").isEmpty());

        // Once the bio has content, a new card is opened so that it reads the bio.
        stored().put("bio", "20 years in cardiology");
        card.finish();
        me().findViewById(R.id.doctor_header_layout).performClick();
        DoctorDetailActivity again = nextActivity();
        waitUntil(() -> "20 years in cardiology".equals(text(again, R.id.bio)));
        again.findViewById(R.id.share_card_btn).performClick();
        waitUntil(() -> server.store.first("shared_logs", "shared_type", "name_card") != null);
        JSONObject log = server.store.first("shared_logs", "shared_type", "name_card");
        // "Follow Dr Wang of Cardiology" is the server format filled with the doctor's name and
        // department.
        assertEquals("Follow Dr Wang of Cardiology", log.getString("title"));
        assertEquals(String.valueOf(doctor.getLong("pk")), log.getString("name_card_id"));
        assertTrue(log.getString("url").endsWith("/wap/doctors/" + doctor.getLong("pk") + "/"));
    }

    @Test
    public void sharingTheCardWhileTheAvatarIsSlowToLoadLeavesTheCardFree() throws Exception {
        // The avatar's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The bio is filled so sharing is allowed, and the avatar points at the silent socket.
            doctor.put("bio", "20 years in cardiology")
                    .put("doctor_pic_url", "http://127.0.0.1:" + slow.getLocalPort() + "/me.png");
            me().findViewById(R.id.doctor_header_layout).performClick();
            DoctorDetailActivity card = nextActivity();
            waitUntil(() -> card.findViewById(R.id.share_card_btn).isEnabled());
            // Times the share click plus the settled work that follows it; both must finish in
            // under 5 seconds although the avatar request hangs.
            long start = System.currentTimeMillis();
            card.findViewById(R.id.share_card_btn).performClick();
            // The server's share text comes back to the card, which builds the share from it.
            settle();
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }

    /** The old profile page, which nothing opens: put into the main screen it was made for. */
    @Test
    public void oldProfilePageNamesTheBoundMaster() throws Exception {
        // Status "BND" with a master name, nested in the doctor record.
        doctor.put("master_doctor", new JSONObject().put("status", "BND").put("name", "Dr Li"));
        me();
        waitUntil(() -> "Dr Li".equals(DoctorProfile.getInstance().getMasterName()));
        // Puts the fragment into the `R.id.main` container of the running main screen, after the
        // profile load has filled `DoctorProfile`.
        main.getFragmentManager().beginTransaction().replace(R.id.main, new MyProfile2Fragment()).commit();
        waitUntil(() -> main.findViewById(R.id.master_name) != null);
        assertEquals("Dr Li", text(main, R.id.master_name));
    }

    @Test
    public void ratingsShowTheAveragesAndEachReview() throws Exception {
        long now = Store.now();
        server.store.insert("reviews", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("reviewer_name", "Li Lei")
                .put("speed_rating", 5).put("attitude_rating", 4).put("value_rating", 3).put("review_text", "Very patient").put("ts", now - 100));
        server.store.insert("reviews", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("reviewer_name", "Han Meimei")
                .put("speed_rating", 3).put("attitude_rating", 4).put("value_rating", 5).put("review_text", "Quick answers").put("ts", now - 50));
        me().findViewById(R.id.my_rate_rl).performClick();
        MyRateActivity rates = nextActivity();
        waitUntil(() -> ((ListView) rates.findViewById(R.id.rate_list)).getAdapter() != null);
        // Lays the list out so that `row` can read its rendered children.
        ListView list = laidOut(rates.findViewById(R.id.rate_list));
        assertEquals("4.0", text(row(list, 0), R.id.rating_avg_show));
        assertEquals(String.format(rates.getString(R.string.rating_amount), 2), text(row(list, 0), R.id.rating_amount_show));
        // Row 0 is the summary; row 1 holds the newer review (ts now-50) and row 2 the older one,
        // so reviews are newest first.
        assertEquals("Han Meimei", text(row(list, 1), R.id.name_show));
        assertEquals("Very patient", text(row(list, 2), R.id.rating_content_show));
        assertEquals(String.format(rates.getString(R.string.rating_detail_for_certain_patient), 5, 4, 3),
                text(row(list, 2), R.id.rating_detail_show));
    }

    @Test
    public void ratingsWithoutReviewsSaySo() throws Exception {
        me().findViewById(R.id.my_rate_rl).performClick();
        MyRateActivity rates = nextActivity();
        // With no reviews the list is replaced by the empty layout and its text.
        waitUntil(() -> rates.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        assertEquals(rates.getString(R.string.null_text_rate), text(rates, R.id.null_text_show));
    }

    /**
     * Builds a consultation `daysFromNow` days from now, stored in seconds (millis / 1000). It
     * lasts one hour (end = start + 3600), with `ts` equal to the start.
     */
    JSONObject consultation(String patient, int daysFromNow, String hospital) throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, daysFromNow);
        long start = when.getTimeInMillis() / 1000;
        return server.store.insert("consultations", new JSONObject().put("doctor_pk", doctor.getLong("pk"))
                .put("start_ts", start).put("end_ts", start + 3600).put("ts", start).put("hospital_name", hospital)
                .put("hospital_address", "1 Main Road").put("recommend_doctor", "Dr Zhao").put("patient_name", patient)
                .put("patient_sex", "F").put("patient_age", 45).put("patient_disease", "Angina").put("patient_intro", "Chest pain for 2 years"));
    }

    @Test
    public void consultationsAreListedByMonthWithTheirDetailAndHistory() throws Exception {
        consultation("Li Lei", 3, "City Hospital");
        JSONObject later = consultation("Han Meimei", 40, "East Hospital");
        // Days +3 and +40 are upcoming, and -40 belongs to history. Since 37 days always span at
        // least two months, the upcoming list gets two month headers.
        consultation("Zhang San", -40, "West Hospital");
        me().findViewById(R.id.my_consultation_layout).performClick();
        MyConsultationActivity screen = nextActivity();
        ListView list = screen.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        laidOut(list);
        // 4 rows: header, Li Lei (row 1), header, Han Meimei (row 3).
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("City Hospital", text(row(list, 1), R.id.hospital_tv));
        // Sex "F" is rendered as the character 女 and age 45 with the 岁 suffix.
        assertEquals("患者资料: Han Meimei 女 45岁 Angina", text(row(list, 3), R.id.patient_info_tv));
        assertEquals("推荐医生: Dr Zhao", text(row(list, 3), R.id.doctor_info_tv));
        list.performItemClick(row(list, 3), 3, 3);
        ConsultationDetailActivity detail = nextActivity();
        waitUntil(() -> detail.findViewById(R.id.whole_layout).getVisibility() == View.VISIBLE);
        assertEquals("East Hospital", text(detail, R.id.hospital_tv));
        assertEquals("Chest pain for 2 years", text(detail, R.id.patient_intro_tv));
        // The detail screen gets the consultation's pk as its "pk" extra.
        assertEquals(later.getLong("pk"), detail.getIntent().getLongExtra("pk", 0));

        screen.findViewById(R.id.right).performClick();
        MyConsultationHistoryActivity history = nextActivity();
        ListView past = history.findViewById(R.id.list);
        waitUntil(() -> past.getAdapter() != null);
        laidOut(past);
        // History holds one month header and the single past consultation.
        assertEquals(2, past.getAdapter().getCount());
        assertEquals("West Hospital", text(row(past, 1), R.id.hospital_tv));
        past.performItemClick(row(past, 1), 1, 1);
        ConsultationDetailActivity pastDetail = nextActivity();
        waitUntil(() -> "West Hospital".equals(text(pastDetail, R.id.hospital_tv)));
    }

    /**
     * Returns the last-modified file in `dir`, or null when it is empty. Because the comparison is
     * `>=`, a tie goes to the file listed later.
     */
    static File newest(File dir) {
        File newest = null;
        for (File f : dir.listFiles()) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }
}
