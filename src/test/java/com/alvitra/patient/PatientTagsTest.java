/*
 * Exercises the doctor's patient tag screens: the tag list, TagAddActivity for naming,
 * TagEditActivity for a tag's members, and TagChooseActivity for tagging one patient from the
 * detail screen. Tags and followers are seeded into server.store through PatientTestSupport's tag
 * and patient. Membership is read back from each follower's tag_pks array, so a test sees a change
 * only once the request behind it has been served. Grid tiles are found by laying the grid out at
 * a fixed size and searching its child views for a name, the same way rowOf finds list rows.
 */
package com.alvitra.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyPatientTagsActivity;
import com.alvitra.activity.PatientDetailActivity;
import com.alvitra.activity.PatientDetailReviewActivity;
import com.alvitra.activity.TagAddActivity;
import com.alvitra.activity.TagChooseActivity;
import com.alvitra.activity.TagEditActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: patient tags: create, rename, delete, add patients to a tag, tag a patient. */
@RunWith(RobolectricTestRunner.class)
public class PatientTagsTest extends PatientTestSupport {

    /**
     * The tag list opens from the settings tab; mainOnTab logs a doctor in only if none is set
     * yet.
     */
    private MyPatientTagsActivity openTags() throws Exception {
        mainOnTab(TabHostManager.TabHostType.SETTINGS);
        main.findViewById(R.id.patient_tags_ll).performClick();
        return nextActivity();
    }

