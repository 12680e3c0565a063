package com.alvitra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;

import java.time.Duration;

import java.io.File;
import java.io.FileOutputStream;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AppointDetailActivity;
import com.alvitra.activity.ChannelActivity;
import com.alvitra.activity.CustomServiceDetailActivity;
import com.alvitra.activity.FreeCallActivity;
import com.alvitra.activity.MyTaskActivity;
import com.alvitra.activity.OldPhotoDetailActivity;
import com.alvitra.activity.PrescribeDetailActivity;
import com.alvitra.activity.ServiceVideoOrPhoneActivity;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.PatientApi;

@RunWith(RobolectricTestRunner.class)
public class TaskTest extends ServiceTestSupport {

    /** A patient of the doctor; its row of the given to-do table, in this state. */
    JSONObject todo(String table, String patient, String status) throws Exception {
        // Each new patient gets a distinct phone number from the current patient count: with no
        // patients yet it is 13800001000, and the next is 13800001001.
        long patientPk = PatientApi.addPatient(server.store, doctor.getLong("pk"), patient, "1380000" + (1000 + server.store.all("patients").size()))
                .getLong("patient_pk");
        // The row links the logged-in doctor to the new patient. Its province is what rows show
        // after the name, as in "张三 上海".
        return server.store.insert(table, new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("patient_pk", patientPk)
                .put("patient_name", patient).put("province", "上海").put("status", status).put("ts", 1767225600L));
    }

    JSONObject appointment(String patient, String status) throws Exception {
        return todo("appointments", patient, status).put("year", 2026).put("month", 3).put("day", 2)
                .put("weekday", "1MO").put("timeslot", "1MO").put("category", "EXP").put("doctor_message", "").put("ts", 0);
    }

    /** The to-do inbox opened from the Me tab. */
    MyTaskActivity tasks() throws Exception {
        // Starts the inbox the way a user would, then takes the activity that click started.
        tab(TabHostManager.TabHostType.PROFILE).findViewById(R.id.my_tasks_layout).performClick();
        MyTaskActivity tasks = nextActivity();
        // The pager's adapter is only set once the inbox has built its tabs, so tests wait for it
        // before reading tab counts or titles.
        waitUntil(() -> pager(tasks) != null && pager(tasks).getAdapter() != null);
        return tasks;
    }

    static ViewPager pager(MyTaskActivity tasks) {
        return tasks.findViewById(R.id.pager);
    }

