/*
 * Tests for spending apples, the doctor's gift balance, on goods in the exchange centre, reached
 * from the profile tab through the earnings screen. exchangeCommodity seeds goods, and
 * openExchangeCentre sets the balance and walks to the centre. Each test then checks both the
 * screens and the rows left in server.store. An item costs a tenth of its exchange_amount in
 * apples; when the balance falls short, the rest is charged through a payment channel. In these
 * tests, IDE goods finish right after confirming, and ART goods need a postal address.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.AddAddressActivity;
import com.alvitra.activity.AddressListActivity;
import com.alvitra.activity.ExchangeCommodityPaymentActivity;
import com.alvitra.activity.ExchangeDetailActivity;
import com.alvitra.activity.ExchangeRecordDetailActivity;
import com.alvitra.activity.ExchangeRecordActivity;
import com.alvitra.activity.ExchangeSuccessActivity;
import com.alvitra.activity.SelectRegionActivity;
import com.alvitra.activity.applepage.ExchangeCommodityListActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends ShopTestSupport {

    /**
     * original_amount is always 50 above the exchange price, and every item starts with 3 in
     * inventory, so one exchange leaves 2.
     */
    JSONObject exchangeCommodity(String name, String type, int amount) throws Exception {
        return server.store.insert("exchange_commodities", new JSONObject().put("name", name).put("type", type)
                .put("exchange_amount", amount).put("original_amount", amount + 50).put("inventory", 3).put("is_enable", true));
    }

    /**
     * Writes the balance as the first account_gifts entry of the logged-in doctor, then follows
     * profile, earnings and the exchange tile; the returned activity is the centre's list.
     */
    ExchangeCommodityListActivity openExchangeCentre(int apples) throws Exception {
        server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("account_gifts", new JSONArray().put(new JSONObject().put("account_balance", apples)));
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.findViewById(R.id.my_earning_layout).performClick();
        tap(nextActivity().findViewById(R.id.page_mine_duihuan_relative));
        return nextActivity();
    }

    static void confirm() throws Exception {
        // Clearing the last recorded dialog first means the wait only sees a dialog shown after
        // this call, not one from an earlier step.
        ShadowAlertDialog.reset();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the region of this name in the picker's list. */
    static void pick(ListView list, String name) {
        // getView with a null convertView builds a fresh row for each position, so rows off screen
        // are checked too. If no row matches, nothing is clicked and the test fails at its next
        // wait.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
    }

    @Test
    public void exchangeWithApplesThenPayTheRestOfAPostedOneToANewAddress() throws Exception {
        // At 100, the phone card (IDE) is within a 30-apple balance; at 500, the meter (ART) is
        // not.
        long card = exchangeCommodity("Phone card", "IDE", 100).getLong("pk");
        long meter = exchangeCommodity("BP meter", "ART", 500).getLong("pk");
        ExchangeCommodityListActivity centre = openExchangeCentre(30);
        ListView list = centre.findViewById(R.id.commodity_list_exchange);
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.name_tv, "BP meter") != null);

        // 100 costs 10 apples: paid with apples alone.
        row(list, R.id.name_tv, "Phone card").findViewById(R.id.exchange_btn).performClick();
        confirm();
        ExchangeSuccessActivity success = nextActivity();
        TextView tips = success.findViewById(R.id.exchange_result_content);
        // The tips text on the success screen marks the end of the exchange; the store asserts run
        // only after it.
        waitUntil(() -> tips.getText().toString().startsWith("请耐心等待"));
        JSONObject doctor = server.store.all("doctors").get(0);
        // 30 − 100 / 10 = 20 apples left, and stock drops from 3 to 2.
        assertEquals(20, doctor.getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));
        assertEquals(2, server.store.get("exchange_commodities", card).getInt("inventory"));

        // 500 needs 50 apples: the rest is paid, and it is posted to an address made on the way.
        row(list, R.id.name_tv, "BP meter").findViewById(R.id.exchange_btn).performClick();
        confirm();
        ExchangeCommodityPaymentActivity payment = nextActivity();
        // The 20 apples cover 200 of the 500, so confirming opens the payment screen, which asks
        // for an address for ART goods.
        tap(payment.findViewById(R.id.address_layout));
        // Started together: the add screen over the list.
        AddAddressActivity add = nextActivity();
        AddressListActivity addresses = nextActivity();
        ((EditText) add.findViewById(R.id.name_et)).setText("Wang Fang");
        ((EditText) add.findViewById(R.id.phone_num_et)).setText("13912345678");
        ((EditText) add.findViewById(R.id.address_et)).setText("1 Garden Road");
        // The region list is read from storage, which the user allowed.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The region list is read from storage, so the permission grant above has to come before
        // this tap.
        add.findViewById(R.id.region_layout).performClick();
        SelectRegionActivity region = nextActivity();
        // Each pick fills the next list (province, then city, then district), and the three names
        // join with spaces into the region text.
        pick(region.findViewById(R.id.province_listview), "北京市");
        pick(region.findViewById(R.id.city_listviw), "市辖区");
        pick(region.findViewById(R.id.zone_listview), "东城区");
        assertEquals("北京市 市辖区 东城区", ((TextView) add.findViewById(R.id.region_tv)).getText().toString());
        // With name, phone, address and region all filled, save must be enabled.
        assertTrue(add.findViewById(R.id.save_btn).isEnabled());
        add.findViewById(R.id.save_btn).performClick();
        waitUntil(add::isFinishing);
        ListView saved = addresses.findViewById(R.id.list);
        // The new address appears as the only entry of the list; selecting it carries its name and
        // phone back to the payment screen.
        waitUntil(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);
        saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
        TextView who = payment.findViewById(R.id.name_and_phone_num_tv);
        waitUntil(() -> "Wang Fang 13912345678".equals(who.getText().toString()));

        tap(payment.findViewById(R.id.alipay_layout));
        tap(payment.findViewById(R.id.pay_btn));
        // Paying through the alipay channel writes a charge row; waiting on it means the order has
        // been sent.
        waitUntil(() -> server.store.first("shop_charges", "channel", "alipay") != null);
        JSONObject order = server.store.first("exchange_orders", "exchange_pk", meter);
        assertEquals("NEW", order.getString("status"));
        assertEquals("北京市 市辖区 东城区 1 Garden Road", order.getString("send_address"));
        // 500 − 20 apples × 10 = 300: the whole balance is spent and only the remainder is
        // charged.
        assertEquals(500 - 20 * 10, server.store.first("shop_charges", "channel", "alipay").getInt("amount"));

        // Back on the centre, the right-hand button opens the exchange records, one per exchange
        // made above.
        centre.findViewById(R.id.right).performClick();
        ExchangeRecordActivity records = nextActivity();
        ListView recorded = records.findViewById(R.id.list);
        waitUntil(() -> recorded.getAdapter() != null && recorded.getAdapter().getCount() == 2);
        assertNotNull(row(recorded, R.id.name_tv, "Phone card"));
    }

    @Test
    public void postedGoodsPaidWithApplesGoToTheSavedAddressAndTheOrderShowsIt() throws Exception {
        // With 60 apples the 500 meter is covered in full, so no payment screen appears.
        exchangeCommodity("BP meter", "ART", 500);
        ExchangeCommodityListActivity centre = openExchangeCentre(60);
        JSONObject doctor = server.store.all("doctors").get(0);
        // The address is stored after the centre opens but before the exchange is tapped; the
        // order screen shows it once loaded.
        server.store.insert("exchange_addresses", new JSONObject().put("doctor_id", doctor.getLong("pk")).put("name", "Wang Fang")
                .put("phone_num", "13912345678").put("region", "北京市 市辖区 东城区").put("address_detail", "1 Garden Road"));
        ListView list = centre.findViewById(R.id.commodity_list_exchange);
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.name_tv, "BP meter") != null);
        row(list, R.id.name_tv, "BP meter").findViewById(R.id.exchange_btn).performClick();
        // ART goods paid in apples lead to an order screen that shows the address, not to a
        // confirm dialog.
        ExchangeDetailActivity order = nextActivity();
        waitUntil(() -> "Wang Fang 13912345678".equals(((TextView) order.findViewById(R.id.name_and_phone_num_tv)).getText().toString()));
        order.findViewById(R.id.exchange_btn).performClick();
        assertTrue(nextActivity() instanceof ExchangeSuccessActivity);
        // 60 − 50 = 10 apples. doctor is the stored row itself, so the change is visible without
        // reading it again.
        assertEquals(10, doctor.getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));

        centre.findViewById(R.id.right).performClick();
        ExchangeRecordActivity records = nextActivity();
        ListView recorded = records.findViewById(R.id.list);
        waitUntil(() -> recorded.getAdapter() != null && recorded.getAdapter().getCount() == 1);
        // Opening the record shows the commodity name and the address saved on the order.
        recorded.performItemClick(recorded.getAdapter().getView(0, null, recorded), 0, 0);
        ExchangeRecordDetailActivity detail = nextActivity();
        waitUntil(() -> "BP meter".equals(((TextView) detail.findViewById(R.id.txt_exchange_detail_name_title)).getText().toString()));
        assertEquals("北京市 市辖区 东城区 1 Garden Road",
                ((TextView) detail.findViewById(R.id.txt_exchange_detail_address)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.exchange_detail_ide).getVisibility());
    }
}
