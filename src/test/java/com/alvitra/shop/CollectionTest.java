package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.CommodityCollectionActivity;
import com.alvitra.activity.CommodityCollectionQrCodeShareActivity;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends ShopTestSupport {

    /** The list's shown row whose title reads text, or null. */
    static View shownRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.commodity_title_tv);
            if (title != null && title.isShown() && text.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the row and picks "delete" from its context menu. */
    static void deleteRow(ListView list, View row) throws Exception {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getAdapter().getView(0, null, null), 0, 0);
    }

    @Test
    public void collectionListsPackagesFavouritesAndRecommendationsAndDeletesThem() throws Exception {
        long pk = loggedInDoctor("VRF").getLong("pk");
        server.store.insert("shop_specialties", new JSONObject().put("specialty_id", 1).put("name", "Heart"));
        long aspirin = commodity(1, "Aspirin", 1200).getLong("pk");
        long statin = commodity(1, "Statin", 3000).getLong("pk");
        commodity(1, "Cream", 800);
        for (long c : new long[] {aspirin, statin}) {
            server.store.insert("shop_favorites", new JSONObject().put("doctor_pk", pk).put("commodity_pk", c));
        }
        server.store.insert("shop_packages", new JSONObject().put("doctor_id", pk).put("package_name", "Heart pack")
                .put("commodity", new JSONArray().put(new JSONObject().put("commodity_id", aspirin).put("quantity", 2))));
        View tab = openTab(launchMain(), TabHostManager.TabHostType.COMMODITY);
        tab.getRootView().findViewById(R.id.actionbar_main_commodityfragment_left_view).performClick();
        CommodityCollectionActivity collection = nextActivity();
        ListView list = collection.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.commodity_title_tv, "Cream") != null);
        assertNotNull(row(list, R.id.commodity_title_tv, "Heart pack"));
        assertNotNull(row(list, R.id.commodity_title_tv, "Aspirin"));
        assertNotNull(shownRow(list, "Statin"));

        deleteRow(list, shownRow(list, "Statin"));
        waitUntil(() -> server.store.all("shop_favorites").size() == 1);
        deleteRow(list, shownRow(list, "Heart pack"));
        waitUntil(() -> server.store.all("shop_packages").isEmpty() && row(list, R.id.commodity_title_tv, "Heart pack") == null);
        assertEquals(aspirin, server.store.all("shop_favorites").get(0).getLong("commodity_pk"));

        collection.findViewById(R.id.qr_code_btn).performClick();
        CommodityCollectionQrCodeShareActivity qr = nextActivity();
        qr.findViewById(R.id.right).performClick();
        waitUntil(() -> server.requests.contains("POST shared_log/qr_code/create/"));
    }
}
