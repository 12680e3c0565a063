/*
 * Syncs the doctor's follower list. get requests followers with afterts set to the timestamp
 * stored as PATIENT_AFTER_TS, and success saves the reply together with that record through
 * FollowerRepository. Every callback is then forwarded to the wrapped KKHIOAgent if there is one.
 */
package com.alvitra.http;

import com.alvitra.greenDao.ObjectTs;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.greenDao.repository.ObjectTsRepository;
import com.alvitra.model.DoctorProfile;

import org.json.JSONObject;

public class PatientIOAgent implements IOAgent {

	KKHIOAgent mWrappedAgent;

	public PatientIOAgent(KKHIOAgent wrappedAgent) {
		this.mWrappedAgent = wrappedAgent;
	}

	public void get() {
		ObjectTs objTS = ObjectTsRepository
				.getObjectTsForType("PATIENT_AFTER_TS");
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/followers/",
						DoctorProfile.getPK())).addParameter(
				"afterts", objTS.getTs()).doGet(this);
	}

	@Override
	public void read(JSONObject jsonObject) {
		success(jsonObject);
	}

	@Override
	public void failure(boolean isTimeOutException, int errorCode, String errorMsg, JSONObject jsonObj) {

		if (null != mWrappedAgent)
			mWrappedAgent.failure(isTimeOutException, errorCode, errorMsg, jsonObj);
	}

	public void success(JSONObject jsonObject) {
		// The record is looked up again here rather than kept from get, so the save uses whatever
		// is stored when the reply arrives.
		ObjectTs objTS = ObjectTsRepository
				.getObjectTsForType("PATIENT_AFTER_TS");
		FollowerRepository.saveFollowers(jsonObject, objTS);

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

}
