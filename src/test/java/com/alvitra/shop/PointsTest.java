/*
 * Tests for points, sign-in, the points mall, the stock lottery, levels and lucky money, run under
 * Robolectric against the test server's store. Most tests start from doctorDueToSignIn, so
 * launching the main screen opens the sign-in dialog and adds the day-1 reward of 5 points to the
 * stored doctor. Numbers checked later include those 5 points. Dialogs are found by polling for
 * the latest one holding a given view, because the screens also show loading dialogs. Outcomes are
 * read back from the JSON rows the server keeps, which the app's requests update in place.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyLevelActivity;
import com.alvitra.activity.PointsMallActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends ShopTestSupport {

    /** A verified doctor due to sign in, with a week of sign-in rewards (day 1 gives 5 points). */
    JSONObject doctorDueToSignIn() throws Exception {
        // Both is_sign_in and a verified general_auth_pic_status are set, and together they let
        // launching the main screen bring up the sign-in dialog.
        JSONObject doctor = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"))
                .put("is_sign_in", true).put("general_auth_pic_status", "VRF");
        // Rewards grow by 5 per day, 5 on day 1 up to 35 on day 7; only day 1 is reached in these
        // tests.
        for (int day = 1; day <= 7; day++) {
            server.store.insert("sign_in_rewards", new JSONObject().put("points", day * 5).put("color", "FF9800"));
        }
        return doctor;
    }

    /**
     * Waiting for a dialog that holds the given view, not just any dialog, skips loading dialogs
     * that may be shown first or on top.
     */
    static Dialog dialogWith(int id) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInOnLaunchGivesTheDaysPointsAndSharingGivesThemAgain() throws Exception {
        JSONObject doctor = doctorDueToSignIn();
        launchMain();
        Dialog signIn = dialogWith(R.id.sign_in_grid_view);
        assertEquals("已连续签到1天", ((TextView) signIn.findViewById(R.id.title_show)).getText().toString());
        // Opening the dialog has already paid the day-1 reward, 0 + 5.
        assertEquals(5, doctor.getInt("points"));
        signIn.findViewById(R.id.sign_ll).performClick();
        // Sharing from the dialog pays the day's 5 again, which brings the total to 10 with a
        // second points_history row.
        signIn.findViewById(R.id.share_ll).performClick();
        waitUntil(() -> doctor.getInt("points") == 10);
        assertEquals(2, server.store.all("points_history").size());
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signInDialogRecreatedOnTurningStillShowsTheDays() throws Exception {
        doctorDueToSignIn();
        android.app.Activity main = launchMain();
        Dialog shown = dialogWith(R.id.sign_in_grid_view);
        // Recreating the activity, as a rotation does, must bring back a new sign-in dialog with
        // the same day count.
        main.recreate();
        // The old dialog object stays the latest until the recreated screen shows its own.
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown);
        assertEquals("已连续签到1天", ((TextView) dialogWith(R.id.sign_in_grid_view).findViewById(R.id.title_show)).getText().toString());
    }

    @Test
    public void pointsMallBuysAnItemAndRefusesOneSoldOutMeanwhile() throws Exception {
        JSONObject doctor = doctorDueToSignIn();
        // 20 points before launch plus the 5 from signing in gives 25 to spend.
        doctor.put("points", 20);
        JSONObject umbrella = server.store.insert("points_items", new JSONObject().put("name", "Umbrella").put("category", "NOR")
                .put("point", 15).put("stock", 2).put("is_online", true));
        JSONObject mug = server.store.insert("points_items", new JSONObject().put("name", "Mug").put("category", "NOR")
                .put("point", 5).put("stock", 1).put("is_online", true));
        launchMain();
        dialogWith(R.id.sign_in_grid_view).findViewById(R.id.go_to_points_mall_show).performClick();
        PointsMallActivity mall = nextActivity();
        ListView list = mall.findViewById(android.R.id.list);
        // Waiting for Mug, the second seeded item, ensures both rows are bound.
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.item_name_show, "Mug") != null);

        row(list, R.id.item_name_show, "Umbrella").findViewById(R.id.exchange_btn).performClick();
        waitUntil(() -> mall.findViewById(R.id.submit_btn) != null);
        keyIn(mall, R.id.full_name_edit, "Wang Fang");
        keyIn(mall, R.id.phone_num_edit, "13912345678");
        keyIn(mall, R.id.remark_edit, "blue");
        mall.findViewById(R.id.submit_btn).performClick();
        waitUntil(() -> mall.getFragmentManager().findFragmentByTag("POINTS_EXCHANGE_SUCCESS") != null);
        // 25 - 15 for the Umbrella leaves 10, and its stock drops from 2 to 1.
        assertEquals(25 - 15, doctor.getInt("points"));
        assertEquals(1, umbrella.getInt("stock"));
        JSONObject trade = server.store.first("points_trades", "item_pk", umbrella.getLong("pk"));
        // The form's three fields must reach the trade row unchanged.
        assertEquals("Wang Fang/13912345678/blue", trade.getString("name") + "/" + trade.getString("phone") + "/" + trade.getString("remark"));

        // Two pops leave the success and form screens and show the item list again.
        mall.getFragmentManager().popBackStackImmediate();
        mall.getFragmentManager().popBackStackImmediate();
        // Mug is sold out on the server after the list showed it in stock, so the app's view of
        // its stock is out of date.
        mug.put("stock", 0);
        row(list, R.id.item_name_show, "Mug").findViewById(R.id.exchange_btn).performClick();
        waitUntil(() -> mall.findViewById(R.id.submit_btn) != null);
        ((EditText) mall.findViewById(R.id.full_name_edit)).setText("Wang Fang");
        ((EditText) mall.findViewById(R.id.phone_num_edit)).setText("13912345678");
        ((EditText) mall.findViewById(R.id.remark_edit)).setText("red");
        // Clears earlier alert dialogs so the one awaited below can only come from this submit.
        ShadowAlertDialog.reset();
        mall.findViewById(R.id.submit_btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal closes the form.
        waitUntil(() -> mall.findViewById(R.id.submit_btn) == null);
        // The refused exchange leaves points at 10 and adds no second trade.
        assertEquals(10, doctor.getInt("points"));
        assertEquals(1, server.store.all("points_trades").size());

        // The mall's history shows what was bought; its points header, the points earned and spent.
        mall.findViewById(R.id.right).performClick();
        waitUntil(() -> row(mall.findViewById(android.R.id.list), R.id.item_name_show, "Umbrella") != null);
        mall.findViewById(R.id.left).performClick();
        // Going back must empty the fragment back stack before the mall's own list is read again.
        waitUntil(() -> mall.getFragmentManager().getBackStackEntryCount() == 0);
        ListView again = mall.findViewById(android.R.id.list);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() > 0);
        // Clicks the list's first row, whose record must show both the 15 spent and the 5 earned.
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        waitUntil(() -> row(mall.findViewById(android.R.id.list), R.id.points_count_show, "-15") != null
                && row(mall.findViewById(android.R.id.list), R.id.points_count_show, "+5") != null);
    }

    /** Opens the stock lottery through its item in the points mall. */
    android.app.Activity lotteryFromTheMall() throws Exception {
        // The LOT category makes this item's exchange button open the lottery screen, not the
        // order form.
        server.store.insert("points_items", new JSONObject().put("name", "Stock lottery").put("category", "LOT").put("point", 10).put("is_online", true));
        launchMain();
        dialogWith(R.id.sign_in_grid_view).findViewById(R.id.go_to_points_mall_show).performClick();
        PointsMallActivity mall = nextActivity();
        ListView list = mall.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.item_name_show, "Stock lottery") != null);
        row(list, R.id.item_name_show, "Stock lottery").findViewById(R.id.exchange_btn).performClick();
        return nextActivity();
    }

    @Test
    public void lotteryDrawDialogRecreatedOnTurningStillTakesANumber() throws Exception {
        // 45 points plus 5 from signing in leaves enough for a 10-point draw. A verified
        // senior_auth_pic_status is set along with them.
        JSONObject doctor = doctorDueToSignIn().put("points", 45).put("senior_auth_pic_status", "VRF");
        // The draw runs from an hour ago to a day ahead, so it is the open one when the screen
        // loads.
        server.store.insert("lottery_awards", new JSONObject().put("award_name", "Tablet").put("award_points", 10)
                .put("length", 2).put("start_ts", stubserver.Store.now() - 3600).put("end_ts", stubserver.Store.now() + 86400));
        android.app.Activity lottery = lotteryFromTheMall();
        waitUntil(() -> "Tablet".equals(((TextView) lottery.findViewById(R.id.prize_content_show)).getText().toString()));
        lottery.findViewById(R.id.play_btn).performClick();
        // The draw dialog is the one holding the number field.
        Dialog shown = dialogWith(R.id.edit_text);
        lottery.recreate();
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown);
        // (the screen's loading dialog comes up after the recreated draw dialog)
        Dialog draw = ShadowDialog.getShownDialogs().stream().filter(d -> d != shown && d.isShowing() && d.findViewById(R.id.edit_text) != null).findFirst().get();
        ((EditText) draw.findViewById(R.id.edit_text)).setText("07");
        // Pressing play and then the positive button submits the typed number.
        draw.findViewById(R.id.play_btn).performClick();
        tap(draw.findViewById(R.id.positiveButton));
        waitUntil(() -> server.store.first("lottery_picks", "doctor_pk", doctor.getLong("pk")) != null);
        // The typed 07 is stored as the number 7.
        assertEquals(7, server.store.first("lottery_picks", "doctor_pk", doctor.getLong("pk")).getLong("value"));
    }

    @Test
    public void lotteryFromTheMallOffersFreeNumbersForATakenOneAndTakesThePoints() throws Exception {
        JSONObject doctor = doctorDueToSignIn().put("points", 45).put("senior_auth_pic_status", "VRF");
        long now = stubserver.Store.now();
        // An earlier draw, drawn.
        long watch = server.store.insert("lottery_awards", new JSONObject().put("award_name", "Watch").put("award_points", 10)
                .put("length", 2).put("start_ts", now - 3 * 86400).put("end_ts", now - 2 * 86400).put("stock_index", 123456)).getLong("pk");
        // Four more drawn ones, each won by another doctor: the latest winner (Prize 4) and three earlier ones.
        for (int i = 1; i <= 4; i++) {
            // Prize i ends (8 - i) days ago, so Prize 4 is the most recent of the four and Prize 1
            // the oldest.
            long won = server.store.insert("lottery_awards", new JSONObject().put("award_name", "Prize " + i).put("award_points", 10)
                    .put("length", 2).put("start_ts", now - (9 - i) * 86400).put("end_ts", now - (8 - i) * 86400).put("stock_index", i)).getLong("pk");
            server.store.insert("lottery_picks", new JSONObject().put("doctor_pk", 90 + i).put("award_pk", won).put("value", i));
        }
        long award = server.store.insert("lottery_awards", new JSONObject().put("award_name", "Tablet").put("award_points", 10)
                .put("length", 2).put("start_ts", now - 3600).put("end_ts", now + 86400)).getLong("pk");
        // Doctor 99 already holds 07 in the open draw, so typing 07 makes the app offer free
        // numbers.
        server.store.insert("lottery_picks", new JSONObject().put("doctor_pk", 99).put("award_pk", award).put("value", 7));
        android.app.Activity lottery = lotteryFromTheMall();
        TextView prize = lottery.findViewById(R.id.prize_content_show);
        waitUntil(() -> "Tablet".equals(prize.getText().toString()));
        ViewGroup earlier = lottery.findViewById(R.id.earlier_winner_ll);
        // Of the four won prizes, three are listed as earlier winners.
        assertEquals(3, earlier.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(drawn(earlier.getChildAt(i)));
            // Each winner's view is as wide as its container, so each sits on its own line.
            assertEquals("earlier winner " + i + " on a line of its own", earlier.getWidth(), earlier.getChildAt(i).getWidth());
            // The earlier winners run newest first: Prize 3, Prize 2, Prize 1.
            assertTrue(((TextView) earlier.getChildAt(i).findViewById(R.id.winner_detail_show)).getText().toString().contains("Prize " + (3 - i)));
        }
        lottery.findViewById(R.id.play_btn).performClick();
        Dialog draw = dialogWith(R.id.edit_text);
        ((EditText) draw.findViewById(R.id.edit_text)).setText("07");
        draw.findViewById(R.id.play_btn).performClick();
        tap(draw.findViewById(R.id.positiveButton));
        android.widget.LinearLayout free = draw.findViewById(R.id.recommend_nums_ll);
        // The offer holds three free numbers in place of the taken 07.
        waitUntil(() -> free.getChildCount() == 3);
        String offered = ((TextView) free.getChildAt(0).findViewById(R.id.num_show)).getText().toString();
        tap(free.getChildAt(0).findViewById(R.id.out_layout));
        waitUntil(() -> server.store.first("lottery_picks", "doctor_pk", doctor.getLong("pk")) != null);
        // The offered number is shown with dots; removing them gives the stored value.
        assertEquals(Long.parseLong(offered.replace(".", "")), server.store.first("lottery_picks", "doctor_pk", doctor.getLong("pk")).getLong("value"));
        // 45 + 5 from signing in - 10 for the draw leaves 40.
        assertEquals(45 + 5 - 10, doctor.getInt("points"));

        // The history: a row for each draw, with its stock index and the doctor's numbers (two in the earlier one).
        for (int value : new int[]{12, 34}) {
            // Two picks on the Watch draw are added straight to the store, so the history has a
            // row with two numbers.
            server.store.insert("lottery_picks", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("award_pk", watch).put("value", value));
        }
        // Dismissing the draw dialog uncovers the screen's own history button.
        draw.dismiss();
        tap(lottery.findViewById(R.id.right));
        waitUntil(() -> ((ListView) lottery.findViewById(android.R.id.list)).getAdapter() != null);
        ListView history = laidOut(lottery.findViewById(android.R.id.list));
        // Child 0 is not a draw row. Draw rows follow from child 1, the open Tablet draw first and
        // then Watch.
        View tablet = history.getChildAt(1);
        View watchRow = history.getChildAt(2);
        // The stored 123456 is shown as 1234.56, that is 123456 / 100.
        assertEquals("Stock index: 1234.56", ((TextView) watchRow.findViewById(R.id.stock_index_show)).getText().toString());
        ViewGroup picked = watchRow.findViewById(R.id.history_fl);
        assertEquals(2, picked.getChildCount());
        assertEquals("12", ((TextView) picked.getChildAt(0).findViewById(R.id.value_show)).getText().toString());
        assertEquals("34", ((TextView) picked.getChildAt(1).findViewById(R.id.value_show)).getText().toString());
        ViewGroup mine = tablet.findViewById(R.id.history_fl);
        assertEquals(1, mine.getChildCount());
        // The Tablet row holds only the number the doctor took from the offer.
        assertEquals(offered.replace(".", ""), ((TextView) mine.getChildAt(0).findViewById(R.id.value_show)).getText().toString());
    }

    @Test
    public void levelShowsWhatTheEarnedPointsReachedAndThePointsDayByDay() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        // Level thresholds are 0, 50 and 200 points.
        String[][] levels = {{"1", "Intern", "0"}, {"2", "Resident", "50"}, {"3", "Attending", "200"}};
        for (String[] level : levels) {
            server.store.insert("point_levels", new JSONObject().put("level", level[0]).put("level_desc", level[1]).put("points", level[2]));
        }
        long now = stubserver.Store.now();
        // Earned points are 25 + 5 + 30 = 60. The 5 spent on Mug is marked as expenditure and is
        // left out. Three entries fall today and one a day earlier.
        Object[][] lines = {{"签到", 25, false, now}, {"分享", 5, false, now}, {"分享签到", 30, false, now - 86400}, {"兑换Mug", 5, true, now}};
        for (Object[] line : lines) {
            server.store.insert("points_history", new JSONObject().put("doctor_pk", pk).put("category", line[0])
                    .put("points", line[1]).put("is_expenditure", line[2]).put("ts", line[3]));
        }
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.findViewById(R.id.my_level_rl).performClick();
        android.app.Activity level = nextActivity();
        TextView name = level.findViewById(R.id.level_name_show);
        // 60 passes Resident's 50 but not Attending's 200.
        waitUntil(() -> "Resident".equals(name.getText().toString()));
        // Progress shows the earned 60 against the next threshold, 200.
        assertEquals("60/200", ((TextView) level.findViewById(R.id.progress_detail_show)).getText().toString());
        level.findViewById(R.id.points_today_text_show).performClick();
        android.app.Activity days = nextActivity();
        ListView list = days.findViewById(android.R.id.list);
        // The day list has two rows, today and the day before.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Today's two categories, each a line of its own.
        onPhone(list);
        ViewGroup today = ((ViewGroup) list.getChildAt(0).findViewById(R.id.detail_ll)).getChildAt(0).findViewById(R.id.points_detail_inner_ll);
        assertEquals(2, today.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(drawn(today.getChildAt(i)));
            // Each of today's lines is as wide as its container, so none shares a line.
            assertEquals("line " + i + " across the day", today.getWidth(), today.getChildAt(i).getWidth());
        }
    }

    @Test
    public void levelAnsweredWhileTheAppIsInTheBackgroundShowsItsRulesOnReturn() throws Exception {
        loggedInDoctor("VRF");
        openTab(launchMain(), TabHostManager.TabHostType.PROFILE).findViewById(R.id.my_level_rl).performClick();
        Intent intent = nextIntent();
        ActivityController<MyLevelActivity> level;
        // (the stand-in answers once the screen has gone to the background)
        synchronized (server.store) {
            level = Robolectric.buildActivity(MyLevelActivity.class, intent).setup().pause().stop().saveInstanceState(new Bundle());
        }
        // Once the lock is released, settle lets the reply arrive while the screen is stopped.
        settle();
        level.start().resume();
        // After returning to the foreground, the screen must still add the fragment in
        // web_view_layout.
        waitUntil(() -> level.get().getFragmentManager().findFragmentById(R.id.web_view_layout) != null);
    }

    @Test
    public void luckyMoneyOpensTheWaitingPacketSharesItAndThenHasNoneLeft() throws Exception {
        JSONObject doctor = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk"));
        // One waiting NPG packet of 1250 with a single share left.
        server.store.insert("red_packages", new JSONObject().put("doctor_id", doctor.getLong("pk")).put("category", "NPG")
                .put("total_amount", 1250).put("left_amount", 1250).put("total_count", 1).put("left_count", 1));
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.getRootView().findViewById(R.id.lucky_money_img).performClick();
        Dialog packet = dialogWith(R.id.total_money);
        waitUntil(() -> packet.findViewById(R.id.lucky_money_layout).getVisibility() == View.VISIBLE);
        // 1250 is shown as 12.5, that is 1250 / 100 with no trailing zero.
        assertEquals("12.5", ((TextView) packet.findViewById(R.id.total_money)).getText().toString());
        // Opening the packet stamps opened_ts on the stored row.
        assertTrue(server.store.get("red_packages", 1).getLong("opened_ts") > 0);
        packet.findViewById(R.id.share_btn).performClick();
        // Sharing the packet posts to the QR-code share endpoint.
        waitUntil(() -> server.requests.contains("POST shared_log/qr_code/create/"));
        packet.findViewById(R.id.dismiss).performClick();

        me.getRootView().findViewById(R.id.lucky_money_img).performClick();
        // The second open needs a new dialog, not the dismissed packet dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != packet && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.no_lucky_money_layout) != null);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.no_lucky_money_layout).getVisibility());
    }
}
