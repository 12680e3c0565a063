/*
 * Tests follow-up visit templates and visit plans. It creates a doctor's own template from the
 * settings tab, refuses one without a name, and sends a plan built from a system template to a
 * patient, then reads that plan back from the patient's detail. Templates are filled in on
 * VisitTemplateDetailActivity, where each reminder row and the advance-reminder row opens a shared
 * wheel picker. pick sets wheel positions and confirms, and the saved template or plan is then
 * read from server.store. The plan test also checks the message sent to the patient and the
 * conversation screen started after it.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.VisitPlanActivity;
import com.alvitra.activity.VisitTemplateDetailActivity;
import com.alvitra.activity.VisitTemplatesActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.view.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Job 25: follow-up visit templates and a patient's visit plan. */
@RunWith(RobolectricTestRunner.class)
public class VisitPlanTest extends PatientTestSupport {

    /**
     * Seeds a template with doctor_pk 0, which the list shows under 系统模板, apart from the doctor's
     * own templates.
     */
    private JSONObject systemTemplate(String title) throws Exception {
        // start_ts counts seconds from Store.now(), so the second reminder starts 7 * 86400 =
        // 604800 seconds after the first.
        JSONArray reminders = new JSONArray()
                .put(new JSONObject().put("start_ts", Store.now()).put("next_day", "").put("content", "拆线"))
                .put(new JSONObject().put("start_ts", Store.now() + 7 * 86400).put("next_day", "1W").put("content", "复查伤口"));
        return server.store.insert("interview_templates", new JSONObject().put("doctor_pk", 0).put("title", title)
                .put("reminder_day", 1).put("reminder_list", reminders));
    }

    /** The reminder row at this position of the template screen, laid out. */
    private static View reminder(VisitTemplateDetailActivity detail, int position) {
        ListView list = detail.findViewById(R.id.time_list);
        // The list is measured and laid out on every call so that the row at the position exists;
        // with nothing scrolled, the child index equals the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /** Opens the picker from this view, turns the wheels to these positions and takes them. */
    private static void pick(VisitTemplateDetailActivity detail, View opener, int... wheelAndPosition) {
        opener.performClick();
        // Clicking the opener must show the picker panel keyboard_layout.
        assertTrue(detail.findViewById(R.id.keyboard_layout).isShown());
        // Arguments come in pairs, a wheel id and then the position for it; with no pairs the
        // wheels keep their defaults.
        for (int i = 0; i < wheelAndPosition.length; i += 2) {
            ((WheelView) detail.findViewById(wheelAndPosition[i])).setDefault(wheelAndPosition[i + 1]);
        }
        detail.findViewById(R.id.complete_btn).performClick();
    }

    @Test
    public void templateIsCreatedAndListed() throws Exception {
        loggedInDoctorOnly();
        systemTemplate("术后随访");
        mainOnTab(TabHostManager.TabHostType.SETTINGS);
        main.findViewById(R.id.visit_layout).performClick();
        // Kept as a controller so the list screen can later be paused and resumed.
        ActivityController<VisitTemplatesActivity> templates = nextController();
        ListView list = templates.get().findViewById(R.id.list);
        waitUntil(() -> rowOf(list, "系统模板") >= 0 && rowOf(list, "术后随访") >= 0);
        templates.get().findViewById(R.id.add_template_layout).performClick();

        VisitTemplateDetailActivity create = nextActivity();
        waitUntil(() -> ((ListView) create.findViewById(R.id.time_list)).getAdapter() != null);
        ((EditText) create.findViewById(R.id.template_name_et)).setText("糖尿病随访");
        ((EditText) reminder(create, 0).findViewById(R.id.visit_content_et)).setText("首次复查");
        // The first reminder's start time is taken at the picker's defaults.
        pick(create, reminder(create, 0).findViewById(R.id.visit_start_time_layout));
        ((EditText) reminder(create, 1).findViewById(R.id.visit_content_et)).setText("复查血糖");
        // wheel_4 and wheel_5 at position 1 give an interval shown as 2周 and stored as next_day
        // 2W, as the asserts below check.
        pick(create, reminder(create, 1).findViewById(R.id.delta_time_click_layout), R.id.wheel_4, 1, R.id.wheel_5, 1);
        assertEquals("2周", ((TextView) reminder(create, 1).findViewById(R.id.delta_time_tv)).getText().toString());
        // wheel_6 at position 3 gives reminder_day 3 in the saved template.
        pick(create, create.findViewById(R.id.advanced_remind_time_layout), R.id.wheel_6, 3);
        create.findViewById(R.id.right).performClick();

        waitUntil(create::isFinishing);
        JSONObject saved = server.store.first("interview_templates", "title", "糖尿病随访");
        // The saved template belongs to the logged-in doctor, unlike the seeded one with doctor_pk
        // 0.
        assertEquals(doctor.getLong("pk"), saved.getLong("doctor_pk"));
        assertEquals(3, saved.getInt("reminder_day"));
        JSONArray reminders = saved.getJSONArray("reminder_list");
        assertEquals("首次复查", reminders.getJSONObject(0).getString("content"));
        assertEquals("2W", reminders.getJSONObject(1).getString("next_day"));
        // The second start is the first plus the interval: two weeks, 14 * 86400 = 1209600
        // seconds.
        assertEquals(14 * 86400, reminders.getJSONObject(1).getLong("start_ts") - reminders.getJSONObject(0).getLong("start_ts"));

        // After a pause and resume the list shows the new template under 自定义模板.
        templates.pause().resume();
        waitUntil(() -> rowOf(list, "自定义模板") >= 0 && rowOf(list, "糖尿病随访") >= 0);
    }

    @Test
    public void templateWithoutANameIsNotSaved() throws Exception {
        loggedInDoctorOnly();
        mainOnTab(TabHostManager.TabHostType.SETTINGS);
        main.findViewById(R.id.visit_layout).performClick();
        VisitTemplatesActivity templates = nextActivity();
        templates.findViewById(R.id.add_template_layout).performClick();
        VisitTemplateDetailActivity create = nextActivity();
        waitUntil(() -> ((ListView) create.findViewById(R.id.time_list)).getAdapter() != null);
        ((EditText) reminder(create, 0).findViewById(R.id.visit_content_et)).setText("首次复查");
        create.findViewById(R.id.right).performClick();
        // A missing name shows a dialog: the screen stays open, confirm stays enabled for another
        // try, and nothing is stored.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(create.isFinishing());
        assertTrue(create.findViewById(R.id.right).isEnabled());
        assertTrue(server.store.all("interview_templates").isEmpty());
    }

    @Test
    public void patientGetsAPlanFromATemplateAndSeesIt() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        systemTemplate("术后随访");
        PatientDetailActivity detail = openDetail("Li Lei");
        detail.findViewById(R.id.visit_plan_layout).performClick();
        VisitTemplatesActivity templates = nextActivity();
        // Picked from a patient's detail, a template opens the detail screen already filled in,
        // ready to send.
        clickRow(templates.findViewById(R.id.list), "术后随访");

        VisitTemplateDetailActivity send = nextActivity();
        waitUntil(() -> "术后随访".equals(((EditText) send.findViewById(R.id.template_name_et)).getText().toString()));
        // The seeded reminder_day 1 is shown as 提前1天.
        assertEquals("提前1天", ((TextView) send.findViewById(R.id.advanced_remind_time_tv)).getText().toString());
        // A plan for a patient starts when the doctor says: without a start date it is not sent.
        send.findViewById(R.id.right).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.store.all("interview_plans").isEmpty());

