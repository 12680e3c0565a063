/*
 * Builds and shares custom packages of commodities under Robolectric, against the test server's
 * store. The first test picks items from the package list and from a commodity's detail page,
 * delivers the detail page's result to the list by hand, confirms, and checks the stored package
 * and its rename. The second points a commodity's picture at a loopback socket that accepts but
 * never answers. It checks that the share button returns at once, and that the share is logged
 * once the picture fails.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.CommodityCollectionActivity;
import com.alvitra.activity.setmeal.CommoditySetmealDetailActivity;
import com.alvitra.activity.setmeal.SetmealListActivity;
import com.alvitra.activity.setmeal.SetmealSuccessActivity;
import com.alvitra.manager.TabHostManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetmealTest extends ShopTestSupport {

    @Test
    public void buildAPackageFromTheListAndADetailThenRenameIt() throws Exception {
        long doctor = loggedInDoctor("VRF").getLong("pk");
        server.store.insert("shop_specialties", new JSONObject().put("specialty_id", 1).put("name", "Heart"));
        commodity(1, "Aspirin", 1200);
        commodity(1, "Statin", 3000);
        View tab = openTab(launchMain(), TabHostManager.TabHostType.COMMODITY);
        tab.getRootView().findViewById(R.id.actionbar_main_commodityfragment_right_view).performClick();
        SetmealListActivity builder = nextActivity();
        ListView list = builder.findViewById(R.id.recyclerview_setmeal);
        // The list shows both Heart commodities before any are added.
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // Aspirin x1 from the list, Statin x2 from its detail page.
        row(list, R.id.commodity_title_tv, "Aspirin").findViewById(R.id.item_setmeal_listpage_add).performClick();
        // Position and id 1 are passed with Statin's row, which opens its detail page.
        list.performItemClick(row(list, R.id.commodity_title_tv, "Statin"), 1, 1);
        CommoditySetmealDetailActivity detail = nextActivity();
        detail.findViewById(R.id.item_setmeal_detail_add).performClick();
        // One press on the detail page shows 2, the same add moving the count from 1 to 2.
        assertEquals("2", ((TextView) detail.findViewById(R.id.txt_item_listpage_select_num)).getText().toString());
        detail.findViewById(R.id.setmeal_click_confirm).performClick();
        assertTrue(detail.isFinishing());
        // Robolectric does not deliver activity results by itself, so the finished detail page's
        // result is handed to the list screen here.
        shadowOf(builder).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The badge totals 1 Aspirin + 2 Statin = 3.
        assertEquals("3", ((TextView) builder.findViewById(R.id.setmeal_listpage_red_num)).getText().toString());

        builder.findViewById(R.id.setmeal_click_confirm).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SetmealSuccessActivity success = nextActivity();
        JSONObject stored = server.store.first("shop_packages", "doctor_id", doctor);
        // Items are stored in the order they were added, each with its own quantity.
        assertEquals(new JSONArray("[{\"commodity_id\":1,\"quantity\":1},{\"commodity_id\":2,\"quantity\":2}]").toString(),
                stored.getJSONArray("commodity").toString());
        TextView count = success.findViewById(R.id.setmeal_detail_numtotal);
        waitUntil(() -> count.getText().toString().contains("(3)"));
        EditText name = success.findViewById(R.id.setmeal_detail_edit);
        assertEquals("定制套餐1", name.getText().toString());
        name.setText("Heart pack");
        // The send editor action is what saves the new name to the stored package.
        name.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil(() -> "Heart pack".equals(stored.optString("package_name")));
    }

    @Test
    public void sharingAPackageWhoseThumbnailIsSlowToLoadLeavesTheScreenFree() throws Exception {
        // The thumbnail's server takes the connection but never answers.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long doctor = loggedInDoctor("VRF").getLong("pk");
            server.store.insert("shop_specialties", new JSONObject().put("specialty_id", 1).put("name", "Heart"));
            // The commodity's only carousel picture points at that socket, so loading it hangs.
            long aspirin = commodity(1, "Aspirin", 1200).put("carousel_pic_urls",
                    new JSONArray().put("http://127.0.0.1:" + slow.getLocalPort() + "/aspirin.png")).getLong("pk");
            server.store.insert("shop_packages", new JSONObject().put("doctor_id", doctor).put("package_name", "Heart pack")
                    .put("commodity", new JSONArray().put(new JSONObject().put("commodity_id", aspirin).put("quantity", 1))));
            View tab = openTab(launchMain(), TabHostManager.TabHostType.COMMODITY);
            tab.getRootView().findViewById(R.id.actionbar_main_commodityfragment_left_view).performClick();
            CommodityCollectionActivity collection = nextActivity();
            ListView list = collection.findViewById(R.id.list);
            waitUntil(() -> list.getAdapter() != null && row(list, R.id.commodity_title_tv, "Heart pack") != null);
            clickRow(list, R.id.commodity_title_tv, "Heart pack");
            SetmealSuccessActivity success = nextActivity();
            long start = System.currentTimeMillis();
            success.findViewById(R.id.right).performClick();
            // The share click must come back within 5 seconds instead of waiting on the picture.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The picture fails once its server goes, and the share goes on with its address.
            slow.close();
            // After the socket closes, the share must still reach the server as a shared_logs row.
            waitUntil(() -> !server.store.all("shared_logs").isEmpty());
        }
    }
}
