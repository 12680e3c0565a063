/*
 * Fills in the education form reached from the Circle tab's schoolmate prompt. A university is
 * picked province first in a two-level list and a year is chosen; saving then updates the doctor
 * record and hides the prompt. A second test saves with no university and expects a toast and no
 * request. Results are passed between activities by hand with receiveResult, since Robolectric
 * does not deliver them itself.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvitra.R;
import com.alvitra.activity.EducationExperienceActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.UniversitiesActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 61: filling in the education experience from the circle's schoolmate prompt. */
@RunWith(RobolectricTestRunner.class)
public class EducationTest extends CircleTestSupport {

    EducationExperienceActivity openEducation(MainActivity main) throws Exception {
        // The prompt must be showing first, because the first test later checks that saving hides
        // it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.schoolmate_firstlove_view).getVisibility());
        main.findViewById(R.id.schoolmate_firstlove_view).performClick();
        return nextActivity();
    }

    @Test
    public void universityPickedByProvinceAndYearAreSavedAndThePromptGoes() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        server.store.insert("provinces", new JSONObject().put("name", "北京"));
        long shanghai = server.store.insert("provinces", new JSONObject().put("name", "上海")).getLong("pk");
        server.store.insert("universities", new JSONObject().put("name", "复旦大学").put("province_pk", shanghai));
        JSONObject jiaoda = server.store.insert("universities", new JSONObject().put("name", "交通大学").put("province_pk", shanghai));
        MainActivity main = openCircle();
        EducationExperienceActivity education = openEducation(main);

        education.findViewById(R.id.graduated_university_rl).performClick();
        UniversitiesActivity picker = nextActivity();
        waitUntil(() -> picker.findViewById(android.R.id.list) != null
                && ((ListView) picker.findViewById(android.R.id.list)).getAdapter() != null);
        ListView provinces = picker.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("北京", "上海"), column(provinces, R.id.name_show));
        // The same list view first shows provinces. After a click on position 1 it shows that
        // province's universities, in insertion order.
        provinces.performItemClick(null, 1, 0);
        waitUntil(() -> column((ListView) picker.findViewById(android.R.id.list), R.id.name_show).equals(Arrays.asList("复旦大学", "交通大学")));
        ListView universities = picker.findViewById(android.R.id.list);
        universities.performItemClick(null, 1, 0);
        // Picking position 1 finishes the picker at once, so its result code and intent are ready
        // to pass to the form.
        assertTrue(picker.isFinishing());
        shadowOf(education).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("交通大学", text(education.getWindow().getDecorView(), R.id.school_name_show));

        Spinner years = education.findViewById(R.id.enrollment_year_spinner);
        // Selects the item equal to 2005. If no item matches, the selection stays put and the wait
        // below never succeeds.
        for (int i = 0; i < years.getCount(); i++) {
            if ("2005".equals(years.getItemAtPosition(i))) {
                years.setSelection(i);
            }
        }
        waitUntil(() -> "2005".equals(years.getSelectedItem()));
        education.findViewById(R.id.right).performClick();
        waitUntil(education::isFinishing);
        // The saved values are read back from the record object loggedInDoctor returned, which the
        // save is expected to update.
        assertEquals(jiaoda.getLong("pk"), me.getLong("university_pk"));
        assertEquals(2005, me.getInt("enrollment_year"));
        assertEquals(Activity.RESULT_OK, shadowOf(education).getResultCode());

        // The main screen only sees the form's RESULT_OK once it is passed on, and only then hides
        // the prompt.
        shadowOf(main).receiveResult(education.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> main.findViewById(R.id.schoolmate_firstlove_view).getVisibility() == View.GONE);
    }

    @Test
    public void savingWithoutAUniversityIsRefused() throws Exception {
        loggedInDoctor("VRF");
        EducationExperienceActivity education = openEducation(openCircle());
        education.findViewById(R.id.right).performClick();
        assertEquals(string(R.string.please_fill_the_school), ShadowToast.getTextOfLatestToast());
        assertFalse(education.isFinishing());
        // The refusal must come before any education request is sent.
        assertFalse(server.requests.contains("POST doctors/1/education/"));
    }
}
