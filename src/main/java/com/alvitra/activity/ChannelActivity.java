/*
 * Drives one outgoing call from start to teardown. applyVideoCall asks the server for a call, and
 * its answer sets mVideoCallPk and joins the channel. The engine's join callback sets mIsJoined
 * and starts the repeating ping, and the leave callback clears it. hangUp and leaveChannel share
 * the teardown: pings stop, the channel is left only if joined, and the hangup request goes out
 * only while mVideoCallPk is nonzero, which it then zeroes so the request is sent once.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.VideoCancelRejectEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.http.URLRepository;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.ToastUtil;

import org.json.JSONObject;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Video call with the patient given by the PATIENT_PK extra. The server opens the call and names
 * its channel; the doctor joins that channel on the RTC engine, pings the call while it lasts and
 * hangs it up on leaving. A cancel or reject from the patient (VideoCancelRejectEvent, sent by
 * push) ends the call as well.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity {

    /**
     * Time between two pings of a running call.
     */
    static final long PING_INTERVAL = 10 * 1000;

    /**
     * Read once from the intent; 0 when the extra is missing.
     */
    long mPatientPk;
    /**
     * Zero until the server has opened the call, and again once the call has ended.
     */
    long mVideoCallPk;
    /**
     * True only between the engine's join and leave callbacks, so leaveChannel never asks the
     * engine to leave a channel it did not join.
     */
    boolean mIsJoined;
    TextView mStatusView;
    /**
     * Created in a field initializer on the main thread, so the ping runs on that thread too.
     */
    Handler mPingHandler = new Handler();

    Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            KKHVolleyClient.newConnection(String.format(URLRepository.PING_VIDEO_CALL,
                    DoctorProfile.getPK(), mVideoCallPk)).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject obj) {
                }
            });
            // Reposts itself after each ping, so pings repeat every PING_INTERVAL until
            // removeCallbacks stops them. The ping's answer is ignored.
            mPingHandler.postDelayed(this, PING_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPatientPk = getIntent().getLongExtra("PATIENT_PK", 0);
        initViews();
        initActionBar();
        applyVideoCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pings stop even when nothing was joined, and a call still open at this point gets its
        // hangup request.
        mPingHandler.removeCallbacks(mPingRunnable);
        if (mVideoCallPk != 0) {
            hangUp();
        }
    }

    private void initViews() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        mStatusView = new TextView(this);
        mStatusView.setText("正在发起视频通话...");
        layout.addView(mStatusView);
        Button hangUpButton = new Button(this);
        hangUpButton.setText("挂断");
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        layout.addView(hangUpButton);
        setContentView(layout);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("视频通话");
        ((ImageView) findViewById(R.id.left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
    }

    /**
     * Asks the server to call the patient; its answer carries the call pk, the engine's vendor key,
     * the channel and the channel key.
     */
    private void applyVideoCall() {
        KKHVolleyClient.newConnection(String.format(URLRepository.POST_VIDEO_CALL_APPLY,
                DoctorProfile.getPK()))
                .addParameter("patient_pk", mPatientPk)
                .doPost(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // A missing "pk" gives 0, which the rest of the screen treats as no open
                        // call, so no hangup would be sent for it.
                        mVideoCallPk = json.optLong("pk");
                        // The engine is set up from this answer's vendor key before getRtcEngine
                        // is used to join.
                        MyApplication.getInstance().setRtcEngine(json.optString("vendor_key"));
                        // The doctor's pk, cast to int, becomes the engine uid. The join result
                        // arrives later through onJoinChannelSuccess.
                        MyApplication.getInstance().getRtcEngine().joinChannel(
                                json.optString("channel_key"), json.optString("channel"), "",
                                (int) DoctorProfile.getPK());
                    }

                    @Override
                    public void failure(boolean isUnconnected, int errorCode, String message,
                                        JSONObject reponseObject) {
                        super.failure(isUnconnected, errorCode, message, reponseObject);
                        // No call was opened, so the screen closes without a hangup request.
                        finish();
                    }
                });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        mIsJoined = true;
        mStatusView.setText("等待患者接听...");
        mPingHandler.postDelayed(mPingRunnable, PING_INTERVAL);
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        mIsJoined = false;
    }

    /**
     * The patient cancelled or rejected the call: the server already knows, so the call is only
     * left here.
     */
    public void onEvent(VideoCancelRejectEvent event) {
        ToastUtil.showShort(this, "患者已取消或拒绝视频通话");
        // Zeroed before leaving, so the later onDestroy does not send a hangup for a call the
        // server has already ended.
        mVideoCallPk = 0;
        leaveChannel();
        finish();
    }

    /**
     * Back goes through hangUp, so the server is told of the hangup before the screen finishes.
     */
    @Override
    public void onBackPressed() {
        hangUp();
    }

    /**
     * Can run twice and still send one request. A tap on the button sends the hangup and zeroes
     * mVideoCallPk, so the onDestroy that follows finds 0 and sends nothing more.
     */
    private void hangUp() {
        leaveChannel();
        if (mVideoCallPk != 0) {
            KKHVolleyClient.newConnection(String.format(URLRepository.POST_VIDEO_CALL_HANGUP,
                    DoctorProfile.getPK(), mVideoCallPk)).doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject obj) {
                }
            });
            mVideoCallPk = 0;
        }
        // Not from onDestroy: finishing there would also close the screen recreated after it.
        if (!isDestroyed()) {
            finish();
        }
    }

    /**
     * Pending pings are cleared first, so none is posted for a call that is being left.
     */
    private void leaveChannel() {
        mPingHandler.removeCallbacks(mPingRunnable);
        if (mIsJoined) {
            MyApplication.getInstance().getRtcEngine().leaveChannel();
        }
    }
}
