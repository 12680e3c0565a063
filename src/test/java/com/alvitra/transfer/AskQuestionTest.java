/*
 * Drives the ask-a-question screens through the real UI against the stub server's store. Each test
 * seeds rows in "ask_questions" and "ask_answers", opens the question list from the messages tab,
 * and checks the rows, the detail screen and what the app writes back. askDoctor must run before
 * any screen opens, because it puts the kkid and user token into DoctorProfile. question ties each
 * question to exactly one doctor through its "assigned" array, and that link is what decides which
 * rows a doctor sees.
 */
package com.alvitra.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.askquestion.AskQuestionDetailActivity;
import com.alvitra.model.DoctorProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest extends A11Support {

    /** A doctor logged in on the ask host as a login leaves them (kkid and user token stored). */
    JSONObject askDoctor() throws Exception {
        JSONObject me = loggedInDoctor("VRF").put("user_token", "token-1");
        DoctorProfile.putKKID(me.getString("kkid"));
        DoctorProfile.putUserToken("token-1");
        return me;
    }

    /**
     * Inserts a question assigned to the doctor `to` and returns the stored row, whose "pk" the
     * tests read later. create_time is 1500000000 plus the number of questions already stored.
     * Successive calls therefore get distinct, rising times: the first gets 1500000000 and the
     * second 1500000001.
     */
    JSONObject question(JSONObject to, String content, String status) throws Exception {
        return server.store.insert("ask_questions", new JSONObject().put("content", content).put("real_name", "小王")
                .put("create_time", 1500000000L + server.store.all("ask_questions").size()).put("amount", 8)
                .put("status", status).put("pics", new JSONArray()).put("assigned", new JSONArray().put(to.getLong("pk"))));
    }

    /** The question list, opened from its row of the messages tab. */
    Activity questions() throws Exception {
        MainActivity main = launchMain();
        ListView conversations = main.findViewById(android.R.id.list);
        // The messages tab fills asynchronously, so the test waits for the "提问" row to exist
        // before clicking it. nextActivity then yields the list screen that the click started.
        waitUntil(() -> rowOf(conversations, "提问") >= 0);
        clickRow(conversations, "提问");
        return nextActivity();
    }

    @Test
    public void theDoctorReadsAnAssignedQuestionWithItsAnswersAndAnswersIt() throws Exception {
        JSONObject me = askDoctor();
        JSONObject other = doctor("王医生", -1, "");
        JSONObject q = question(me, "宝宝湿疹怎么护理", "open");
        question(me, "孕期能吃螃蟹吗", "open");
        // This question is assigned to the other doctor, so it must stay out of this doctor's
        // list, as checked below.
        question(other, "不是分给我的问题", "open");
        // The other doctor's answer to q is why the row and the detail screen both count exactly
        // one answer before this doctor replies.
        server.store.insert("ask_answers", new JSONObject().put("question_id", q.getLong("pk")).put("doctor_pk", other.getLong("pk"))
                .put("content", "保持皮肤湿润").put("real_name", "王医生").put("create_time", 1500000100L).put("status", "open"));
        Activity list = questions();
        ListView rows = list.findViewById(R.id.pull_refresh_listview);
        waitUntil(() -> rowOf(rows, "宝宝湿疹怎么护理") >= 0 && rowOf(rows, "孕期能吃螃蟹吗") >= 0);
        assertEquals(-1, rowOf(rows, "不是分给我的问题"));
        assertTrue(texts(row(rows, "宝宝湿疹怎么护理")).contains("查看回答 (1条)"));
        clickRow(rows, "宝宝湿疹怎么护理");
        AskQuestionDetailActivity detail = nextActivity();
        waitUntil(() -> "答案 (1)".equals(((TextView) detail.findViewById(R.id.question_detail_num)).getText().toString()));
        assertTrue(texts(detail.findViewById(R.id.main)).contains("保持皮肤湿润"));

        detail.findViewById(R.id.question_detail_answer_view).performClick();
        // The answer box opens in a PopupWindow rather than an activity, so the test reaches it
        // through Robolectric's record of the latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.question_detail_answer_edt)).setText("用温和的润肤霜");
        popup.getContentView().findViewById(R.id.question_detail_answer_add).performClick();
        waitUntil(() -> "已回答".equals(((TextView) detail.findViewById(R.id.exchange_apple_count_tv)).getText().toString()));
        assertTrue(texts(detail.findViewById(R.id.main)).contains("用温和的润肤霜"));
        // The list counts the new answer too.
        assertTrue(texts(row(rows, "宝宝湿疹怎么护理")).contains("查看回答 (2条)"));
        // The seeded answer belongs to the other doctor, so looking up by this doctor's pk finds
        // only the answer just typed.
        JSONObject answer = server.store.first("ask_answers", "doctor_pk", me.getLong("pk"));
        assertEquals("用温和的润肤霜", answer.getString("content"));
        assertEquals(q.getLong("pk"), answer.getLong("question_id"));
    }

    @Test
    public void aClosedQuestionTakesNoAnswerAndADoctorWithoutAskLoginIsAskedToLogIn() throws Exception {
        JSONObject me = askDoctor();
        question(me, "已经关闭的问题", "closed");
        Activity list = questions();
        ListView rows = list.findViewById(R.id.pull_refresh_listview);
        waitUntil(() -> rowOf(rows, "已经关闭的问题") >= 0);
        assertTrue(texts(row(rows, "已经关闭的问题")).contains("问题已关闭"));
        clickRow(rows, "已经关闭的问题");
        AskQuestionDetailActivity detail = nextActivity();
        waitUntil(() -> "问题已关闭".equals(((TextView) detail.findViewById(R.id.exchange_apple_count_tv)).getText().toString()));
        // A closed question leaves the answer view unclickable, so no popup can be opened from it.
        assertTrue(!detail.findViewById(R.id.question_detail_answer_view).isClickable());

        // Sets an empty user token, then finishes both screens so that questions() builds a fresh
        // list under the new token.
        DoctorProfile.putUserToken("");
        detail.finish();
        list.finish();
        Activity again = questions();
        waitUntil(() -> showsDialog(again, "Logout gouqi"));
        // The no-data view stays hidden: the list is not reported as empty while the login dialog
        // is up.
        assertEquals(View.GONE, again.findViewById(R.id.pull_refresh_nodata).getVisibility());
    }
}
