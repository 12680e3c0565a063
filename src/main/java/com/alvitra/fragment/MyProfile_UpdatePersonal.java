/*
 * Saving here edits no profile fields. It opens a chat with the patient whose id getKKHServicePK
 * returns. If that follower is already stored locally, it looks up the local conversation.
 * Otherwise it first fetches the patient from the server and saves it, then does the same lookup.
 * If no conversation exists, one is created on the server first. Every successful path ends by
 * opening ConversationDetailActivity through MyHandlerManager.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.MyHandlerManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyProfile_UpdatePersonal extends BasicTextEditorCustomFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		mTextTop.setText(R.string.personal_text_top);
		mButton.setText(R.string.apply_update_info);
		mButton.setVisibility(View.VISIBLE);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.title_update_personal);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		View rightView = getActivity().findViewById(R.id.right);
		rightView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSave() {
		super.onSave();
		MobclickAgent.onEvent(myHandler.activity, "Profile_Change_Profile");
		// Declared final so the callbacks further down can capture it.
		final long servicePK = MyApplication.getInstance().getKKHServicePK();
		Follower patient = FollowerRepository.getFollowerForId(servicePK);
		// With the follower already stored locally, the server fetch is skipped.
		if (patient != null) {
			Conversation conversation = ConversationRepository
			        .getConversationByChatId(Message.combinationPatientType(servicePK));
			gotoConversationDetail(servicePK, conversation == null);
		} else {
			getPatientDetail(servicePK);
		}
	}

	/**
	 * Only reached when no local conversation exists. patient_pk is read again from the
	 * application instead of the parameter, and in this flow it holds the same value.
	 */
	private void postAddConversation(final long servicePK) {
		KKHVolleyClient.newConnection("conversations/add/")
		        .addParameter("patient_pk", MyApplication.getInstance().getKKHServicePK())
		        .addParameter("doctor_pk", DoctorProfile.getPK()).doPost(new KKHIOAgent() {

			        @Override
			        public void success(JSONObject json) {
				        // The conversation now exists on the server, so the chat opens.
				        gotoConversationDetail(servicePK, false);
			        }

		        });
	}

	/**
	 * A true flag creates the conversation first, and its success callback calls back here with
	 * false. So at most one server round-trip happens before the chat opens.
	 */
	private void gotoConversationDetail(long servicePK, boolean isAddConversation) {
		if (isAddConversation) {
			postAddConversation(servicePK);
		} else {
			PauseData pauseData = new PauseData();
			pauseData.setClassName(ConversationDetailActivity.class);
			pauseData.setBundle(ConversationListFragment.getConversationBundle(Message
			        .combinationPatientType(servicePK)));
			MyHandlerManager.gotoActivity(myHandler, pauseData);
		}
	}

	/**
	 * Sends a GET to patientsfordoctor/{pk}/ with doctor_pk. Saving the follower locally means the
	 * next save takes the local branch and skips this fetch.
	 */
	private void getPatientDetail(final long patientPk) {
		KKHVolleyClient
		        .newConnection(String.format("patientsfordoctor/%d/", patientPk))
		        .addParameter("doctor_pk", DoctorProfile.getPK()).doGet(new KKHIOAgent() {

			        @Override
			        public void success(JSONObject json) {
				        Follower patient = new Follower(json);
				        FollowerRepository.saveFollower(patient);
				        Conversation conversation = ConversationRepository
				                .getConversationByChatId(Message
				                        .combinationPatientType(patientPk));
				        gotoConversationDetail(patientPk, conversation == null);
			        }

		        });
	}
}
