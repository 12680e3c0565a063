/*
 * Fetches doctor and patient message lists, stores them through MessageRepository and then passes
 * each result on to a wrapped KKHIOAgent. It is the IOAgent of its own requests, so the request
 * callbacks come back into read and failure here. currentRequest records which fetch was issued
 * last; the storage choice in success and the retry in failure both depend on it, so one instance
 * should run only one request at a time. The paged fetch loops through getMsgPage until the
 * server's page counts match, saving each page on a shared single-thread executor.
 */
package com.alvitra.http;

import android.os.Handler;

import com.alvitra.MyApplication;
import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.model.DoctorProfile;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageIOAgent implements IOAgent {

	KKHIOAgent mWrappedAgent;
	private String category;
	private long beforePk;
	private long toUserPk;
	Handler mHandler;
	Executor mExecutor;

	/**
	 * Never reset, so an instance retries at most once over its whole life, not once per request.
	 */
	private int reloadCount = 0;

	private int currentRequest = 0;

	private final int REQUEST_GET_NEW_MESSAGE = 0;
	private final int REQUEST_GET_HISTORY_MESSAGE = 1;
	private final int REQUEST_GET_ALL_HISTORY_MESSAGE = 2;
	private final int REQUEST_GET_PATIENT_NEW_MESSAGE = 3;
	private final int REQUEST_GET_PATIENT_HISTORY_MESSAGE = 4;

	public MessageIOAgent(KKHIOAgent agent) {
		mWrappedAgent = agent;
		// The executor is kept in the application session under "executor", so instances that
		// share the session queue their saves on the same single background thread, in order.
		mExecutor = (Executor) MyApplication.getInstance().session
				.get("executor");
		if (null == mExecutor) {
			mExecutor = Executors.newSingleThreadExecutor();
			MyApplication.getInstance().session.put("executor", mExecutor);
		}
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	public void get() {
		currentRequest = REQUEST_GET_NEW_MESSAGE;
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/messages/v2/",
						DoctorProfile.getPK())).doGet(this);
	}

	/**
	 * Uses the values from setToUserPk, setBeforePk and setCategory, so these must be set before
	 * calling.
	 */
	public void getHistoryMsg() {
		currentRequest = REQUEST_GET_HISTORY_MESSAGE;
		KKHVolleyClient.newConnection(
				String.format("messages/from_users/%d/to_users/%d/history/",
						DoctorProfile.getPK(), getToUserPk())).addParameter(
				"page_size", 20).addParameter("before_pk", getBeforePk())
				.addParameter("category", getCategory()).doGet(this);
	}

	public void getMsgPage() {
		currentRequest = REQUEST_GET_ALL_HISTORY_MESSAGE;
		// after_pk comes from the stored MESSAGE_PAGE_AFTER_PK record and stays 0 when that
		// record's pk is 0.
		long afterPk = 0;
		ObjectTs objTS = ObjectTsRepository
				.getObjectTsForType("MESSAGE_PAGE_AFTER_PK");
		if (objTS.getPk() != 0) {
			afterPk = objTS.getPk();
		}
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/messages/page/", DoctorProfile.getPK()))
				.addParameter("after_pk", afterPk).doGet(this);
	}

	public void getPatientNewMsg() {
		currentRequest = REQUEST_GET_PATIENT_NEW_MESSAGE;
		KKHVolleyClient.newConnection(
				String.format("patients/%d/messages/v2/",
						DoctorProfile.getPK())).doGet(this);
	}

	public void getPatientHistoryMsg() {
		currentRequest = REQUEST_GET_PATIENT_HISTORY_MESSAGE;
		KKHVolleyClient.newConnection(
				String.format("messages/from_users/%d/to_users/%d/history/",
						DoctorProfile.getPK(), getToUserPk())).addParameter(
				"page_size", 20).addParameter("before_pk", getBeforePk())
				.addParameter("category", "P2D").doGet(this);
	}

	@Override
	public void read(JSONObject jsonObject) {
		success(jsonObject);
	}

	@Override
	public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
			JSONObject errorJsonObj) {
		// The session entry is cleared before the error is forwarded, as on every success path
		// except the paged branch that has meta.
		MyApplication.getInstance().session
				.put("MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);

		if (null != mWrappedAgent)
			mWrappedAgent.failure(isTimeout, errorCode, errorMsgToUser,
					errorJsonObj);

		// retry once after a timeout
		if (isTimeout && reloadCount < 1) {
			// For example, a timeout on getHistoryMsg sets reloadCount to 1, fires onPreExecute
			// again and reissues getHistoryMsg with the same settings; a second timeout is only
			// forwarded. REQUEST_GET_NEW_MESSAGE is handled by the final else.
			reloadCount++;
			onPreExecute();
			if (currentRequest == REQUEST_GET_HISTORY_MESSAGE)
				getHistoryMsg();
			else if (currentRequest == REQUEST_GET_ALL_HISTORY_MESSAGE)
				getMsgPage();
			else if (currentRequest == REQUEST_GET_PATIENT_NEW_MESSAGE)
				getPatientNewMsg();
			else if (currentRequest == REQUEST_GET_PATIENT_HISTORY_MESSAGE)
				getPatientHistoryMsg();
			else
				get();
		}
	}
	
	public void success(final JSONObject jsonObject) {
		JSONObject metaJsonObject = jsonObject.optJSONObject("meta");
		final JSONArray objectArray = jsonObject.optJSONArray("objects");
		// A reply without an "objects" array goes straight to the wrapped agent, and nothing is
		// saved.
		if (null == objectArray) {
			if (null != mWrappedAgent)
				mWrappedAgent.read(jsonObject);
			return;
		}

		if (currentRequest == REQUEST_GET_HISTORY_MESSAGE) {
			MyApplication.getInstance().session.put(
					"MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);
			MessageRepository.saveMessages(objectArray, false, false);
		} else if (currentRequest == REQUEST_GET_ALL_HISTORY_MESSAGE) {
			if (metaJsonObject == null) {
				MyApplication.getInstance().session.put(
						"MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE",
						null);
				MessageRepository.saveMessages(objectArray, true, false);
			} else {
				// Example: next_pk 120, page_count 3 and current_page_count 1 store 120, queue the
				// page save and request again with after_pk=120. When current_page_count reaches
				// 3, the final save runs and then calls mHandler, which must have been set through
				// setHandler.
				long nextPk = metaJsonObject.optLong("next_pk");
				int pageCount = metaJsonObject.optInt("page_count");
				int currentPageCount = metaJsonObject
						.optInt("current_page_count");

				if (0 != nextPk) {
					ObjectTs objTS = ObjectTsRepository
							.getObjectTsForType("MESSAGE_PAGE_AFTER_PK");
					objTS.setType("MESSAGE_PAGE_AFTER_PK");
					objTS.setPk(nextPk);
					ObjectTsRepository.insertOrUpdate(objTS);
				}
				if (pageCount != currentPageCount) {
					// The save is only queued; the next page request is issued at once, without
					// waiting for it.
					mExecutor.execute(new Runnable() {

						@Override
						public void run() {
							MessageRepository.saveMessages(objectArray, false,
									true);
						}
					});
					getMsgPage();
				} else {
					mExecutor.execute(new Runnable() {

						@Override
						public void run() {
							MessageRepository.saveMessages(objectArray, true,
									true);
							mHandler.sendEmptyMessageAtTime(0, 1000);
						}
					});
				}
			}
			
		}  else if (currentRequest == REQUEST_GET_PATIENT_NEW_MESSAGE) {
			MyApplication.getInstance().session.put(
					"MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);
			MessageRepository.saveMessages(objectArray, true, false);
		} else if (currentRequest == REQUEST_GET_PATIENT_HISTORY_MESSAGE) {
			MyApplication.getInstance().session.put(
					"MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);
			MessageRepository.saveMessages(objectArray, false, false);
		} else {
			MyApplication.getInstance().session.put(
					"MESSAGES_TO_CONVERSATION_IN_GET_MESSAGE_PAGE", null);
			MessageRepository.saveMessages(objectArray, true, false);
		}

		// For paged fetches this runs after every page, and it may run before that page's queued
		// save has finished.
		if (null != mWrappedAgent)
			mWrappedAgent.read(jsonObject);

	}

	@Override
	public void onPreExecute() {
		if (null != mWrappedAgent)
			mWrappedAgent.onPreExecute();
	}

	@Override
	public void onPostExecute() {

		if (null != mWrappedAgent)
			mWrappedAgent.onPostExecute();
	}

	public long getBeforePk() {
		return beforePk;
	}

	public void setBeforePk(long beforePk) {
		this.beforePk = beforePk;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getToUserPk() {
		return toUserPk;
	}

	public void setToUserPk(long toUserPk) {
		this.toUserPk = toUserPk;
	}
}
