/*
 * Shows one custom service application to the doctor and lets the doctor approve or decline it.
 * The record key comes from the pk argument in onCreate. Once the activity exists, the record is
 * fetched from custom_service_records/{pk}/ with for_doctor=1, parsed into a CustomService and
 * bound to the views. Accept and reject post to the approve or decline path. When the reply
 * carries a message, that message is stored locally, the appointment list is told to refresh and
 * the activity finishes with a result; otherwise the detail is loaded again.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.event.UpdateAppointListEvent;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.CustomService;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

import org.json.JSONObject;

public class CustomServiceDetailFragment extends BaseFragment {
	
	TextView mStatusView;
	TextView mPatientNameView;
	TextView mMessageForDoctorView;
	Button mAcceptBtn;
	Button mRejectBtn;
	
	CustomService customService;
	long pk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing argument yields 0, which then goes into every request path.
		pk = getArguments().getLong("pk", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_custom_service_detail, null);
		
		mStatusView = (TextView) view.findViewById(R.id.status_show);
		mPatientNameView = (TextView) view.findViewById(R.id.patient_name_show);
		mMessageForDoctorView = (TextView) view.findViewById(R.id.message_for_doctor_show);
		mAcceptBtn = (Button) view.findViewById(R.id.accept_btn);
		mRejectBtn = (Button) view.findViewById(R.id.reject_btn);
		
		mAcceptBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				auditCustomService(true);
			}
		});
		
		mRejectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				auditCustomService(false);
			}
		});
		
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		getCustomServiceDetail();
	}

	private void initActionBar() {
		// The left header image closes the whole activity instead of popping a fragment.
		ImageView leftImageView = (ImageView) getActivity().findViewById(R.id.left);
		leftImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
	
	private void getCustomServiceDetail() {
		KKHVolleyClient.newConnection(String.format(
				"custom_service_records/%d/", pk))
				.addParameter("for_doctor", 1)
				.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

					@Override
					public void success(JSONObject jsonObject) {
						customService = new CustomService(jsonObject, true);
						bindData();
					}
					
					// The base failure handling runs first, then the title falls back to the
					// generic custom service name so the header still names the screen.
					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject optData) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								optData);
						getActivity().setTitle(String.format(ResUtil.getStringRes(R.string.service_application), ResUtil.getStringRes(R.string.custom_service)));
					}
			
		});
	}

	/**
	 * NEW and DCL statuses show in secondary red and every other status in green. Accept and
	 * reject are made visible only for NEW; this method does not hide them, so otherwise their
	 * visibility is whatever the layout gives.
	 */
	private void bindData() {
		if (customService != null) {
			getActivity().setTitle(String.format(ResUtil.getStringRes(R.string.service_application), customService.getName()));
			mStatusView.setText(customService.getStatusDesc());
			if ("NEW".equals(customService.getStatus()) || "DCL".equals(customService.getStatus())) {
				mStatusView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
			}
			else {
				mStatusView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
			}
			mPatientNameView.setText(String.format(ResUtil.getStringRes(R.string.patient_name), customService.getPatientName()));
			if (StringUtil.isNotBlank(customService.getPatientMessage())) {
				mMessageForDoctorView.setText(String.format(ResUtil.getStringRes(R.string.note), customService.getPatientMessage()));
			}
			else {
				mMessageForDoctorView.setText(String.format(ResUtil.getStringRes(R.string.note), ResUtil.getStringRes(R.string.no_note)));
			}
			
			if ("NEW".equals(customService.getStatus())) {
				mAcceptBtn.setVisibility(View.VISIBLE);
				mRejectBtn.setVisibility(View.VISIBLE);
			}
		}
		else {
			getActivity().setTitle(String.format(ResUtil.getStringRes(R.string.service_application), ResUtil.getStringRes(R.string.custom_service)));
		}
	}
	
	/**
	 * Both actions share this request and differ only in the last path segment, approve or
	 * decline.
	 */
	private void auditCustomService(boolean isAccept) {
		String url = "";
		if (isAccept) {
			url = String.format("doctors/%d/custom_service_records/%d/approve/", DoctorProfile.getPK(), pk);
		}
		else {
			url = String.format("doctors/%d/custom_service_records/%d/decline/", DoctorProfile.getPK(), pk);
		}
		KKHVolleyClient.newConnection(url)
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

					@Override
					public void success(JSONObject jsonObject) {
						JSONObject msgObj = jsonObject.optJSONObject("message");
						// A returned message is saved to the local store before
						// UpdateAppointListEvent is posted, and then the activity is finished with
						// a result.
						if (msgObj != null) {
							Message message = new Message(msgObj);
							MessageRepository.saveMessage(message);
							eventBus.post(new UpdateAppointListEvent());
							MyHandlerManager.finishActivityReturnResult(myHandler);
						}
						else {
							// Without a message the screen stays open and fetches the record again
							// to show its new status.
							getCustomServiceDetail();
						}
					}
			
		});
	}
}
