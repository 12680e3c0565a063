/*
 * Sets up doctors and endorsements in the server's store and drives the app from the main screen's
 * Circle tab to the find-doctor and name-search screens. It also answers content-provider queries
 * with a fixed cursor and reads text out of list rows. The screen helpers chain: openCircle, then
 * openFindDoctor, then searchFor, and each returns only after its wait shows the next screen has
 * data.
 */
package com.alvitra.circle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.FindDoctorActivity;
import com.alvitra.activity.FindDoctorBySearchActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.manager.TabHostManager;
import com.alvitra.utility.ResUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.robolectric.shadows.ShadowContentResolver;

import stubserver.AccountApi;
import stubserver.Store;

/** Colleagues in the stand-in, the Circle tab as the main screen opens it, and reading list rows. */
public abstract class CircleTestSupport extends AppTestSupport {

    /** A signed-up doctor at this hospital. */
    protected JSONObject colleague(String name, String hospital) throws Exception {
        // The phone number grows with the count of stored doctors. With two already stored it is
        // 13800001002, and adding 1000 keeps the suffix at four digits. Tests later put fields on
        // the returned object and read server-side changes back from it.
        return AccountApi.newDoctor(server.store, "1380000" + (1000 + server.store.all("doctors").size()))
                .put("account_status", "VRF").put("doctor_name", name).put("hospital", hospital)
                .put("department", "心内科").put("title_med", "主治医师");
    }

    /** A doctor the server knows who never signed up (no phone number). */
    protected JSONObject unregistered(String name) throws Exception {
        // The stored row is returned, so its pk can feed endorse() and endorsed().
        return server.store.insert("doctors", new JSONObject().put("doctor_name", name).put("hospital", "某医院"));
    }

    /**
     * Both doctors need a pk, because getLong throws JSONException when the key is missing. The
     * row is stamped with the store's current time.
     */
    protected void endorse(JSONObject from, JSONObject to) throws Exception {
        server.store.insert("endorsements", new JSONObject().put("from_pk", from.getLong("pk"))
                .put("to_pk", to.getLong("pk")).put("ts", Store.now()));
    }

    /**
     * Only the direction from → to is checked, so endorsed(a, b) says nothing about b endorsing a.
     * optLong reads a missing pk as 0 instead of throwing.
     */
    protected boolean endorsed(JSONObject from, JSONObject to) {
        for (JSONObject e : server.store.all("endorsements")) {
            if (e.optLong("from_pk") == from.optLong("pk") && e.optLong("to_pk") == to.optLong("pk")) {
                return true;
            }
        }
        return false;
    }

    /** The main screen on its Circle tab, once the circle data has been bound. */
    protected MainActivity openCircle() throws Exception {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> main.findViewById(R.id.praise_from_me_list) != null
                && ((ListView) main.findViewById(R.id.praise_from_me_list)).getAdapter() != null);
        return main;
    }

    /** The circle's "search doctors" button opens the find-doctor screen. */
    protected FindDoctorActivity openFindDoctor() throws Exception {
        MainActivity main = openCircle();
        main.findViewById(R.id.right).performClick();
        return nextActivity();
    }

    /** The name search from the find-doctor screen, with its results. */
    protected ListView searchFor(String name) throws Exception {
        openFindDoctor().findViewById(R.id.find_doctor_layout).performClick();
        FindDoctorBySearchActivity search = nextActivity();
        EditText box = search.findViewById(R.id.search_edit);
        box.setText(name);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The request log keeps earlier requests, so a second search in one test would pass the
        // first check at once and rely on the adapter check alone.
        waitUntil(() -> server.requests.contains("GET doctors/1/matchdoctor/")
                && ((ListView) search.findViewById(android.R.id.list)).getAdapter() != null);
        return search.findViewById(android.R.id.list);
    }

    /** Makes the device's content provider of this authority answer every query with the cursor. */
    protected static void provide(String authority, Cursor cursor) {
        // The same Cursor object answers every query whatever the uri, projection or selection. A
        // second query therefore sees it wherever the previous reader left its position. Writes
        // change nothing and return null or 0.
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return cursor; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** The Circle tab's own views (the other tabs' views are in the same window). */
    protected static View circle(MainActivity main) {
        // findFragmentByTag returns null until the Circle fragment has been added, so call this
        // after openCircle().
        return main.getSupportFragmentManager().findFragmentByTag(TabHostManager.TabHostType.CIRCLE.getTitle()).getView();
    }

    /** Row i of the list's own items (pull-to-refresh headers and footers left out). */
    protected static View row(ListView list, int i) {
        // With no convertView, the adapter builds a fresh view on every call. Reading it again
        // therefore shows the adapter's current data, not a view on screen.
        return items(list).getView(i, null, list);
    }

    protected static ListAdapter items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // ListView wraps its adapter in HeaderViewListAdapter once headers or footers are added.
        // Unwrapping keeps counts and indexes to the real items only.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return ResUtil.getStringRes(id);
    }

    /** The text of this view in each row of the list. */
    protected static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // The adapter is checked on every pass, so a list without one yields an empty list. A row
        // lacking this view gives null, as the schoolmate list's header rows do.
        for (int i = 0; list.getAdapter() != null && i < items(list).getCount(); i++) {
            TextView view = row(list, i).findViewById(id);
            texts.add(view == null ? null : view.getText().toString());
        }
        return texts;
    }
}
