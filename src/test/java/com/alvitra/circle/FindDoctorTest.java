/*
 * Finds doctors four ways from the find-doctor screen: by name, by phone contacts, by schoolmates
 * of the logged-in doctor's university, and by hospital and department. Each test seeds matching
 * and non-matching doctors, opens the path from the Circle tab and checks which names show and in
 * what order. The contacts test answers the contacts query with a fixed cursor and grants the read
 * permission first.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.DoctorsMatchByHospitalActivity;
import com.alvitra.activity.EndorsementInviteActivity;
import com.alvitra.activity.FindDoctorActivity;
import com.alvitra.activity.FindDoctorByContactsActivity;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.FindDoctorBySchoolmateActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 60: finding doctors by name, among the phone contacts, among schoolmates and by hospital. */
@RunWith(RobolectricTestRunner.class)
public class FindDoctorTest extends CircleTestSupport {

    @Test
    public void searchByNameEndorsesAndInvitesADoctorWhoNeverSignedUp() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        colleague("Wang Li", "协和医院");
        JSONObject absent = unregistered("Wang Fang");
        colleague("Zhao Min", "协和医院");
        ListView list = searchFor("Wang");
        // Zhao Min lacks Wang in the name and is left out. The two matches keep insertion order,
        // registered or not.
        assertEquals(Arrays.asList("Wang Li", "Wang Fang"), column(list, R.id.doctor_name_show));

