/*
 * Tests the leader boards and the honour roll reached from the Circle tab. The first test scores
 * four colleagues and the logged-in doctor on one board. It checks the Circle tab's strip, the
 * full board with its podium row and my position, then opens my rank card and uploads an avatar
 * picked from the album. The second test seeds famous and hot doctors with each category's info,
 * and checks both honour-roll tabs and the hot tab's info dialog.
 */
package com.alvitra.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.LeaderBoardActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.RankShareActivity;
import com.alvitra.activity.ShowFamousDoctorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Job 63: the leader boards from the circle's strip, my rank card, and the honour roll. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest extends CircleTestSupport {

    /** Every shown text of the views with this id under the root. */
    static List<String> texts(View root, int id) {
        // Searches depth first in child order, so texts come out in layout order. isShown also
        // drops texts under an invisible ancestor.
        List<String> found = new ArrayList<String>();
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    void score(long board, JSONObject doctor, int score) throws Exception {
        // One score row per doctor and board, stamped with the store's time.
        server.store.insert("leaderboard_scores", new JSONObject().put("leaderboard_pk", board)
                .put("doctor_pk", doctor.getLong("pk")).put("score", score).put("ts", Store.now()));
    }

    void honour(JSONObject doctor, String category) throws Exception {
        // The category picks the tab: FAM rows show on the famous tab and HOT rows on the hot tab,
        // as the second test checks.
        server.store.insert("honor_roll", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("category", category)
                .put("ts", Store.now()));
    }

    @Test
    public void leaderBoardRanksDoctorsAndMyRowOpensMyRankCard() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        long board = server.store.insert("leaderboards", new JSONObject().put("title", "口碑榜").put("ts", Store.now())).getLong("pk");
        String[] names = {"Dr A", "Dr B", "Dr C", "Dr D"};
        for (int i = 0; i < names.length; i++) {
            // Scores run 100, 90, 80 and 70 for Dr A to Dr D, so me at 10 comes fifth.
            score(board, colleague(names[i], "协和医院"), 100 - i * 10);
        }
        score(board, me, 10);
        MainActivity main = openCircle();
        waitUntil(() -> texts(main.getWindow().getDecorView(), R.id.leader_broad_name).contains("口碑榜"));
        assertEquals(Arrays.asList("Dr A"), texts(main.getWindow().getDecorView(), R.id.doctor_name_show).subList(0, 1));
        // Going through circle() keeps the lookup inside the Circle tab's views.
        circle(main).findViewById(R.id.out_layout).performClick();

        LeaderBoardActivity boards = nextActivity();
        waitUntil(() -> boards.findViewById(R.id.list) != null && ((ListView) boards.findViewById(R.id.list)).getAdapter() != null);
        ListView list = boards.findViewById(R.id.list);
        assertEquals("Dr A", text(row(list, 0), R.id.doctor_name_one));
        // Row 0 holds the top three: Dr A in the first name slot and Dr B's 90 in the second score
        // slot.
        assertEquals("90", text(row(list, 0), R.id.score_two));
        // The podium row has no doctor_name view and reads null. Dr D, fourth, and me, fifth,
        // follow.
        assertEquals(Arrays.asList(null, "Dr D", "Dr Test"), column(list, R.id.doctor_name));
        assertEquals("5", text(boards.findViewById(R.id.my_pos_layout), R.id.pos));

        boards.findViewById(R.id.right).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog raised by the right button is dismissed before the test goes on.
        ShadowDialog.getLatestDialog().dismiss();

        // Position 3 counts the list's own positions, headers included, unlike row(). It reaches
        // my row, as the fifth-place card shows.
        list.performItemClick(null, 3, 0);
        RankShareActivity card = nextActivity();
        assertEquals("口碑榜", text(card.getWindow().getDecorView(), R.id.leader_broad_name));
        assertEquals("第5名", text(card.getWindow().getDecorView(), R.id.my_position));
        assertEquals("已超越90.0%的医生", text(card.getWindow().getDecorView(), R.id.doctor_slogan));

        // A new avatar for the card, chosen from the album.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40 by 40 JPEG is written so the picked path points at a readable image file.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MatrixCursor album = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        album.addRow(new Object[] {picture.getPath()});
        // provide() answers every media query with this one row, so the number in the returned
        // content uri does not matter.
        provide(MediaStore.AUTHORITY, album);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        card.findViewById(R.id.upload_avatar).performClick();
        // Menu.FIRST + 1 is the second menu entry, the one that starts the album pick read below.
        card.onMenuItemClick(new RoboMenuItem(Menu.FIRST + 1));
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        // The started pick intent is handed back with RESULT_OK and a content uri, as the album
        // would.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitUntil(() -> !server.store.all("header_pics").isEmpty());
        // The new picture url points at the local server's header_pics path on its current port.
        assertTrue(me.getString("doctor_pic_url").startsWith("http://127.0.0.1:" + server.port() + "/header_pics/"));
    }

    @Test
    public void honourRollShowsFamousAndHotDoctors() throws Exception {
        loggedInDoctor("VRF");
        server.store.insert("honor_roll_info", new JSONObject().put("category", "FAM").put("pic", "http://127.0.0.1:1/door.png"));
        // The FAM info supplies the door image that must become visible. The HOT info supplies the
        // text the info dialog shows.
        server.store.insert("honor_roll_info", new JSONObject().put("category", "HOT").put("description", "Most consulted this week"));
        honour(colleague("Famous One", "协和医院"), "FAM");
        honour(colleague("Famous Two", "协和医院"), "FAM");
        honour(colleague("Hot One", "协和医院"), "HOT");
        honour(colleague("Hot Two", "协和医院"), "HOT");
        honour(colleague("Hot Three", "协和医院"), "HOT");
        MainActivity main = openCircle();
        waitUntil(() -> circle(main).findViewById(R.id.famous_doctor_door_img) != null
                && circle(main).findViewById(R.id.famous_doctor_door_img).getVisibility() == View.VISIBLE);
        circle(main).findViewById(R.id.famous_doctor_door_img).performClick();

        ShowFamousDoctorActivity roll = nextActivity();
        View root = roll.getWindow().getDecorView();
        waitUntil(() -> texts(root, R.id.name_tv).containsAll(Arrays.asList("Famous One", "Famous Two")));
        roll.findViewById(R.id.hot_tab).performClick();
        // Hot doctors are split between an upper and a lower name view, so the wait counts both
        // until all three are placed.
        waitUntil(() -> texts(root, R.id.name_up_tv).size() + texts(root, R.id.name_down_tv).size() == 3);
        // The upper view holds Hot Three and Hot One and the lower view Hot Two, in the order the
        // hot tab lays them out.
        assertEquals(Arrays.asList("Hot Three", "Hot One"), texts(root, R.id.name_up_tv));
        assertEquals(Arrays.asList("Hot Two"), texts(root, R.id.name_down_tv));
        roll.findViewById(R.id.info_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Most consulted this week", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_content_tv)).getText().toString());
        assertTrue(server.requests.contains("GET doctors/1/honor_roll/"));
    }
}
