package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MutualPraiseActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 64: who endorsed me, endorsing them back, and whom I endorsed. */
@RunWith(RobolectricTestRunner.class)
public class MutualPraiseTest extends CircleTestSupport {

    @Test
    public void doctorsWhoEndorsedMeAreEndorsedBackAndListedAmongMine() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject li = colleague("Dr Li", "其他医院");
        JSONObject zhao = colleague("Dr Zhao", "其他医院");
        JSONObject wu = colleague("Dr Wu", "其他医院");
        endorse(li, me);
        endorse(zhao, me);
        endorse(me, wu);
        MainActivity main = openCircle();
        main.findViewById(R.id.praise_me_layout).performClick();
        MutualPraiseActivity praise = nextActivity();
        waitUntil(() -> praise.findViewById(android.R.id.list) != null
                && ((ListView) praise.findViewById(android.R.id.list)).getAdapter() != null);
        ListView toMe = praise.findViewById(android.R.id.list);
        // The received list is expected in reverse of the order the endorsements were made: Zhao
        // was seeded after Li, so Zhao comes first and Li is row 1.
        assertEquals(Arrays.asList("Dr Zhao", "Dr Li"), column(toMe, R.id.doctor_name_show));
        assertEquals(Arrays.asList(string(R.string.to_like), string(R.string.to_like)), column(toMe, R.id.like_show));

        // Row 1 is Dr Li. Endorsing him back must both reach the server and relabel the row to
        // like_each_other, and afterwards the button is expected to be disabled.
        row(toMe, 1).findViewById(R.id.like_show).performClick();
        waitUntil(() -> endorsed(me, li) && string(R.string.like_each_other).equals(text(row(toMe, 1), R.id.like_show)));
        assertFalse(row(toMe, 1).findViewById(R.id.like_show).isEnabled());

        praise.findViewById(R.id.right).performClick();
        waitUntil(() -> column((ListView) praise.findViewById(android.R.id.list), R.id.doctor_name_show)
                .equals(Arrays.asList("Dr Li", "Dr Wu")));
        assertEquals(Arrays.asList(string(R.string.like_each_other), string(R.string.have_endorsed)),
                column((ListView) praise.findViewById(android.R.id.list), R.id.like_show));
    }

    /**
     * Logs in a doctor with one endorsement from Dr Li. The retry test calls it a second time on
     * the restarted server so that the refreshed list has a row to show.
     */
    JSONObject seed() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        endorse(colleague("Dr Li", "其他医院"), me);
        return me;
    }

    @Test
    public void praiseListOffersARetryWhileTheServerCannotBeReached() throws Exception {
        seed();
        MainActivity main = openCircle();
        // The server is stopped only after the circle has opened, so the failing request is the
        // praise page's own load.
        server.stop();
        main.findViewById(R.id.praise_me_layout).performClick();
        MutualPraiseActivity praise = nextActivity();
        waitUntil(() -> popup() != null && popup().isShowing());

        // The new server takes the old port, so the app's requests reach it without any change of
        // address.
        server = StubServer.start(server.port());
        seed();
        // Refresh is tapped inside the popup's content view. A successful reload must fill the
        // list with Dr Li and close the popup.
        tap(popup().getContentView().findViewById(R.id.refresh_img));
        waitUntil(() -> column((ListView) praise.findViewById(android.R.id.list), R.id.doctor_name_show)
                .equals(Arrays.asList("Dr Li")));
        assertFalse(popup().isShowing());
    }

    /**
     * Robolectric's latest popup window for the application. It is null until a popup has been
     * shown, which is why the wait checks for null before isShowing.
     */
    static PopupWindow popup() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
