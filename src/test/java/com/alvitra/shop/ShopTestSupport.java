/*
 * Shared helpers for the shop tests. They insert commodity and promotion rows into the stub store
 * and save a patient into the app's own database. They also walk from the Me tab through the
 * welfare list to a promotion page, or on to a card's confirmation screen, and fill text fields.
 * Each navigation helper launches the main screen itself and returns the page it reaches, so a
 * test calls it once it has finished seeding.
 */
package com.alvitra.shop;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MyWelfareActivity;
import com.alvitra.activity.PromotionDetailActivity;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.manager.TabHostManager;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store;

/** What the shop area's tests share: seed rows, the welfare pages, typing. */
public abstract class ShopTestSupport extends AppTestSupport {

    /**
     * reward_amount uses integer division: 1200 gives 120 and 3000 gives 300. Every commodity has
     * stock 5 and is enabled, recommended and published.
     */
    JSONObject commodity(long specialty, String name, int amount) throws Exception {
        return server.store.insert("shop_commodities", new JSONObject().put("name", name).put("specialty_id", specialty)
                .put("amount", amount).put("reward_amount", amount / 10).put("inventory", 5).put("is_enable", true)
                .put("is_recommend", true).put("publish_ts", 1).put("carousel_pic_urls", new JSONArray()));
    }

    /** A patient the app has already synced into its own database, as the patient list leaves it. */
    static Follower patient(long pk, String name) throws Exception {
        // The follower is built from JSON with is_follower true and a follow time of now, then
        // saved through the app's own repository.
        return FollowerRepository.saveFollower(new Follower(new JSONObject().put("pk", pk).put("name", name)
                .put("is_follower", true).put("follow_ts", Store.now())));
    }

    /**
     * Title and text are derived from the name. A promotion named "Invite" gets the title "Invite
     * title", which tests wait for to know the page has loaded. click_type "page" is set on every
     * promotion.
     */
    JSONObject promotion(String type, String name, boolean banner) throws Exception {
        return server.store.insert("promotions", new JSONObject().put("type", type).put("name", name).put("click_type", "page")
                .put("title", name + " title").put("text", name + " text").put("is_show_banner", banner).put("is_show_promotion", true));
    }

    /** The welfare list of the Me tab, and the page of the promotion of this name. */
    PromotionDetailActivity openWelfare(String name) throws Exception {
        // Each call launches a fresh main screen, so any promotions must already be in the store.
        View me = openTab(launchMain(), TabHostManager.TabHostType.PROFILE);
        me.findViewById(R.id.my_welfare_layout).performClick();
        MyWelfareActivity welfare = nextActivity();
        ListView list = welfare.findViewById(android.R.id.list);
        // The list loads asynchronously, so the wait continues until the named row has been built
        // before clicking it.
        waitUntil(() -> list.getAdapter() != null && row(list, R.id.promotion_name_show, name) != null);
        clickRow(list, R.id.promotion_name_show, name);
        return nextActivity();
    }

    /** The card confirmation screen of this card promotion, reached from its welfare page. */
    PromotionDetailActivity openCardApplication(String type, String name) throws Exception {
        // The promotion is inserted as a non-banner one, then its page title is awaited before its
        // action button is tapped.
        promotion(type, name, false);
        PromotionDetailActivity page = openWelfare(name);
        waitUntil(() -> (name + " title").equals(((TextView) page.findViewById(R.id.title_show)).getText().toString()));
        tap(page.findViewById(R.id.activity_btn));
        // The card confirmation screen counts as reached once its recipient section exists.
        waitUntil(() -> page.findViewById(R.id.recipients_detail_layout) != null);
        return page;
    }

    /**
     * Replaces the field's whole text, unlike keyIn.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Keys pressed after a tap on the field: the text goes after what the field shows when it opens. */
    static void keyIn(Activity screen, int id, String text) throws Exception {
        EditText field = screen.findViewById(id);
        tap(field);
        // If the field shows "AB" when it opens and the text is "12", it ends up as "AB12".
        field.append(text);
    }
}
