/*
 * Drives the doctor's appointment service screens and checks both the rows they show and what they
 * save. Each test reaches the appointment screen through switchedOn, then moves from screen to
 * screen with nextActivity, idling the main looper after clicks so that queued UI work runs before
 * the next check. Entries put into doctor before a screen opens are what that screen lists, and
 * what the screens save is read back from the same doctor object and from server.store.
 */
package com.alvitra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.AddServicePlaceActivity;
import com.alvitra.activity.AppointServiceActivity;
import com.alvitra.activity.ClinicTimeActivity;
import com.alvitra.activity.ClinicTimeDetailActivity;
import com.alvitra.activity.SelectClinicTypeActivity;
import com.alvitra.activity.SelectServicePlaceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest extends ServiceTestSupport {

    /** A clinic time of the doctor's profile as the stand-in keeps it. */
    static JSONObject clinicTime(long pk, String weekday, String weekdayDesc, String slot, String slotDesc, int limit) throws Exception {
        // Only weekday, slot and limit vary between calls: every entry gets category EXP, place_pk
        // 0 and the same hospital, and a limit of 0 is what the appointment list shows as 不开通.
        return new JSONObject().put("pk", pk).put("weekday", weekday).put("weekday_desc", weekdayDesc)
                .put("timeslot", slot).put("timeslot_desc", slotDesc).put("category", "EXP").put("category_desc", "专家")
                .put("detail", "").put("appointment_limit", limit).put("place_pk", 0).put("place_hospital_name", "协和医院");
    }

    /** The appointment service screen opened from the Settings tab, switched on: its time slots. */
    AppointServiceActivity switchedOn() throws Exception {
        View tab = settingsTab();
        tab.findViewById(R.id.appointment_layout).performClick();
        AppointServiceActivity screen = nextActivity();
        // wiperSwitch1 turns the appointment service on. Callers still wait for the clinic time
        // rows themselves, because loading them can finish after the idle below.
        screen.findViewById(R.id.wiperSwitch1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void appointmentServiceIsSetUpWithQuotaNoteTemplateAndFee() throws Exception {
        // Both seeded entries start at quota 0, so the quota click below can be checked against
        // the entry that was not touched.
        doctor.put("clinic_time", new JSONArray().put(clinicTime(1, "1MO", "周一", "1MO", "上午", 0))
                .put(clinicTime(2, "3WE", "周三", "2AF", "下午", 0)));
        AppointServiceActivity screen = switchedOn();
        // One row per seeded entry, in seed order: row 1 is the Wednesday afternoon entry.
        waitUntil(() -> list(screen).getChildCount() == 2);
        assertEquals("周三 下午", text(list(screen).getChildAt(1), R.id.text));
        assertEquals("不开通", text(list(screen).getChildAt(0), R.id.count));
        // Clicking a time row swaps the list for six quota choices, and picking one swaps it back
        // to the two time rows.
        list(screen).performItemClick(list(screen).getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> list(screen).getChildCount() == 6);
        // The choice at index 2 gives 3 places, shown as 3个名额 and stored as appointment_limit 3 on
        // that entry only.
        list(screen).performItemClick(list(screen).getChildAt(2), 2, 2);
        waitUntil(() -> list(screen).getChildCount() == 2 && "3个名额".equals(text(list(screen).getChildAt(0), R.id.count)));
        assertEquals(3, doctor.getJSONArray("clinic_time").getJSONObject(0).getInt("appointment_limit"));
        assertEquals(0, doctor.getJSONArray("clinic_time").getJSONObject(1).getInt("appointment_limit"));

        // This first press of left is not expected to finish the screen; only the second one,
        // below, is waited on with isFinishing.
        screen.findViewById(R.id.left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.condition)).setText("请带上病历");
        ((EditText) screen.findViewById(R.id.message_template)).setText("请于就诊日上午八点前到诊室");
        // The fee row opens the fee editor on this same screen, with its own fee field and save
        // button.
        screen.findViewById(R.id.ll_appoint_fee).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.fee)).setText("20");
        screen.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20元", text(screen, R.id.appoint_fee));
        screen.findViewById(R.id.left).performClick();
        // The screen saves the service when it is left, which is why the APT record is read only
        // after it finishes. The typed fee of 20 is stored as 2000, a factor of 100.
        waitUntil(screen::isFinishing);
        JSONObject apt = service("APT");
        assertTrue(apt.getBoolean("enable"));
        assertEquals(2000, apt.getInt("fee"));
        assertEquals("请带上病历", apt.getString("condition"));
        assertEquals("请于就诊日上午八点前到诊室", apt.getString("message_template"));
    }

    @Test
    public void clinicTimetableGetsASlotOfATypeAtANewPlace() throws Exception {
        // The doctor's own hospital and department become the first place offered for a slot.
        doctor.put("hospital", "协和医院").put("department", "内科");
        AppointServiceActivity appoint = switchedOn();
        appoint.findViewById(R.id.edit_clinic_time).performClick();
        ClinicTimeActivity week = nextActivity();
        // One row per weekday. Row 0 is the Monday row, saved below as weekday 1MO.
        waitUntil(() -> list(week, R.id.list).getChildCount() == 7);
        list(week, R.id.list).performItemClick(list(week, R.id.list).getChildAt(0), 0, 0);
        ClinicTimeDetailActivity monday = nextActivity();
        ListView slots = list(monday, R.id.list);
        // Monday offers four slots. Only the first is switched on, so it is the only entry saved.
        waitUntil(() -> slots.getChildCount() == 4);
        slots.getChildAt(0).findViewById(R.id.select_switch_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        slots.getChildAt(0).findViewById(R.id.type_layout).performClick();
        SelectClinicTypeActivity type = nextActivity();
        // Type choice 2 shows as 特需 and is saved as category SPR.
        list(type, R.id.list).performItemClick(list(type, R.id.list).getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("特需", text(slots.getChildAt(0), R.id.type_tv));

        slots.getChildAt(0).findViewById(R.id.place_layout).performClick();
        SelectServicePlaceActivity places = nextActivity();
        ListView placeList = list(places, R.id.list);
        // Two rows: the doctor's own place, and at index 1 the row that opens
        // AddServicePlaceActivity.
        waitUntil(() -> placeList.getChildCount() == 2);
        assertEquals("协和医院 内科", text(placeList.getChildAt(0), R.id.address_tv));
        placeList.performItemClick(placeList.getChildAt(1), 1, 1);
        AddServicePlaceActivity add = nextActivity();
        ((EditText) add.findViewById(R.id.hospital_et)).setText("仁济医院");
        ((EditText) add.findViewById(R.id.department_et)).setText("心内科");
        add.findViewById(R.id.save_btn).performClick();
        // The new place is put in at index 1, ahead of the add row, which moves down to index 2.
        waitUntil(() -> placeList.getChildCount() == 3);
        assertEquals("仁济医院 心内科", text(placeList.getChildAt(1), R.id.place_tv));
        placeList.performItemClick(placeList.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("仁济医院", text(slots.getChildAt(0), R.id.address_tv));

        monday.findViewById(R.id.left).performClick();
        // Robolectric does not bring the week screen back to the front by itself once Monday's
        // screen finishes, so resume replays that step and the week list reloads.
        resume(week);
        waitUntil(() -> list(week, R.id.list).getChildCount() == 7);
        View mondayRow = list(week, R.id.list).getChildAt(0);
        // The first line in a day's detail joins the slot and the type with " | ".
        assertEquals("上午 | 特需", ((android.widget.TextView) ((android.view.ViewGroup) mondayRow.findViewById(R.id.detail_ll)).getChildAt(0)).getText().toString());
        week.findViewById(R.id.left).performClick();
        waitUntil(week::isFinishing);
        JSONArray saved = doctor.getJSONArray("clinic_time");
        // Only the switched-on Monday slot is kept. Its place_pk must equal the pk of the place
        // record that the add screen created.
        assertEquals(1, saved.length());
        JSONObject slot = saved.getJSONObject(0);
        assertEquals("1MO", slot.getString("weekday"));
        assertEquals("1MO", slot.getString("timeslot"));
        assertEquals("SPR", slot.getString("category"));
        assertEquals(server.store.first("places", "hospital_name", "仁济医院").getLong("pk"), slot.getLong("place_pk"));
        assertEquals("心内科", slot.getString("place_department_name"));
    }

    @Test
    public void leavingTheServiceOnWithoutAnyQuotaOffersToTurnItOff() throws Exception {
        // A single entry at quota 0 means no slot takes appointments while the service is on.
        doctor.put("clinic_time", new JSONArray().put(clinicTime(1, "1MO", "周一", "1MO", "上午", 0)));
        AppointServiceActivity screen = switchedOn();
        waitUntil(() -> list(screen).getChildCount() == 1);
        screen.findViewById(R.id.left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second press of left is the one that asks, with appoint_zero_text, whether to turn
        // the service off.
        screen.findViewById(R.id.left).performClick();
        assertEquals(screen.getString(R.string.appoint_zero_text),
                dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(screen::isFinishing);
        // Confirming posts to the doctor's services endpoint and turns APT off before the screen
        // finishes.
        assertTrue(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/services/"));
        assertFalse(service("APT").getBoolean("enable"));
    }

    /**
     * Looks up a list by its own id, unlike ServiceTestSupport.list, which always uses
     * android.R.id.list.
     */
    static ListView list(android.app.Activity screen, int id) {
        return screen.findViewById(id);
    }
}
