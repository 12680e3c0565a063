/*
 * Drives the promotion detail screen under Robolectric against the stub server store. Each test
 * seeds rows into server.store, opens the screen with the ShopTestSupport helpers and clicks real
 * views. It polls with waitUntil because loading and saving finish asynchronously, then checks
 * both the widgets and the rows the app wrote back. packagePage joins the list screens to the gift
 * package fragment they open. In that fragment the toolbar's R.id.right button shares and
 * R.id.left goes back to the list. Counts such as a single shared log are checked against whole
 * tables, so each test depends on starting without such rows.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.PromotionDetailActivity;
import com.alvitra.fragment.ShowApplePackageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Recruiting patients (bags, QR code), the spring promotion's packages, a card's address and info. */
@RunWith(RobolectricTestRunner.class)
public class WelfareTest extends ShopTestSupport {

    /** The gift package page the screen shows, once its page is loaded. */
    static ShowApplePackageFragment packagePage(PromotionDetailActivity page) throws Exception {
        // Fragment replacement does not finish at once, so this polls until the R.id.main
        // container holds the package fragment. A plain lookup right after the click could still
        // return the list fragment and fail the cast below.
        waitUntil(() -> page.getFragmentManager().findFragmentById(R.id.main) instanceof ShowApplePackageFragment);
        return (ShowApplePackageFragment) page.getFragmentManager().findFragmentById(R.id.main);
    }

    @Test
    public void recruitedStageBagIsSharedForItsApplesThenTheQrCodeShown() throws Exception {
        // The doctor's primary key ties every row seeded below to the logged-in account.
        long pk = loggedInDoctor("VRF").getLong("pk");
        // openWelfare later finds this promotion by the same title, "Recruit".
        promotion("recruit_patient_stage", "Recruit", false);
        // Stage 1 is fully recruited (10 of 10, status SUC) and carries 20 apples and a bag URL.
        // The object is kept because the wait after sharing reads its status from it, so the test
        // relies on the store updating this same instance.
        JSONObject done = server.store.insert("recruit_stages", new JSONObject().put("doctor_id", pk).put("name", "Stage 1")
                .put("title", "10 patients").put("patient_amount_recruited", 10).put("patient_amount_required", 10)
                .put("status", "SUC").put("apples", 20).put("apple_gifts_bag_url", "http://127.0.0.1/bag/1/"));
        // Stage 2 is in progress (3 of 30, PRC) and expires 2 × 86400 + 600 = 173400 seconds from
        // now, which is two days and ten minutes, so it still has time left.
        server.store.insert("recruit_stages", new JSONObject().put("doctor_id", pk).put("name", "Stage 2").put("title", "30 patients")
                .put("patient_amount_recruited", 3).put("patient_amount_required", 30).put("status", "PRC")
                .put("expired_ts", Store.now() + 2 * 86400 + 600));
        PromotionDetailActivity page = openWelfare("Recruit");
        ListView stages = page.findViewById(android.R.id.list);
        // Two stages were seeded, so the adapter has to reach a count of 2 before a row can be
        // looked up by its text.
        waitUntil(() -> stages.getAdapter() != null && stages.getAdapter().getCount() == 2);
        // All recruited, no time left: its bag is shown, on its last day.
        View bagRow = row(stages, R.id.name_and_title_show, "Stage 1：10 patients");
        // The row was matched by its name and title joined with a full-width colon, exactly as the
        // adapter renders them.
        assertEquals("最后1天", ((TextView) bagRow.findViewById(R.id.rest_time_show)).getText().toString());
        // Clicking the row's outer layout replaces the list with the bag's package page.
        bagRow.findViewById(R.id.out_layout).performClick();
        ShowApplePackageFragment bag = packagePage(page);
        // The web view loads exactly the bag URL stored on the stage.
        assertEquals("http://127.0.0.1/bag/1/", shadowOf(bag.mWebView).getLastLoadedUrl());
        View share = page.findViewById(R.id.right);
        // A completed stage with a bag can be shared, so the share button is enabled.
        assertTrue(share.isEnabled());
        share.performClick();
        // Sharing works through the server, so the test waits for both effects together: the stage
        // moving from SUC to CMP and exactly one shared log.
        waitUntil(() -> "CMP".equals(done.getString("status")) && server.store.all("shared_logs").size() == 1);
        // The stage's 20 apples are credited to the doctor's first gift account.
        assertEquals(20, server.store.get("doctors", pk).getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));
        // The share of a recruit-stage bag is logged with the spring_package type.
        assertEquals("spring_package", server.store.all("shared_logs").get(0).getString("shared_type"));

