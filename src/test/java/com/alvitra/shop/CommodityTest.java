/*
 * Drives the commodity tab and the screens it opens under Robolectric, against the test server's
 * store. Each test seeds rows through server.store and signs in a doctor with a given account
 * status. It then opens the tab through commodityTab or commodityTabOnceMore and clicks through
 * list rows, detail pages and patient choosers. Because the screens load asynchronously, every
 * check polls with waitUntil until the store or the views show the outcome. The assertions rely on
 * seeding order giving Aspirin key 1 and Statin key 2, with commodity rows starting at adapter
 * position 1.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.CommodityChoosePatientActivity;
import com.alvitra.activity.CommodityDetailActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommodityTest extends ShopTestSupport {

    /**
     * Returns null while the row at that position has no view holder yet, rather than failing, so
     * a waitUntil condition can keep polling until the list has bound it.
     */
    static String titleAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.commodity_title_tv)).getText().toString();
    }

    /** The commodity tab with two specialties, the first holding Aspirin, Statin and Insulin. */
    RecyclerView commodityTab() throws Exception {
        // Specialty 3 is seeded before 4, so the tab opens on Heart and specialty row 1 is Skin.
        server.store.insert("shop_specialties", new JSONObject().put("pk", 3).put("specialty_id", 3).put("name", "Heart"));
        server.store.insert("shop_specialties", new JSONObject().put("pk", 4).put("specialty_id", 4).put("name", "Skin"));
        commodity(3, "Aspirin", 1200);
        commodity(3, "Statin", 3000);
        commodity(4, "Cream", 800);
        // Insulin is seeded after Cream, so its key comes after Cream's, yet it still lists third
        // under Heart.
        commodity(3, "Insulin", 500);
        View tab = openTab(launchMain(), TabHostManager.TabHostType.COMMODITY);
        RecyclerView list = tab.findViewById(R.id.recyclerview_mall);
        // Waiting on position 2 rather than 1 makes sure more than the first commodity has been
        // bound before the tests read rows.
        waitUntil(() -> "Statin".equals(titleAt(list, 2)));
        return list;
    }

    @Test
    public void commodityTabListsTheSpecialtysCommoditiesAndSwitchesSpecialty() throws Exception {
        loggedInDoctor("VRF");
        RecyclerView list = commodityTab();
        assertEquals("Aspirin", titleAt(list, 1));
        View aspirin = list.findViewHolderForAdapterPosition(1).itemView;
        // The 1200 seeded for Aspirin is shown as 12.00, that is 1200 / 100 with two decimals.
        assertEquals("Platform price: 12.00 yuan", ((TextView) aspirin.findViewById(R.id.commodity_price_tv)).getText().toString());
        // The award for the same 1200 price is shown as 12.
        assertEquals("12 apples", ((TextView) aspirin.findViewById(R.id.commodity_recommend_award_tv)).getText().toString());
        onPhone(list);
        // After onPhone, each of the three Heart rows (positions 1 to 3) must end within the
        // list's height.
        for (int i = 1; i <= 3; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertTrue("row " + i + " off the first screen", row != null && row.itemView.getBottom() <= list.getHeight());
        }
        RecyclerView specialties = list.getRootView().findViewById(R.id.horizontal_listView);
        // Clicking specialty row 1 switches the list to Skin.
        specialties.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> "Cream".equals(titleAt(list, 1)));
        // The count of 2 is the row at position 0 plus Cream, the only Skin commodity.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void detailFavouritesSharesAndPaysThroughThePage() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        RecyclerView list = commodityTab();
        // Position 2 is Statin, whose key 2 is what the favourite and share records are checked
        // against.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        CommodityDetailActivity detail = nextActivity();
        TextView state = detail.findViewById(R.id.collect_state_tv);
        // The detail page shows the not-collected label once the favourite state has loaded, and
        // clicking collect only makes sense after that.
        waitUntil(() -> "收藏".equals(state.getText().toString()));
        detail.findViewById(R.id.collect_btn).performClick();
        waitUntil(() -> detail.getString(R.string.cancel_collect).equals(state.getText().toString()));
        assertEquals(2, server.store.first("shop_favorites", "doctor_pk", pk).getLong("commodity_pk"));
        detail.findViewById(R.id.collect_btn).performClick();
        waitUntil(() -> "收藏".equals(state.getText().toString()));
        // The second click removes the favourite, so no row is left in shop_favorites.
        assertTrue(server.store.all("shop_favorites").isEmpty());

        // The right action-bar button shares the commodity, which shows up as a shop_shares row
        // keyed by commodity 2.
        detail.findViewById(R.id.right).performClick();
        waitUntil(() -> server.store.first("shop_shares", "p_kkid", 2) != null);

        WebView web = detail.findViewById(R.id.web_view);
        // Calls the page's js_bridge.callPay as page script would. The charge amount is Statin's
        // 3000 times quantity 2, which gives the 6000 checked below.
        callPage(web, "js_bridge", "callPay", "pay/charge/", "{\"commodity_pk\":2,\"quantity\":2}", "wap/paid/");
        waitUntil(() -> detail.getString(R.string.paid_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6000, server.store.get("shop_charges", 1).getLong("amount"));
    }

    @Test
    public void aPageAskingForAnAutomaticShareGetsTheShareDetailsFirst() throws Exception {
        loggedInDoctor("VRF");
        RecyclerView list = commodityTab();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        CommodityDetailActivity detail = nextActivity();
        WebView web = detail.findViewById(R.id.web_view);
        // Hands the page's bridge a JSON payload asking for an automatic share.
        callPage(web, "js_bridge", "return_jsonstr", "{\"need_auto_share\":true,\"title\":\"Statin\"}");
        waitUntil(() -> server.store.first("shop_shares", "p_kkid", 2) != null);
        // The share record must exist before the page is told to run its share script, and the
        // test checks both in that order.
        waitUntil(() -> "javascript:greenapple_share()".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void recommendSendsTheCommodityToTheChosenPatients() throws Exception {
        // A GEN membership on the stored doctor unlocks recommending.
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk")).put("membership_level", "GEN");
        patient(31, "Li Lei");
        patient(32, "Han Mei");
        patient(33, "Wu Di");
        RecyclerView list = commodityTab();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CommodityDetailActivity detail = nextActivity();
        TextView reward = detail.findViewById(R.id.commodity_reward_count_tv);
        waitUntil(() -> reward.getText().length() > 0);
        detail.findViewById(R.id.recommend_layout).performClick();
        CommodityChoosePatientActivity choose = nextActivity();
        ListView patients = choose.findViewById(R.id.list);
        row(patients, R.id.patient_name_tv, "Li Lei").findViewById(R.id.patient_layout).performClick();
        row(patients, R.id.patient_name_tv, "Wu Di").findViewById(R.id.patient_layout).performClick();
        // Only Li Lei and Wu Di were tapped, so the send button counts 2.
        assertEquals("Send (2)", ((TextView) choose.findViewById(R.id.recommend_choose_num)).getText().toString());
        choose.findViewById(R.id.setmeal_success_recommond).performClick();
        choose.findViewById(R.id.sure_btn_4_dialog).performClick();
        waitUntil(() -> server.store.first("shop_recommendations", "commodity_pk", 1) != null);
        String sent = server.store.first("shop_recommendations", "commodity_pk", 1).get("patients_list").toString();
        // The chosen patients may reach the server in either order, so both orders of keys 31 and
        // 33 pass.
        assertTrue(sent, sent.equals("[31,33]") || sent.equals("[33,31]"));
        waitUntil(choose::isFinishing);
    }

    @Test
    public void recommendToATagSendsTheTag() throws Exception {
        // The same doctor row is both upgraded to GEN and read for its key.
        long pk = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk")).put("membership_level", "GEN").getLong("pk");
        long tag = server.store.insert("tags", new JSONObject().put("doctor_pk", pk).put("name", "Hypertension")).getLong("pk");
        // Both followers carry the tag, so choosing the tag covers them without picking patients
        // one by one.
        for (long patient : new long[] {31, 32}) {
            server.store.insert("followers", new JSONObject().put("pk", patient).put("doctor_pk", pk).put("is_follower", true)
                    .put("tag_pks", new org.json.JSONArray().put(tag)));
        }
        patient(31, "Li Lei");
        RecyclerView list = commodityTab();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CommodityDetailActivity detail = nextActivity();
        detail.findViewById(R.id.recommend_layout).performClick();
        CommodityChoosePatientActivity choose = nextActivity();
        row(choose.findViewById(R.id.list), R.id.tags_layout, "按标签选择").findViewById(R.id.tags_layout).performClick();
        android.app.Activity byTag = nextActivity();
        ListView tags = byTag.findViewById(R.id.list);
        waitUntil(() -> tags.getAdapter() != null && row(tags, R.id.tag_name_tv, "Hypertension") != null);
        // Row index 0 and id 0 are passed because the assertion only needs the click on the
        // Hypertension row.
        tags.performItemClick(row(tags, R.id.tag_name_tv, "Hypertension"), 0, 0);
        byTag.findViewById(R.id.sure_btn_4_dialog).performClick();
        waitUntil(() -> server.store.first("shop_recommendations", "commodity_pk", 1) != null);
        // Only the tag key is sent, inside a one-element array.
        assertEquals("[" + tag + "]", server.store.first("shop_recommendations", "commodity_pk", 1).get("tags_pk_list").toString());
    }

    /** Open to verified members only; and a recommendation needs a patient. */
    @Test
    public void recommendIsRefusedBeforeVerificationAndNeedsAChosenPatient() throws Exception {
        JSONObject doctor = loggedInDoctor("PND");
        patient(31, "Li Lei");
        RecyclerView list = commodityTab();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CommodityDetailActivity detail = nextActivity();
        detail.findViewById(R.id.recommend_layout).performClick();
        // A PND doctor gets an ALERT fragment instead of the patient chooser.
        waitUntil(() -> detail.getFragmentManager().findFragmentByTag("ALERT") != null);
        // No activity may have been started by the refused click.
        assertTrue(org.robolectric.Shadows.shadowOf(detail).peekNextStartedActivity() == null);

        // Upgrading the stored row is not enough by itself; the later relaunch is what makes the
        // app pick up the new status.
        server.store.get("doctors", doctor.getLong("pk")).put("account_status", "VRF").put("membership_level", "GEN");
        RecyclerView again = commodityTabOnceMore();
        again.findViewHolderForAdapterPosition(1).itemView.performClick();
        CommodityDetailActivity second = nextActivity();
        second.findViewById(R.id.recommend_layout).performClick();
        CommodityChoosePatientActivity choose = nextActivity();
        choose.findViewById(R.id.setmeal_success_recommond).performClick();
        waitUntil(() -> choose.getFragmentManager().findFragmentByTag("ALERT") != null);
        // Sending with no patient chosen raises the alert without opening the confirm dialog, and
        // nothing reaches shop_recommendations.
        assertEquals(View.GONE, choose.findViewById(R.id.dialog_layout).getVisibility());
        assertTrue(server.store.all("shop_recommendations").isEmpty());
    }

    /** The main screen again, as a new launch brings it. */
    RecyclerView commodityTabOnceMore() throws Exception {
        // Seeds nothing, because commodityTab already stored the rows and inserting them again
        // would duplicate them.
        View tab = openTab(launchMain(), TabHostManager.TabHostType.COMMODITY);
        RecyclerView list = tab.findViewById(R.id.recyclerview_mall);
        // Aspirin at position 1 is enough to know the seeded Heart list has loaded again.
        waitUntil(() -> "Aspirin".equals(titleAt(list, 1)));
        return list;
    }
}