    /** The list of the inbox page, once it has loaded this many rows. */
    static ListView page(MyTaskActivity tasks, int position, int rows) throws Exception {
        // Selecting the tab makes the pager create that page's fragment before the lookup below.
        pager(tasks).setCurrentItem(position);
        Fragment inbox = tasks.getSupportFragmentManager().findFragmentById(R.id.main);
        // This is the tag a FragmentPagerAdapter gives each page, so the page fragment is found by
        // position in the child fragment manager of the inbox fragment in R.id.main.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        waitUntil(() -> inbox.getChildFragmentManager().findFragmentByTag(tag) != null
                && inbox.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        ListView list = inbox.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.todo_list);
        // rows counts the adapter's own items, which can include a divider. With one open and one
        // completed appointment the page holds two rows, the divider first, plus any header and
        // footer views in the total.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + list.getHeaderViewsCount() + list.getFooterViewsCount());
        return list;
    }

    /** Row i of the page's own rows (after the list's header), as the list shows it. */
    static View row(ListView list, int i) {
        // getChildAt indexes only the views currently laid out, so this reaches a row only while
        // it is on screen.
        return list.getChildAt(list.getHeaderViewsCount() + i);
    }

    static void open(ListView list, int i) {
        // The position passed includes the headers, matching the adapter position the list's click
        // listener receives.
        list.performItemClick(row(list, i), list.getHeaderViewsCount() + i, 0);
    }

    /** The detail of the only consultation of the inbox's first page, once it can go on to the call. */
    ServiceVideoOrPhoneActivity onlyConsultation() throws Exception {
        open(page(tasks(), 0, 1), 0);
        ServiceVideoOrPhoneActivity detail = nextActivity();
        // The next step button turns enabled once the consultation has loaded, so callers can
        // press it at once.
        waitUntil(() -> detail.findViewById(R.id.next_step_btn).isEnabled());
        return detail;
    }

    /** Puts this number in place of the doctor's own on the free call screen. */
    static void changeNumber(FreeCallActivity free, String number) {
        // Opens the number editing dialog; idling the main looper lets it show before its field is
        // filled.
        free.findViewById(R.id.modify_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) free.findViewById(R.id.text)).setText(number);
        free.findViewById(R.id.button).performClick();
        // Idling again lets the confirmed number reach the screen before callers read doc_mobile.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void taskInboxHasATabPerKindWithOpenToDos() throws Exception {
        // One open item of each kind plus a completed appointment (王五), giving four kinds and so
        // four tabs.
        todo("calls", "张三", "PAD");
        appointment("李四", "NEW");
        appointment("王五", "APV");
        todo("orders", "赵六", "NEW").put("orderlines", new JSONArray().put(new JSONObject().put("item_name", "阿莫西林").put("quantity", 2)));
        todo("custom_service_records", "钱七", "NEW").put("name", "上门随访").put("patient_sex", "男").put("patient_age", "40");
        MyTaskActivity tasks = tasks();
        assertEquals(4, pager(tasks).getAdapter().getCount());
        assertEquals("咨询", pager(tasks).getAdapter().getPageTitle(0));
        assertEquals("其他", pager(tasks).getAdapter().getPageTitle(3));
        assertEquals("张三 上海", text(row(page(tasks, 0, 1), 0), R.id.patient_name_and_address_tv));
        ListView appointments = page(tasks, 1, 2);
        // On the appointments tab the completed 王五 is not listed; instead a divider row inviting a
        // pull comes before the open request.
        assertEquals("查看已完成事项(往下拉)", text(row(appointments, 0), R.id.diviter));
        assertEquals("李四 上海", text(row(appointments, 1), R.id.info));
        assertEquals("阿莫西林x2", text(row(page(tasks, 2, 1), 0), R.id.info));
        assertEquals("上门随访", text(row(page(tasks, 3, 1), 0), R.id.status_desc));
    }

    @Test
    public void aTaskInboxRestoredAfterItsSessionWasLostShowsItsTabs() throws Exception {
        todo("calls", "张三", "PAD");
        tab(TabHostManager.TabHostType.PROFILE).findViewById(R.id.my_tasks_layout).performClick();
        // The activity is built from the intent that the click started, through a controller, so
        // that the test can recreate it.
        ActivityController<MyTaskActivity> tasks = Robolectric.buildActivity(MyTaskActivity.class, nextIntent()).setup();
        waitUntil(() -> pager(tasks.get()).getAdapter() != null);
        // The app was killed in the background: the restored inbox finds no cached list.
        MyApplication.getInstance().session.clear();
        // Recreating now makes the inbox rebuild its tabs with the session emptied.
        tasks.recreate();
        settle();
        waitUntil(() -> pager(tasks.get()).getAdapter() != null);
        assertEquals("咨询", pager(tasks.get()).getAdapter().getPageTitle(0));
    }

    @Test
    public void aPullWhoseRequestFailsStopsRefreshingOnEveryTab() throws Exception {
        // Each entry names a table, then an open status, then a completed status.
        String[][] kinds = {{"calls", "PAD", "VRF"}, {"appointments", "NEW", "APV"}, {"orders", "NEW", "PSB"},
                {"custom_service_records", "NEW", "APV"}};
        for (String[] kind : kinds) {
            // An open item and a completed one of each kind, so every tab lets a pull fetch the completed.
            todo(kind[0], "张三", kind[1]);
            todo(kind[0], "李四", kind[2]);
        }
        MyTaskActivity tasks = tasks();
        for (int i = 0; i < kinds.length; i++) {
            ListView list = page(tasks, i, 2);
            // The tab title is the assertion message so a failure names the tab, and the expected
            // text is the pull label once refreshing has stopped.
            assertEquals(pager(tasks).getAdapter().getPageTitle(i).toString(), "下拉刷新", pullWhileGone(list, "doctors", doctor));
        }
    }

    @Test
    public void appointmentRequestIsApprovedWithANote() throws Exception {
        // The clinic time allows two appointments in the slot; with 王五 already approved one place
        // is left, which the detail shows as "剩1个名额".
        doctor.put("clinic_time", new JSONArray().put(AppointmentTest.clinicTime(1, "1MO", "周一", "1MO", "上午", 2)));
        JSONObject request = appointment("李四", "NEW");
        appointment("王五", "APV");
        MyTaskActivity tasks = tasks();
        // Row 0 is the divider for the completed 王五, so the open request of 李四 is row 1.
        open(page(tasks, 0, 2), 1);
        AppointDetailActivity detail = nextActivity();
        waitUntil(() -> "患者:李四".equals(text(detail, R.id.patient_name)));
        assertEquals("3月2日 周一 上午", text(detail, R.id.date));
        assertEquals("剩1个名额", text(detail, R.id.quota));
        ((EditText) detail.findViewById(R.id.doctor_msg)).setText("请带上既往病历");
        detail.findViewById(R.id.agree).performClick();
        waitUntil(() -> "已同意".equals(text(detail, R.id.status_desc)));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_btn).getVisibility());
        // request is the stored row itself, so the server's update can be read from it directly.
        assertEquals("APV", request.getString("status"));
        assertEquals("请带上既往病历", request.getString("doctor_message"));
        // The follower fetched for the first showing was kept in the old database, so now it names the screen.
        assertEquals("李四", detail.getTitle().toString());
    }

    @Test
    public void prescriptionOrderIsPrescribedWithAPictureAndAnotherDeclined() throws Exception {
        JSONObject line = new JSONObject().put("item_name", "阿莫西林").put("quantity", 2).put("item_desc", "每日三次");
        JSONObject first = todo("orders", "赵六", "NEW").put("orderlines", new JSONArray().put(line));
        JSONObject second = todo("orders", "孙八", "NEW").put("orderlines", new JSONArray().put(line));
        // Granting storage access up front lets the album picker be started instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyTaskActivity tasks = tasks();
        // Both orders are open, so there is no divider and row 0 is 赵六.
        open(page(tasks, 0, 2), 0);
        PrescribeDetailActivity detail = nextActivity();
        waitUntil(() -> "患者：赵六".equals(text(detail, R.id.real_name)));
        assertEquals("待开处方", text(detail, R.id.status_desc));
        assertTrue(text(detail, R.id.item_name).contains("阿莫西林"));
        // The album picker hands back a picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prescription.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The order's menu item click is delivered to its fragment, which starts the album picker
        // for a result.
        android.app.Fragment order = detail.getFragmentManager().findFragmentById(R.id.main);
        ((MenuItem.OnMenuItemClickListener) order).onMenuItemClick(new RoboMenuItem(2));
        // The picker intent the fragment started is answered with the PNG's file URI, as a picker
        // would.
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.findViewById(R.id.accept).isEnabled());
        detail.findViewById(R.id.accept).performClick();
        waitUntil(detail::isFinishing);
        assertEquals("PSB", first.getString("status"));
        // The picture was uploaded to the stub server, whose upload URLs start with its own host
        // and port.
        assertTrue(first.getString("prescription_pic_url").startsWith("http://127.0.0.1:" + server.port() + "/uploads/"));

        resume(tasks);
        // After 赵六 is prescribed the tab still has two rows: the divider for completed orders and
        // 孙八.
        ListView orders = page(tasks, 0, 2);
        waitUntil(() -> row(orders, 0) != null && row(orders, 0).findViewById(R.id.diviter) != null);
        assertEquals("查看已完成事项(往下拉)", text(row(orders, 0), R.id.diviter));
        open(orders, 1);
        PrescribeDetailActivity other = nextActivity();
        waitUntil(() -> "患者：孙八".equals(text(other, R.id.real_name)));
        other.findViewById(R.id.reject).performClick();
        // Declining asks first; the positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(other::isFinishing);
        assertEquals("DCL", second.getString("status"));
    }

    @Test
    public void customServiceRequestIsApproved() throws Exception {
        // The stored row gets the service name and the patient's note after insertion; the detail
        // shows both.
        JSONObject request = todo("custom_service_records", "钱七", "NEW").put("name", "上门随访")
                .put("patient_message", "周末可以吗");
        MyTaskActivity tasks = tasks();
        open(page(tasks, 0, 1), 0);
        CustomServiceDetailActivity detail = nextActivity();
        // The accept button shows only once the request has loaded.
        waitUntil(() -> detail.findViewById(R.id.accept_btn).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.service_application, "上门随访"), detail.getTitle().toString());
        assertEquals(detail.getString(R.string.note, "周末可以吗"), text(detail, R.id.message_for_doctor_show));
        detail.findViewById(R.id.accept_btn).performClick();
        waitUntil(() -> "已同意".equals(text(detail, R.id.status_show)));
        assertEquals("APV", request.getString("status"));
    }

    @Test
    public void phoneAndVideoConsultationsAreShownAndTheVideoCallIsMade() throws Exception {
        todo("calls", "张三", "PAD").put("symptom", "头痛三天").put("patient_phone", "13800138000")
                .put("attach_pics", new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1/uploads/9/a.jpg")));
        JSONObject video = todo("video_calls", "李四", "PAD").put("symptom", "皮疹");
        MyTaskActivity tasks = tasks();
        // Phone and video consultations share the first tab, one row each.
        ListView calls = page(tasks, 0, 2);
        assertEquals("电话", text(row(calls, 0), R.id.service_type_tv));
        assertEquals("视频", text(row(calls, 1), R.id.service_type_tv));
        open(calls, 0);
        ServiceVideoOrPhoneActivity phone = nextActivity();
        waitUntil(() -> "患者：张三".equals(text(phone, R.id.name_tv)));
        assertEquals("待处理", text(phone, R.id.status_tv));
        assertEquals("头痛三天", text(phone, R.id.left_message_tv));
        GridView photos = phone.findViewById(R.id.grid_view);
        assertEquals(1, photos.getAdapter().getCount());
        // Tapping the single attached picture opens the photo screen with that picture's URL as an
        // extra.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        OldPhotoDetailActivity photo = nextActivity();
        assertEquals("http://127.0.0.1/uploads/9/a.jpg", photo.getIntent().getStringExtra(OldPhotoDetailActivity.ARG_URL));

        open(calls, 1);
        ServiceVideoOrPhoneActivity detail = nextActivity();
        waitUntil(() -> "患者：李四".equals(text(detail, R.id.name_tv)));
        // The next step on a video consultation shows a bottom popup rather than starting another
        // screen.
        detail.findViewById(R.id.next_step_btn).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.popup_bottom_layout).getVisibility());
        detail.findViewById(R.id.start_video_btn).performClick();
        ChannelActivity channel = nextActivity();
        JSONObject[] call = new JSONObject[1];
        // Polls until the server has stored the channel for this patient; the array holds it
        // because a lambda cannot assign a local variable.
        waitUntil(() -> (call[0] = server.store.first("video_channels", "patient_pk", video.getLong("patient_pk"))) != null);
        // Advances the main looper's clock by 11 seconds, after which the test expects the channel
        // screen to have sent a ping for the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(() -> server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/video_call/" + call[0].getLong("pk") + "/ping/"));
        assertTrue(call[0].getString("channel").startsWith("doc" + doctor.getLong("pk")));
        channel.onBackPressed();
        // Leaving the channel screen hangs the call up on the server.
        waitUntil(() -> "HAN".equals(call[0].getString("status")));
        assertTrue(channel.isFinishing());
    }

    @Test
    public void aVideoCallScreenRecreatedOnTurningHangsUpTheCallItLeft() throws Exception {
        JSONObject video = todo("video_calls", "李四", "PAD");
        ServiceVideoOrPhoneActivity detail = onlyConsultation();
        detail.findViewById(R.id.next_step_btn).performClick();
        detail.findViewById(R.id.start_video_btn).performClick();
        ChannelActivity channel = nextActivity();
        JSONObject call = server.store.first("video_channels", "patient_pk", video.getLong("patient_pk"));
        // Recreating the channel screen, as turning the device does, must also end the call it
        // leaves behind.
        channel.recreate();
        waitUntil(() -> "HAN".equals(call.getString("status")));
    }

    @Test
    public void freeCallToThePatientOfAPhoneConsultationRingsTheChangedNumber() throws Exception {
        // A senior membership lets the free call go ahead without asking for verification.
        doctor.put("membership_level", "SNR");
        JSONObject call = todo("calls", "张三", "PAD").put("patient_phone", "13800138000");
        onlyConsultation().findViewById(R.id.next_step_btn).performClick();
        FreeCallActivity free = nextActivity();
        waitUntil(() -> "张三".equals(text(free, R.id.pat_name)));
        assertEquals("13800138000", text(free, R.id.pat_mobile));
        changeNumber(free, "13922223333");
        assertEquals("13922223333", text(free, R.id.doc_mobile));
        free.findViewById(R.id.begin_a_free_call).performClick();
        // The free call row shows up asynchronously, keyed by the consultation's patient.
        waitUntil(() -> server.store.first("free_calls", "patient_pk", call.getLong("patient_pk")) != null);
        assertEquals("13922223333", server.store.first("free_calls", "patient_pk", call.getLong("patient_pk")).getString("doctor_phone"));
    }

    @Test
    public void freeCallNeedsSeniorVerificationAndAMobileNumber() throws Exception {
        // The doctor has no senior membership here, so starting a free call asks for verification.
        JSONObject call = todo("calls", "张三", "PAD").put("patient_phone", "13800138000");
        ServiceVideoOrPhoneActivity detail = onlyConsultation();
        detail.findViewById(R.id.next_step_btn).performClick();
        FreeCallActivity free = nextActivity();
        free.findViewById(R.id.begin_a_free_call).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming leads to the verification upload screen and closes the free call screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadVerifyDataActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(free.isFinishing());

        // Once senior verified (seen at the next launch), a number that is no mobile number is refused.
        doctor.put("membership_level", "SNR");
        // Launching again fetches the doctor anew, so the senior membership set above takes
        // effect.
        launchMain();
        // The consultation detail from before is still open, so its button opens a new free call
        // screen.
        detail.findViewById(R.id.next_step_btn).performClick();
        FreeCallActivity again = nextActivity();
        waitUntil(() -> "张三".equals(text(again, R.id.pat_name)));
        // A landline number in place of the mobile is refused with a message, and no free call row
        // is stored.
        changeNumber(again, "0212345678");
        again.findViewById(R.id.begin_a_free_call).performClick();
        assertEquals("手机号码格式不正确，请修改后再拨打", dialogMessage());
        assertTrue(server.store.where("free_calls", "patient_pk", call.getLong("patient_pk")).isEmpty());
    }

    @Test
    public void approvingAFullSlotAsksBeforeAddingOneMore() throws Exception {
        // One place in the slot, already taken by 王五, so the detail shows "名额已满".
        doctor.put("clinic_time", new JSONArray().put(AppointmentTest.clinicTime(1, "1MO", "周一", "1MO", "上午", 1)));
        appointment("王五", "APV");
        JSONObject request = appointment("李四", "NEW");
        MyTaskActivity tasks = tasks();
        open(page(tasks, 0, 2), 1);
        AppointDetailActivity detail = nextActivity();
        waitUntil(() -> "名额已满".equals(text(detail, R.id.quota)));
        detail.findViewById(R.id.agree).performClick();
        // Idling lets the confirmation dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3月2日上午的加号名额已满，是否还要再加？", dialogMessage());
        // Nothing is sent until the doctor confirms, so the request is still NEW.
        assertEquals("NEW", request.getString("status"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "APV".equals(request.getString("status")));
    }
}
