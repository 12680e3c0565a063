/*
 * Robolectric tests of the apple gift and achievement screens against a stub server whose doctor
 * rows the tests seed with account_gifts and medal_list. Tests launch the main screen, go from the
 * Me tab through the level screen to the achievements pager, and assert on its two pages, the
 * apple level list, the medal page and its shared rules page. The gift test instead starts its
 * screen directly with extras, then checks balances and the gifts_sent rows in the store.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyAchievementsActivity;
import com.alvitra.activity.MyMedalDetailActivity;
import com.alvitra.activity.SendGiftsActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.model.DoctorProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest extends ShopTestSupport {

    /** Nothing in the app opens the send-gifts screen: it is started as Android would, with its extras. */
    @Test
    public void sendGiftsGivesApplesToTheDoctorAndStopsWhenTheBalanceIsShort() throws Exception {
        // The logged-in doctor starts with a balance of 10 apples.
        JSONObject me = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("account_gifts", new JSONArray().put(new JSONObject().put("account_balance", 10).put("account_amount", 10)));
        JSONObject colleague = stubserver.AccountApi.newDoctor(server.store, "13800009999").put("doctor_name", "Dr Zhao");
        launchMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendGiftsActivity.class)
                .putExtra("DOCTOR_ID", colleague.getLong("pk")).putExtra(SendGiftsActivity.TITLE_NAME, "Dr Zhao");
        // Built from an explicit intent carrying the colleague's id and name.
        SendGiftsActivity gifts = Robolectric.buildActivity(SendGiftsActivity.class, intent).setup().get();
        GridView grid = gifts.findViewById(R.id.gift_gv);
        // The balance field is filled asynchronously, so the grid is only used once it shows 10.
        waitUntil(() -> ((TextView) gifts.findViewById(R.id.gift_balance_show)).getText().toString().contains("10"));
        // The adapter's own view for position 1 is passed, since the grid may not have laid out
        // its children yet.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitUntil(gifts::isFinishing);
        // The gift at position 1 moved 6 apples: the colleague ends at 6, and 10 - 6 leaves the
        // sender 4.
        assertEquals(6, colleague.getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));
        assertEquals(4, me.getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));

        // A second screen with the same intent now sees the remaining balance of 4.
        SendGiftsActivity again = Robolectric.buildActivity(SendGiftsActivity.class, intent).setup().get();
        GridView grid2 = again.findViewById(R.id.gift_gv);
        // Resetting drops alert dialogs shown earlier, so the wait below sees only one raised by
        // this click.
        ShadowAlertDialog.reset();
        grid2.performItemClick(grid2.getAdapter().getView(2, null, grid2), 2, 2);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The short balance stops the second gift, so the store still holds only the first.
        assertEquals(1, server.store.all("gifts_sent").size());
    }

    @Test
    public void achievementsShowTheMedalAndTheAppleLevelWithWhatTheNextNeeds() throws Exception {
        // 20 apples at grade 3, and a message medal with 30 of the 100 experience its level needs,
        // which its page shows as "30/100".
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("account_gifts", new JSONArray().put(new JSONObject().put("account_amount", 20).put("account_balance", 20).put("grade", 3)))
                .put("medal_list", new JSONArray().put(new JSONObject().put("category", "message").put("level", 2).put("name", "Gold reply")
                        .put("status_desc", "Keep replying").put("experience", 30).put("keep_level_experience_condition", 100)));
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.findViewById(R.id.my_level_rl).performClick();
        nextActivity().findViewById(R.id.right).performClick();
        MyAchievementsActivity achievements = nextActivity();
        ViewPager pages = achievements.findViewById(R.id.pager);
        // Two pages, the medal and the apples, appear once the data has loaded.
        waitUntil(() -> pages.getChildCount() == 2);
        TextView medal = pages.getChildAt(0).findViewById(R.id.title_show);
        waitUntil(() -> "Gold reply".equals(medal.getText().toString()));
        assertEquals("30/100", ((TextView) pages.getChildAt(0).findViewById(R.id.progress_detail_show)).getText().toString());
        pages.setCurrentItem(1, false);
        TextView apples = pages.getChildAt(1).findViewById(R.id.progress_detail_show);
        // The apple page shows the amount, 20, before the slash.
        waitUntil(() -> "20/66".equals(apples.getText().toString()));
        assertEquals("一盘苹果", ((TextView) pages.getChildAt(1).findViewById(R.id.title_show)).getText().toString());
        // Its rules: the apple levels, each row its own name and the count it needs.
        tap(pages.getChildAt(1).findViewById(R.id.information_text_show));
        Activity levels = nextActivity();
        waitUntil(() -> levels.findViewById(android.R.id.list) != null);
        // The list is laid out so that its rows exist as children to read.
        ListView rows = laidOut(levels.findViewById(android.R.id.list));
        assertEquals("一颗苹果", text(rows.getChildAt(0), R.id.apple_level_desc_show));
        assertEquals("Quantity required: 1 apples", text(rows.getChildAt(0), R.id.apple_level_count_show));
        assertEquals("一把苹果", text(rows.getChildAt(1), R.id.apple_level_desc_show));
        assertEquals("Quantity required: 6 apples", text(rows.getChildAt(1), R.id.apple_level_count_show));

        // The medal page a push opens, and its share.
        MyMedalDetailActivity medalPage = Robolectric.buildActivity(MyMedalDetailActivity.class).setup().get();
        TextView name = medalPage.findViewById(R.id.medal_level);
        waitUntil(() -> "Gold reply".equals(name.getText().toString()));
        // Its rules page comes from the app's own host.
        WebView rules = webView(medalPage.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:" + server.port() + "/wap/medals/rules/", shadowOf(rules).getLastLoadedUrl());
        // The right button shares the medal, which the test sees as a POST to shared_log.
        medalPage.findViewById(R.id.right).performClick();
        waitUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST shared_log/")));
    }

    @Test
    public void applesPageShowsTheCountTheScreenFetchedNotTheOneCachedBefore() throws Exception {
        // The gifts object is kept so it can be changed in the store after the profile has cached
        // it.
        JSONObject apples = new JSONObject().put("account_amount", 20).put("account_balance", 20).put("grade", 3);
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk")).put("account_gifts", new JSONArray().put(apples));
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        // Waiting until the cached profile holds 20 makes sure the later change comes after
        // caching.
        waitUntil(() -> DoctorProfile.getInstance().getGiftAmount() == 20);
        // A patient's gift meanwhile.
        apples.put("account_amount", 30).put("account_balance", 30);
        me.findViewById(R.id.my_level_rl).performClick();
        nextActivity().findViewById(R.id.right).performClick();
        ViewPager pages = ((MyAchievementsActivity) nextActivity()).findViewById(R.id.pager);
        waitUntil(() -> pages.getChildCount() == 2);
        pages.setCurrentItem(1, false);
        // The apple page shows 30, so it used the amount it fetched, not the cached 20.
        assertEquals("30/66", ((TextView) pages.getChildAt(1).findViewById(R.id.progress_detail_show)).getText().toString());
    }

    /**
     * Reads a TextView's text under a row or screen by id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
