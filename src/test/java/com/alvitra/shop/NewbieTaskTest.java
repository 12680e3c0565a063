/*
 * Checks the newbie task list fragment once it is placed into MainActivity's main container. The
 * fragment reads the doctor's completed missions from the profile and shows how many of its five
 * tasks are done as a percentage. It greys out the finished tasks, and its back button pops the
 * fragment off the back stack.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.fragment.NewBeeRoadFragment;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ResUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The old newbie tasks screen, which nothing opens: put into the main screen it was made for. */
@RunWith(RobolectricTestRunner.class)
public class NewbieTaskTest extends ShopTestSupport {

    @Test
    public void newbieTasksShowTheDoctorsDoneTasksAndBackLeavesThem() throws Exception {
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("mission_completion_list", new JSONArray().put("DOC_INFO").put("DOC_SVR"));
        MainActivity main = launchMain();
        // The fragment reads completed missions from DoctorProfile, so it is added only after the
        // profile holds them.
        waitUntil(() -> DoctorProfile.getInstance().getMissionCompletionList() != null);
        // addToBackStack lets the back button pop this fragment; the tag newbie is used for the
        // lookups below.
        main.getFragmentManager().beginTransaction().replace(R.id.main, new NewBeeRoadFragment(), "newbie")
                .addToBackStack(null).commit();
        waitUntil(() -> main.findViewById(R.id.percent_completed) != null);
        // Two of the five tasks are done: 2 / 5 = 40%.
        assertEquals("40%", ((TextView) main.findViewById(R.id.percent_completed)).getText().toString());
        assertEquals(main.getString(R.string.back), ((TextView) main.findViewById(R.id.left)).getText().toString());
        // (the tab's own list stays below it in the same container)
        ListView tasks = ((NewBeeRoadFragment) main.getFragmentManager().findFragmentByTag("newbie")).getListView();
        assertEquals(5, tasks.getAdapter().getCount());
        // Done tasks are drawn in text_gray and open ones in text_black; here the third task
        // counts as done and the second does not.
        int done = ResUtil.getResources().getColor(R.color.text_gray);
        int todo = ResUtil.getResources().getColor(R.color.text_black);
        assertEquals(done, ((TextView) row(tasks, R.id.text, "3．开通我的服务").findViewById(R.id.text)).getCurrentTextColor());
        assertEquals(todo, ((TextView) row(tasks, R.id.text, "2．申请免费名片").findViewById(R.id.text)).getCurrentTextColor());

        // Back removes the fragment and its views, so percent_completed is gone afterwards.
        main.findViewById(R.id.left).performClick();
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("newbie") == null);
        assertNull(main.findViewById(R.id.percent_completed));
    }
}
