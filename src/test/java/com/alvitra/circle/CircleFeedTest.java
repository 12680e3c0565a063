/*
 * Tests the Circle tab's possible friends for a logged-in doctor. Colleagues at the same hospital
 * are listed in batches of five, each with a label, a further batch is fetched on demand, and
 * endorsing one stores an endorsement on the server. The doctor's status (VRF or PND) and whether
 * university_pk is set decide whether endorsing, the next-batch button and the school prompt are
 * available.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 58: the Circle tab's possible friends, in batches, and endorsing one of them. */
@RunWith(RobolectricTestRunner.class)
public class CircleFeedTest extends CircleTestSupport {

    @Test
    public void circleListsPossibleFriendsInBatchesAndEndorsesOne() throws Exception {
        // With university_pk set, the school prompt stays hidden and a next-batch button is
        // offered. There are six colleagues at the same hospital plus one elsewhere.
        JSONObject me = loggedInDoctor("VRF").put("hospital", "协和医院").put("university_pk", 3);
        for (int i = 1; i <= 6; i++) {
            colleague("Dr " + i, "协和医院");
        }
        colleague("Dr Far", "其他医院");
        MainActivity main = openCircle();
        ListView list = main.findViewById(R.id.praise_from_me_list);
        // The first batch holds five, Dr 1 to Dr 5. Dr Far at another hospital is never listed, so
        // the next batch is only Dr 6.
        assertEquals(Arrays.asList("Dr 1", "Dr 2", "Dr 3", "Dr 4", "Dr 5"), column(list, R.id.doctor_name_show));
        assertEquals("同医院", text(row(list, 0), R.id.text_show));
        assertEquals(View.VISIBLE, main.findViewById(R.id.change_another_batch).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.schoolmate_firstlove_view).getVisibility());

        main.findViewById(R.id.change_another_batch).performClick();
        waitUntil(() -> column(list, R.id.doctor_name_show).equals(Collections.singletonList("Dr 6")));

        // Endorsing Dr 6 must store the endorsement and turn the button into a disabled
        // have_endorsed label.
        row(list, 0).findViewById(R.id.like_show).performClick();
        JSONObject dr6 = server.store.first("doctors", "doctor_name", "Dr 6");
        waitUntil(() -> endorsed(me, dr6) && text(row(list, 0), R.id.like_show).equals(string(R.string.have_endorsed)));
        assertFalse(row(list, 0).findViewById(R.id.like_show).isEnabled());
    }

    @Test
    public void circleWithoutEducationShowsTheSchoolPromptAndNoSecondBatch() throws Exception {
        // No university_pk is set: the school prompt shows, no next-batch button appears, and the
        // single colleague is listed.
        loggedInDoctor("VRF").put("hospital", "协和医院");
        colleague("Dr Near", "协和医院");
        MainActivity main = openCircle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.schoolmate_firstlove_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.change_another_batch).getVisibility());
        assertEquals(Collections.singletonList("Dr Near"), column((ListView) main.findViewById(R.id.praise_from_me_list), R.id.doctor_name_show));
    }

    @Test
    public void unverifiedDoctorCannotEndorse() throws Exception {
        // A PND doctor gets the can_not_endorse_add toast instead of a request. No endorsement is
        // stored and no friendship POST for doctor 1 is sent.
        loggedInDoctor("PND").put("hospital", "协和医院");
        colleague("Dr Near", "协和医院");
        MainActivity main = openCircle();
        ListView list = main.findViewById(R.id.praise_from_me_list);
        row(list, 0).findViewById(R.id.like_show).performClick();
        waitUntil(() -> string(R.string.can_not_endorse_add).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.all("endorsements").isEmpty());
        assertFalse(server.requests.contains("POST doctors/1/doctor_friendship/add/"));
    }
}