    /** The grid tile showing this patient's name, clicked. */
    private static void clickTile(GridView grid, String name) throws Exception {
        // Waits until the tile exists, then clicks it, passing its position as the id as well.
        waitUntil(() -> tileOf(grid, name) >= 0);
        int position = tileOf(grid, name);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static int tileOf(GridView grid, String name) {
        // A grid that has not been measured and laid out has no children; a 480 by 2000 pixel area
        // lays out every tile these tests create, so a child's index is also its adapter position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shows(grid.getChildAt(i), name)) {
                return i;
            }
        }
        // -1 when no laid-out tile shows the name.
        return -1;
    }

    @Test
    public void newTagIsGivenPatientsAndCounted() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        JSONObject han = patient("Han Meimei", "13900000002");
        patient("Zhang San", "13900000003");
        MyPatientTagsActivity tags = openTags();
        ListView list = tags.findViewById(android.R.id.list);
        // Besides the adapter, the test waits for the tags request naming this doctor's pk, so the
        // list holds the server's tags before the new-tag row is clicked.
        waitUntil(() -> list.getAdapter() != null && server.requests.contains("GET doctors/" + doctor.getLong("pk") + "/tags/"));
        clickRow(list, "新建标签");

        TagAddActivity add = nextActivity();
        ((EditText) add.findViewById(R.id.tag_edit)).setText("高血压");
        // A new, non-empty name enables the confirm button.
        assertTrue(add.findViewById(R.id.right).isEnabled());
        add.findViewById(R.id.right).performClick();
        // The edit screen is kept as a controller so the test can take it through pause, stop and
        // destroy before it checks the tag list.
        org.robolectric.android.controller.ActivityController<TagEditActivity> editing = nextController();
        TagEditActivity edit = editing.get();
        JSONObject tag = server.store.first("tags", "name", "高血压");
        // The created tag's pk reaches the edit screen as TAG_ID; 0 is only the default for a
        // missing extra.
        assertEquals(tag.getLong("pk"), edit.getIntent().getLongExtra("TAG_ID", 0));

        GridView grid = edit.findViewById(R.id.grid_view);
        // A tag with no members shows a single tile, and clicking it opens the patient search list
        // inside the same activity.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitUntil(() -> edit.findViewById(R.id.search_list) != null);
        ListView patients = edit.findViewById(android.R.id.list);
        clickRow(patients, "Li Lei");
        clickRow(patients, "Han Meimei");
        // Each picked row raises the count on the confirm button, so two picks give 确定(2).
        assertEquals("确定(2)", ((TextView) edit.findViewById(R.id.right)).getText().toString());
        edit.findViewById(R.id.right).performClick();
        // Confirming adds the tag's pk to each picked follower's tag_pks, one entry each.
        waitUntil(() -> li.getJSONArray("tag_pks").length() == 1 && han.getJSONArray("tag_pks").length() == 1);

        GridView tagPatients = edit.findViewById(R.id.grid_view);
        waitUntil(() -> tileOf(tagPatients, "Li Lei") >= 0 && tileOf(tagPatients, "Han Meimei") >= 0);
        clickTile(tagPatients, "Li Lei");
        // Tapping a member tile opens that patient's review screen with the remark name filled in.
        PatientDetailReviewActivity review = nextActivity();
        waitUntil(() -> "Li Lei".equals(((TextView) review.findViewById(R.id.remark_name_show)).getText().toString()));
        edit.findViewById(R.id.left).performClick();
        assertTrue(edit.isFinishing());
        editing.pause().stop().destroy();
        // The tag's row shows its name and member count, here (2)人 for two patients.
        waitUntil(() -> rowOf(list, "高血压") >= 0 && rowOf(list, "(2)人") >= 0);
    }

    @Test
    public void tagIsRenamedLosesAPatientAndIsDeleted() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        JSONObject han = patient("Han Meimei", "13900000002");
        // Both patients start out in the tag.
        JSONObject tag = tag("高血压", li, han);
        MyPatientTagsActivity tags = openTags();
        ListView list = tags.findViewById(android.R.id.list);
        clickRow(list, "高血压");
        TagEditActivity edit = nextActivity();

        edit.findViewById(R.id.tag_name_ll).performClick();
        TagAddActivity rename = nextActivity();
        EditText name = rename.findViewById(R.id.tag_edit);
        assertEquals("高血压", name.getText().toString());
        name.setText("高血压二级");
        rename.findViewById(R.id.right).performClick();
        // Once the rename result is delivered, both the server record and the edit screen's label
        // carry the new name.
        returnResult(rename, edit);
        assertEquals("高血压二级", tag.getString("name"));
        assertEquals("高血压二级", ((TextView) edit.findViewById(R.id.tag_name)).getText().toString());

        GridView grid = edit.findViewById(R.id.grid_view);
        // With two members the grid holds four tiles; after the last one, at position 3, is
        // clicked, tapping Han Meimei's tile removes her from the tag while Li Lei stays.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        clickTile(grid, "Han Meimei");
        waitUntil(() -> han.getJSONArray("tag_pks").length() == 0);
        assertEquals(1, li.getJSONArray("tag_pks").length());

        edit.findViewById(R.id.tag_delete_ll).performClick();
        // Deletion asks first, in a fragment tagged alert, in lower case unlike the settings
        // screen's ALERT.
        waitUntil(() -> edit.getFragmentManager().findFragmentByTag("alert") != null);
        DialogFragment alert = (DialogFragment) edit.getFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting finishes the edit screen with a result for the tag list; the server then holds
        // no tags, and Li Lei's tag_pks has been emptied too.
        returnResult(edit, tags);
        assertTrue(server.store.all("tags").isEmpty());
        assertEquals(0, li.getJSONArray("tag_pks").length());
        waitUntil(() -> rowOf(list, "高血压二级") == -1);
    }

    @Test
    public void patientIsTaggedFromItsDetail() throws Exception {
        loggedInDoctorOnly();
        JSONObject li = patient("Li Lei", "13900000001");
        JSONObject a = tag("高血压");
        JSONObject b = tag("复诊");
        PatientDetailActivity detail = openDetail("Li Lei");
        // Waiting for the doctor remark request ensures the detail screen has loaded before its
        // tags row is clicked.
        waitUntil(() -> server.requests.contains("GET doctors/" + doctor.getLong("pk") + "/followers/" + pk(li) + "/doctorremark/"));
        detail.findViewById(R.id.tags_layout).performClick();
        TagChooseActivity choose = nextActivity();
        ListView list = choose.findViewById(android.R.id.list);
        clickRow(list, "高血压");
        clickRow(list, "复诊");
        choose.findViewById(R.id.right).performClick();
        // Both picks are confirmed and the result is handed back to the detail screen, after which
        // the follower holds two tag pks.
        returnResult(choose, detail);
        assertEquals(2, li.getJSONArray("tag_pks").length());
        // The flow layout shows one label per chosen tag.
        waitUntil(() -> shows(detail.findViewById(R.id.flow_layout), "高血压") && shows(detail.findViewById(R.id.flow_layout), "复诊"));
    }

    @Test
    public void nameOfAnExistingTagCannotBeConfirmed() throws Exception {
        loggedInDoctorOnly();
        tag("高血压");
        MyPatientTagsActivity tags = openTags();
        ListView list = tags.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(list, "高血压") >= 0);
        clickRow(list, "新建标签");
        TagAddActivity add = nextActivity();
        ((EditText) add.findViewById(R.id.tag_edit)).setText("高血压");
        // A name equal to an existing tag disables confirm and shows the empty view, spaces alone
        // disable it as well, and no second tag is created.
        assertFalse(add.findViewById(R.id.right).isEnabled());
        assertTrue(add.findViewById(android.R.id.empty).isShown());
        ((EditText) add.findViewById(R.id.tag_edit)).setText("   ");
        assertFalse(add.findViewById(R.id.right).isEnabled());
        assertEquals(1, server.store.all("tags").size());
    }
}
