/*
 * Forwards RTC engine callbacks to the activity that was set last, so the engine keeps one fixed
 * handler while screens change.
 */
package com.alvitra.manager;

import com.alvitra.activity.BaseEngineEventHandlerActivity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The one event handler given to the RTC engine; it passes each engine event on to the screen
 * registered last (the resumed BaseEngineEventHandlerActivity), and drops it when there is none.
 */
public class MessageHandler extends IRtcEngineEventHandler {

	/**
	 * Holds only the latest screen. Setting a new one replaces the old, and the earlier screen
	 * stops getting events.
	 */
	private BaseEngineEventHandlerActivity mActivity;

	public void setActivity(BaseEngineEventHandlerActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
		if (mActivity != null) {
			mActivity.onJoinChannelSuccess(channel, uid, elapsed);
		}
	}

	@Override
	public void onLeaveChannel(RtcStats stats) {
		if (mActivity != null) {
			mActivity.onLeaveChannel(stats);
		}
	}
}
