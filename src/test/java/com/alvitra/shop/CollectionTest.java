/*
 * Tests the commodity collection reached from a patient chat, and the commodity library opened
 * from it. A member doctor is seeded with commodities, favourites, a package and four
 * recommendations to one patient. The test then folds and unfolds the chat's recommended goods,
 * deletes a favourite and the package from the collection, shares its QR code, and checks how the
 * library draws its first rows. The static helpers read chat and list rows by what is actually
 * shown, since folded rows and hidden titles stay among the children.
 */
package com.alvitra.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.CommodityActivity;
import com.alvitra.activity.CommodityCollectionActivity;
import com.alvitra.activity.CommodityCollectionQrCodeShareActivity;
import com.alvitra.activity.setmeal.SetmealListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ChatApi;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends ShopTestSupport {

    /** The list's shown row whose title reads text, or null. */
    static View shownRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.commodity_title_tv);
            // Only a title that isShown counts, so a row whose title is hidden is skipped even
            // when its text matches.
            if (title != null && title.isShown() && text.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The rows of recommended goods in the chat, its screen laid out at a phone's size. */
    static List<View> goodsRows(Activity chat) {
        // onPhone lays the chat out at a phone's size, so its message views exist as children.
        ViewGroup list = (ViewGroup) onPhone(chat.findViewById(R.id.list));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup goods = list.getChildAt(i).findViewById(R.id.recommend_goods_container_layout);
            // Messages without a goods container are skipped by the null check.
            for (int j = 0; goods != null && j < goods.getChildCount(); j++) {
                rows.add(goods.getChildAt(j));
            }
        }
        return rows;
    }

    /** The titles of the recommended goods the chat shows. */
    static List<String> goods(Activity chat) {
        List<String> titles = new ArrayList<>();
        for (View row : goodsRows(chat)) {
            TextView title = row.findViewById(R.id.rem_title_tv);
            // Folded goods keep their views but hide their titles, so only the shown ones are
            // counted: three of four until expanded.
            if (title.isShown()) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The control (id) of the recommended goods that shows in the chat, or null. */
    static View goodsControl(Activity chat, int id) {
        for (View row : goodsRows(chat)) {
            // The first goods row whose control of this id is visible; the expand and close
            // controls show only one at a time.
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    /** Long-presses the row and picks "delete" from its context menu. */
    static void deleteRow(ListView list, View row) throws Exception {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The context menu is the latest dialog; its item 0 is delete.
        menu.getListView().performItemClick(menu.getListView().getAdapter().getView(0, null, null), 0, 0);
    }

    @Test
    public void collectionFromAChatListsPackagesFavouritesAndRecommendationsDeletesThemAndOpensTheLibrary() throws Exception {
        // A member, who sees each commodity's recommend reward.
        long pk = server.store.get("doctors", loggedInDoctor("VRF").getLong("pk")).put("membership_level", "GEN").getLong("pk");
        server.store.insert("shop_specialties", new JSONObject().put("specialty_id", 1).put("name", "Heart"));
        // Prices are in hundredths: 1200 shows as "12.00" in the library.
        long aspirin = commodity(1, "Aspirin", 1200).getLong("pk");
        long statin = commodity(1, "Statin", 3000).getLong("pk");
        long cream = commodity(1, "Cream", 800).getLong("pk");
        long balm = commodity(1, "Balm", 500).getLong("pk");
        // Aspirin and Statin are favourites; deleting Statin must leave only Aspirin.
        for (long c : new long[] {aspirin, statin}) {
            server.store.insert("shop_favorites", new JSONObject().put("doctor_pk", pk).put("commodity_pk", c));
        }
        // A package holding 2 of Aspirin, listed in the collection by its package_name.
        server.store.insert("shop_packages", new JSONObject().put("doctor_id", pk).put("package_name", "Heart pack")
                .put("commodity", new JSONArray().put(new JSONObject().put("commodity_id", aspirin).put("quantity", 2))));
        // A patient's chat, where four commodities recommended before show folded to three.
        server.store.insert("patients", new JSONObject().put("pk", 7).put("name", "Li Lei").put("pic_url", ""));
        server.store.insert("followers", new JSONObject().put("doctor_pk", pk).put("patient_pk", 7).put("patient_alias", "Li Lei")
                .put("is_follower", true).put("is_virtual", false).put("doctor_block", false).put("follow_ts", Store.now()).put("ts", Store.now()));
        // A message from the patient gives the doctor a conversation to open.
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_7").put("to_user", "doc_" + pk)
                .put("actual_sender", "pat_7").put("type", "TXT").put("text", "my head aches").put("data", "").put("doctor_pk", pk));
        // The four recommendations to patient 7 that the chat folds to three.
        for (long c : new long[] {aspirin, statin, cream, balm}) {
            server.store.insert("shop_recommendations", new JSONObject().put("doctor_pk", pk).put("commodity_pk", c)
                    .put("patients_list", new JSONArray().put(7)).put("tags_pk_list", new JSONArray()).put("ts", Store.now()));
        }
        ListView conversations = launchMain().findViewById(android.R.id.list);
        waitUntil(() -> row(conversations, R.id.name, "Li Lei") != null);
        touchRow(conversations, "Li Lei");
        Activity chat = nextActivity();
        // The chat first shows three of the four recommendations.
        waitUntil(() -> goods(chat).size() == 3);
        tap(goodsControl(chat, R.id.expand_layout));
        // Expanding shows all four, including the first and last recommended.
        waitUntil(() -> goods(chat).size() == 4 && goods(chat).contains("Balm") && goods(chat).contains("Aspirin"));
        tap(goodsControl(chat, R.id.close_layout));
        // Closing folds them back to three and brings the expand control back.
        waitUntil(() -> goods(chat).size() == 3 && goodsControl(chat, R.id.expand_layout) != null);

        // The attach panel must be open before add_commodity is shown.
        chat.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chat.findViewById(R.id.add_commodity) != null && chat.findViewById(R.id.add_commodity).isShown());
        tap(chat.findViewById(R.id.add_commodity));
        CommodityCollectionActivity collection = nextActivity();
        ListView list = collection.findViewById(R.id.list);
        // Cream is neither a favourite nor in the package; waiting for it means the list has
        // loaded.
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.commodity_title_tv, "Cream") != null);
        assertNotNull(row(list, R.id.commodity_title_tv, "Heart pack"));
        assertNotNull(row(list, R.id.commodity_title_tv, "Aspirin"));
        assertNotNull(shownRow(list, "Statin"));

        // Statin is found with shownRow, since a row lookup by title alone may not land on the
        // shown row.
        deleteRow(list, shownRow(list, "Statin"));
        // Deleting a favourite removes its shop_favorites row, leaving one.
        waitUntil(() -> server.store.all("shop_favorites").size() == 1);
        deleteRow(list, shownRow(list, "Heart pack"));
        // Deleting the package removes it both from the store and from the list.
        waitUntil(() -> server.store.all("shop_packages").isEmpty() && row(list, R.id.commodity_title_tv, "Heart pack") == null);
        assertEquals(aspirin, server.store.all("shop_favorites").get(0).getLong("commodity_pk"));

        collection.findViewById(R.id.qr_code_btn).performClick();
        CommodityCollectionQrCodeShareActivity qr = nextActivity();
        qr.findViewById(R.id.right).performClick();
        // Sharing the QR code logs it with a POST to shared_log/qr_code/create/.
        waitUntil(() -> server.requests.contains("POST shared_log/qr_code/create/"));

        // The commodity library, each of its first two rows drawn with its own commodity.
        tap(collection.findViewById(R.id.right));
        CommodityActivity library = nextActivity();
        RecyclerView rows = library.findViewById(R.id.recyclerview_mall);
        // Statin at adapter position 2 means position 1 holds Aspirin and position 0 is not a
        // commodity row, so the loop below starts at 1.
        waitUntil(() -> "Statin".equals(CommodityTest.titleAt(rows, 2)));
        String[][] shown = {{"Aspirin", "12.00"}, {"Statin", "30.00"}};
        for (int i = 0; i < shown.length; i++) {
            View item = rows.findViewHolderForAdapterPosition(i + 1).itemView;
            TextView title = item.findViewById(R.id.commodity_title_tv);
            TextView price = item.findViewById(R.id.commodity_price_tv);
            // The recommend reward is drawn too, because the doctor is a "GEN" member.
            assertTrue(shown[i][0], drawn(title) && drawn(price) && drawn(item.findViewById(R.id.commodity_recommend_award_tv)));
            assertEquals(shown[i][0], title.getText().toString());
            assertTrue(price.getText().toString(), price.getText().toString().contains(shown[i][1]));
        }
        tap(library.findViewById(R.id.actionbar_main_commodityfragment_right_view));
        // The right view of the library starts SetmealListActivity.
        assertEquals(SetmealListActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(library.findViewById(R.id.left));
        // The left button finishes the library.
        assertTrue(library.isFinishing());
    }
}
