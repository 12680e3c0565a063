/*
 * Receives callbacks from the Getui push SDK. A pass-through payload is acknowledged to the SDK,
 * turned into a Notification and handed to KKHNotificationManager, which builds the visible
 * notification. A new client id is sent to the server under the logged-in doctor's pk. The other
 * callbacks only log.
 */
package com.alvitra.receiver;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KKHNotificationManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Notification;
import com.alvitra.utility.StringUtil;

import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class GetuiIntentService extends GTIntentService {

	private static final String TAG = "GetuiSdk";
	/**
	 * Static, so it keeps counting across messages for the life of the process. It only grows when
	 * a payload equals the transmission-data string resource.
	 */
	private static int cnt = 0;

	public GetuiIntentService() {

	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d(TAG, "onReceiveServicePid -> " + pid);
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		String appid = msg.getAppid();
		String taskid = msg.getTaskId();
		String messageid = msg.getMessageId();
		byte[] payload = msg.getPayload();
		String pkg = msg.getPkgName();
		String cid = msg.getClientId();

		// 第三方回执调用接口
		boolean result = PushManager.getInstance().sendFeedbackMessage(context,
				taskid, messageid, 90001);
		Log.d(TAG, "call sendFeedbackMessage = "
				+ (result ? "success" : "failed"));

		Log.d(TAG, "onReceiveMessageData -> " + "appid = " + appid
				+ "\ntaskid = " + taskid + "\nmessageid = " + messageid
				+ "\npkg = " + pkg + "\ncid = " + cid);

		if (payload == null) {
			Log.e(TAG, "receiver payload = null");
		} else {
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String data = new String(payload);
			Log.d(TAG, "receiver payload = " + data);
			// This makes repeated identical test payloads distinct: the first becomes "<text>-0",
			// the next "<text>-1", and so on.
			if (data.equals(getResources().getString(R.string.push_transmission_data))) {
				data += "-" + cnt;
				cnt++;
			}
			Notification ntf = new Notification(data);
			KKHNotificationManager.getInstance().buildNotification(context, ntf);
		}

		Log.d(TAG,
				"----------------------------------------------------------------------------------------------");
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
		// Registration is skipped until a doctor pk above zero exists and the client id is not
		// blank. The request clears the token, push_user_id and push_channel_id fields and records
		// getui as the push method with this client id.
		if (DoctorProfile.getPK() > 0 && StringUtil.isNotBlank(clientid)) {
			KKHVolleyClient
					.newConnection(
							String.format("doctors/%d/updatetoken/",
									DoctorProfile.getPK()))
					.addParameter("token", "")
					.addParameter("push_user_id", "")
					.addParameter("push_channel_id", "")
					.addParameter("push_method", "getui")
					.addParameter("push_client_id", clientid)
					.doPost(new KKHIOAgent() {

						@Override
						public void success(JSONObject json) {
							LogWrapper.getInstance().v(
									"user token %s updated successfully.");

						}
					});
		}
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d(TAG, "onReceiveOnlineState -> "
				+ (online ? "online" : "offline"));
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

		int action = cmdMessage.getAction();
	}
}
