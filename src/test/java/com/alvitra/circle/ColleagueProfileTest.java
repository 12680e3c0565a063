/*
 * Opens a colleague's detail screen from the Circle tab, checks their endorsers, endorsings and
 * articles, endorses them back, and follows the full endorser and article lists. The second test
 * messages a doctor who never signed up and expects the invitation screen.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.ArticleListActivity;
import com.alvitra.activity.DoctorForDoctorDetailActivity;
import com.alvitra.activity.DoctorsEndorsersListActivity;
import com.alvitra.activity.InvitationActivity;
import com.alvitra.activity.MainActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

/** Job 59: a colleague's profile, their endorsers and articles, and endorsing them back. */
@RunWith(RobolectricTestRunner.class)
public class ColleagueProfileTest extends CircleTestSupport {

    void article(JSONObject doctor, String title) throws Exception {
        // The title doubles as the content, with empty picture and recipient lists. The timestamp
        // is what puts later articles first in the checks below.
        server.store.insert("broadcasts", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("category", "ART")
                .put("title", title).put("content", title).put("pic_ids", new JSONArray()).put("sent_to", new JSONArray()).put("ts", Store.now()));
    }

    @Test
    public void colleagueProfileShowsEndorsersAndArticlesAndEndorsesBack() throws Exception {
        JSONObject me = loggedInDoctor("VRF").put("hospital", "协和医院");
        JSONObject wang = colleague("Dr Wang", "协和医院");
        endorse(colleague("Dr Li", "其他医院"), wang);
        endorse(colleague("Dr Zhao", "其他医院"), wang);
        endorse(wang, me);
        article(wang, "Heart care");
        article(wang, "Blood pressure");
        MainActivity main = openCircle();
        ListView friends = main.findViewById(R.id.praise_from_me_list);
        friends.performItemClick(row(friends, 0), 0, 0);
        DoctorForDoctorDetailActivity detail = nextActivity();
        waitUntil(() -> "Dr Wang".equals(text(detail.getWindow().getDecorView(), R.id.name)));
        assertEquals("协和医院", text(detail.getWindow().getDecorView(), R.id.hospital_show));
        GridView endorsers = detail.findViewById(R.id.gridview_endorses);
        // Li and Zhao give Wang two endorsers; Wang endorsed only me, so there is one endorsing.
        assertEquals(2, endorsers.getAdapter().getCount());
        assertEquals(1, ((GridView) detail.findViewById(R.id.gridview_endorsings)).getAdapter().getCount());
        LinearLayout articles = detail.findViewById(R.id.article_layout);
        assertEquals(3, articles.getChildCount());
        // Three children for two articles. Index 1 holds the later insert, so the newest comes
        // first.
        assertEquals("Blood pressure", text(articles.getChildAt(1), R.id.title));

        detail.findViewById(R.id.like_layout).performClick();
        // The wait needs both the new endorsement row and the mutual label.
        waitUntil(() -> endorsed(me, wang) && string(R.string.like_each_other).equals(text(detail.getWindow().getDecorView(), R.id.like_show)));

        detail.findViewById(R.id.endorses_layout).performClick();
        DoctorsEndorsersListActivity list = nextActivity();
        ListView doctors = list.findViewById(R.id.doctor_list);
        waitUntil(() -> doctors.getAdapter() != null);
        // The endorsement just made leads, then Zhao and Li, in reverse order of insertion.
        assertEquals(Arrays.asList("Dr Test", "Dr Zhao", "Dr Li"), column(doctors, R.id.doctor_name_show));

        detail.findViewById(R.id.article_title_layout).performClick();
        ArticleListActivity articleList = nextActivity();
        waitUntil(() -> articleList.findViewById(android.R.id.list) != null
                && ((ListView) articleList.findViewById(android.R.id.list)).getAdapter() != null);
        assertEquals(Arrays.asList("Blood pressure", "Heart care"),
                column((ListView) articleList.findViewById(android.R.id.list), R.id.title));
        // The article list is fetched for Wang's pk, not for the logged-in doctor's.
        assertTrue(server.requests.contains("GET doctors/" + wang.getLong("pk") + "/articles/"));
    }

    @Test
    public void messagingADoctorWhoNeverSignedUpOffersTheAppInvitation() throws Exception {
        loggedInDoctor("VRF");
        unregistered("Wang Fang");
        // A null view is enough for the item click, and position 0 is the only match.
        searchFor("Wang").performItemClick(null, 0, 0);
        DoctorForDoctorDetailActivity detail = nextActivity();
        waitUntil(() -> "Wang Fang".equals(text(detail.getWindow().getDecorView(), R.id.name)));
        detail.findViewById(R.id.right).performClick();
        // The message button raises a dialog, and its positive button opens the invitation naming
        // the inviting doctor.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        InvitationActivity invitation = nextActivity();
        waitUntil(() -> text(invitation.getWindow().getDecorView(), R.id.doc_name_show).contains("Dr Test"));
    }
}