        // Back returns to the stage list, and the recruit button appearing confirms the list
        // layout is on screen again.
        page.findViewById(R.id.left).performClick();
        waitUntil(() -> page.findViewById(R.id.recruit_btn) != null);
        // The list is looked up again so that the checks run against the view now showing, not the
        // earlier reference.
        ListView again = page.findViewById(android.R.id.list);
        // The reloaded list must show Stage 1's status image, which proves it reflects the new
        // status rather than the row loaded before sharing.
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2
                && row(again, R.id.name_and_title_show, "Stage 1：10 patients").findViewById(R.id.status_img).getVisibility() == View.VISIBLE);
        // The recruit button opens the doctor's QR code dialog. The wait also requires the name
        // view, because the latest dialog can exist before its content is in place.
        page.findViewById(R.id.recruit_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.doctor_name_show) != null);
        Dialog qr = ShadowDialog.getLatestDialog();
        // The dialog shows the display name of the doctor that loggedInDoctor set up.
        assertEquals("Dr Test", ((TextView) qr.findViewById(R.id.doctor_name_show)).getText().toString());
    }

    @Test
    public void springPromotionListsThePackagesAndSharesOnlyAnOpenedOne() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        // The promotion is registered under "Spring", the title openWelfare uses to open it.
        promotion("spring_promotion", "Spring", false);
        // Package 1 has 0 of its 5 gifts opened and package 2 has all 5 opened, which covers the
        // unshareable case and the shareable one.
        server.store.insert("spring_packages", new JSONObject().put("doctor_id", pk).put("url", "http://127.0.0.1/spring/1/")
                .put("opened_package_item", 0).put("total_package_item", 5));
        server.store.insert("spring_packages", new JSONObject().put("doctor_id", pk).put("url", "http://127.0.0.1/spring/2/")
                .put("opened_package_item", 5).put("total_package_item", 5));
        PromotionDetailActivity page = openWelfare("Spring");
        // The title text only appears once the promotion has loaded, so it is the signal that the
        // bag list below has been filled.
        waitUntil(() -> "Spring title".equals(((TextView) page.findViewById(R.id.title_show)).getText().toString()));
        ListView bags = page.findViewById(R.id.my_apple_bags_list);
        assertEquals(2, bags.getAdapter().getCount());
        // The expected row text is built from the app's own package_status format with the
        // arguments "完5" and 5, so the check follows the resource rather than fixed wording.
        String full = page.getString(R.string.package_status, "完5", 5);
        // getView(1, …) renders the second, fully opened package's row straight from the adapter,
        // with no scrolling needed.
        assertEquals(full, ((TextView) bags.getAdapter().getView(1, null, bags).findViewById(R.id.gift_count_show)).getText().toString());

        // None of the first package's gifts opened: it cannot be shared yet.
        bags.performItemClick(bags.getAdapter().getView(0, null, bags), 0, 0);
        // Position 0 opens the first package's URL in the package page.
        assertEquals("http://127.0.0.1/spring/1/", shadowOf(packagePage(page).mWebView).getLastLoadedUrl());
        // With 0 of 5 gifts opened, the share button stays disabled.
        assertFalse(page.findViewById(R.id.right).isEnabled());
        page.findViewById(R.id.left).performClick();
        // Going back rebuilds the bag list, so the test waits for it and its adapter before
        // clicking again.
        waitUntil(() -> page.findViewById(R.id.my_apple_bags_list) != null);
        ListView again = page.findViewById(R.id.my_apple_bags_list);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);
        // A position and id of 1 select the fully opened package.
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
        assertEquals("http://127.0.0.1/spring/2/", shadowOf(packagePage(page).mWebView).getLastLoadedUrl());
        // With 5 of 5 gifts opened, sharing is allowed.
        assertTrue(page.findViewById(R.id.right).isEnabled());
        page.findViewById(R.id.right).performClick();
        // Exactly one log is expected, so the disabled button on the first package must not have
        // logged anything.
        waitUntil(() -> server.store.all("shared_logs").size() == 1);
        // The log records the URL of the package that was shared.
        assertEquals("http://127.0.0.1/spring/2/", server.store.all("shared_logs").get(0).getString("url"));
    }

    @Test
    public void cardAddressRefusesABadMobileThenTakesThePickedRegionAndIsApplied() throws Exception {
        // The feature is set on the stored doctor object itself, so the next load of the doctor
        // sees it.
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk")).put("feature", "Heart failure");
        PromotionDetailActivity page = openCardApplication("apply_table_card_promotion", "Table card");
        // Applying stays disabled until a recipient address has been saved.
        assertFalse(page.findViewById(R.id.apply_for_free_btn).isEnabled());
        page.findViewById(R.id.recipients_detail_layout).performClick();
        waitUntil(() -> page.findViewById(R.id.address_layout) != null);
        type(page, R.id.name, "Wang Fang");
        // A seven-digit mobile is the invalid case, and the save below must be refused with the
        // mobile error.
        type(page, R.id.mobile, "1234567");
        type(page, R.id.address, "1 Garden Road");
        // Clearing earlier alerts means the wait below can only be satisfied by the alert that
        // this save raises.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.right).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(page.getString(R.string.address_error_msg_mobile),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An 11-digit number replaces the bad one, and the address then saves.
        type(page, R.id.mobile, "13912345678");
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.address_layout).performClick();
        // The wait needs both the province list and its adapter, since the view can appear before
        // its data is set.
        waitUntil(() -> page.findViewById(R.id.province_listview) != null
                && ((ListView) page.findViewById(R.id.province_listview)).getAdapter() != null);
        // ExchangeTest.pick selects the row with the given text. The three levels are picked in
        // order because each later list is only shown after the one before it.
        ExchangeTest.pick(page.findViewById(R.id.province_listview), "北京市");
        ExchangeTest.pick(page.findViewById(R.id.city_listviw), "市辖区");
        ExchangeTest.pick(page.findViewById(R.id.zone_listview), "东城区");
        TextView region = page.findViewById(R.id.address_p_c_z);
        // The region summary is the three picked names joined with no separator.
        assertEquals("北京市市辖区东城区", region.getText().toString());
        // The picker has to be gone before the toolbar's save button is pressed.
        waitUntil(() -> page.findViewById(R.id.province_listview) == null);
        page.findViewById(R.id.right).performClick();

        // After saving, the card page shows the recipient's name, which signals that the address
        // was taken.
        waitUntil(() -> page.findViewById(R.id.recipients_name_show) != null
                && "Wang Fang".equals(((TextView) page.findViewById(R.id.recipients_name_show)).getText().toString()));
        assertTrue(page.findViewById(R.id.apply_for_free_btn).isEnabled());
        page.findViewById(R.id.apply_for_free_btn).performClick();
        // Applying asks for confirmation in a popup window, and its sure button sends the
        // application.
        shadowOf(page.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sure).performClick();
        // The table card application is stored with category "2". Its row keeps the corrected
        // phone and the picked region.
        waitUntil(() -> server.store.first("card_applications", "category", "2") != null);
        JSONObject card = server.store.first("card_applications", "category", "2");
        assertEquals("13912345678", card.getString("phone_num"));
        assertEquals("北京市市辖区东城区", card.getString("region"));
    }

    @Test
    public void nameCardInfoIsLoadedEditedAndKept() throws Exception {
        // The stored doctor object is kept, so the saved edits can later be read straight from it.
        JSONObject doctor = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("feature", "Heart failure").put("card_feature", "Heart").put("card_clinic_time", "Mon am");
        PromotionDetailActivity page = openCardApplication("apply_name_card_promotion", "Name card");
        // The right toolbar button opens the card info editor.
        page.findViewById(R.id.right).performClick();
        // The editor is filled from card_feature, not feature, which is why the two values seeded
        // here differ.
        waitUntil(() -> page.findViewById(R.id.feature_edit) != null
                && "Heart".equals(((TextView) page.findViewById(R.id.feature_edit)).getText().toString()));
        assertEquals("Mon am", ((TextView) page.findViewById(R.id.out_call_time_edit)).getText().toString());
        // The clinic time row is visible and shows the stored value.
        assertEquals(View.VISIBLE, page.findViewById(R.id.out_call_time_layout).getVisibility());
        type(page, R.id.feature_edit, "Heart failure, arrhythmia");
        type(page, R.id.out_call_time_edit, "Mon am, Thu pm");
        page.findViewById(R.id.right).performClick();
        // Saving closes the editor, and its field disappearing marks the save as finished.
        waitUntil(() -> page.findViewById(R.id.feature_edit) == null);
        assertEquals("Heart failure, arrhythmia", doctor.getString("card_feature"));
        assertEquals("Mon am, Thu pm", doctor.getString("card_clinic_time"));
    }
}
