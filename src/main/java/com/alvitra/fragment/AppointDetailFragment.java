/*
 * Shows one appointment to a doctor and sends the doctor's approve or decline decision along with
 * a note. onCreate reads the appointment pk from the arguments, and onCreateView binds the views.
 * onActivityCreated then wires the action bar and buttons before calling postAppointDetail. A
 * successful detail fetch stores appointDetail and runs bindData, which fills the views and loads
 * the patient's avatar and title. Approve and decline post the note text, and their responses
 * either open a conversation screen or fetch the detail again. appointDetail stays null until the
 * first successful fetch, and the click handlers that need it return early until then.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.dialog.AlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.AppointDetail;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Message;
import com.alvitra.model.PauseData;
import com.alvitra.model.Patient;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

import org.json.JSONObject;

public class AppointDetailFragment extends BaseFragment {

	/**
	 * Set in onCreate and again in onResume; supplies the fragment manager for the loading agent
	 * and the agree dialog, and the title target in bindData.
	 */
	private Activity activity;
	/**
	 * Appointment pk from the "pk" argument; every appointment request URL is built from it.
	 */
	int mPK;
	Button mRefuseBtn;
	Button mAgreeBtn;
	TextView mDateText;
	EditText mDoctorMsgEdit;
	TextView mStatusDescText;
	TextView mQuotaText;
	TextView mPatientName;
	ImageView mRightView;
	AppointDetail appointDetail;
	View mLayoutBtnView;
	Patient patient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments set by the caller; a missing "pk" key reads as 0.
		mPK = getArguments().getInt("pk");
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_appoint_detail, null);
		mRefuseBtn = (Button) view.findViewById(R.id.refuse);
		mAgreeBtn = (Button) view.findViewById(R.id.agree);
		mDoctorMsgEdit = (EditText) view.findViewById(R.id.doctor_msg);
		mStatusDescText = (TextView) view.findViewById(R.id.status_desc);
		mDateText = (TextView) view.findViewById(R.id.date);
		mQuotaText = (TextView) view.findViewById(R.id.quota);
		mPatientName = (TextView) view.findViewById(R.id.patient_name);
		mLayoutBtnView = view.findViewById(R.id.layout_btn);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looks up R.id.left and R.id.avatar in the host activity's layout, not in this
		// fragment's, and must run before bindData uses mRightView.
		initActionBar();
		mRefuseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Appointment_Decline");
				// Only the confirm button sends the decline; the other listener does nothing.
				DialogFragment alert = AlertDialogFragment.newInstance("", "您确定拒绝吗?",
						"确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								postAppointDecline();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						}, true);
				getFragmentManager().beginTransaction().add(alert, "ALERT")
						.commit();
			}
		});
		mAgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Appointment_Approved");
				// appointDetail is null until the detail request succeeds, so a click before then
				// does nothing.
				if (appointDetail == null) {
					return;
				}
				// A zero quota asks for confirmation first. For example, month 3, day 12 and a
				// slot description produce a prompt that 3月12日 is full, with an offer to add one
				// more. Any other quota sends the approve at once.
				if (appointDetail.getAvailNum() == 0) {
					DialogFragment alert = AlertDialogFragment.newInstance(
							"",
							String.format(
									"%d月%d日%s的加号名额已满，是否还要再加？",
									appointDetail.getMonth(),
									appointDetail.getDay(),
									appointDetail.getTimesLotDesc()
								), "再加一个", "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									FlurryAgent.logEvent("Appointment_Addtion_Approved");
									postAppointApprove();
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									FlurryAgent.logEvent("Appointment_Addtion_Declined");
								}
							}, true);
					activity.getFragmentManager().beginTransaction()
							.add(alert, "ALERT").commit();
				} else {
					postAppointApprove();
				}
			}
		});
		
		// Logs the begin-edit event on the first change to the text, whether it was typed or set
		// by bindData; isFirst keeps this to once per fragment instance.
		mDoctorMsgEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (isFirst) {
					FlurryAgent.logEvent("Appointment_Begin_Edit_Note");
				}
				isFirst = false;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Fetched last, so every listener is in place before bindData can run.
		postAppointDetail();

	}
	
	boolean isFirst = true;

	@Override
	public void onResume() {
		super.onResume();
		activity = getActivity();
	}

	private void initActionBar() {
		getActivity().setTitle("");
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mRightView = (ImageView) getActivity().findViewById(R.id.avatar);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new PatientDetailFragment();
				Bundle args = new Bundle();
				// Uses appointDetail, which is null before the detail request returns; a click
				// before then does nothing.
				if (appointDetail == null) {
					return;
				}
				args.putLong("PATIENT_PK", appointDetail.getPatientId());
				fragment.setArguments(args);
				// Replaces R.id.main with the patient's profile and adds the change to the back
				// stack, so back returns to this screen.
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});
	}

	/**
	 * GETs appointments/<pk>/ with an empty fordoctor parameter; pk 42, for example, gives
	 * appointments/42/. Failures are ignored, which leaves appointDetail as it was, null on the
	 * first load. Approve and decline also call this again when their response carries no message.
	 */
	private void postAppointDetail() {
		KKHHttpClient
				.newConnection(String.format("appointments/%d/", mPK))
				.addParameter("fordoctor", "")
				.doGet(new KKHIOAgent(activity.getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						appointDetail = new AppointDetail(json);
						bindData();
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {}
				});
	}

	private void bindData() {
		mStatusDescText.setText(appointDetail.getStatusDesc());
		StringBuilder sb = new StringBuilder();
		// Builds the date line; month 3 and day 12, for example, give 3月12日 followed by the
		// weekday and slot descriptions, separated by spaces.
		sb.append(appointDetail.getMonth()).append("月")
				.append(appointDetail.getDay()).append("日").append(" ")
				.append(appointDetail.getWeekdayDesc()).append(" ")
				.append(appointDetail.getTimesLotDesc());
		mDateText.setText(sb.toString());
		// A zero quota shows the full-quota text in orange; otherwise the remaining count is
		// shown, so 2 gives 剩2个名额.
		if (appointDetail.getAvailNum() == 0) {
			mQuotaText.setText("名额已满");
			mQuotaText.setTextColor(ResUtil.getResources()
					.getColor(R.color.orange));
		} else {
			mQuotaText.setText(String.format("剩%d个名额",
					appointDetail.getAvailNum()));
		}
		mPatientName.setText(String.format("患者:%s",
				appointDetail.getPatientName()));
		mDoctorMsgEdit.setText(appointDetail.getDoctorMessage());
		// Puts the cursor after the existing note; getDoctorMessage must not return null here.
		mDoctorMsgEdit.setSelection(appointDetail.getDoctorMessage().length());
		// Only status "NEW" keeps the approve and decline buttons. Any other status hides the
		// quota while keeping its space, removes the buttons and disables the note.
		if ("NEW".equals(appointDetail.getStatus())) {
			mLayoutBtnView.setVisibility(View.VISIBLE);
		} else {
			mQuotaText.setVisibility(View.INVISIBLE);
			mLayoutBtnView.setVisibility(View.GONE);
			if (StringUtil.isBlank(appointDetail.getDoctorMessage()))
				mDoctorMsgEdit.setHint("");
			mDoctorMsgEdit.setEnabled(false);
		}

		if (patient == null) {
			patient = new Patient();
		}
		// Looks up the locally stored follower for this patient id. If none is found, a new empty
		// Patient is used so the title lines below have an object, and getPatientDetail fetches
		// the real one.
		patient = Patient.getFollowerByPk(appointDetail.getPatientId());
		if(patient!= null) {
			ImageManager.imageLoader(patient.getPic(), mRightView);
		} else {
			patient = new Patient();
			getPatientDetail(appointDetail.getPatientId());
		}
		// The title prefers the alias and falls back to the name; a follower fetched later updates
		// only the avatar, not this title.
		String patientName = patient.getPatientAlias();
		if (StringUtil.isBlank(patientName)) {
			patientName = patient.getName();
		}
		if (activity != null) {
			activity.setTitle(patientName);
		}

	}

	/**
	 * GETs doctors/<doctor pk>/followers/<patient pk>/, saves the "follower" object locally and
	 * loads its picture into the avatar view; failures are ignored.
	 */
	private void getPatientDetail(long patientPk) {
		KKHHttpClient.newConnection(String.format("doctors/%d/followers/%d/", DoctorProfile.getPK(), patientPk))
				.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						patient = new Patient(json.optJSONObject("follower"));
						patient.save();
						ImageManager.imageLoader(patient.getPic(), mRightView);
					}
					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {}
				});
	}

	/**
	 * POSTs the current note text as doctor_message to appointments/<pk>/decline/.
	 */
	private void postAppointDecline() {
		KKHHttpClient
				.newConnection(String.format("appointments/%d/decline/", mPK))
				.addParameter("doctor_message", mDoctorMsgEdit.getText().toString())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// With a returned message, opens its conversation (CHAT_ID "pat_" + patient pk);
						// otherwise reloads the detail to show the new status.
						JSONObject msgObj = json.optJSONObject("message");
						if ( msgObj != null) {
							Message message = new Message(msgObj);
							message.save();
							Bundle args = new Bundle();
							args.putInt("CONVERSATION_PK",
									message.getConversationPk());
							args.putInt("PATIENT_PK", message.getToId());
							args.putString("CHAT_ID", com.alvitra.greenDao.Message.combinationPatientType(message.getToId()));
							PauseData data = new PauseData();
							data.setClassName(ConversationDetailActivity.class);
							data.setBundle(args);
							// Hands the target activity class and its arguments to
							// MyHandlerManager together with myHandler.
							MyHandlerManager.gotoActivity(myHandler, data);
						} else {
							postAppointDetail();
						}
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}

	/**
	 * Same request shape as postAppointDecline, sent to appointments/<pk>/approve/.
	 */
	private void postAppointApprove() {
		KKHHttpClient
				.newConnection(String.format("appointments/%d/approve/", mPK))
				.addParameter("doctor_message", mDoctorMsgEdit.getText().toString())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// As with decline, a returned message leads to its conversation screen,
						// and a response without one starts a fresh detail fetch.
						JSONObject msgObj = json.optJSONObject("message");
						if (msgObj != null) {
							Message message = new Message(msgObj);
							message.save();
							Bundle args = new Bundle();
							args.putInt("CONVERSATION_PK",
									message.getConversationPk());
							args.putInt("PATIENT_PK", message.getToId());
							args.putString("CHAT_ID", com.alvitra.greenDao.Message.combinationPatientType(message.getToId()));
							PauseData data = new PauseData();
							data.setClassName(ConversationDetailActivity.class);
							data.setBundle(args);
							MyHandlerManager.gotoActivity(myHandler, data);
						} else {
							postAppointDetail();
						}
					}
					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});
	}
}
