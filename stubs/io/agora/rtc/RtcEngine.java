// Stand-in for the Agora RTC SDK (io.agora.rtc): the served versions do not fit the app (3.4.0's create
// throws a checked exception the app does not catch; 4.2.6 moved to io.agora.rtc2).
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

/**
 * The audio/video call engine. This device has no media engine and no call server: joining a
 * channel succeeds locally (no other side ever joins) and leaving is reported back.
 * Events reach the handler on the main thread.
 */
public class RtcEngine {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler mHandler;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String vendorKey, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /**
     * Joins channelName as uid (0: the engine picks one); onJoinChannelSuccess follows. Returns 0.
     */
    public int joinChannel(String key, final String channelName, String optionalInfo, int uid) {
        final long start = SystemClock.elapsedRealtime();
        // When uid is 0, the uid is picked here at random from 1 to Integer.MAX_VALUE - 1, where
        // Agora assigns one itself.
        final int joinedUid = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.onJoinChannelSuccess(channelName, joinedUid,
                        (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        return 0;
    }

    /**
     * Leaves the channel; onLeaveChannel follows. Returns 0.
     */
    public int leaveChannel() {
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.onLeaveChannel(stats);
            }
        });
        return 0;
    }
}
