/*
 * Robolectric tests open the patient list with a store holding only the logged-in doctor and the
 * patients each test adds, then check the rows, the title and what taps open. rowOf gives -1 for
 * text no row shows, and the checks use it both to find rows and to show they are gone. The tag
 * popup is reached through inWindows, and deleting goes through a row's context menu.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.MyPatientActivity;
import com.alvitra.activity.MyPatientTagsActivity;
import com.alvitra.activity.PatientDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: my patients, by tag, the virtual ones, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class MyPatientsTest extends PatientTestSupport {

    @Test
    public void patientsAreListedAndFilteredByTag() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        patient("Han Meimei", "13900000002");
        JSONObject zhang = patient("Zhang San", "13900000003");
        // Li Lei and Zhang San carry the tag; Han Meimei does not.
        tag("糖尿病", li, zhang);
        MyPatientActivity activity = openMyPatients();
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(list, "Li Lei") >= 0 && rowOf(list, "Han Meimei") >= 0 && rowOf(list, "Zhang San") >= 0);
        // The title shows the number of patients in brackets.
        assertEquals(text(R.string.patients) + "(3)", activity.getTitle().toString());

        activity.findViewById(R.id.right).performClick();
        waitUntil(() -> inWindows(R.id.tag_list_view) != null
                && ((ListView) inWindows(R.id.tag_list_view)).getAdapter().getCount() == 3);
        // The tag's row label is built from tag_name_and_count with the tag name and the count 2.
        clickRow((ListView) inWindows(R.id.tag_list_view), text(R.string.tag_name_and_count, "糖尿病", 2));
        // Filtering sets the title to the tag and its count, and keeps only the tagged patients in
        // the same list.
        waitUntil(() -> "糖尿病(2)".equals(activity.getTitle().toString()));
        assertTrue(rowOf(list, "Li Lei") >= 0 && rowOf(list, "Zhang San") >= 0);
        assertEquals(-1, rowOf(list, "Han Meimei"));

        // The popup's last row opens tag editing.
        activity.findViewById(R.id.right).performClick();
        waitUntil(() -> inWindows(R.id.tag_list_view) != null
                && ((ListView) inWindows(R.id.tag_list_view)).getAdapter().getCount() == 3);
        touchRow((ListView) inWindows(R.id.tag_list_view), "编辑标签");
        // Only the started intent's target is checked; the tag screen itself is never built.
        assertEquals(MyPatientTagsActivity.class.getName(), nextIntent().getComponent().getClassName());

        clickRow(list, "Zhang San");
        PatientDetailActivity detail = nextActivity();
        // A patient row opens the detail with that follower's key.
        assertEquals(pk(zhang), detail.getIntent().getLongExtra("PATIENT_PK", 0));
    }

    @Test
    public void virtualPatientsAreGroupedAndOneIsDeleted() throws Exception {
        loggedInDoctorOnly();
        patient("Li Lei", "13900000001");
        // is_virtual is set on the store records that patient returns, so the server reports these
        // two as virtual.
        JSONObject wang = patient("Wang Wu", "13900000004").put("is_virtual", true);
        patient("Zhao Liu", "13900000005").put("is_virtual", true);
        MyPatientActivity activity = openMyPatients();
        ListView list = activity.findViewById(android.R.id.list);
        // Virtual patients share one grouped row whose label uses full-width brackets, while the
        // title shown after opening it uses plain ones.
        clickRow(list, text(R.string.virtual_patient) + "（2人）");
        waitUntil(() -> (text(R.string.virtual_patient) + "(2人)").equals(activity.getTitle().toString()));
        ListView virtual = activity.findViewById(android.R.id.list);
        // The list now holds only virtual patients.
        assertEquals(-1, rowOf(virtual, "Li Lei"));

        contextMenu(virtual, "Wang Wu", text(R.string.menu_delete));
        // Deleting clears is_follower on the very record object the test holds.
        waitUntil(() -> !wang.getBoolean("is_follower"));
        waitUntil(() -> rowOf(virtual, "Wang Wu") == -1);
        assertTrue(rowOf(virtual, "Zhao Liu") >= 0);
        assertFalse(server.store.where("followers", "is_follower", true).contains(wang));
    }

    @Test
    public void deletingAPatientTheServerNoLongerHasKeepsItsRow() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        MyPatientActivity activity = openMyPatients();
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(list, "Li Lei") >= 0);
        // The record stops being a follower on the server before the delete is asked for.
        li.put("is_follower", false);
        contextMenu(list, "Li Lei", text(R.string.menu_delete));
        waitUntil(() -> server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/followers/" + pk(li) + "/delete/"));
        settle();
        // The delete request is still sent, but the row remains after the screen settles.
        assertTrue(rowOf(list, "Li Lei") >= 0);
    }
}
