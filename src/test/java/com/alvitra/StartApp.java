/*
 * Walks the app's start path end to end against the stub server and prints what each screen shows,
 * for a person to read instead of asserting anything. It seeds one PND doctor, launches the splash
 * screen, asks for a login code and types the one the server stored, then visits every tab of the
 * main screen. show and collect gather the visible, non-empty texts under each activity's decor
 * view.
 */
package com.alvitra;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.activity.SplashScreenActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountApi;

/**
 * The start command (README): the server stand-in, then the app's launcher under Robolectric,
 * printing each screen it reaches and the texts it shows. Not a test: surefire runs it only when
 * named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {
    /**
     * This number differs from StartPathTest's and from the 1390000xxxx numbers that
     * loggedInDoctor hands out.
     */
    static final String PHONE = "13800000002";

    @Test
    public void start() throws Exception {
        AccountApi.newDoctor(server.store, PHONE).put("account_status", "PND").put("doctor_name", "Demo Doctor");
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(splash);
        Activity login = nextActivity();
        show(login);
        ((EditText) login.findViewById(R.id.phone_num)).setText(PHONE);
        ((Button) login.findViewById(R.id.btnSend)).performClick();
        // No SMS is sent. Once the app's code request has been handled, the code is read from the
        // server's sms_codes table.
        waitUntil(() -> server.store.first("sms_codes", "phone_num", PHONE) != null);
        String code = server.store.first("sms_codes", "phone_num", PHONE).getString("code");
        System.out.println("  phone " + PHONE + ", the code the stand-in sent: " + code);
        ((EditText) login.findViewById(R.id.pwd)).setText(code);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        Activity main = nextActivity();
        show(main);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            tabs.setCurrentTab(i);
            // A condition that is always true makes waitUntil run exactly one 100 ms looper round,
            // which lets the tab's fragment attach before its tag is printed.
            waitUntil(() -> true);
            System.out.println("  tab " + i + ": " + tabs.getCurrentTabTag());
        }
        // Lists every request the server answered during the walk, in the order it recorded them.
        System.out.println("requests served: " + server.requests);
    }

    private static void show(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " shows " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the recursion stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
