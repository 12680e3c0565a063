/*
 * Starts the guide pages directly for a doctor already logged in, then checks that the pager holds
 * one page per title and that the start button on the last page checks the account status and
 * opens the main screen.
 */
package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.GuidePagesActivity;
import com.alvitra.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide pages: nothing in the app opens them, so they are started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest extends AppTestSupport {

    @Test
    public void guideShowsItsPagesAndStartChecksTheAccountThenOpensMain() throws Exception {
        JSONObject doctor = loggedInDoctor("VRF");
        GuidePagesActivity guide = Robolectric.buildActivity(GuidePagesActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager);
        String[] titles = guide.getResources().getStringArray(R.array.GUIDE_PAGE_TITLES);
        // The adapter has one page for each title in the resource array.
        assertEquals(titles.length, pager.getAdapter().getCount());
        // Pages are built only after the pager's first layout, so the title view appears some
        // looper rounds after setup.
        waitUntil(() -> guide.findViewById(R.id.title_show) != null);
        assertEquals(titles[0], ((TextView) guide.findViewById(R.id.title_show)).getText().toString());

        // Jumps to the last page, where the start button lives, and runs the looper so the page is
        // built before the click.
        pager.setCurrentItem(titles.length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.start_btn).performClick();
        // The start button leads to the main screen, which must first ask the server for this
        // doctor's account status.
        assertTrue(nextActivity() instanceof MainActivity);
        assertTrue(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/accountstatus/"));
    }
}
