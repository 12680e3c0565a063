/*
 * Tests the apple earnings page. A doctor is seeded with an apple balance, the five award tiers
 * and this month's sales of what he recommended. The page is opened from the profile tab, the
 * month's award is taken, and both the shown count and the stored award are checked before the
 * list of recommended sales is opened.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.applepage.AppleMinePageActivity;
import com.alvitra.activity.applepage.RecommendCommodityListActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class AppleTest extends ShopTestSupport {

    /** A doctor holding apples, the five award tiers, and this month's sales of what he recommended. */
    JSONObject doctorWithApplesAndSales(int apples, int... sales) throws Exception {
        JSONObject doctor = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"));
        doctor.put("account_gifts", new JSONArray().put(new JSONObject().put("account_balance", apples).put("account_amount", apples)));
        // Each pair is a sales total and the apples it awards, lowest tier first.
        int[][] tiers = {{1000, 50}, {2000, 120}, {5000, 300}, {10000, 700}, {20000, 1500}};
        for (int[] tier : tiers) {
            server.store.insert("apple_award_rules", new JSONObject().put("sale", tier[0]).put("amount", tier[1]));
        }
        // i numbers the buyers "Patient 1", "Patient 2" in the order of the sales.
        int i = 0;
        for (int amount : sales) {
            server.store.insert("apple_sales", new JSONObject().put("doctor_id", doctor.getLong("pk"))
                    .put("name", "Patient " + ++i).put("commodity_name", "Aspirin").put("amount", amount).put("ts", Store.now()));
        }
        return doctor;
    }

    AppleMinePageActivity openApplePage() throws Exception {
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.findViewById(R.id.my_earning_layout).performClick();
        return nextActivity();
    }

    @Test
    public void appleHomeShowsTheMonthsAwardTakesItAndListsTheRecommendedSales() throws Exception {
        // Balance 5 and two sales of 800 and 1400, 2200 in all.
        JSONObject doctor = doctorWithApplesAndSales(5, 800, 1400);
        AppleMinePageActivity apples = openApplePage();
        TextView count = apples.findViewById(R.id.apple_mine_apple_num);
        waitUntil(() -> "5个".equals(count.getText().toString()));
        ViewPager cards = apples.findViewById(R.id.apple_mine_viewpager);
        waitUntil(() -> cards.getChildCount() > 0);
        // The first card's take-award control claims the month's award.
        tap(cards.getChildAt(0).findViewById(R.id.item_applemine_pager_linear_lingqujiangli));
        // 2200 sold reaches the second tier: 120 apples more.
        waitUntil(() -> "125个".equals(count.getText().toString()));
        // The award is also stored as an apple_awards row for the doctor.
        assertEquals(120, server.store.first("apple_awards", "doctor_id", doctor.getLong("pk")).getInt("amount"));

        tap(apples.findViewById(R.id.page_mine_jilu_relative));
        RecommendCommodityListActivity records = nextActivity();
        ListView list = records.findViewById(R.id.pinnedSectionListView1);
        // Two sales give three items in the list's adapter; the one of "Patient 2" is then found
        // by name.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertNotNull(row(list, R.id.spannel_item_body_name, "Patient 2"));
    }
}
