/*
 * Helpers for the transfer, MDT, duty room and Q&A tests. They seed doctors, hospitals and
 * departments into the stub store, start activities from intents, and find rows and dialogs by
 * their text. Text lookup works by walking every visible view below a row or a dialog's decor view
 * and joining the TextView texts. Matching is by substring. rowOf, row, clickRow and pick all
 * build on that, so a row is found by any text it shows.
 */
package com.alvitra.transfer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.MyApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubserver.AccountApi;

/** Helpers of the transfer, MDT, duty room and Q&A tests: seed rows, rows of lists, dialogs. */
public abstract class A11Support extends AppTestSupport {

    /** Another doctor of the stand-in, who takes transfers at this price when price is not negative. */
    protected JSONObject doctor(String name, int price, String condition) throws Exception {
        // The phone number grows with the number of doctors in the store. With one doctor stored
        // it is "1371111" + 1001 = 13711111001, so each new doctor gets a distinct number.
        JSONObject d = AccountApi.newDoctor(server.store, "1371111" + (1000 + server.store.all("doctors").size()))
                .put("account_status", "VRF").put("doctor_name", name).put("title_med", "主任医师")
                .put("hospital", "协和医院").put("department", "心内科").put("hospital_pk", 3).put("department_pk", 4);
        // A negative price leaves out the TSF service row, giving a doctor who does not take
        // transfers.
        if (price >= 0) {
            // The transfer price is stored as gift_amount. The fee is always 0.
            server.store.insert("services", new JSONObject().put("doctor_pk", d.getLong("pk")).put("code", "TSF")
                    .put("enable", true).put("fee", 0).put("gift_amount", price).put("condition", condition));
        }
        return d;
    }

    /** Starts a screen the way Android starts it from an intent. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The target class is set on the caller's intent, so any extras the test added are kept.
        intent.setClass(MyApplication.getInstance(), type);
        // setup() drives the activity through create, start and resume until it is visible, then
        // returns it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every text shown in a view and its children, joined. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE contributes nothing, and neither do any of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Each text is followed by '|'. Two TextViews showing "A" and "B" give "A|B|".
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The texts of all rows of a list, joined. */
    protected static String rows(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Without an adapter the loop never runs and the result is empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built fresh with no convertView, so they carry no recycled state. One line
            // is added per row.
            sb.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** The position of the first row showing this text, or -1. */
    protected static int rowOf(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The first row whose joined texts contain the text wins, even as part of a longer
            // text.
            if (texts(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A built row of a list, as it shows once it is on screen. */
    protected static View row(AdapterView<?> list, String text) {
        int i = rowOf(list, text);
        return list.getAdapter().getView(i, null, list);
    }

    protected static void clickRow(AdapterView<?> list, String text) {
        int i = rowOf(list, text);
        // Position and id are both passed as the row index.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The dialog the screen shows (the app adds all of them under the tag "ALERT"). */
    protected static DialogFragment dialog(Activity activity) {
        // The dialog is looked up through the framework FragmentManager, not the support one.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("ALERT");
    }

    protected static boolean showsDialog(Activity activity, String text) {
        DialogFragment d = dialog(activity);
        // True only while a dialog is showing and some visible text in its window contains the
        // given text.
        return d != null && d.getDialog() != null && d.getDialog().isShowing()
                && texts(d.getDialog().getWindow().getDecorView()).contains(text);
    }

    /** A hospital of the stand-in (in its first province) with one department; returns {hospital, department} pks. */
    protected long[] hospital(String name, String department) throws Exception {
        // The province is inserted only while none exist. Every hospital points at province_pk 1.
        if (server.store.all("provinces").isEmpty()) {
            server.store.insert("provinces", new JSONObject().put("name", "北京"));
        }
        // The hospital's pk is read back from the inserted row so the department can point at it.
        long h = server.store.insert("hospitals", new JSONObject().put("name", name).put("province_pk", 1)).getLong("pk");
        long d = server.store.insert("departments", new JSONObject().put("category", "内科").put("name", department)
                .put("hospital_pk", h)).getLong("pk");
        return new long[]{h, d};
    }

    /** Picks the hospital, then its department, in the hospital picker. */
    protected static void pick(Activity picker, String hospital, String department) throws Exception {
        AdapterView<?> hospitals = picker.findViewById(com.alvitra.R.id.hospital_list);
        // The hospital list fills asynchronously, so the wait continues until the row exists
        // before clicking.
        waitUntil(() -> rowOf(hospitals, hospital) >= 0);
        clickRow(hospitals, hospital);
        AdapterView<?> departments = picker.findViewById(com.alvitra.R.id.department_list);
        // The department list only fills after a hospital is picked, so it is awaited the same
        // way.
        waitUntil(() -> rowOf(departments, department) >= 0);
        clickRow(departments, department);
    }
}