        pick(send, reminder(send, 0).findViewById(R.id.visit_start_time_layout));
        send.findViewById(R.id.right).performClick();
        waitUntil(send::isFinishing);
        // The plan is stored under the follower's patient_pk, and the follower points back to it
        // through plan_pk.
        JSONObject plan = server.store.first("interview_plans", "patient_pk", pk(li));
        // The system template's title is taken, so the plan gets a title of its own.
        assertEquals("术后随访1", plan.getString("title"));
        assertEquals(plan.getLong("pk"), li.getLong("plan_pk"));
        // A message of type IPL goes to the patient's chat id, pat_ followed by patient_pk.
        assertEquals("IPL", server.store.first("messages", "to_user", "pat_" + pk(li)).getString("type"));
        // A one-slot array lets the lambda keep the matching intent from one poll to the next.
        Intent[] chat = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other
            // activities are used up while the test waits for the conversation screen.
            Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ConversationDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                chat[0] = next;
            }
            return chat[0] != null;
        });
        // The conversation opened is the patient's own chat.
        assertEquals("pat_" + pk(li), chat[0].getStringExtra("CHAT_ID"));

        // main is still the main screen set by openDetail, so its my patients row is clicked
        // again.
        main.findViewById(R.id.my_patients_rl).performClick();
        PatientDetailActivity again = openDetailFromList("Li Lei");
        // The detail shows the plan's title once it has loaded.
        waitUntil(() -> "术后随访1".equals(((TextView) again.findViewById(R.id.visit_plan_name_tv)).getText().toString()));
        again.findViewById(R.id.visit_plan_layout).performClick();
        VisitPlanActivity shown = nextActivity();
        ListView timeline = shown.findViewById(R.id.list);
        // The plan's timeline lists both reminders of the template and shows a modify button.
        waitUntil(() -> rowOf(timeline, "拆线") >= 0 && rowOf(timeline, "复查伤口") >= 0);
        assertEquals("术后随访1", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertTrue(shown.findViewById(R.id.modify_btn).isShown());
    }

    /**
     * Takes the my patients screen just started and opens the named patient's detail from it.
     */
    private PatientDetailActivity openDetailFromList(String name) throws Exception {
        com.alvitra.activity.MyPatientActivity patients = nextActivity();
        clickRow(patients.findViewById(android.R.id.list), name);
        return nextActivity();
    }
}
