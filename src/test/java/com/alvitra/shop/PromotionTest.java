/*
 * Robolectric tests of the shop's promotion pages, run against a stub server whose store each test
 * seeds and then reads back. Each test logs in a verified doctor, inserts promotion rows and
 * related records, and opens the page from the messages banner or from the welfare list. It then
 * drives the views and polls with waitUntil until the screen or the store shows the expected
 * result. The tests cover the invite page, promo code redemption, a name card application, and the
 * stage list for recruiting patients.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.PromotionDetailActivity;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends ShopTestSupport {

    @Test
    public void bannerOfTheMessagesTabOpensInviteDoctorsWithTheInvitedOnes() throws Exception {
        // The doctor's pk links the seeded invitees and receives the invite code that the page
        // must display.
        long pk = loggedInDoctor("VRF").getLong("pk");
        server.store.get("doctors", pk).put("inv_code", "AB12");
        // Only this promotion sets is_show_banner, so it should be the only page in the banner
        // pager.
        promotion("invite_doctor_promotion", "Invite", true);
        promotion("wechat_promo_code", "Promo", false);
        for (String name : new String[] {"Dr Li", "Dr Zhao"}) {
            // Each invitee gets a distinct phone number derived from its name. For "Dr Li" it is
            // 1000 + 5*7 + 'L'(76) = 1111, giving 13800001111. For "Dr Zhao" it is 1000 + 7*7 +
            // 'Z'(90) = 1139.
            stubserver.AccountApi.newDoctor(server.store, "1380000" + (1000 + name.length() * 7 + name.charAt(3)))
                    .put("doctor_name", name).put("invited_by", pk).put("account_status", "VRF");
        }
        MainActivity main = launchMain();
        View messages = openTab(main, TabHostManager.TabHostType.MESSAGE);
        ViewPager banners = messages.getRootView().findViewById(R.id.pager);
        // A count of 1 shows that the non-banner "Promo" promotion was left out of the pager. The
        // child check waits until a page view exists to click.
        waitUntil(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 1 && banners.getChildCount() > 0);
        banners.getChildAt(0).findViewById(R.id.out_layout).performClick();
        PromotionDetailActivity invite = nextActivity();
        TextView title = invite.findViewById(R.id.promotion_title_show);
        waitUntil(() -> "Invite title".equals(title.getText().toString()));
        ListView invited = invite.findViewById(R.id.invited_doctors_list);
        // Two rows, one for each doctor whose invited_by is this doctor's pk.
        waitUntil(() -> invited.getAdapter() != null && invited.getAdapter().getCount() == 2);
        assertNotNull(row(invited, R.id.doc_name_show, "Dr Zhao"));
        waitUntil(() -> "AB12".equals(((TextView) invite.findViewById(R.id.invite_code_show)).getText().toString()));
    }

    @Test
    public void promoCodeFromTheWelfareListIsRedeemedOnceThenRefused() throws Exception {
        loggedInDoctor("VRF");
        promotion("wechat_promo_code", "Promo", false);
        server.store.insert("promo_codes", new JSONObject().put("code", "SPRING8").put("url", "http://127.0.0.1/wap/spring/"));
        PromotionDetailActivity page = openWelfare("Promo");
        EditText code = page.findViewById(R.id.q_code_edit);
        // keyIn taps the field and then appends, so the code follows any text the field already
        // shows.
        keyIn(page, R.id.q_code_edit, "SPRING8");
        page.findViewById(R.id.exchange_btn).performClick();
        Activity shown = nextActivity();
        assertTrue(shown instanceof WebViewWithShakeAndShareActivity);
        // A single redemption row whose code_pk points at the seeded SPRING8 code shows the first
        // exchange was accepted.
        assertEquals(1, server.store.all("promo_redemptions").size());
        long codePk = server.store.all("promo_redemptions").get(0).getLong("code_pk");
        assertEquals("SPRING8", server.store.get("promo_codes", codePk).getString("code"));

        // setText replaces the field's contents, so the second attempt sends exactly SPRING8 again
        // rather than text appended to what is left.
        code.setText("SPRING8");
        // Clearing the latest dialog ensures the wait below sees only a dialog raised by this
        // second tap.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.exchange_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("您已使用过该优惠码",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The count is still 1, so the refused attempt stored no redemption.
        assertEquals(1, server.store.all("promo_redemptions").size());
    }

    @Test
    public void nameCardIsAppliedForWithTheAddressOfTheLastCard() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        server.store.get("doctors", pk).put("feature", "Heart failure");
        promotion("apply_name_card_promotion", "Name card", false);
        // An earlier application in category "2" carries the recipient's name and address. The new
        // application is expected to reuse them.
        server.store.insert("card_applications", new JSONObject().put("doctor_id", pk).put("category", "2").put("status", "INP")
                .put("name", "Wang Fang").put("phone_num", "13912345678").put("region", "北京市 市辖区 东城区").put("address", "1 Garden Road"));
        PromotionDetailActivity page = openWelfare("Name card");
        waitUntil(() -> "Name card title".equals(((TextView) page.findViewById(R.id.title_show)).getText().toString()));
        tap(page.findViewById(R.id.activity_btn));
        waitUntil(() -> page.findViewById(R.id.recipients_name_show) != null
                && "Wang Fang".equals(((TextView) page.findViewById(R.id.recipients_name_show)).getText().toString()));
        page.findViewById(R.id.apply_for_free_btn).performClick();
        // The confirmation appears as a PopupWindow, so it is taken from the application shadow
        // rather than from the activity.
        android.widget.PopupWindow confirm = org.robolectric.Shadows.shadowOf(page.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.sure).performClick();
        // The name card is filed in category "1". Its address can only come from the seeded
        // category-"2" row.
        waitUntil(() -> server.store.where("card_applications", "category", "1").size() == 1);
        assertEquals("1 Garden Road", server.store.first("card_applications", "category", "1").getString("address"));
    }

    @Test
    public void recruitPatientsListsTheStagesAndTheirProgress() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        promotion("recruit_patient_stage", "Recruit", false);
        // Stage 1 is in progress at 4 of 10, with expired_ts 5 * 86400 = 432000 past Store.now().
        // Stage 2 is failed and has no expired_ts.
        server.store.insert("recruit_stages", new JSONObject().put("doctor_id", pk).put("name", "Stage 1").put("title", "10 patients")
                .put("patient_amount_recruited", 4).put("patient_amount_required", 10).put("status", "PRC")
                .put("expired_ts", Store.now() + 5 * 86400));
        server.store.insert("recruit_stages", new JSONObject().put("doctor_id", pk).put("name", "Stage 2").put("title", "30 patients")
                .put("patient_amount_required", 30).put("status", "FAL"));
        PromotionDetailActivity page = openWelfare("Recruit");
        ListView stages = page.findViewById(android.R.id.list);
        waitUntil(() -> stages.getAdapter() != null && stages.getAdapter().getCount() == 2);
        // The row text joins name and title with a full-width colon.
        assertNotNull(row(stages, R.id.name_and_title_show, "Stage 1：10 patients"));
    }
}
