/*
 * Robolectric tests that drive the app's web-page screens and share buttons against the local test
 * server behind `server`, then check what lands in `server.store`. Each test seeds store rows,
 * opens a screen, and calls the page bridge methods the way a loaded page would. It then polls
 * with `waitUntil` until a share log or charge row appears. `callBridge` runs the main looper
 * after each call, so UI work the bridge posts is done before the next assertion reads views or
 * the last loaded URL.
 */
package com.alvitra.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.BroadcastListActivity;
import com.alvitra.activity.BroadcastPostSuccessActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.WebViewWithShakeAndShareActivity;
import com.pingplusplus.android.Pingpp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class WebShareTest extends ArticleTestSupport {

    String page(String name) {
        return "http://127.0.0.1:" + server.port() + "/wap/promotion/" + name + "/";
    }

    /** Calls a method of the page bridge the screen put on its web view, as its page would, and lets the app act on it. */
    static void callBridge(WebView web, String method, Object... args) throws Exception {
        callPage(web, "js_bridge", method, args);
        // Bridge handlers may post their work to the UI thread. Without this idle, visibility and
        // URL checks right after the call could still see the old state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Payload the page hands back through `return_jsonstr`. `article_title` repeats `title`. The
     * shake test passes `need_auto_share` true and gets a log without tapping share; the lucky
     * test passes false after tapping share itself.
     */
    static String shareJson(String title, String url, boolean auto) throws Exception {
        return new JSONObject().put("title", title).put("url", url).put("description", "Come and see")
                .put("article_title", title).put("need_auto_share", auto).toString();
    }

    @Test
    public void luckyPageSharesWhenAskedAndItsPayBridgeChargesThroughTheServer() throws Exception {
        JSONObject doctor = loggedInDoctor("VRF");
        // The lucky button config points at the lucky page on the test server, with an empty
        // picture URL.
        doctor.put("lucky_button", new JSONObject().put("url", page("lucky")).put("pic_url", ""));
        // The price is 19900 per unit, so the quantity of 2 used later gives the 39800 asserted on
        // the charge row.
        JSONObject commodity = server.store.insert("shop_commodities", new JSONObject().put("name", "Blood glucose meter")
                .put("amount", 19900).put("is_enable", true));
        MainActivity main = launchMain();
        // Clicking before a listener is attached would do nothing, so the test waits for one.
        waitUntil(() -> main.findViewById(R.id.lucky_btn).hasOnClickListeners());
        main.findViewById(R.id.lucky_btn).performClick();
        BaseWebViewForPayActivity pay = nextActivity();
        WebView web = webView(pay.getWindow().getDecorView());
        assertEquals(page("lucky"), shadowOf(web).getLastLoadedUrl());

        // The title bar's right view is the share button. The page must ask for it with
        // `need_share` before it is visible.
        TextView share = pay.findViewById(R.id.right);
        callBridge(web, "need_share");
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Tapping share only runs the page's `greenapple_share` script. The page answers with
        // `return_jsonstr`, played by the next call.
        assertEquals("javascript:greenapple_share()", shadowOf(web).getLastLoadedUrl());
        callBridge(web, "return_jsonstr", shareJson("Lucky money for doctors", page("lucky"), false));
        // The share log is posted to the server off the UI thread, so the test polls for it.
        waitUntil(() -> server.store.first("shared_logs", "title", "Lucky money for doctors") != null);
        assertEquals(page("lucky"), server.store.first("shared_logs", "title", "Lucky money for doctors").getString("url"));
        // After sharing, the screen title shows the shared title.
        assertEquals("Lucky money for doctors", ((TextView) pay.findViewById(R.id.title)).getText().toString());

        // `callPay` takes the charge endpoint path, the charge body and the URL to load once
        // payment succeeds.
        callBridge(web, "callPay", "pay/charge/", new JSONObject().put("commodity_pk", commodity.getLong("pk"))
                .put("quantity", 2).put("channel", "wx").toString(), page("paid"));
        waitUntil(() -> server.store.all("shop_charges").size() == 1);
        // 2 × 19900 = 39800 on the one charge row created.
        assertEquals(39800, server.store.all("shop_charges").get(0).getLong("amount"));
        // the stand-in has no payment channel: its payment fails and the page stays
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed payment leaves the web view on the last script URL instead of loading the
        // success URL.
        assertEquals("javascript:greenapple_share()", shadowOf(web).getLastLoadedUrl());
        // a payment that goes through comes back as the Ping++ SDK hands it back
        shadowOf(pay).callOnActivityResult(Pingpp.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals(page("paid"), shadowOf(web).getLastLoadedUrl());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // Commodity pk 404 is not in the store. The server's error message is toasted and no
        // second charge row is added.
        callBridge(web, "callPay", "pay/charge/", new JSONObject().put("commodity_pk", 404).toString(), page("paid"));
        waitUntil(() -> "No such commodity".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.store.all("shop_charges").size());
    }

    @Test
    public void shakePageShakesOnlyOnceItsPageAsksAndSharesOnItsOwn() throws Exception {
        JSONObject doctor = loggedInDoctor("VRF");
        // A countdown of 0 and a window from a minute ago to an hour ahead make the banner active,
        // so it is shown on the main screen.
        server.store.insert("banners", new JSONObject().put("title", "Spring shake").put("url", page("shake"))
                .put("countdown_minute", 0).put("start_time", Store.now() - 60).put("end_time", Store.now() + 3600));
        MainActivity main = launchMain();
        View banner = main.findViewById(R.id.banner_ll);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        WebViewWithShakeAndShareActivity shake = nextActivity();
        WebView web = webView(shake.getWindow().getDecorView());
        assertEquals(page("shake"), shadowOf(web).getLastLoadedUrl());
        // Robolectric's web view loads no content, so the page-finished callback is fired by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, page("shake"));

        // A shake before the page has sent `need_shake` is ignored: the URL stays the page URL.
        shake.hearShake();
        assertEquals(page("shake"), shadowOf(web).getLastLoadedUrl());
        callBridge(web, "need_shake");
        shake.hearShake();
        // Once asked, a shake fires a jQuery `greenapple:shake` event on the page body.
        assertEquals("javascript:$(\"body\").trigger(\"greenapple:shake\")", shadowOf(web).getLastLoadedUrl());

        callBridge(web, "need_share");
        assertEquals(View.VISIBLE, shake.findViewById(R.id.right).getVisibility());
        callBridge(web, "return_jsonstr", shareJson("I won a prize", page("shake"), true));
        waitUntil(() -> server.store.first("shared_logs", "title", "I won a prize") != null);
        JSONObject log = server.store.first("shared_logs", "title", "I won a prize");
        // The auto share is logged for the `weixi_session` platform with the doctor's pk as a
        // string.
        assertEquals("weixi_session", log.getString("shared_platform"));
        assertEquals(String.valueOf(doctor.getLong("pk")), log.getString("shared_user_id"));
    }

    @Test
    public void sharingAnArticleFromTheBroadcastListLogsTheShare() throws Exception {
        long doc = loggedInDoctor("VRF").getLong("pk");
        JSONObject article = sent(doc, "ART", "Flu season advice", 9000);
        BroadcastListActivity screen = openBroadcastList();
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> row(list, R.id.article_title_show, "Flu season advice") != null);
        row(list, R.id.article_title_show, "Flu season advice").findViewById(R.id.more_selected_img).performClick();
        // The share option lives in the popup window the row's more icon opens.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_show).performClick();
        waitUntil(() -> server.store.first("shared_logs", "shared_type", "article") != null);
        JSONObject log = server.store.first("shared_logs", "shared_type", "article");
        assertEquals(String.valueOf(article.getLong("pk")), log.getString("article_id"));
        assertEquals("Flu season advice", log.getString("title"));
        // The shared URL is the article page on the same server, built from the article pk.
        assertEquals("http://127.0.0.1:" + server.port() + "/wap/articles/" + article.getLong("pk") + "/", log.getString("url"));
        assertEquals("weixi_session", log.getString("shared_platform"));
    }

    @Test
    public void articleSentScreenSharesTheArticleItIsGiven() throws Exception {
        // Nothing in the app opens this screen (its opener's article branch never posts), so it
        // is started as Android would start it.
        loggedInDoctor("VRF");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastPostSuccessActivity.class)
                .putExtra("PARAMS_ARTICLE_ID", 77L).putExtra("PARAMS_ARTICLE_TITLE", "Winter walks")
                .putExtra("PARAMS_ARTICLE_CONTENT", "Walk a little every day.");
        // `setup()` takes the screen through create, start and resume, so the share button is
        // ready to click.
        BroadcastPostSuccessActivity screen = Robolectric.buildActivity(BroadcastPostSuccessActivity.class, intent).setup().get();
        screen.findViewById(R.id.share).performClick();
        waitUntil(() -> server.store.first("shared_logs", "shared_type", "article") != null);
        JSONObject log = server.store.first("shared_logs", "shared_type", "article");
        assertEquals("77", log.getString("article_id"));
        assertEquals("Winter walks", log.getString("title"));
        // The URL is built from the id extra 77, not from any stored article row.
        assertEquals("http://127.0.0.1:" + server.port() + "/wap/articles/77/", log.getString("url"));
    }
}
