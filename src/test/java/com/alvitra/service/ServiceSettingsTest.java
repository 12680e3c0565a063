/*
 * Robolectric tests of the settings tab's service screens: message, phone, video, custom, UFH,
 * prescription and the old overview. Each test opens the tab, moves between activities with clicks
 * and `nextActivity`, and checks both the stub server's store and the views. Prices typed in yuan
 * are stored in hundredths, so 30 becomes 3000, and a stored 1250 is shown as "12.5 元". `editTime`
 * and `drug` are shared helpers. `OldServicesHost` gives `MyServicesFragment` an activity of its
 * own for the last test.
 */
package com.alvitra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvitra.R;
import com.alvitra.fragment.MyServicesFragment;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.TabHostManager;
import com.alvitra.activity.BaseActivity;
import com.alvitra.activity.CustomServiceActivity;
import com.alvitra.activity.DrugDetailActivity;
import com.alvitra.activity.DrugLibraryActivity;
import com.alvitra.activity.MyCommonDrugActivity;
import com.alvitra.activity.PrescribeServiceActivity;
import com.alvitra.activity.MessageServiceActivity;
import com.alvitra.activity.MyGreetingActivity;
import com.alvitra.activity.ServicePhoneSettingActivity;
import com.alvitra.activity.ServiceVideoSettingActivity;
import com.alvitra.activity.UFHAppointmentTimeActivity;
import com.alvitra.activity.UFHCRUDAppointmentTimeActivity;
import com.alvitra.activity.UFHSettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest extends ServiceTestSupport {

    @Test
    public void messageServiceIsEnabledPricedAndGreetsFromTheSettingsTab() throws Exception {
        View tab = settingsTab();
        // With no message service stored yet, the tab shows it as closed.
        assertEquals(tab.getContext().getString(R.string.closed), text(tab, R.id.charge_for_message));
        tab.findViewById(R.id.consult_by_message_layout).performClick();
        MessageServiceActivity screen = nextActivity();
        screen.findViewById(R.id.wiperSwitch1).performClick();
        // Opens the price chooser. Picking its second option and confirming with the left button
        // stores a gift amount of 10, shown as "10个/条".
        screen.findViewById(R.id.message_price_layout).performClick();
        waitUntil(() -> screen.findViewById(R.id.layout_2) != null);
        screen.findViewById(R.id.layout_2).performClick();
        screen.findViewById(R.id.left).performClick();
        waitUntil(() -> service("MSG").optInt("gift_amount") == 10);
        waitUntil(() -> "10个/条".equals(text(screen.findViewById(R.id.main), R.id.message_price_show)));

        tap(screen.findViewById(R.id.greeting_rl));
        MyGreetingActivity greeting = nextActivity();
        ((EditText) greeting.findViewById(R.id.greeting_text_edit)).setText("您好，请描述病情");
        greeting.findViewById(R.id.left).performClick();
        waitUntil(greeting::isFinishing);
        JSONObject saved = service("MSG").getJSONObject("custom_data");
        assertEquals("TXT", saved.getString("type"));
        assertEquals("您好，请描述病情", saved.getString("text"));
        waitUntil(() -> screen.getString(R.string.TXT).equals(text(screen.findViewById(R.id.main), R.id.greeting_type_show)));

        // The enable flag is checked only after the screen closes, since leaving through the left
        // button is the step the test ties to the stored switch state.
        tap(screen.findViewById(R.id.left));
        waitUntil(screen::isFinishing);
        assertTrue(service("MSG").optBoolean("enable"));
    }

    @Test
    public void phoneAndVideoServicesAreEnabledAndPricedFromTheSettingsTab() throws Exception {
        View tab = settingsTab();
        tab.findViewById(R.id.consult_by_phone_layout).performClick();
        ServicePhoneSettingActivity phone = nextActivity();
        phone.findViewById(R.id.service_phone_swb).performClick();
        // 30 yuan is written twice: as `phone_fee` 30 on the doctor record and as fee 3000 on the
        // PHN service.
        changePrice(phone, R.id.service_phone_charge_tips_layout, "30");
        assertEquals("30元/10分钟", text(phone, R.id.fee_tv));
        phone.findViewById(R.id.left).performClick();
        waitUntil(phone::isFinishing);
        assertEquals(30, server.store.get("doctors", doctor.getLong("pk")).getInt("phone_fee"));
        assertEquals(3000, service("PHN").getInt("fee"));
        // Hands the closed screen's result back to the main activity, which is what lets the tab
        // refresh its phone price text.
        returnResult(main, phone);
        waitUntil(() -> "30元/10分钟".equals(text(tab, R.id.charge_for_phone)));

        tab.findViewById(R.id.service_video_layout).performClick();
        ServiceVideoSettingActivity video = nextActivity();
        video.findViewById(R.id.service_video_swb).performClick();
        changePrice(video, R.id.service_video_charge_tips_layout, "50");
        video.findViewById(R.id.left).performClick();
        waitUntil(video::isFinishing);
        assertTrue(service("VDO").getBoolean("enable"));
        assertEquals(5000, service("VDO").getInt("fee"));
        returnResult(main, video);
        // The video price is shown per 15 minutes, unlike the phone price, which is per 10
        // minutes.
        waitUntil(() -> "50元/15分钟".equals(text(tab, R.id.service_video_status_tv)));
    }

    @Test
    public void customServicesAreListedAddedEditedAndDeleted() throws Exception {
        View tab = settingsTab();
        tab.findViewById(R.id.custom_service_layout).performClick();
        CustomServiceActivity screen = nextActivity();
        // A doctor without services of their own gets the two templates, off.
        waitUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 2);
        // The two templates are real CUS rows in the store, not only rows in the list.
        assertEquals(2, server.store.where("services", "code", "CUS").size());

        screen.findViewById(R.id.add_custom_service_ll).performClick();
        // Idling the main looper lets the view opened by the click be created before the test
        // looks up its fields.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.service_name_edit)).setText("上门随访");
        screen.findViewById(R.id.service_charge_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.fee)).setText("80");
        screen.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting adds a third row. The fee of 80 is stored as 8000 and the new service is
        // enabled.
        screen.findViewById(R.id.right).performClick();
        waitUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 3);
        JSONObject added = server.store.first("services", "name", "上门随访");
        assertEquals(8000, added.getInt("fee"));
        assertTrue(added.getBoolean("enable"));
        // The new service appears as the last row, at index 2.
        assertEquals("上门随访", text(list(screen).getChildAt(2), R.id.service_name_show));

        ListView list = list(screen);
        // Clicking the new row opens it for editing; the rename is saved by `pk`, so the same
        // record changes rather than a new one being added.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.service_name_edit)).setText("上门随访服务");
        screen.findViewById(R.id.right).performClick();
        waitUntil(() -> "上门随访服务".equals(server.store.get("services", added.getLong("pk")).optString("name")));
        // Waiting on the child count as well makes sure the row is laid out before its text is
        // read.
        waitUntil(() -> list(screen).getChildCount() == 3 && "上门随访服务".equals(text(list(screen).getChildAt(2), R.id.service_name_show)));

        list(screen).performItemClick(list(screen).getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the first template needs confirmation in a dialog; afterwards the list and the
        // store both hold two CUS services again.
        screen.findViewById(R.id.delete_view).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 2);
        assertEquals(2, server.store.where("services", "code", "CUS").size());
    }


    @Test
    public void customServiceRowSaysTheConnectionFailedWhenTheServicesDidNotLoad() throws Exception {
        main = launchMain();
        // With the server stopped, the services cannot load.
        server.stop();
        View tab = openTab(main, TabHostManager.TabHostType.SETTINGS);
        // Waits until the row becomes clickable before tapping it, so the tap comes after the
        // failed load.
        waitUntil(() -> tab.findViewById(R.id.custom_service_layout).isClickable());
        tab.findViewById(R.id.custom_service_layout).performClick();
        // The tap then shows the connection-failed toast instead of opening the custom service
        // screen.
        assertEquals(tab.getContext().getString(R.string.error_connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ufhServiceIsSwitchedOnAndItsTimesAddedEditedAndDeleted() throws Exception {
        // A contracted but disabled UFH service is what makes the UFH row visible; the switch then
        // stores it as enabled.
        server.store.insert("services", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("code", "UFH")
                .put("enable", false).put("is_contracted", true).put("fee", 0).put("gift_amount", 0));
        View tab = settingsTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ufh_layout).getVisibility());
        tab.findViewById(R.id.ufh_layout).performClick();
        UFHSettingActivity ufh = nextActivity();
        ufh.findViewById(R.id.ufh_swb).performClick();
        waitUntil(() -> service("UFH").getBoolean("enable"));
        ufh.findViewById(R.id.appointment_layout).performClick();
        UFHAppointmentTimeActivity times = nextActivity();
        waitUntil(() -> times.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);

        times.findViewById(R.id.right).performClick();
        // Unturned wheels give Monday at 8:00, which the duplicate test below relies on. Each
        // wheel step moves one day or one hour, so weeks 2 and hours 1 give 周三 at 9:00.
        editTime(times, 0, 0, R.id.save_btn);
        times.findViewById(R.id.right).performClick();
        editTime(times, 2, 1, R.id.save_btn);
        ListView list = times.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("周三", text(list.getChildAt(1), R.id.week_tv));
        assertEquals("9:00", text(list.getChildAt(1), R.id.time_tv));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Editing row 0 with one week step and two hour steps moves it from Monday 8:00 to Tuesday
        // 10:00, stored as week "2TU".
        editTime(times, 1, 2, R.id.save_btn);
        assertEquals("2TU", server.store.where("ufh_times", "work_time", "10:00").get(0).getString("week"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // On the edit screen the right button deletes, so the Wednesday row goes and only the
        // Tuesday one is left.
        editTime(times, 0, 0, R.id.right);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("周二", text(list.getChildAt(0), R.id.week_tv));
        assertEquals(1, server.store.where("ufh_times", "doctor_pk", doctor.getLong("pk")).size());
    }

    /**
     * On the time screen just opened from the list, turns the wheels and presses the button
     * (save, or delete), then comes back to the reloaded list.
     */
    void editTime(UFHAppointmentTimeActivity times, int weeks, int hours, int button) throws Exception {
        // The edit screen is the activity opened by the caller's last click, either the add button
        // or a list row.
        UFHCRUDAppointmentTimeActivity time = nextActivity();
        turn(time.findViewById(R.id.week_wheel_view), weeks);
        turn(time.findViewById(R.id.time_wheel_view), hours);
        time.findViewById(button).performClick();
        waitUntil(time::isFinishing);
        // Resuming the time list makes it reload from the server.
        resume(times);
        // The expected row count comes from the store after the save or delete, so one helper
        // serves add, edit and delete.
        int held = server.store.where("ufh_times", "doctor_pk", doctor.getLong("pk")).size();
        ListView list = times.findViewById(R.id.list);
        // Adapter count and child count must both match, so rows are laid out before callers read
        // them with `getChildAt`.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == held && list.getChildCount() == held);
    }

    /**
     * Every drug gets the same manufacturer, package, instructions and unit price, so tests tell
     * drugs apart only by name and generic name; `unit_price` 1250 is shown as 12.5 yuan.
     */
    JSONObject drug(String name, String generic) throws Exception {
        return server.store.insert("drugs", new JSONObject().put("name", name).put("generic_name", generic)
                .put("manufacturer", "华北制药").put("package", "0.25g*24粒").put("instructions", "口服，一日三次")
                .put("unit_price", "1250").put("pic_url", ""));
    }

    @Test
    public void prescriptionServiceIsEnabledAndCommonDrugsPickedFromTheLibrary() throws Exception {
        JSONObject amoxicillin = drug("阿莫西林胶囊", "阿莫西林");
        drug("布洛芬缓释胶囊", "布洛芬");
        drug("头孢克肟片", "头孢克肟");
        View tab = settingsTab();
        tab.findViewById(R.id.consult_by_prescribe_layout).performClick();
        PrescribeServiceActivity screen = nextActivity();
        screen.findViewById(R.id.wiperSwitch1).performClick();
        screen.findViewById(R.id.my_dosage_service_ll).performClick();
        MyCommonDrugActivity common = nextActivity();
        waitUntil(() -> common.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);

        common.findViewById(R.id.right).performClick();
        DrugLibraryActivity library = nextActivity();
        ListView drugs = library.findViewById(R.id.list);
        // Waits until at least the three drug rows are laid out after any header views.
        waitUntil(() -> drugs.getChildCount() >= 3 + drugs.getHeaderViewsCount());
        // The first row after the headers is the first drug inserted, so its add icon makes
        // amoxicillin a common drug.
        drugs.getChildAt(drugs.getHeaderViewsCount()).findViewById(R.id.added_or_not_img).performClick();
        waitUntil(() -> server.store.where("common_drugs", "drug_pk", amoxicillin.getLong("pk")).size() == 1);
        // The common-drug list lives on the earlier screen, yet it updates while the library is
        // still on top.
        RecyclerView list = common.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        library.findViewById(R.id.search_btn).performClick();
        ((EditText) library.findViewById(R.id.search_et)).setText("布洛芬");
        // The adapter count includes headers and footers, so exactly one search result means one
        // plus both of those.
        waitUntil(() -> drugs.getAdapter() != null && drugs.getAdapter().getCount() == 1 + drugs.getHeaderViewsCount() + drugs.getFooterViewsCount()
                && drugs.getChildCount() > drugs.getHeaderViewsCount()
                && "布洛芬缓释胶囊".equals(text(drugs.getChildAt(drugs.getHeaderViewsCount()), R.id.drug_name_tv)));
        // The position passed to the click counts the header views.
        drugs.performItemClick(drugs.getChildAt(drugs.getHeaderViewsCount()), drugs.getHeaderViewsCount(), 0);
        DrugDetailActivity detail = nextActivity();
        waitUntil(() -> "布洛芬".equals(text(detail, R.id.drug_universal_name_tv)));
        assertEquals("12.5 元", text(detail, R.id.price_tv));
        detail.findViewById(R.id.add_btn).performClick();
        waitUntil(() -> detail.getString(R.string.added).equals(text(detail, R.id.add_btn)));
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, server.store.where("common_drugs", "doctor_pk", doctor.getLong("pk")).size());

        // The long press registers the row for the context menu; selecting the `Menu.FIRST` item
        // removes that drug, here amoxicillin.
        list.getChildAt(0).performLongClick();
        common.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, server.store.where("common_drugs", "drug_pk", amoxicillin.getLong("pk")).size());

        screen.findViewById(R.id.left).performClick();
        waitUntil(screen::isFinishing);
        // The prescription service's enable is checked only after its screen is closed.
        assertTrue(service("DRG").getBoolean("enable"));
    }

    @Test
    public void enterOnABlankDrugSearchListsTheLibraryOnce() throws Exception {
        drug("阿莫西林胶囊", "阿莫西林");
        drug("布洛芬缓释胶囊", "布洛芬");
        settingsTab().findViewById(R.id.consult_by_prescribe_layout).performClick();
        PrescribeServiceActivity screen = nextActivity();
        screen.findViewById(R.id.my_dosage_service_ll).performClick();
        MyCommonDrugActivity common = nextActivity();
        common.findViewById(R.id.right).performClick();
        DrugLibraryActivity library = nextActivity();
        settle();
        library.findViewById(R.id.search_btn).performClick();
        EditText search = library.findViewById(R.id.search_et);
        // Enter is sent as a key-down and a key-up with an empty search box.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
        ListView drugs = library.findViewById(R.id.list);
        // Counting only data rows, two drugs must give exactly two rows; loading the library twice
        // would show four.
        assertEquals(2, drugs.getAdapter().getCount() - drugs.getHeaderViewsCount() - drugs.getFooterViewsCount());
    }

    @Test
    public void customServiceWithoutANameCannotBeSavedAndAUfhTimeCannotRepeat() throws Exception {
        server.store.insert("services", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("code", "UFH")
                .put("enable", true).put("is_contracted", true).put("fee", 0).put("gift_amount", 0));
        // An enabled UFH service with an existing Monday 8:00 time, which the unturned wheels
        // below will repeat.
        server.store.insert("ufh_times", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("week", "1MO").put("work_time", "8:00"));
        View tab = settingsTab();
        tab.findViewById(R.id.custom_service_layout).performClick();
        CustomServiceActivity custom = nextActivity();
        waitUntil(() -> list(custom).getAdapter() != null && list(custom).getAdapter().getCount() == 2);
        custom.findViewById(R.id.add_custom_service_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The save button stays off while the name is empty or only whitespace, and turns on once
        // real text is entered.
        assertFalse(custom.findViewById(R.id.right).isEnabled());
        ((EditText) custom.findViewById(R.id.service_name_edit)).setText("   ");
        assertFalse(custom.findViewById(R.id.right).isEnabled());
        ((EditText) custom.findViewById(R.id.service_name_edit)).setText("夜间门诊");
        assertTrue(custom.findViewById(R.id.right).isEnabled());

        // The tab view is still usable while the custom screen is on top.
        tab.findViewById(R.id.ufh_layout).performClick();
        UFHSettingActivity ufh = nextActivity();
        waitUntil(() -> ufh.findViewById(R.id.appointment_layout).getVisibility() == View.VISIBLE);
        ufh.findViewById(R.id.appointment_layout).performClick();
        UFHAppointmentTimeActivity times = nextActivity();
        waitUntil(() -> ((ListView) times.findViewById(R.id.list)).getChildCount() == 1);
        times.findViewById(R.id.right).performClick();
        UFHCRUDAppointmentTimeActivity time = nextActivity();
        // Saving with untouched wheels asks for Monday 8:00 again, which is refused with the
        // already-exists message.
        time.findViewById(R.id.save_btn).performClick();
        assertEquals(time.getString(R.string.this_appointment_time_is_already_exist),
                dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is dismissed, the edit screen stays open and the store still holds the
        // one time.
        assertFalse(time.isFinishing());
        assertEquals(1, server.store.where("ufh_times", "doctor_pk", doctor.getLong("pk")).size());
    }

    /** The old overview has no screen of its own left: this hosts it as its old screens did. */
    public static class OldServicesHost extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before `super.onCreate` and the content view so that it applies to
            // the views being inflated.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_simple);
            ActionBarFactory.setActionBar(this, R.layout.actionbar);
            android.app.Fragment overview = new MyServicesFragment();
            Bundle args = new Bundle();
            // The fragment gets `TASK_ID` through its arguments; a missing extra becomes 0.
            args.putInt("TASK_ID", getIntent().getIntExtra("TASK_ID", 0));
            overview.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.main, overview).commit();
        }
    }

    @Test
    public void oldServicesOverviewListsTheServicesWithTheirState() throws Exception {
        // Only APT gets a fee, 3000, which is shown as "30元"; MSG with fee 0 is shown as free.
        for (String code : new String[]{"MSG", "PHN", "APT"}) {
            server.store.insert("services", new JSONObject().put("doctor_pk", doctor.getLong("pk")).put("code", code)
                    .put("enable", true).put("fee", "APT".equals(code) ? 3000 : 0).put("gift_amount", 0));
        }
        // The phone row's price comes from these doctor fields, 20 per 10 minutes, not from the
        // PHN service's fee.
        doctor.put("phone_fee", 20).put("phone_fee_unit", "10");
        OldServicesHost host = Robolectric.buildActivity(OldServicesHost.class, new Intent().putExtra("TASK_ID", 3)).setup().get();
        ListView list = host.findViewById(android.R.id.list);
        // Six rows appear although only three services are stored, so some rows stand for services
        // with no record, and row 3 shows them as closed.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 6);
        assertEquals(View.VISIBLE, host.findViewById(R.id.imageView_Myservice).getVisibility());
        assertEquals("图文咨询", text(list.getChildAt(0), R.id.text));
        assertEquals("免费", text(list.getChildAt(0), R.id.desc));
        assertEquals("20元/10分钟", text(list.getChildAt(1), R.id.desc));
        assertEquals("关闭", text(list.getChildAt(3), R.id.desc));
        assertEquals("30元", text(list.getChildAt(4), R.id.desc));
    }
}
