// Stand-in for the Agora RTC SDK (io.agora.rtc): the served versions do not fit the app (3.4.0's create
// throws a checked exception the app does not catch; 4.2.6 moved to io.agora.rtc2).
package io.agora.rtc;

/**
 * Hears the engine's events; a subclass overrides the ones it needs. RtcEngine calls them on
 * the main thread.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * Totals of a call, passed when the channel is left.
     */
    public static class RtcStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }
}
