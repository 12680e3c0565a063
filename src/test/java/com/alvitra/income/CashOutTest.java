/*
 * Covers cash-out from the Me tab's earnings page: adding and ticking Alipay and bank-card
 * methods, applying for the month's cash, editing and deleting methods, and switching automatic
 * cash on and off. Each test sets the logged-in doctor's stored row (usually to the SNR level),
 * seeds server tables, and then drives the screens. Results are read back from the server store
 * and its request log as well as from the views. The helpers cover opening the apple page, getting
 * the laid-out method list, adding an Alipay account, and listing this doctor's payment rows.
 */
package com.alvitra.income;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.ApplyCashSuccessActivity;
import com.alvitra.activity.CashMethodActivity;
import com.alvitra.activity.applepage.AppleMinePageActivity;
import com.alvitra.activity.applepage.CashMethodAutoActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONObject;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashOutTest extends IncomeTestSupport {

    /** The apple page, as the Me tab's earnings entry opens it. */
    AppleMinePageActivity applePage() throws Exception {
        // Launches the main screen through tab(), so every test that calls this starts from a
        // fresh main activity and then takes the activity the click started.
        tab(TabHostManager.TabHostType.PROFILE).findViewById(R.id.my_earning_layout).performClick();
        return nextActivity();
    }

    /**
     * Waits for the list to exist, then returns it laid out, so that getChildAt returns rows.
     * Before layout the list has no children even when its adapter is set.
     */
    static ListView methods(Activity screen) throws Exception {
        waitUntil(() -> screen.findViewById(android.R.id.list) != null);
        return laidOut(screen.findViewById(android.R.id.list));
    }

    /**
     * Opens the Alipay form, fills the account and submits it. The main looper is idled after the
     * first click so that the form's views exist before account_id is set.
     */
    static void addAlipay(Activity screen, String account) throws Exception {
        waitUntil(() -> screen.findViewById(R.id.alipay_add_rl) != null);
        screen.findViewById(R.id.alipay_add_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.account_id)).setText(account);
        screen.findViewById(R.id.add).performClick();
    }

    /**
     * Every payment row the server store holds for the logged-in doctor, read fresh on each call
     * so that waits see new rows.
     */
    List<JSONObject> payments() {
        return server.store.where("payments", "doctor_pk", doctor.optLong("pk"));
    }

    @Test
    public void cashOutMethodsAreAddedTickedAndTheMonthsCashApplied() throws Exception {
        // Without the SNR level, withdrawing ends in a verification alert instead (see
        // cashOutNeedsSeniorVerification), so the level is set before any screen opens.
        stored().put("membership_level", "SNR");
        server.store.insert("banks", new JSONObject().put("bank_code", "ICBC").put("bank_name", "工商银行"));
        server.store.insert("banks", new JSONObject().put("bank_code", "CMB").put("bank_name", "招商银行"));
        AppleMinePageActivity apples = applePage();
        tap(apples.findViewById(R.id.apple_mine_withdraw_btn));
        CashMethodActivity screen = nextActivity();
        addAlipay(screen, "wang@example.com");
        // Three conditions must hold together: the server has the row, the list has an adapter,
        // and exactly one row is laid out. Checking only the store could read the list before it
        // reloads.
        waitUntil(() -> payments().size() == 1 && methods(screen).getAdapter() != null && methods(screen).getChildCount() == 1);
        JSONObject alipay = payments().get(0);
        // The account goes out encrypted (RSA with the app's public key, Base64): the stand-in keeps it as sent.
        assertEquals(128, java.util.Base64.getDecoder().decode(alipay.getString("alipay_id")).length);
        assertEquals("支付宝", text(methods(screen).getChildAt(0), R.id.payment_type_show));
        // The row shows the stored value, so the account detail equals the encrypted string rather
        // than the address that was typed in.
        assertEquals(alipay.getString("alipay_id"), text(methods(screen).getChildAt(0), R.id.account_detail_show));
        assertEquals(View.VISIBLE, methods(screen).getChildAt(0).findViewById(R.id.tick_img).getVisibility());

        screen.findViewById(R.id.bank_card_add_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.selection_bank_layout).performClick();
        waitUntil(() -> ((RecyclerView) screen.findViewById(R.id.list)).getAdapter() != null);
        RecyclerView banks = screen.findViewById(R.id.list);
        // The bank picker is a RecyclerView with no parent layout pass here, so it is measured at
        // an exact 480 by 800 and laid out by hand before its children can be clicked.
        banks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        banks.layout(0, 0, 480, 800);
        assertEquals(2, banks.getAdapter().getItemCount());
        // Child 1 is the second inserted bank, the one with code CMB, and the form's bank_name is
        // expected to pick up its name.
        banks.getChildAt(1).performClick();
        waitUntil(() -> screen.findViewById(R.id.bank_name) != null && "招商银行".equals(text(screen, R.id.bank_name)));
        ((EditText) screen.findViewById(R.id.holder_name)).setText("Wang Wei");
        ((EditText) screen.findViewById(R.id.branch_name)).setText("Xuhui");
        ((EditText) screen.findViewById(R.id.account_id)).setText("4111111111111111");
        // The add button is checked as enabled only after the holder, branch and account fields
        // are all filled.
        assertTrue(screen.findViewById(R.id.add).isEnabled());
        screen.findViewById(R.id.add).performClick();
        waitUntil(() -> payments().size() == 2 && methods(screen).getChildCount() == 2);
        JSONObject card = payments().get(1);
        assertEquals("CMB", card.getString("bank_code"));
        assertEquals("Wang Wei", card.getString("holder_name"));
        assertEquals("招商银行", text(methods(screen).getChildAt(1), R.id.payment_type_show));
        // With one Alipay and one card method present the whole add area is hidden. The next test
        // shows the card's add row coming back after the card is deleted.
        assertEquals(View.GONE, screen.findViewById(R.id.cash_method_add_ll).getVisibility());

        // The card is ticked and the month's cash applied for: it becomes the default.
        ListView list = methods(screen);
        // Ticks the card, at position 1, before withdrawing. The positive answer confirms the
        // application and opens the success screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        screen.findViewById(R.id.withdraw_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        ApplyCashSuccessActivity success = nextActivity();
        // After the application the ticked card must be the default and the Alipay row must no
        // longer be. Exactly one cash_applications row is recorded, and the methods screen
        // finishes.
        waitUntil(() -> card.optBoolean("default") && !alipay.optBoolean("default"));
        assertEquals(1, server.store.where("cash_applications", "doctor_pk", doctor.getLong("pk")).size());
        assertTrue(screen.isFinishing());
        success.findViewById(R.id.finish_btn).performClick();
        assertTrue(success.isFinishing());
    }

    @Test
    public void cashIsAppliedForOnceAMonthFromATickedMethodAndMethodsAreDeleted() throws Exception {
        stored().put("membership_level", "SNR");
        // Two methods are seeded directly in the store, an ALI row with alipay_id a1 and a BAK
        // row, so the list starts with two rows and the edit below can detect that a1 was
        // replaced.
        server.store.insert("payments", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("type", "ALI").put("alipay_id", "a1"));
        server.store.insert("payments", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("type", "BAK")
                .put("bank_code", "ICBC").put("card_id", "c1"));
        tap(applePage().findViewById(R.id.apple_mine_withdraw_btn));
        CashMethodActivity screen = nextActivity();
        waitUntil(() -> methods(screen).getAdapter() != null && methods(screen).getChildCount() == 2);
        // Withdrawing with nothing ticked only raises an alert with that message and sends no
        // application.
        screen.findViewById(R.id.withdraw_btn).performClick();
        assertEquals("请先选择提现方式", ((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString());
        alert().dismiss();

        ListView list = methods(screen);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Seeds an application for the current year and month. Calendar.MONTH counts from 0, hence
        // the +1; in March, for example, it gives 2 + 1 = 3. The withdrawal that follows is
        // refused with the once-a-month message.
        server.store.insert("cash_applications", new JSONObject().put("doctor_pk", doctor.getLong("pk"))
                .put("year", java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))
                .put("month", java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1));
        screen.findViewById(R.id.withdraw_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> alert().findViewById(android.R.id.message) != null && "本月提现申请已提交，请勿重复申请".equals(
                ((android.widget.TextView) alert().findViewById(android.R.id.message)).getText().toString()));
        alert().dismiss();

        // Edited in edit mode: the Alipay account is replaced.
        screen.findViewById(R.id.right).performClick();
        // In edit mode a row click opens that method's form instead of ticking it. Row 0 is the
        // Alipay method, whose account is then replaced.
        laidOut(methods(screen)).performItemClick(methods(screen).getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText account = screen.findViewById(R.id.account_id);
        // Focus is requested before setText, so the field takes the new account while it is being
        // edited.
        account.requestFocus();
        account.setText("li@example.com");
        screen.findViewById(R.id.add).performClick();
        // Waits until the stored account is no longer a1 and the list view is back. The 128-byte
        // check then shows the new account was encrypted as well.
        waitUntil(() -> !"a1".equals(payments().get(0).getString("alipay_id")) && screen.findViewById(android.R.id.list) != null);
        assertEquals(128, java.util.Base64.getDecoder().decode(payments().get(0).getString("alipay_id")).length);

        // The list reloads on return from the edit: the rows shown before it name the old account.
        waitUntil(() -> methods(screen).getAdapter() != null && laidOut(methods(screen)).getChildCount() == 2
                && payments().get(0).getString("alipay_id").equals(text(methods(screen).getChildAt(0), R.id.account_detail_show)));
        // Row 1 is the card. Its delete icon asks for confirmation, and only the positive answer
        // removes the row from the server and the list.
        laidOut(methods(screen)).getChildAt(1).findViewById(R.id.delete_img).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> payments().size() == 1 && methods(screen).getAdapter().getCount() == 1);
        // With no card left, the card's add row shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_card_add_rl).getVisibility());
        screen.findViewById(R.id.left).performClick();
        waitUntil(screen::isFinishing);
        // The Alipay method, the only one left and the one ticked earlier, must be stored as the
        // default once the screen closes.
        assertTrue(payments().get(0).getBoolean("default"));
    }

    @Test
    public void autoCashIsSwitchedOnToANewMethodAndOff() throws Exception {
        stored().put("membership_level", "SNR");
        AppleMinePageActivity apples = applePage();
        tap(apples.findViewById(R.id.page_mine_tixian_linear));
        CashMethodAutoActivity screen = nextActivity();
        // The description is read again by id below, so this reference is not used by the asserts.
        View closedText = screen.findViewById(R.id.tixian_title_linear_description_txt);
        waitUntil(() -> screen.findViewById(R.id.page_mine_wiperSwitch1) != null);
        // Switching auto cash on hides the description at once, before any method exists.
        screen.findViewById(R.id.page_mine_wiperSwitch1).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.tixian_title_linear_description_txt).getVisibility());
        addAlipay(screen, "13900000001");
        // Adding the first method while the switch is on makes the server turn auto cash on
        // (status 1) and record the new payment's pk as the auto-cash method.
        waitUntil(() -> payments().size() == 1 && stored().optInt("auto_cash_status") == 1);
        assertEquals(payments().get(0).getLong("pk"), stored().getLong("auto_cash_payment_pk"));
        waitUntil(() -> methods(screen).getAdapter() != null && methods(screen).getChildCount() == 1);

        // Switching off sets the stored status back to 0 and shows the description again.
        screen.findViewById(R.id.page_mine_wiperSwitch1).performClick();
        waitUntil(() -> stored().optInt("auto_cash_status") == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tixian_title_linear_description_txt).getVisibility());
    }

    @Test
    public void tickingAMethodWithAutoCashOffLeavesAutoCashOff() throws Exception {
        stored().put("membership_level", "SNR");
        server.store.insert("payments", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("type", "ALI").put("alipay_id", "a1"));
        tap(applePage().findViewById(R.id.page_mine_tixian_linear));
        CashMethodAutoActivity screen = nextActivity();
        waitUntil(() -> methods(screen).getAdapter() != null && methods(screen).getChildCount() == 1);
        // Counts requests sent so far, so the check below looks only at requests made after the
        // tick.
        int sent = server.requests.size();
        methods(screen).performItemClick(methods(screen).getChildAt(0), 0, 0);
        screen.findViewById(R.id.left).performClick();
        waitUntil(() -> screen.isFinishing() && payments().get(0).optBoolean("default"));
        // Ticking and leaving stores the default but sends no auto-cash request, so a status that
        // was off stays off.
        assertFalse(server.requests.subList(sent, server.requests.size()).contains("POST doctor/point/autocash/"));
        assertFalse(stored().optInt("auto_cash_status") == 1);
    }

    @Test
    public void cashOutNeedsSeniorVerification() throws Exception {
        // No SNR level is set here, unlike the other tests, so the withdraw button only shows an
        // alert, which the negative answer dismisses.
        AppleMinePageActivity apples = applePage();
        tap(apples.findViewById(R.id.apple_mine_withdraw_btn));
        alert();
        answer(DialogInterface.BUTTON_NEGATIVE);
        tap(apples.findViewById(R.id.page_mine_tixian_linear));
        CashMethodAutoActivity screen = nextActivity();
        waitUntil(() -> screen.findViewById(R.id.page_mine_wiperSwitch1) != null);
        int sent = server.requests.size();
        // The switch asks for confirmation. The positive answer leads to verification instead of
        // turning auto cash on.
        screen.findViewById(R.id.page_mine_wiperSwitch1).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The switch goes back off without telling the server.
        assertFalse(((com.alvitra.view.SwitchButtonView) screen.findViewById(R.id.page_mine_wiperSwitch1)).isChecked());
        assertFalse(server.requests.subList(sent, server.requests.size()).contains("POST doctor/point/autocash/"));
        assertEquals(com.alvitra.activity.UploadVerifyDataActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
