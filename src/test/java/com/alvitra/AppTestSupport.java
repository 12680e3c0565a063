package com.alvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.manager.GlobalEventManager;
import com.alvitra.manager.TabHostManager;
import com.alvitra.manager.VolleySingleton;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.Preference;
import com.android.volley.RequestQueue;
import com.igexin.sdk.PushManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountApi;
import stubserver.StubServer;

/** Starts the server stand-in on the port the app's settings name, and lets the app's looper run. */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The app's crash handler ends the process; here a crash on another thread is printed instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        freshProcess();
        int port = Integer.getInteger("stub.port", StubServer.PORT);
        server = StubServer.start(port);
        if (port != StubServer.PORT) {
            // Another port (several test runs at once): pointed at as the switch-host screen does.
            MyApplication app = MyApplication.getInstance();
            app.setUrlPort(port);
            app.urlhostShop = "http://127.0.0.1:" + port + "/shop/";
            field(MyApplication.class, "urlhostAsk").set(app, "http://127.0.0.1:" + port + "/ask/");
        }
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // A new test is a new process for the app: its requests still on the way, its screens still
        // subscribed to the event bus or registered with the push SDK, and its cached profile go
        // with the old one.
        field(EventBus.class, "defaultInstance").set(null, null);
        field(PushManager.class, "instance").set(null, null);
        dropRequestQueue();
        DoctorProfile.reset();
    }

    private static void dropRequestQueue() throws Exception {
        VolleySingleton volley = (VolleySingleton) field(VolleySingleton.class, "instance").get(null);
        if (volley != null) {
            volley.getRequestQueue().cancelAll(request -> true);
            volley.getRequestQueue().stop();
            field(VolleySingleton.class, "instance").set(null, null);
        }
    }

    /**
     * Statics the old process left that the new one would not have: a request queue, the pop-up
     * queue, the time of the last tap (a tap within 500 ms of it is dropped), FileProvider's cached
     * paths.
     */
    private static void freshProcess() throws Exception {
        // (work the old one left on its threads may have made a new request queue meanwhile)
        dropRequestQueue();
        field(CommonUtils.class, "lastClickTime").set(null, 0L);
        field(GlobalEventManager.class, "mInstance").set(null, null);
        field(GlobalEventManager.class, "mRunningState").set(null, false);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A doctor the stand-in knows, with this account status, logged in on this device as a login
     * leaves it (pk, phone number, the message-settings walkthrough done).
     */
    protected JSONObject loggedInDoctor(String status) throws Exception {
        String phone = "1390000" + (1000 + server.store.all("doctors").size());
        JSONObject doctor = AccountApi.newDoctor(server.store, phone)
                .put("account_status", status).put("doctor_name", "Dr Test");
        Preference.putString("phone_num", phone);
        Preference.setFlag("message_settings");
        DoctorProfile.putPK(doctor.getLong("pk"));
        return doctor;
    }

    /** The main screen as the launcher reaches it for the logged-in doctor. */
    protected MainActivity launchMain() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextActivity();
    }

    /**
     * Runs the main looper (and its delayed work) until the condition holds; a condition that
     * throws is not met yet. Fails after 20 s.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        RuntimeException last = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time", last);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the app's requests on the way be answered and delivered, as a user waits for a screen to load. */
    public static void settle() throws Exception {
        Set<?> current = (Set<?>) field(RequestQueue.class, "mCurrentRequests")
                .get(VolleySingleton.getInstance().getRequestQueue());
        try {
            waitUntil(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("requests not answered: " + current, e);
        }
    }

    /** The next activity the app starts, without bringing it up (implicit intents, such as the system's permission dialog, are passed over). */
    public static Intent nextIntent() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = app.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for the next activity the app starts and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextActivity() throws Exception {
        Intent intent = nextIntent();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Shows this tab of the main screen and returns its fragment's view, once it has one. */
    public static View openTab(MainActivity main, TabHostManager.TabHostType type) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(type.ordinal());
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(type.getTitle()) != null
                && main.getSupportFragmentManager().findFragmentByTag(type.getTitle()).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(type.getTitle()).getView();
    }

    /** The view, its screen laid out at a phone's size (480x800). */
    public static View onPhone(View view) {
        View root = view.getRootView();
        ViewGroup.LayoutParams params = root.getLayoutParams();
        boolean full = params == null || params.height == ViewGroup.LayoutParams.MATCH_PARENT;
        int mode = full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        root.measure(View.MeasureSpec.makeMeasureSpec(480, mode), View.MeasureSpec.makeMeasureSpec(800, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return view;
    }

    /**
     * Whether the view shows with a width and a height on its screen laid out at a phone's size,
     * once scrolled into sight as a finger would.
     */
    public static boolean drawn(View view) {
        View root = onPhone(view).getRootView();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // The part of the view its parents leave in sight, up to the screen's edges.
        Rect shown = new Rect(0, 0, view.getWidth(), view.getHeight());
        View at = view;
        while (at != root && at.getVisibility() == View.VISIBLE && !shown.isEmpty()) {
            View parent = (View) at.getParent();
            shown.offset(at.getLeft() - parent.getScrollX(), at.getTop() - parent.getScrollY());
            shown.intersect(0, 0, parent.getWidth(), parent.getHeight());
            at = parent;
        }
        return at == root && view.getVisibility() == View.VISIBLE && shown.intersect(0, 0, 480, 800);
    }

    /**
     * A user's tap: the view must be drawn on a phone's screen (see drawn). The tap comes after the
     * half second in which the app drops a second tap (CommonUtils.isFastDoubleClick).
     */
    public static void tap(View view) throws Exception {
        if (!drawn(view)) {
            throw new AssertionError("a finger can't reach " + view + ": " + view.getWidth() + "x" + view.getHeight());
        }
        field(CommonUtils.class, "lastClickTime").set(null, 0L);
        view.performClick();
    }

    /** A finger's touch (down, then up) at the centre of the laid-out list's row that shows this text. */
    public static void touchRow(ListView list, String text) throws Exception {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                field(CommonUtils.class, "lastClickTime").set(null, 0L);
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the view or one of its children is a TextView reading text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the alert dialog on screen. */
    public static void answerDialog(int which) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger pulling the laid-out list down from its top and letting go. */
    public static void pullDown(ListView list) {
        laidOut(list);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 10, 0));
        for (int y = 50; y <= 450; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 240, 450, 0));
    }

    /**
     * A pull on the list while the row is gone from the stand-in, so that the server answers it with
     * an error; the row is put back after. Requests already on the way (a neighbouring page's first
     * load) are answered before. Returns the hint the list's header shows then.
     */
    public String pullWhileGone(ListView list, String table, JSONObject row) throws Exception {
        settle();
        server.store.delete(table, row.getLong("pk"));
        pullDown(list);
        settle();
        server.store.insert(table, row);
        return ((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString();
    }

    /** The rows of a list once laid out, as many as the adapter holds. */
    public static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The row the list's adapter shows whose TextView (id) reads text, or null. */
    public static View row(ListView list, int id, String text) {
        if (list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Clicks the list's row whose TextView (id) reads text, as a tap on it would. */
    public static void clickRow(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The first web view in the view and its children, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Calls a method of a JavaScript interface the screen put on its web view, as its page would. */
    public static void callPage(WebView web, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no " + method + " on " + name);
    }
}
