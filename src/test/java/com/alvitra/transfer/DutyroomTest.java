/*
 * Exercises the duty room against the stub server: the shift plans in "duty_plans", bookings in
 * "duty_turns", questions in "duty_questions", chat in "duty_messages" and settings in
 * "duty_settings". shift seeds the plan, book places the doctor in today's shift, and question
 * seeds questions that are either open or already grabbed. The tests then drive the room through
 * going on duty, grabbing, booking, history and chat. Whether a doctor is in a booked shift is
 * decided from the seeded times against the real clock, so book must compute today's midnight
 * rather than use fixed numbers.
 */
package com.alvitra.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.DutyroomActivity;
import com.alvitra.activity.DutyroomBookingActivity;
import com.alvitra.activity.DutyroomChargeSettingActivity;
import com.alvitra.activity.DutyroomConversationActivity;
import com.alvitra.activity.DutyroomHistoryQuestionsActivity;
import com.alvitra.activity.HistoryQuestionActivity;
import com.alvitra.activity.MainActivity;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DutyroomTest extends A11Support {

    /** The duty room's one shift, all day long. */
    void shift() throws Exception {
        // A single plan from 00:00 to 23:59 covers any time of day the test runs at, so a booking
        // of it is always current.
        server.store.insert("duty_plans", new JSONObject().put("start_time", "00:00").put("end_time", "23:59"));
    }

    /** The doctor's booking of today's shift. */
    void book(JSONObject doctor) throws Exception {
        // Truncates the current local time to today's midnight. The booking then spans the whole
        // day whatever the hour.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Timestamps in the store are in seconds, hence the division by 1000.
        long start = c.getTimeInMillis() / 1000;
        // The end is midnight plus 23*3600 + 59*60 = 86340 s, which matches 23:59. Month is stored
        // 1-based, because Calendar.MONTH counts from 0. on_duty starts false; going on duty must
        // flip it, as the first test checks.
        server.store.insert("duty_turns", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("plan_pk", 1)
                .put("year", c.get(Calendar.YEAR)).put("month", c.get(Calendar.MONTH) + 1).put("day", c.get(Calendar.DAY_OF_MONTH))
                .put("start_ts", start).put("end_ts", start + 23 * 3600 + 59 * 60).put("on_duty", false));
    }

    /**
     * grabbedBy is the pk of the doctor who took the question. The tests pass 0 for a question
     * nobody took, and only such questions appear in the grab list.
     */
    JSONObject question(String text, int reward, long grabbedBy) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Every question expires 600 s from now, so it is still open during the test. ts adds the
        // current row count, so each question gets a distinct time. grab_ts lies 30 s in the past.
        return server.store.insert("duty_questions", new JSONObject().put("description", text).put("reward_amount", reward)
                .put("expired_ts", now + 600).put("patient_real_name", "刘女士").put("patient_sex", "F").put("patient_age", "32")
                .put("ts", now - 60 + server.store.all("duty_questions").size()).put("doctor_pk", grabbedBy).put("grab_ts", now - 30));
    }

    /** The duty room, opened from its row of the messages tab. */
    DutyroomActivity dutyroom() throws Exception {
        MainActivity main = launchMain();
        ListView conversations = main.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(conversations, "值班室") >= 0);
        clickRow(conversations, "值班室");
        DutyroomActivity room = nextActivity();
        // The status text is filled after the room loads, so callers can compare it once it is
        // non-empty.
        waitUntil(() -> shown(room, R.id.duty_status_show).length() > 0);
        return room;
    }

    static String shown(DutyroomActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    @Test
    public void onDutyTheDoctorGrabsAQuestionSeesTheNewsAndGoesOffDutyWithTheBill() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", -1, "");
        shift();
        book(me);
        // 王医生 has already grabbed this question. It should feed the news line and stay out of the
        // open list.
        question("孩子发烧39度怎么办", 5, wang.getLong("pk"));
        JSONObject open = question("头痛三天了", 3, 0);
        question("失眠多梦", 0, 0);
        DutyroomActivity room = dutyroom();
        waitUntil(() -> "Dutyroom on work".equals(shown(room, R.id.duty_status_show)));
        assertEquals(View.VISIBLE, room.findViewById(R.id.dutyroom_out_door_layout).getVisibility());
        waitUntil(() -> "王医生医生抢到了一个问题".equals(shown(room, R.id.question_desc)));

        // Tapping the circle puts the doctor on duty. The history layout appears and the booked
        // turn's on_duty becomes true.
        room.findViewById(R.id.circle_view_layout).performClick();
        waitUntil(() -> room.findViewById(R.id.history_layout).getVisibility() == View.VISIBLE);
        assertTrue(server.store.all("duty_turns").get(0).getBoolean("on_duty"));
        ListView questions = room.findViewById(R.id.list);
        waitUntil(() -> rowOf(questions, "头痛三天了") >= 0 && rowOf(questions, "失眠多梦") >= 0);
        assertEquals(-1, rowOf(questions, "孩子发烧"));
        row(questions, "头痛三天了").findViewById(R.id.grab_show).performClick();
        DutyroomConversationActivity chat = nextActivity();
        // open is the same object the store holds (the last test changes server state through such
        // an object), so the grab is seen here without re-reading.
        assertEquals(me.getLong("pk"), open.getLong("doctor_pk"));
        chat.finish();
        // After the chat closes, the grabbed question drops out of the open list.
        waitUntil(() -> rowOf(questions, "头痛三天了") < 0);

        room.findViewById(R.id.dutyroom_off_work_rl).performClick();
        waitUntil(() -> showsDialog(room, "Dutyroom booking leave time"));
        ((AlertDialog) dialog(room).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> showsDialog(room, "1条"));
        assertTrue(showsDialog(room, "3个"));
        assertTrue(!server.store.all("duty_turns").get(0).getBoolean("on_duty"));
    }

    @Test
    public void eachOpenQuestionShowsItsOwnRewardOnceTheListIsDrawn() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        shift();
        book(me);
        question("头痛三天了", 6, 0);
        question("失眠多梦", 2, 0);
        DutyroomActivity room = dutyroom();
        waitUntil(() -> "Dutyroom on work".equals(shown(room, R.id.duty_status_show)));
        room.findViewById(R.id.circle_view_layout).performClick();
        ListView questions = room.findViewById(R.id.list);
        waitUntil(() -> rowOf(questions, "头痛三天了") >= 0 && rowOf(questions, "失眠多梦") >= 0);
        // A ListView only creates its row views when laid out and drawn, so it is drawn onto a
        // 480x4000 bitmap tall enough for every row. Each child's description and reward are then
        // read.
        laidOut(questions).draw(new Canvas(Bitmap.createBitmap(480, 4000, Bitmap.Config.ARGB_8888)));
        String drawn = "";
        for (int i = 0; i < questions.getChildCount(); i++) {
            View row = questions.getChildAt(i);
            drawn += ((TextView) row.findViewById(R.id.question_desc)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.red_apple_count)).getText() + "\n";
        }
        // The collected text is the assertion message, so a failure prints what the rows actually
        // showed.
        assertTrue(drawn, drawn.contains("头痛三天了:6\n") && drawn.contains("失眠多梦:2\n"));
    }

    @Test
    public void theDutyroomShowsItsRulesAndTurnsTheChargeReminderOn() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        shift();
        DutyroomActivity room = dutyroom();
        // Without a booking the room shows "Into dutyroom" rather than the on-work status.
        waitUntil(() -> "Into dutyroom".equals(shown(room, R.id.duty_status_show)));
        room.findViewById(R.id.rule_show).performClick();
        // The rules dialog quotes the plan's time range seeded by shift().
        waitUntil(() -> showsDialog(room, "值班时间：00:00-23:59"));
        room.findViewById(R.id.setting_tv).performClick();
        DutyroomChargeSettingActivity settings = nextActivity();
        // Toggling the switch and leaving with the back button saves the setting; the test waits
        // until the settings screen is finishing.
        settings.findViewById(R.id.switch_btn).performClick();
        settings.findViewById(R.id.left).performClick();
        waitUntil(settings::isFinishing);
        assertTrue(server.store.first("duty_settings", "doctor_pk", me.getLong("pk")).getBoolean("is_notice"));
        // The room's reminder icon must now be created from R.drawable.remind.
        assertEquals(R.drawable.remind, org.robolectric.Shadows.shadowOf(
                ((android.widget.ImageView) room.findViewById(R.id.remind_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dutyShiftsOfTheWeekAreBookedAndCancelled() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        shift();
        // A second plan makes the booking list show two shifts for the chosen day.
        server.store.insert("duty_plans", new JSONObject().put("start_time", "08:00").put("end_time", "12:00"));
        DutyroomActivity room = dutyroom();
        waitUntil(() -> "Into dutyroom".equals(shown(room, R.id.duty_status_show)));
        room.findViewById(R.id.dutyroom_appointment_btn).performClick();
        DutyroomBookingActivity booking = nextActivity();
        android.widget.AdapterView<?> days = booking.findViewById(R.id.horizontal_list);
        ListView shifts = booking.findViewById(android.R.id.list);
        // The day strip offers seven days. Index 1 is picked, which the day check below shows to
        // be tomorrow.
        waitUntil(() -> days.getAdapter() != null && days.getAdapter().getCount() == 7);
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
        waitUntil(() -> rowOf(shifts, "08:00-12:00") >= 0);
        assertEquals(2, shifts.getAdapter().getCount());
        clickRow(shifts, "00:00-23:59");
        clickRow(shifts, "08:00-12:00");
        waitUntil(() -> server.store.all("duty_turns").size() == 2);
        // "Booing|" is the label of a shift not yet booked. Once both shifts are booked no row
        // carries it.
        waitUntil(() -> !rows(shifts).contains("Booing|"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The first stored turn must fall on tomorrow's day of month, which confirms that index 1
        // means tomorrow.
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), server.store.all("duty_turns").get(0).getInt("day"));

        // Clicking a booked shift cancels it. Its turn is deleted and its label goes back to
        // "Booing|", while the other keeps "Cancel booing".
        clickRow(shifts, "08:00-12:00");
        waitUntil(() -> server.store.all("duty_turns").size() == 1);
        waitUntil(() -> texts(row(shifts, "08:00-12:00")).contains("Booing|"));
        assertTrue(texts(row(shifts, "00:00-23:59")).contains("Cancel booing"));
    }

    @Test
    public void pastQuestionsTurnInTheEmptyDutyroomAndMyGrabbedOnesAreListedByDay() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", -1, "");
        shift();
        book(me);
        // Three grabbed questions each get a doctor reply one second after the question, sent by
        // whoever grabbed it.
        for (JSONObject q : new JSONObject[]{question("孩子发烧39度怎么办", 0, wang.getLong("pk")),
                question("血压160正常吗", 0, wang.getLong("pk")), question("胃疼", 0, me.getLong("pk"))}) {
            server.store.insert("duty_messages", new JSONObject().put("question_pk", q.getLong("pk")).put("from_type", "DOC")
                    .put("from_id", q.getLong("doctor_pk")).put("type", "TXT").put("text", "建议就医").put("ts", q.getLong("ts") + 1));
        }
        // 腰疼 is grabbed by this doctor but has no reply. It is left out of the past-question list
        // yet still appears among this doctor's grabbed ones.
        question("腰疼", 0, me.getLong("pk"));
        DutyroomActivity room = dutyroom();
        waitUntil(() -> "Dutyroom on work".equals(shown(room, R.id.duty_status_show)));
        room.findViewById(R.id.circle_view_layout).performClick();
        // With no open question the room shows its empty layout, whose frag_rl entry leads to past
        // questions.
        waitUntil(() -> room.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                && room.findViewById(R.id.frag_rl) != null);
        room.findViewById(R.id.frag_rl).performClick();
        HistoryQuestionActivity history = nextActivity();
        ListView past = history.findViewById(R.id.xlist);
        waitUntil(() -> rowOf(past, "血压160正常吗") >= 0 && rowOf(past, "胃疼") >= 0);
        // A past question names the doctor who grabbed it.
        assertTrue(texts(row(past, "孩子发烧39度怎么办")).contains("Grabed by doctor: 王医生"));
        assertEquals(-1, rowOf(past, "腰疼"));

        room.findViewById(R.id.right).performClick();
        DutyroomHistoryQuestionsActivity mine = nextActivity();
        ListView grabbed = mine.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(grabbed, "腰疼") >= 0 && rowOf(grabbed, "胃疼") >= 0);
        // The grabbed list holds three adapter items, and questions grabbed by 王医生 stay out of it.
        assertEquals(3, grabbed.getAdapter().getCount());
        assertEquals(-1, rowOf(grabbed, "血压160正常吗"));
    }

    @Test
    public void theDoctorAnswersAGrabbedQuestionInItsChat() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        shift();
        JSONObject q = question("胃疼怎么办", 0, me.getLong("pk"));
        // A patient message with status 2 on a question this doctor grabbed. The row shows its
        // badge dot, and opening the chat must move the message's status to 8.
        long asked = server.store.insert("duty_messages", new JSONObject().put("question_pk", q.getLong("pk"))
                .put("from_type", "PAT").put("type", "TXT").put("text", "饭后更疼").put("ts", q.getLong("ts") + 1).put("status", 2)).getLong("pk");
        DutyroomActivity room = dutyroom();
        room.findViewById(R.id.right).performClick();
        DutyroomHistoryQuestionsActivity mine = nextActivity();
        ListView grabbed = mine.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(grabbed, "胃疼怎么办") >= 0);
        assertEquals(View.VISIBLE, row(grabbed, "胃疼怎么办").findViewById(R.id.badge_dot).getVisibility());
        clickRow(grabbed, "胃疼怎么办");
        DutyroomConversationActivity chat = nextActivity();
        ListView messages = chat.findViewById(R.id.list);
        waitUntil(() -> rowOf(messages, "饭后更疼") >= 0 && server.store.get("duty_messages", asked).getInt("status") == 8);
        // The question's description is shown as the first entry, above the patient's message.
        assertTrue(rowOf(messages, "胃疼怎么办") < rowOf(messages, "饭后更疼"));
        ((EditText) chat.findViewById(R.id.postText)).setText("可能是胃炎，建议做胃镜");
        chat.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> rowOf(messages, "可能是胃炎，建议做胃镜") >= 0);
        // The only seeded message is from the patient, so the first "DOC" message is the one just
        // sent.
        JSONObject answer = server.store.first("duty_messages", "from_type", "DOC");
        assertEquals("可能是胃炎，建议做胃镜", answer.getString("text"));
        assertEquals(q.getLong("pk"), answer.getLong("question_pk"));
    }

    @Test
    public void grabbingNeedsAVerifiedDoctorInABookedShiftAndAQuestionNobodyTook() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", -1, "");
        shift();
        JSONObject q = question("头痛三天了", 0, 0);
        DutyroomActivity room = dutyroom();
        waitUntil(() -> "Into dutyroom".equals(shown(room, R.id.duty_status_show)));
        room.findViewById(R.id.circle_view_layout).performClick();
        ListView questions = room.findViewById(R.id.list);
        // Waiting for a "duty_entries" row ensures the room has recorded the entry before any grab
        // is tried.
        waitUntil(() -> rowOf(questions, "头痛三天了") >= 0 && !server.store.all("duty_entries").isEmpty());
        // The test changes the account status on the object the stub server holds, so the next
        // grab sees an unverified doctor.
        me.put("account_status", "PND");
        row(questions, "头痛三天了").findViewById(R.id.grab_show).performClick();
        waitUntil(() -> showsDialog(room, "认证通过后才能抢答问题"));
        dialog(room).dismiss();

        // Verified again but still unbooked, the doctor is pointed to booking; the positive button
        // opens the booking screen.
        me.put("account_status", "VRF");
        row(questions, "头痛三天了").findViewById(R.id.grab_show).performClick();
        waitUntil(() -> showsDialog(room, "预约值班后才能抢答问题"));
        ((AlertDialog) dialog(room).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nextActivity() instanceof DutyroomBookingActivity);

        book(me);
        // Another doctor takes the question behind the app's back. The grab must fail with the
        // "Not grab" toast, drop the row and leave the question with 王医生.
        q.put("doctor_pk", wang.getLong("pk"));
        row(questions, "头痛三天了").findViewById(R.id.grab_show).performClick();
        waitUntil(() -> rowOf(questions, "头痛三天了") < 0);
        assertEquals("Not grab", ShadowToast.getTextOfLatestToast());
        assertEquals(wang.getLong("pk"), q.getLong("doctor_pk"));
    }
}
