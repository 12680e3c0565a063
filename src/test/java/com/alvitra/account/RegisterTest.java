package com.alvitra.account;

import static com.alvitra.account.LaunchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.DepartmentListActivity;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.FindHospitalByNameActivity;
import com.alvitra.activity.ManualInputHospitalActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.MyRegisterActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.activity.UploadVerifyDataActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;

/** Registering the doctor's profile after the first login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestSupport {
    /**
     * The phone number the login uses; after the form is sent, tests look the doctor row up by it.
     */
    static final String PHONE = "13800000002";

    /** Logs a new phone number in, which opens the registration. */
    MyRegisterActivity register() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        MyLoginActivity login = nextActivity();
        ((EditText) login.findViewById(R.id.phone_num)).setText(PHONE);
        login.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> server.store.first("sms_codes", "phone_num", PHONE) != null);
        ((EditText) login.findViewById(R.id.pwd)).setText(server.store.first("sms_codes", "phone_num", PHONE).getString("code"));
        // A successful login with this number opens MyRegisterActivity, which nextActivity brings
        // up and returns.
        login.findViewById(R.id.btnLogin).performClick();
        return nextActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the name and waits for the lookup of matching doctor records it starts. */
    static void typeName(Activity register, String name) throws Exception {
        ((EditText) register.findViewById(R.id.name_edit)).setText(name);
        // The indicator is animated while the lookup runs; once its animation is cleared, the
        // matches are in.
        waitUntil(() -> register.findViewById(R.id.indicator).getAnimation() == null);
    }

    static void clickItem(ListView list, int position) {
        // The shadow fills the list's rows so the item click finds them; the idle then runs
        // whatever the click posted.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject seedRecord(String name, String hospital, String department, String title) throws Exception {
        // Each call adds its own hospital, department and title, then a doctor record pointing at
        // them but without a phone number. title_pk is kept as a string, which is why the
        // withdrawn-title test parses it back.
        JSONObject h = server.store.insert("hospitals", new JSONObject().put("name", hospital).put("province_pk", 1));
        JSONObject d = server.store.insert("departments", new JSONObject().put("name", department)
                .put("category", "Internal medicine").put("hospital_pk", h.getLong("pk")));
        JSONObject t = server.store.insert("med_titles", new JSONObject().put("name", title));
        return server.store.insert("doctors", new JSONObject().put("doctor_name", name)
                .put("hospital_pk", h.getLong("pk")).put("hospital", hospital)
                .put("department_pk", d.getLong("pk")).put("department", department)
                .put("title_pk", t.getString("pk")).put("title", title));
    }

    @Test
    public void registerWithAMatchedRecordAndAnInvitationCodeSendsTheProfile() throws Exception {
        seedRecord("Li Wei", "Union Hospital", "Cardiology", "Chief physician");
        JSONObject chosen = seedRecord("Li Wei", "Anzhen Hospital", "Neurology", "Attending physician");
        // Another doctor holding invitation code ZH1234; typing that code should show this
        // doctor's name.
        AccountApi.newDoctor(server.store, "13900000009").put("doctor_name", "Dr Zhang").put("inv_code", "ZH1234");
        MyRegisterActivity register = register();
        // Nothing is filled in yet, so the next button starts disabled.
        assertFalse(register.findViewById(R.id.next_btn).isEnabled());

        typeName(register, "Li Wei");
        register.findViewById(R.id.select_hospital_and_department_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView matches = register.findViewById(R.id.matched_doctor_list_view);
        // Both Li Wei records match the typed name, so the list holds two, and position 1 is the
        // Anzhen one seeded second.
        assertEquals(2, matches.getAdapter().getCount());
        clickItem(matches, 1);
        assertTrue(text(register, R.id.hospital_and_department_show).contains("Anzhen Hospital"));
        assertEquals("Attending physician", text(register, R.id.job_title_show));

        ((EditText) register.findViewById(R.id.refer_edit)).setText("ZH1234");
        waitUntil(() -> "Dr Zhang".equals(text(register, R.id.refer_doctor_name_show)));
        // With a record chosen and the code resolved, the form can be sent.
        assertTrue(register.findViewById(R.id.next_btn).isEnabled());
        register.findViewById(R.id.next_btn).performClick();
        assertTrue(nextActivity() instanceof UploadVerifyDataActivity);
        // The sent profile lands on the row of the logged-in phone number: the chosen record's
        // hospital and department pks, its title, the code as referer, and status PND.
        JSONObject doctor = server.store.first("doctors", "phone_num", PHONE);
        assertEquals("Li Wei", doctor.getString("doctor_name"));
        assertEquals(chosen.getLong("hospital_pk"), doctor.getLong("hospital_pk"));
        assertEquals(chosen.getLong("department_pk"), doctor.getLong("department_pk"));
        assertEquals("Attending physician", doctor.getString("title"));
        assertEquals("ZH1234", doctor.getString("referer"));
        assertEquals("PND", doctor.getString("account_status"));
    }

    /** A screen started for a result, brought up as Android would; answer() hands its result back. */
    static final class ForResult<T extends Activity> {
        final Activity parent;
        final Intent request;
        final T screen;

        @SuppressWarnings("unchecked")
        ForResult(Activity parent) throws Exception {
            // Waits until the parent has asked for a screen for a result, then takes that request
            // off the shadow's queue.
            waitUntil(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
            this.parent = parent;
            request = shadowOf(parent).getNextStartedActivityForResult().intent;
            // Brought up here, so the app's list of started screens drops it too: nextActivity() then waits for a later one.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // The class named in the request's component is built with that same intent and set
            // up, as Android would start it.
            screen = Robolectric.buildActivity((Class<T>) Class.forName(request.getComponent().getClassName()), request)
                    .setup().get();
        }

        void answer() {
            // The screen must have finished itself after setting its result; that code and intent
            // are then delivered to the parent, and the looper runs whatever the parent posted.
            assertTrue(screen.isFinishing());
            shadowOf(parent).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds the adapter's view for the position afresh, so it reads the adapter's data whether or
     * not the list has laid the row out.
     */
    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Two provinces with two hospitals each; the second province's "Ruijin Hospital" has departments. */
    void seedHospitals() throws Exception {
        server.store.insert("provinces", new JSONObject().put("name", "Beijing"));
        server.store.insert("provinces", new JSONObject().put("name", "Shanghai"));
        for (String name : new String[]{"Union Hospital", "Anzhen Hospital"}) {
            server.store.insert("hospitals", new JSONObject().put("name", name).put("province_pk", 1));
        }
        server.store.insert("hospitals", new JSONObject().put("name", "Huashan Hospital").put("province_pk", 2));
        long ruijin = server.store.insert("hospitals", new JSONObject().put("name", "Ruijin Hospital").put("province_pk", 2)).getLong("pk");
        // Three departments in two categories; the tests expect department lists of 5 rows, each
        // category followed by its departments: Internal medicine, Cardiology, Neurology, Surgery,
        // Orthopedics.
        for (String[] d : new String[][]{{"Internal medicine", "Cardiology"}, {"Internal medicine", "Neurology"}, {"Surgery", "Orthopedics"}}) {
            server.store.insert("departments", new JSONObject().put("category", d[0]).put("name", d[1]).put("hospital_pk", ruijin));
        }
        server.store.insert("med_titles", new JSONObject().put("name", "Chief physician"));
    }

    /** Registration up to the hospital picker, which a name without matching records opens. */
    Activity[] registerToHospitalPicker() throws Exception {
        seedHospitals();
        MyRegisterActivity register = register();
        // No seeded doctor is named Wang Fang here, so the hospital-and-department row opens the
        // picker screen instead of a list of matches.
        typeName(register, "Wang Fang");
        register.findViewById(R.id.select_hospital_and_department_ll).performClick();
        FindDoctorByHospitalActivity picker = nextActivity();
        ListView hospitals = picker.findViewById(R.id.hospital_list);
        waitUntil(() -> hospitals.getAdapter() != null && hospitals.getAdapter().getCount() == 4);
        return new Activity[]{register, picker};
    }

    /** Picks the job title from the pop-up list and sends the form. */
    void chooseTitleAndSubmit(Activity register) throws Exception {
        register.findViewById(R.id.select_title_ll).performClick();
        // The title list opens in a pop-up window, found as the application's latest one; row 0 is
        // the only seeded title.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickItem(pop.getContentView().findViewById(R.id.job_title_list_view), 0);
        assertEquals("Chief physician", text(register, R.id.job_title_show));
        register.findViewById(R.id.next_btn).performClick();
        assertTrue(nextActivity() instanceof UploadVerifyDataActivity);
    }

    @Test
    public void provinceHospitalAndDepartmentPickedFillTheProfile() throws Exception {
        Activity[] screens = registerToHospitalPicker();
        Activity picker = screens[1];
        ListView cities = picker.findViewById(R.id.city_list);
        ListView hospitals = picker.findViewById(R.id.hospital_list);
        assertEquals("Shanghai", row(cities, 1, R.id.item));
        assertEquals("Anzhen Hospital", row(hospitals, 1, R.id.item));
        // Choosing Shanghai reloads the hospital list, so row 1 changes from Anzhen to Huashan.
        clickItem(cities, 1);
        waitUntil(() -> "Huashan Hospital".equals(row(hospitals, 1, R.id.item)));
        // A real touch on the laid-out row rather than performItemClick, so the list's own touch
        // handling picks the hospital.
        touchRow(hospitals, "Ruijin Hospital");
        ListView departments = picker.findViewById(R.id.department_list);
        waitUntil(() -> picker.findViewById(R.id.department_layout).getVisibility() == View.VISIBLE);
        assertEquals(5, departments.getAdapter().getCount());
        assertEquals("Neurology", row(departments, 2, R.id.item));
        touchRow(departments, "Neurology");
        // Picking a department finishes the picker, and the registration screen shows the choice
        // with no result handed back in the test.
        assertTrue(picker.isFinishing());
        assertEquals("Ruijin Hospital | Neurology", text(screens[0], R.id.hospital_and_department_show));

        chooseTitleAndSubmit(screens[0]);
        JSONObject doctor = server.store.first("doctors", "phone_num", PHONE);
        assertEquals("Ruijin Hospital", doctor.getString("hospital"));
        assertEquals("Neurology", doctor.getString("department"));
    }

    @Test
    public void hospitalFoundByNameAndItsDepartmentFillTheProfile() throws Exception {
        Activity[] screens = registerToHospitalPicker();
        // The picker's right action opens the search by name, started for a result.
        screens[1].findViewById(R.id.right).performClick();
        ForResult<FindHospitalByNameActivity> search = new ForResult<>(screens[1]);
        ListView found = search.screen.findViewById(R.id.hospital_list_view);
        ((EditText) search.screen.findViewById(R.id.search_edit)).setText("hospital");
        // The adapter holds two rows besides the matches: "hospital" matches all four names,
        // giving 6, and "rui" matches one, giving 3 with the match at position 1.
        waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 4 + 2);
        ((EditText) search.screen.findViewById(R.id.search_edit)).setText("rui");
        waitUntil(() -> found.getAdapter().getCount() == 1 + 2);
        assertEquals("Ruijin Hospital", row(found, 1, R.id.name_show));
        clickItem(found, 1);

        ForResult<DepartmentListActivity> departments = new ForResult<>(search.screen);
        ListView list = departments.screen.findViewById(R.id.department_list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals("Surgery", row(list, 3, R.id.title_show));
        clickItem(list, 4);
        // Results go back innermost first: the department list answers the search, then the search
        // answers the picker, which then finishes.
        departments.answer();
        search.answer();
        assertTrue(screens[1].isFinishing());
        assertEquals("Ruijin Hospital | Orthopedics", text(screens[0], R.id.hospital_and_department_show));
    }

    @Test
    public void hospitalNotFoundIsTypedByHandAndSentByName() throws Exception {
        Activity[] screens = registerToHospitalPicker();
        screens[1].findViewById(R.id.right).performClick();
        ForResult<FindHospitalByNameActivity> search = new ForResult<>(screens[1]);
        ((EditText) search.screen.findViewById(R.id.search_edit)).setText("Tongji");
        // No hospital matches Tongji, so the empty view with its add-hospital button shows.
        waitUntil(() -> search.screen.findViewById(R.id.empty_ll).getVisibility() == View.VISIBLE);
        search.screen.findViewById(R.id.add_hospital_btn).performClick();

        ForResult<ManualInputHospitalActivity> manual = new ForResult<>(search.screen);
        View submit = manual.screen.findViewById(R.id.submit_btn);
        ((EditText) manual.screen.findViewById(R.id.hospital)).setText("Tongji Hospital");
        // Submit needs both the hospital and the department typed.
        assertFalse(submit.isEnabled());
        ((EditText) manual.screen.findViewById(R.id.department)).setText("Dermatology");
        assertTrue(submit.isEnabled());
        submit.performClick();
        manual.answer();
        search.answer();
        assertEquals("Tongji Hospital | Dermatology", text(screens[0], R.id.hospital_and_department_show));

        chooseTitleAndSubmit(screens[0]);
        JSONObject doctor = server.store.first("doctors", "phone_num", PHONE);
        assertEquals("Tongji Hospital", doctor.getString("hospital"));
        // A hand-typed hospital has no pk, so the profile carries 0 and names the hospital
        // instead.
        assertEquals(0L, doctor.getLong("hospital_pk"));
    }

    @Test
    public void unknownInvitationCodeAndWithdrawnTitleAreReported() throws Exception {
        JSONObject record = seedRecord("Wang Fang", "Union Hospital", "Cardiology", "Chief physician");
        MyRegisterActivity register = register();
        typeName(register, "Wang Fang");
        register.findViewById(R.id.select_hospital_and_department_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the only matching record, so only the invitation code and the title are left to
        // fail.
        clickItem(register.findViewById(R.id.matched_doctor_list_view), 0);
        ((EditText) register.findViewById(R.id.refer_edit)).setText("NOPE1");
        // An unknown code puts the not-matched text where the referring doctor's name would show.
        waitUntil(() -> register.getString(R.string.invite_code_not_match).equals(text(register, R.id.refer_doctor_name_show)));

        server.store.delete("med_titles", Long.parseLong(record.getString("title_pk")));
        register.findViewById(R.id.next_btn).performClick();
        waitUntil(() -> "This job title is no longer offered".equals(ShadowToast.getTextOfLatestToast()));
        // The form stays on the registration screen, and the doctor row keeps status NEW.
        assertNull(started(register));
        assertEquals("NEW", server.store.first("doctors", "phone_num", PHONE).getString("account_status"));
    }
}
