/*
 * Checks the income screen's totals, its per-month entry list, and the cash-out form's limits.
 * Entries are seeded through IncomeApi with timestamps that the income helper spreads through a
 * month. The screen is built directly from an Intent, with no main screen behind it except in the
 * white-list test. Results are read from its text views and from the server store and request log.
 */
package com.alvitra.income;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.activity.MyIncomeActivity;
import com.alvitra.model.DoctorProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import stubserver.IncomeApi;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class IncomeTest extends IncomeTestSupport {

    /**
     * Counts the entries added in one test. JUnit makes a new instance for each test, so every
     * test starts again from 0.
     */
    int entries;

    /** An entry of the doctor's income, this many months back (each later one newer in its month). */
    void income(String category, int fen, int monthsAgo, boolean spent) throws Exception {
        // The entry's time is the first of the month monthsAgo back, keeping the current time of
        // day, plus one more hour per entry. The third entry of a test lands 3 hours in, still
        // inside its month, and newer than the first two.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, -monthsAgo);
        when.set(Calendar.DAY_OF_MONTH, 1);
        // Amounts are in fen. gift_amount is a tenth of the income amount by integer division, so
        // 5000 fen gives 500 apples, which shows as (500个).
        IncomeApi.addIncome(server.store, doctor.getLong("pk"), new JSONObject().put("source_type", "user_gift_entry")
                .put("category", category).put("gift_amount", fen / 10).put("income_amount", fen)
                .put("is_expenditure", spent).put("ts", when.getTimeInMillis() / 1000 + 3600 * ++entries));
    }

    @Test
    public void incomeShowsTheTotalsAndListsTheEntriesByMonth() throws Exception {
        // Unspent entries add up to 12000 + 3050 + 5000 = 20050 fen, the ¥200.5 total. The
        // 1000-fen Exchange entry is marked spent.
        income("Consultation gifts", 12000, 0, false);
        income("Message gifts", 3050, 0, false);
        income("Exchange", 1000, 0, true);
        income("Phone calls", 5000, 1, false);
        // The balance is set on the stored doctor row before the screen is built, so its first
        // load reads 150 apples.
        stored().getJSONArray("account_gifts").getJSONObject(0).put("account_balance", 150);
        // The push for a new income opens it, as Android starts the activity from the notification.
        MyIncomeActivity screen = Robolectric.buildActivity(MyIncomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyIncomeActivity.class)).setup().get();
        waitUntil(() -> "¥200.5".equals(text(screen, R.id.total_earning_show)));
        assertEquals("(150个苹果)", text(screen, R.id.apple_amount_show));
        // 190.5 equals the 200.5 total less the 10.0 spent on the Exchange entry.
        assertEquals("190.5 元", text(screen, R.id.apple_value_show));

        screen.findViewById(R.id.my_income).performClick();
        waitUntil(() -> screen.findViewById(R.id.gift_detail_list_view) != null
                && ((ListView) screen.findViewById(R.id.gift_detail_list_view)).getAdapter() != null);
        ListView list = laidOut(screen.findViewById(R.id.gift_detail_list_view));
        // Two month headers and four entries, newest first.
        assertEquals("本月收入", text(row(list, 0), R.id.month_title));
        assertEquals("140.5元", text(row(list, 0), R.id.month_income));
        assertEquals("- 10.0元", text(row(list, 1), R.id.gift_price_show));
        assertEquals("Phone calls", text(row(list, 5), R.id.title_show));
        assertEquals("50.0元", text(row(list, 4), R.id.month_income));
        assertEquals("(500个)", text(row(list, 5), R.id.amount_show));
    }

    @Test
    public void incomeWithoutEntriesSaysSoAndSendsTheUnverifiedToVerification() throws Exception {
        // The extra opens the detail list directly. With no entries it shows the empty text, and
        // going back lands on the summary at ¥0.
        MyIncomeActivity screen = Robolectric.buildActivity(MyIncomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyIncomeActivity.class)
                        .putExtra("IS_GO_TO_INCOME_DETAIL", true)).setup().get();
        waitUntil(() -> screen.findViewById(R.id.null_text_show) != null
                && screen.findViewById(R.id.null_text_show).getVisibility() == View.VISIBLE);
        screen.onBackPressed();
        waitUntil(() -> "¥0".equals(text(screen, R.id.total_earning_show)));
        // With no verification, the cash button leads through an alert to the verification screen
        // and closes the income screen.
        screen.findViewById(R.id.cash_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(com.alvitra.activity.UploadVerifyDataActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A doctor verified to the senior level, with apples, a cash-out method and limits. */
    void seniorWithApples(int apples) throws Exception {
        // The cash-out limits are set on the stored doctor row. The form below is expected to show
        // the minimum of 1000 as 10.0, so they read as fen.
        stored().put("membership_level", "SNR").put("gift_cash_out_min_income_amount", 1000)
                .put("gift_cash_out_max_income_amount", 20000)
                .put("account_gifts", new JSONArray().put(new JSONObject().put("account_balance", apples)));
    }

    @Test
    public void whiteListedCashOutTakesApplesWithinTheLimitsToTheDefaultMethod() throws Exception {
        seniorWithApples(3000);
        stored().put("in_white_list", true);
        // The card is stored already marked as the default, so the form fills its method from it
        // without a tick.
        JSONObject card = server.store.insert("payments", new JSONObject().put("doctor_pk", doctor.getLong("pk"))
                .put("type", "BAK").put("bank_code", "CMB").put("card_id", "**** 4242").put("default", true));
        // The new-income push opens the income screen over the main screen.
        launchMain();
        // Waits until the shared DoctorProfile holds the SNR level from the main screen's load
        // before the income screen is built.
        waitUntil(() -> DoctorProfile.MembershipLavel.SNR.equals(DoctorProfile.getInstance().getMembershipLevel()));
        MyIncomeActivity screen = Robolectric.buildActivity(MyIncomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyIncomeActivity.class)).setup().get();
        waitUntil(() -> screen.getString(R.string.cash).equals(text(screen, R.id.cash_btn)));
        screen.findViewById(R.id.cash_btn).performClick();
        // The default method shows as the bank name and the card id separated by two spaces.
        waitUntil(() -> "招商银行  **** 4242".equals(text(screen, R.id.cash_method_detail_show)));
        EditText amount = screen.findViewById(R.id.cash_amount_edit);
        // The hint is expected to show the 3000-apple balance.
        assertTrue(amount.getHint().toString().contains("3000"));

        // 3500 apples is over the 3000 balance. 1200 apples shows as 120.0, a tenth of a yuan
        // each, so 50 apples is 5.0, under the 10.0 minimum (and the button is disabled), and 2500
        // apples is 250.0, over the 200.0 maximum.
        amount.setText("3500");
        assertEquals(screen.getString(R.string.beyond_the_balance), text(screen, R.id.tips));
        amount.setText("50");
        assertTrue(text(screen, R.id.tips).contains("10.0"));
        assertFalse(screen.findViewById(R.id.cash_btn).isEnabled());
        amount.setText("2500");
        assertEquals(screen.getString(R.string.beyond_the_limit), text(screen, R.id.tips));
        amount.setText("1200");
        assertEquals(String.format(screen.getString(R.string.price), "120.0"), text(screen, R.id.cash_value_show));
        screen.findViewById(R.id.cash_btn).performClick();
        // The cash-out must carry the apple amount and the default card's pk, and it takes 1200
        // off the balance: 3000 - 1200 = 1800.
        waitUntil(() -> server.store.first("cash_outs", "doctor_pk", doctor.getLong("pk")) != null);
        JSONObject out = server.store.first("cash_outs", "doctor_pk", doctor.getLong("pk"));
        assertEquals(1200, out.getInt("gift_amount"));
        assertEquals(card.getLong("pk"), out.getLong("payment_pk"));
        assertEquals(1800, stored().getJSONArray("account_gifts").getJSONObject(0).getInt("account_balance"));

        // The method row opens the cash-out methods; leaving them keeps the ticked one as the default.
        screen.findViewById(R.id.cash_method_rl).performClick();
        waitUntil(() -> screen.findViewById(android.R.id.list) != null
                && ((ListView) screen.findViewById(android.R.id.list)).getAdapter() != null);
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        // Leaving the methods list re-sends the ticked card as the default, seen as the POST to
        // its default path.
        screen.onBackPressed();
        waitUntil(screen::isFinishing);
        assertTrue(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/payments/" + card.getLong("pk") + "/default/"));
    }

}
