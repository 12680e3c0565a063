/*
 * Exercises the patient transfer screens against the stub server store. A doctor sends a patient
 * to other doctors, and receivers accept, decline or rate the transfer. The two doctors exchange
 * messages, and a doctor sets the price and conditions for taking transfers. patient and transfer
 * seed rows directly; received and search walk the UI to a screen, and confirm fills and submits a
 * screen's transfer dialog. Tests chain screens by taking each started activity with nextActivity
 * and poll with waitUntil, then check both visible text and stored rows such as transfer_targets
 * status (PND, RCV, DCL).
 */
package com.alvitra.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MyTransferActivity;
import com.alvitra.activity.TransferDetailForMessageActivity;
import com.alvitra.activity.TransferDoctorDetailActivity;
import com.alvitra.activity.TransferPatientPreviewActivity;
import com.alvitra.activity.TransferReceivedActivity;
import com.alvitra.activity.TransferSearchDoctorActivity;
import com.alvitra.activity.TransferSendActivity;
import com.alvitra.activity.TransferSettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.PatientApi;

/**
 * Helpers not defined here, such as doctor, hospital, rowOf, clickRow, dialog and showsDialog,
 * come from A11Support or its ancestors.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends A11Support {

    /** A patient of the doctor, with a disease tag. */
    long patient(JSONObject doctor, String name) throws Exception {
        // The mobile ends in 1000 plus the name's length. For a two-character name that gives
        // "1365555" + "1002" = "13655551002", so names of equal length share a number.
        JSONObject follower = PatientApi.addPatient(server.store, doctor.getLong("pk"), name, "1365555" + (1000 + name.length()));
        // Sex, age and region are set on the patient row so the preview can show the age and
        // region text that search checks.
        server.store.get("patients", follower.getLong("patient_pk")).put("sex", "男").put("age", 45).put("region", "北京");
        // Every call inserts a new tag row with the same name for the doctor, so two patients of
        // one doctor get two distinct tag keys.
        long tag = server.store.insert("tags", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("name", "高血压")).getLong("pk");
        // The tag is attached through the follower row, not the patient row, and the patient key
        // is what callers get back.
        follower.put("tag_pks", new JSONArray().put(tag));
        return follower.getLong("patient_pk");
    }

    /** A transfer the stand-in holds: from one doctor to another, with a note sent as its first message. */
    long transfer(JSONObject from, long patient, JSONObject to, String status, int price) throws Exception {
        // The timestamp is offset by the patient key, so transfers of different patients get
        // distinct ts values.
        long pk = server.store.insert("transfers", new JSONObject().put("doctor_pk", from.getLong("pk"))
                .put("patient_pk", patient).put("ts", 1500000000L + patient)).getLong("pk");
        // A target row per receiving doctor holds the status, the price (gift_amount) and the
        // unread flags. The receiver starts with an unread target and the sender does not.
        server.store.insert("transfer_targets", new JSONObject().put("transfer_pk", pk).put("to_doctor_pk", to.getLong("pk"))
                .put("note_message", "麻烦您了").put("gift_amount", price).put("status", status).put("decline_message", "")
                .put("sender_unread", false).put("receiver_unread", true).put("ts", 1500000000L));
        // The note is also stored as the thread's first message, marked unread. The message test
        // expects to find it and later sees it marked read.
        server.store.insert("transfer_messages", new JSONObject().put("transfer_pk", pk).put("sender_pk", from.getLong("pk"))
                .put("receiver_pk", to.getLong("pk")).put("content", "麻烦您了").put("has_unread", true).put("ts", 1500000000L));
        return pk;
    }

    /** A received transfer, opened from the received tab of the history as the transfer push opens it. */
    TransferReceivedActivity received(String patient) throws Exception {
        // A new history screen is started, and its tab is switched to the received list.
        MyTransferActivity history = start(MyTransferActivity.class, new Intent());
        ((TabHost) history.findViewById(android.R.id.tabhost)).setCurrentTab(MyTransferActivity.TAG_RECEIVE_POSITION);
        // The received list fills asynchronously, so the patient's row has to appear before it can
        // be clicked.
        waitUntil(() -> rowOf(history.findViewById(android.R.id.list), patient) >= 0);
        clickRow(history.findViewById(android.R.id.list), patient);
        TransferReceivedActivity transfer = nextActivity();
        // The screen is ready once the "等待接收" text appears, which is shown for the PND transfers
        // that callers seed.
        waitUntil(() -> texts(transfer.findViewById(R.id.main)).contains("等待接收"));
        return transfer;
    }

    /** The patient's transfer preview, as it opens for a patient, then its doctor search. */
    TransferSearchDoctorActivity search(long patient, String name) throws Exception {
        // The preview is keyed by the patient's primary key, passed as PATIENT_PK.
        Activity preview = start(TransferPatientPreviewActivity.class, new Intent().putExtra("PATIENT_PK", patient));
        waitUntil(() -> name.equals(((TextView) preview.findViewById(R.id.name_show)).getText().toString()));
        // The seeded age and region have to reach the preview in one joined text, along with the
        // tag name.
        assertTrue(texts(preview.findViewById(R.id.main)).contains("45岁 北京") && texts(preview.findViewById(R.id.main)).contains("高血压"));
        // btn_1 moves on to the doctor search, which is handed back to the caller.
        preview.findViewById(R.id.btn_1).performClick();
        return nextActivity();
    }

    /** Confirms the transfer dialog of the screen with a note. */
    void confirm(Activity screen, String note) throws Exception {
        // The dialog fragment and its Dialog are created asynchronously, so both must exist before
        // the note is typed.
        waitUntil(() -> dialog(screen) != null && dialog(screen).getDialog() != null);
        ((EditText) dialog(screen).getDialog().findViewById(R.id.text_edit)).setText(note);
        // The positive button submits the transfer with whatever note was typed.
        dialog(screen).getDialog().findViewById(R.id.positive_btn).performClick();
    }

    @Test
    public void sendsAPatientToARecommendedDoctorThenToOneFoundByName() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        long patient = patient(me, "张三");
        // The third argument's text is expected to show in the recommended doctor list below.
        JSONObject wang = doctor("王医生", 10, "只收高血压病人");
        JSONObject li = doctor("李医生", 5, "");
        TransferSearchDoctorActivity search = search(patient, "张三");
        ListView doctors = search.findViewById(R.id.doctor_list);
        // The wait is on the last seeded doctor, so both rows are present before they are checked.
        waitUntil(() -> rowOf(doctors, "李医生") >= 0);
        assertTrue(rows(doctors).contains("只收高血压病人"));
        // The transfer_layout inside a doctor's row starts a transfer to that doctor through the
        // confirm dialog.
        row(doctors, "王医生").findViewById(R.id.transfer_layout).performClick();
        confirm(search, "请帮忙看看");
        // A successful send opens the sent transfer screen listing its targets.
        TransferSendActivity sent = nextActivity();
        ListView to = sent.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(to, "王医生") >= 0);
        // The typed note is stored as note_message on that doctor's target row.
        assertEquals("请帮忙看看", server.store.first("transfer_targets", "to_doctor_pk", wang.getLong("pk")).getString("note_message"));

        // Transfer again: by name, from the doctor's page.
        sent.findViewById(R.id.transfer_doctor_btn).performClick();
        // The doctor button on the sent screen reopens the search, for the same patient.
        TransferSearchDoctorActivity again = nextActivity();
        ListView rows = again.findViewById(R.id.doctor_list);
        waitUntil(() -> rowOf(rows, "李医生") >= 0);
        // Touching the search header row opens the search by name inside the same screen.
        touchRow(rows, "Search for transfer doctors");
        waitUntil(() -> again.findViewById(R.id.search_by_name_edit) != null);
        ((EditText) again.findViewById(R.id.search_by_name_edit)).setText("李");
        ListView found = again.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(found, "李医生") >= 0);
        // Searching by the first character narrows the results, so the other doctor is absent.
        assertEquals(-1, rowOf(found, "王医生"));
        clickRow(found, "李医生");
        TransferDoctorDetailActivity detail = nextActivity();
        waitUntil(() -> "李医生".equals(((TextView) detail.findViewById(R.id.doctor_name_show)).getText().toString()));
        // The detail page's transfer button goes through the same confirm dialog as a row in the
        // list.
        detail.findViewById(R.id.transfer_btn).performClick();
        confirm(detail, "");
        TransferSendActivity sentAgain = nextActivity();
        ListView both = sentAgain.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(both, "王医生") >= 0 && rowOf(both, "李医生") >= 0);
        // Both sends share one transfer with two target rows, so sending again for a patient adds
        // a target rather than a new transfer.
        assertEquals(1, server.store.all("transfers").size());
        assertEquals(2, server.store.all("transfer_targets").size());
    }

    @Test
    public void aSentTransferOpenedWhileAnotherIsShownShowsItsOwnPatient() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        // Two pending transfers, each with a different patient and receiving doctor.
        transfer(me, patient(me, "张三"), doctor("王医生", 0, ""), "PND", 0);
        transfer(me, patient(me, "赵四"), doctor("李医生", 0, ""), "PND", 0);
        MyTransferActivity history = start(MyTransferActivity.class, new Intent());
        ListView sent = history.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(sent, "张三") >= 0 && rowOf(sent, "赵四") >= 0);
        clickRow(sent, "张三");
        // The screen is built through an ActivityController instead of nextActivity, so the same
        // instance can later be handed newIntent, as a singleTask launch would do.
        ActivityController<TransferSendActivity> shown = Robolectric.buildActivity(TransferSendActivity.class, nextIntent()).setup();
        waitUntil(() -> "张三".equals(((TextView) shown.get().findViewById(R.id.name_show)).getText().toString()));
        // The screen is singleTask: the running one is handed the second transfer.
        clickRow(sent, "赵四");
        // The second transfer's intent goes to the running screen instead of a new one, and the
        // shown name must switch to the second patient.
        shown.newIntent(nextIntent());
        waitUntil(() -> "赵四".equals(((TextView) shown.get().findViewById(R.id.name_show)).getText().toString()));
        // The target list also follows the new transfer and shows that transfer's doctor.
        assertTrue(rowOf(shown.get().findViewById(android.R.id.list), "李医生") >= 0);
    }

    @Test
    public void choosingADoctorWhenThePreviewDidNotLoadStaysOnThePreview() throws Exception {
        loggedInDoctor("VRF");
        // 999 is a key no patient was seeded with, so the preview has no data to show.
        Activity preview = start(TransferPatientPreviewActivity.class, new Intent().putExtra("PATIENT_PK", 999L));
        // settle lets the load attempt finish before the button is pressed.
        settle();
        preview.findViewById(R.id.btn_1).performClick();
        // No activity was started, so choosing a doctor without a loaded preview keeps the user on
        // it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void historyListsSentAndReceivedTransfers() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", 0, "");
        JSONObject li = doctor("李医生", 0, "");
        // Two transfers are sent by the logged-in doctor (one DCL, one PND) and one is sent to
        // them, so the tabs must split them.
        transfer(me, patient(me, "张三"), wang, "DCL", 0);
        transfer(me, patient(me, "赵四"), li, "PND", 0);
        transfer(wang, patient(wang, "钱五"), me, "PND", 0);
        MyTransferActivity history = start(MyTransferActivity.class, new Intent());
        ListView sent = history.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(sent, "张三") >= 0 && rowOf(sent, "赵四") >= 0);
        // The DCL target's row shows the "已拒绝" label.
        assertTrue(texts(row(sent, "张三")).contains("已拒绝"));
        // A transfer sent to the logged-in doctor never appears in the sent tab.
        assertEquals(-1, rowOf(sent, "钱五"));

        ((TabHost) history.findViewById(android.R.id.tabhost)).setCurrentTab(MyTransferActivity.TAG_RECEIVE_POSITION);
        waitUntil(() -> rowOf(history.findViewById(android.R.id.list), "钱五") >= 0);
        ListView received = history.findViewById(android.R.id.list);
        // Only the one transfer sent to this doctor is listed.
        assertEquals(1, received.getAdapter().getCount());
        assertTrue(texts(row(received, "钱五")).contains("高血压"));
        TabHost tabs = history.findViewById(android.R.id.tabhost);
        // Tab 1 shows a badge dot; the received target was seeded with receiver_unread true.
        assertEquals(android.view.View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.main_badge_dot).getVisibility());
    }

    @Test
    public void acceptingAReceivedTransferTakesThePatientThenRatesIt() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", 0, "");
        // The target carries a price of 10, and accepting asks for confirmation first.
        long pk = transfer(wang, patient(wang, "钱五"), me, "PND", 10);
        TransferReceivedActivity transfer = received("钱五");
        assertTrue(texts(transfer.findViewById(R.id.main)).contains("来自王医生医生"));
        transfer.findViewById(R.id.btn_1).performClick();
        // The positive button of the confirmation dialog goes ahead with the accept.
        waitUntil(() -> showsDialog(transfer, "Transfer minus apple"));
        ((android.app.AlertDialog) dialog(transfer).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(transfer.findViewById(R.id.main)).contains("已接收"));
        // Accepting sets the target to RCV.
        assertEquals("RCV", server.store.first("transfer_targets", "transfer_pk", pk).getString("status"));
        // The receiver gets a TSF message addressed to "doc_" plus its key, which is how messages
        // name doctors.
        assertEquals("TSF", server.store.first("messages", "to_user", "doc_" + me.getLong("pk")).getString("type"));
        // The patient becomes a follower of the receiving doctor.
        assertTrue(server.store.first("followers", "doctor_pk", me.getLong("pk")).getBoolean("is_follower"));

        // After acceptance btn_2 opens the rating form instead of declining.
        transfer.findViewById(R.id.btn_2).performClick();
        waitUntil(() -> transfer.findViewById(R.id.submit_btn) != null);
        transfer.findViewById(R.id.bad_ll).performClick();
        // The bad rating keeps submit disabled until a reason is typed.
        assertTrue(!transfer.findViewById(R.id.submit_btn).isEnabled());
        ((EditText) transfer.findViewById(R.id.reason_edit)).setText("病历不全");
        transfer.findViewById(R.id.submit_btn).performClick();
        // A bad rating is stored as evaluation_type 1. optInt lets the wait poll safely before the
        // field exists.
        waitUntil(() -> server.store.first("transfer_targets", "transfer_pk", pk).optInt("evaluation_type") == 1);
        assertEquals("病历不全", server.store.first("transfer_targets", "transfer_pk", pk).getString("evaluation_content"));
    }

    @Test
    public void theTwoDoctorsOfATransferWriteToEachOther() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", 0, "");
        long pk = transfer(wang, patient(wang, "钱五"), me, "PND", 0);
        TransferReceivedActivity transfer = received("钱五");
        // The red dot shows because the seeded first message is unread.
        waitUntil(() -> transfer.findViewById(R.id.red_dot).getVisibility() == android.view.View.VISIBLE);
        transfer.findViewById(R.id.doctor_info_layout).performClick();
        TransferDetailForMessageActivity thread = nextActivity();
        ListView messages = thread.findViewById(R.id.list);
        waitUntil(() -> rowOf(messages, "麻烦您了") >= 0);
        // The first row is the sender's note and names the sender.
        assertTrue(texts(messages.getAdapter().getView(0, null, messages)).contains("王医生"));
        // Send stays disabled while the reply box is empty.
        assertTrue(!thread.findViewById(R.id.send_btn).isEnabled());
        ((EditText) thread.findViewById(R.id.reply_et)).setText("好的，请让病人来门诊");
        thread.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> rowOf(messages, "好的，请让病人来门诊") >= 0);
        // The reply is found by its sender, the logged-in doctor.
        JSONObject reply = server.store.first("transfer_messages", "sender_pk", me.getLong("pk"));
        // The reply goes to the transfer's sending doctor within the same transfer.
        assertEquals(wang.getLong("pk"), reply.getLong("receiver_pk"));
        assertEquals(pk, reply.getLong("transfer_pk"));
        // Opening the thread cleared the unread flag on the sender's first message.
        assertTrue(!server.store.first("transfer_messages", "sender_pk", wang.getLong("pk")).getBoolean("has_unread"));
    }

    @Test
    public void transferSettingsTakeTransfersAtAPriceWithConditions() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        // The TSF service starts disabled with a price of 0, so the price row is hidden.
        TransferSettingsActivity settings = start(TransferSettingsActivity.class, new Intent()
                .putExtra("SERVICE_CODE", "TSF").putExtra("SERVICE_IS_ENABLE", false).putExtra("GIFT_AMOUNT", 0));
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.price_setting_rl).getVisibility());
        // The switch enables the service, which reveals the price row.
        settings.findViewById(R.id.wiperSwitch1).performClick();
        settings.findViewById(R.id.price_setting_rl).performClick();
        waitUntil(() -> settings.findViewById(R.id.user_defined_edit) != null);
        ListView prices = settings.findViewById(android.R.id.list);
        // A preset price row is chosen from the list.
        clickRow(prices, "Apple count: 10");
        // Back leaves the price picker and returns to the settings page, which holds the condition
        // field.
        settings.findViewById(R.id.left).performClick();
        waitUntil(() -> settings.findViewById(R.id.condition_edit) != null);
        ((EditText) settings.findViewById(R.id.condition_edit)).setText("只收心内科病人");
        // A second back leaves the screen, and the service row is checked once the activity is
        // finishing.
        settings.findViewById(R.id.left).performClick();
        waitUntil(settings::isFinishing);
        // The saved row holds the code, the enabled flag, the chosen price and the typed
        // condition.
        JSONObject tsf = server.store.first("services", "doctor_pk", me.getLong("pk"));
        assertEquals("TSF", tsf.getString("code"));
        assertTrue(tsf.getBoolean("enable"));
        assertEquals(10, tsf.getInt("gift_amount"));
        assertEquals("只收心内科病人", tsf.getString("condition"));
    }

    @Test
    public void aTypedOwnTransferPriceIsTheOneStored() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        TransferSettingsActivity settings = start(TransferSettingsActivity.class, new Intent()
                .putExtra("SERVICE_CODE", "TSF").putExtra("SERVICE_IS_ENABLE", false));
        settings.findViewById(R.id.wiperSwitch1).performClick();
        settings.findViewById(R.id.price_setting_rl).performClick();
        waitUntil(() -> settings.findViewById(R.id.user_defined_edit) != null);
        ((EditText) settings.findViewById(R.id.user_defined_edit)).setText("7");
        settings.findViewById(R.id.left).performClick();
        waitUntil(() -> settings.findViewById(R.id.condition_edit) != null);
        // The price summary is formatted from patient_transfer_price with 7.
        assertEquals(settings.getString(R.string.patient_transfer_price, 7),
                ((TextView) settings.findViewById(R.id.price_show)).getText().toString());
        settings.findViewById(R.id.left).performClick();
        waitUntil(settings::isFinishing);
        // The typed 7 is what the service row stores.
        assertEquals(7, server.store.first("services", "doctor_pk", me.getLong("pk")).getInt("gift_amount"));
    }

    @Test
    public void aDoctorWhoTakesNoTransfersOrHasThePatientAlreadyIsRefused() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        long patient = patient(me, "张三");
        JSONObject wang = doctor("王医生", 10, "");
        // This doctor is seeded with -1 as its second argument and is expected to be missing from
        // the recommendations.
        doctor("孙医生", -1, "");
        // A pending transfer of the same patient to the first doctor already exists, so sending to
        // that doctor again is refused.
        transfer(me, patient, wang, "PND", 10);
        TransferSearchDoctorActivity search = search(patient, "张三");
        ListView doctors = search.findViewById(R.id.doctor_list);
        waitUntil(() -> rowOf(doctors, "王医生") >= 0);
        assertEquals(-1, rowOf(doctors, "孙医生"));
        row(doctors, "王医生").findViewById(R.id.transfer_layout).performClick();
        confirm(search, "");
        waitUntil(() -> showsDialog(search, "已转诊给该医生，请等待回复"));
        // The refusal dialog is dismissed before the name search is opened.
        dialog(search).dismiss();

        touchRow(doctors, "Search for transfer doctors");
        waitUntil(() -> search.findViewById(R.id.search_by_name_edit) != null);
        ((EditText) search.findViewById(R.id.search_by_name_edit)).setText("孙");
        ListView found = search.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(found, "孙医生") >= 0);
        // Found by name, the doctor can still be chosen, but the send is refused with a message.
        row(found, "孙医生").findViewById(R.id.transfer_layout).performClick();
        confirm(search, "");
        waitUntil(() -> showsDialog(search, "该医生暂不接收转诊"));
        // Neither attempt added a target, and only the seeded one remains.
        assertEquals(1, server.store.all("transfer_targets").size());
    }

    @Test
    public void aPatientAnotherDoctorReceivedCannotBeAcceptedAndADeclineKeepsItsReason() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", 0, "");
        long pk = transfer(wang, patient(wang, "钱五"), me, "PND", 0);
        JSONObject other = doctor("李医生", 0, "");
        TransferReceivedActivity transfer = received("钱五");
        // Another doctor's RCV target is added after the screen has loaded. The accept must
        // therefore be refused from the server's current state, not from what the screen loaded.
        server.store.insert("transfer_targets", new JSONObject().put("transfer_pk", pk)
                .put("to_doctor_pk", other.getLong("pk")).put("status", "RCV"));
        transfer.findViewById(R.id.btn_1).performClick();
        waitUntil(() -> showsDialog(transfer, "该病人已被其他医生接收"));
        dialog(transfer).dismiss();

        // Before acceptance btn_2 declines, through a dialog with a reason field.
        transfer.findViewById(R.id.btn_2).performClick();
        waitUntil(() -> dialog(transfer) != null && dialog(transfer).getDialog() != null
                && dialog(transfer).getDialog().findViewById(R.id.text_edit) != null);
        ((EditText) dialog(transfer).getDialog().findViewById(R.id.text_edit)).setText("床位已满");
        dialog(transfer).getDialog().findViewById(R.id.positive_btn).performClick();
        // The reason shows on the page after the "拒绝理由：" prefix.
        waitUntil(() -> texts(transfer.findViewById(R.id.main)).contains("拒绝理由：床位已满"));
        // The logged-in doctor's target is now DCL.
        assertEquals("DCL", server.store.first("transfer_targets", "to_doctor_pk", me.getLong("pk")).getString("status"));
    }

    @Test
    public void sendsAPatientToADoctorOfTheChosenHospitalAndDepartment() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        long patient = patient(me, "张三");
        doctor("王医生", 10, "");
        // hospital returns the new hospital and department keys, in that order.
        long[] bone = hospital("人民医院", "骨科");
        // Only this doctor is placed in that hospital and department.
        JSONObject zhou = doctor("周医生", 0, "").put("hospital_pk", bone[0]).put("department_pk", bone[1]);
        TransferSearchDoctorActivity search = search(patient, "张三");
        ListView doctors = search.findViewById(R.id.doctor_list);
        waitUntil(() -> rowOf(doctors, "王医生") >= 0);
        touchRow(doctors, "Select hospital and department");
        // pick chooses the hospital and then the department on the picker screen, and the filtered
        // doctor list opens next.
        pick(nextActivity(), "人民医院", "骨科");
        Activity list = nextActivity();
        ListView found = list.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(found, "周医生") >= 0);
        // Only the doctor placed in that department is listed.
        assertEquals(1, found.getAdapter().getCount());
        // Hospital and department are shown joined by two spaces.
        assertEquals("人民医院  骨科", ((TextView) list.findViewById(R.id.hospital_and_department_show)).getText().toString());
        row(found, "周医生").findViewById(R.id.transfer_layout).performClick();
        confirm(list, "骨折");
        TransferSendActivity sent = nextActivity();
        waitUntil(() -> rowOf(sent.findViewById(android.R.id.list), "周医生") >= 0);
        // The target with the typed note points to the doctor chosen from the filtered list.
        assertEquals(zhou.getLong("pk"), server.store.first("transfer_targets", "note_message", "骨折").getLong("to_doctor_pk"));
    }

    @Test
    public void aPatientWhoIsMineAlreadyIsDeclinedDirectly() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", 0, "");
        long patient = patient(wang, "钱五");
        // The receiver already follows the patient before the transfer arrives.
        server.store.insert("followers", new JSONObject().put("doctor_pk", me.getLong("pk")).put("patient_pk", patient)
                .put("is_follower", true));
        transfer(wang, patient, me, "PND", 0);
        TransferReceivedActivity transfer = received("钱五");
        transfer.findViewById(R.id.btn_1).performClick();
        // Accepting a patient the receiver already has is answered with a dialog, not an accept.
        waitUntil(() -> showsDialog(transfer, "该病人已经是您的患者了"));
        ((android.app.AlertDialog) dialog(transfer).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(transfer.findViewById(R.id.main)).contains("已拒绝"));
        // Confirming that dialog declines the transfer, so the target ends as DCL.
        assertEquals("DCL", server.store.first("transfer_targets", "to_doctor_pk", me.getLong("pk")).getString("status"));
    }
}
