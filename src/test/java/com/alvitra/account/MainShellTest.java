package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.alvitra.model.DoctorProfile;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ChatApi;
import stubserver.Store;

/** The main screen's shell: its tabs, their badges, the countdown banner and the profile refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends AppTestSupport {

    /**
     * The tab strip of the main screen's TabHost; each child tab view carries the label, badge_num
     * and image views the tests read.
     */
    static TabWidget tabs(MainActivity main) {
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
    }

    /**
     * The drawable resource id the tab's icon was created from, as Robolectric's shadow records
     * it, so a test can tell which icon a tab shows.
     */
    static int icon(MainActivity main, int tab) {
        return shadowOf(((ImageView) tabs(main).getChildTabViewAt(tab).findViewById(R.id.image)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void fiveTabsUnreadCountAndTheCountdownBannerOfAVerifiedDoctor() throws Exception {
        long doctorPk = loggedInDoctor("VRF").getLong("pk");
        for (long patient = 7; patient <= 8; patient++) {
            server.store.insert("patients", new JSONObject().put("pk", patient).put("name", "Patient " + patient));
            server.store.insert("followers", new JSONObject().put("doctor_pk", doctorPk).put("patient_pk", patient)
                    .put("patient_alias", "Patient " + patient).put("is_follower", true).put("ts", Store.now()));
        }
        // One message from patient 7 and two from patient 8, so the badge on the messages tab
        // should read 3 in all.
        for (long patient : new long[]{7, 8, 8}) {
            ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_" + patient)
                    .put("to_user", "doc_" + doctorPk).put("actual_sender", "pat_" + patient).put("type", "TXT")
                    .put("text", "hello doctor").put("doctor_pk", doctorPk));
        }
        long now = Store.now();
        // A banner due to start 120 after Store.now() and end 3600 after it, with countdown_minute
        // 5; only its showing and its title are checked.
        server.store.insert("banners", new JSONObject().put("title", "Spring sale").put("url", "http://127.0.0.1/sale")
                .put("countdown_minute", 5).put("start_time", now + 120).put("end_time", now + 3600));

        MainActivity main = launchMain();
        String[] labels = {main.getString(R.string.messages), main.getString(R.string.circle),
                main.getString(R.string.commodity_library), main.getString(R.string.myself), main.getString(R.string.settings)};
        assertEquals(labels.length, tabs(main).getTabCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs(main).getChildTabViewAt(i).findViewById(R.id.label)).getText().toString());
        }
        assertEquals(MainActivity.TAG_MESSAGE_POSITION, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        TextView unread = tabs(main).getChildTabViewAt(0).findViewById(R.id.badge_num);
        // The count arrives through later work, so the badge is waited for rather than read at
        // once.
        waitUntil(() -> unread.getVisibility() == View.VISIBLE && "3".equals(unread.getText().toString()));

        LinearLayout banner = main.findViewById(R.id.banner_ll);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) banner.getChildAt(0)).getText().toString().contains("Spring sale"));
        banner.performClick();
        // The banner's click starts the web screen straight from main; the sale URL travels in the
        // PROMOTIONS_SHAKE_URL extra.
        Intent sale = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewWithShakeAndShareActivity.class.getName(), sale.getComponent().getClassName());
        assertEquals("http://127.0.0.1/sale", sale.getStringExtra("PROMOTIONS_SHAKE_URL"));
    }

    @Test
    public void unverifiedDoctorOpensOnMeWithItsBadgeAndRestoreRechecksTheAccount() throws Exception {
        JSONObject doctor = loggedInDoctor("PND").put("doctor_name", "Dr Chen");
        String status = "POST doctors/" + doctor.getLong("pk") + "/accountstatus/";
        MainActivity main = launchMain();
        assertEquals(MainActivity.TAG_PROFILE_POSITION, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(R.drawable.tab_profile_red_dot, icon(main, MainActivity.TAG_PROFILE_POSITION));
        waitUntil(() -> "Dr Chen".equals(DoctorProfile.getInstance().getName()));

        doctor.put("account_status", "VRF");
        // The status checks posted so far; recreating the screen must add exactly one more.
        int checks = Collections.frequency(server.requests, status);
        // A second main screen is shown and settled before its state is saved and it is paused,
        // stopped and destroyed; the screen built from that saved Bundle is the restore under
        // test.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        settle();
        Bundle saved = new Bundle();
        shown.saveInstanceState(saved).pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved);
        waitUntil(() -> Collections.frequency(server.requests, status) == checks + 1
                && DoctorProfile.AccountStatus.VRF.name().equals(DoctorProfile.getStatus()));
    }
}
