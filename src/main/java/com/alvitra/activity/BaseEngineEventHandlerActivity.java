/*
 * Makes each screen of this kind the RTC callback target whenever it comes to the front, with
 * no-op defaults for the two engine callbacks.
 */
package com.alvitra.activity;

import com.alvitra.MyApplication;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Base of screens that receive the RTC engine's events: manager.MessageHandler forwards each
 * engine callback to the activity registered with MyApplication, which is the one resumed last.
 * Subclasses override the callbacks they need.
 */
public abstract class BaseEngineEventHandlerActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume. Nothing here clears it on pause, so the screen resumed last
        // stays the target.
        MyApplication.getInstance().setEngineEventHandlerActivity(this);
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }
}