        // Row 1 is the unregistered Wang Fang. Endorsing a doctor who never signed up then offers
        // an invitation through a dialog.
        row(list, 1).findViewById(R.id.like_show).performClick();
        // Because row() builds a fresh view each call, the wait sees the label as the adapter
        // currently gives it.
        waitUntil(() -> endorsed(me, absent) && string(R.string.have_endorsed).equals(text(row(list, 1), R.id.like_show)));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        EndorsementInviteActivity page = nextActivity();
        waitUntil(() -> text(page.getWindow().getDecorView(), R.id.doc_name_show).contains("Dr Test"));
    }

    @Test
    public void searchWithoutMatchShowsTheTip() throws Exception {
        loggedInDoctor("VRF");
        colleague("Wang Li", "协和医院");
        ListView list = searchFor("Nobody");
        // An empty result hides the list and shows the tip, which sits under the same parent as
        // the list.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.null_tips_rl).getVisibility());
    }

    @Test
    public void phoneContactsWhoAreDoctorsAreListed() throws Exception {
        loggedInDoctor("VRF");
        JSONObject li = colleague("Li Na", "协和医院");
        JSONObject sun = colleague("Sun Yi", "其他医院");
        colleague("Not In Contacts", "协和医院");
        MatrixCursor phoneBook = new MatrixCursor(new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
        // Li's number matches exactly. Sun's carries a +86 prefix and a space and must still
        // match. The plumber's number belongs to no doctor.
        phoneBook.addRow(new Object[] {"Li", li.getString("phone_num")});
        phoneBook.addRow(new Object[] {"Sun", "+86 " + sun.getString("phone_num")});
        phoneBook.addRow(new Object[] {"Plumber", "13912345678"});
        // Both the provider and the permission are in place before the find-doctor screen opens.
        provide(ContactsContract.AUTHORITY, phoneBook);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openFindDoctor().findViewById(R.id.find_doctor_from_contacts_rl).performClick();
        FindDoctorByContactsActivity contacts = nextActivity();
        waitUntil(() -> contacts.findViewById(R.id.contacts_complete_start_btn) != null);
        contacts.findViewById(R.id.contacts_complete_start_btn).performClick();
        waitUntil(() -> contacts.findViewById(R.id.list) != null
                && ((ListView) contacts.findViewById(R.id.list)).getAdapter() != null);
        // Names come from the doctor records, not the contact entries. Not In Contacts stays out
        // because no phone entry has its number.
        assertEquals(Arrays.asList("Li Na", "Sun Yi"), column((ListView) contacts.findViewById(R.id.list), R.id.doctor_name_show));
        // The numbers are matched through a POST to the match endpoint, which the log must show.
        assertTrue(server.requests.contains("POST doctors/1/matchdoctor/"));
    }

    @Test
    public void schoolmatesOfMyUniversityAreListed() throws Exception {
        JSONObject school = server.store.insert("universities", new JSONObject().put("name", "北京大学医学部").put("province_pk", 1));
        loggedInDoctor("VRF").put("university_pk", school.getLong("pk")).put("enrollment_year", 2005);
        colleague("Mate Old", "其他医院").put("university_pk", school.getLong("pk")).put("enrollment_year", 2001);
        colleague("Mate Same", "其他医院").put("university_pk", school.getLong("pk")).put("enrollment_year", 2005);
        colleague("Stranger", "其他医院");
        openFindDoctor().findViewById(R.id.find_schoolmate_and_firstlove_rl).performClick();
        FindDoctorBySchoolmateActivity mates = nextActivity();
        waitUntil(() -> mates.findViewById(R.id.schoolmate_list_view) != null
                && ((ListView) mates.findViewById(R.id.schoolmate_list_view)).getAdapter() != null);
        ListView list = mates.findViewById(R.id.schoolmate_list_view);
        assertEquals("北京大学医学部", text(row(list, 0), R.id.school_name_show));
        assertEquals("2005" + string(R.string.grade), text(row(list, 0), R.id.grade_show));
        // The first two rows have no doctor name view, with the school header at row 0. The
        // same-year mate comes before the earlier year, and Stranger, with no university, is
        // absent.
        assertEquals(Arrays.asList(null, null, "Mate Same", "Mate Old"), column(list, R.id.doctor_name_show));
    }

    @Test
    public void doctorsOfAHospitalDepartmentAreListed() throws Exception {
        loggedInDoctor("VRF");
        long province = server.store.insert("provinces", new JSONObject().put("name", "北京")).getLong("pk");
        long hospital = server.store.insert("hospitals", new JSONObject().put("name", "Xiehe").put("province_pk", province)).getLong("pk");
        long heart = server.store.insert("departments", new JSONObject().put("hospital_pk", hospital).put("category", "内科").put("name", "心内科")).getLong("pk");
        server.store.insert("departments", new JSONObject().put("hospital_pk", hospital).put("category", "内科").put("name", "消化科"));
        colleague("Heart One", "Xiehe").put("hospital_pk", hospital).put("department_pk", heart);
        colleague("Heart Two", "Xiehe").put("hospital_pk", hospital).put("department_pk", heart);
        // Stomach gets a department pk other than the heart department's, so it must not be
        // listed.
        colleague("Stomach", "Xiehe").put("hospital_pk", hospital).put("department_pk", heart + 1);
        openFindDoctor().findViewById(R.id.find_doctor_from_hospital_and_department_rl).performClick();
        FindDoctorByHospitalActivity picker = nextActivity();
        waitUntil(() -> picker.findViewById(R.id.hospital_list) != null
                && ((ListView) picker.findViewById(R.id.hospital_list)).getAdapter() != null);
        ListView hospitals = picker.findViewById(R.id.hospital_list);
        hospitals.performItemClick(null, 1, 0);
        ListView departments = picker.findViewById(R.id.department_list);
        // Two departments under one category give three adapter entries, hence the count of 3.
        waitUntil(() -> departments.getAdapter() != null && departments.getAdapter().getCount() == 3);
        // Position 1 is the heart department, as the listed doctors show.
        departments.performItemClick(null, 1, 0);
        DoctorsMatchByHospitalActivity matched = nextActivity();
        ListView doctors = matched.findViewById(R.id.doctor_list);
        waitUntil(() -> doctors.getAdapter() != null);
        // Only the two heart doctors appear, in insertion order.
        assertEquals(Arrays.asList("Heart One", "Heart Two"), column(doctors, R.id.doctor_name_show));
    }
}
