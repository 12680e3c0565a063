/*
 * Shows the profile of a doctor fetched from the server and lets the current doctor transfer a
 * patient to them with a note. onCreate reads the target doctor's key, the patient's key and the
 * patient's display fields from the arguments. onActivityCreated sets up the title and back button
 * and sends the GET, whose success replaces doctor and fills the views through bindData. The
 * transfer button opens a dialog with a text field, and confirming it POSTs the transfer. On
 * success TransferSendActivity opens with the new transfer key and the patient fields; on failure
 * an alert shows the error.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.TransferSendActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.KKHDialogEditTextFragment;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorDetail;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.PauseData;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.view.RoundedImageView;

import org.json.JSONObject;

public class TransferDoctorDetailFragment extends BaseFragment {

	/**
	 * Key of the target doctor, used in the intro URL; it is 0 when the argument is absent.
	 */
	long doctorPk;
	long patientPk;

	RoundedImageView avatarView;
	TextView nameView;
	TextView titleView;
	TextView hospitalAndDepartmentView;
	TextView amountView;
	View conditionsLayout;
	View featureLayout;
	View bioLayout;
	TextView conditionsView;
	TextView featureView;
	TextView bioView;
	Button transferButton;

	/**
	 * Replaced when the GET succeeds; the transfer dialog reads its name and key from whichever
	 * instance is current when the button is tapped.
	 */
	DoctorDetail doctor = new DoctorDetail();

	/**
	 * The patient's display fields are not shown here; they are only carried forward into
	 * gotoTransferDetail.
	 */
	String name;
	String headerPic;
	int age;
	String region;
	String sex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctorPk = getArguments().getLong("DOCTOR_ID", 0L);
		patientPk = getArguments().getLong("PATIENT_PK", 0L);
		name = getArguments().getString("PARAMS_NAME");
		headerPic = getArguments().getString("PARAMS_HEADER_PIC");
		age = getArguments().getInt("PARAMS_AGE", 0);
		region = getArguments().getString("PARAMS_REGION");
		sex = getArguments().getString("PARAMS_SEX");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.frag_transfer_doctor_detail, null);
		avatarView = (RoundedImageView) view.findViewById(R.id.avatar);
		nameView = (TextView) view.findViewById(R.id.doctor_name_show);
		titleView = (TextView) view.findViewById(R.id.doctor_title_show);
		hospitalAndDepartmentView = (TextView) view.findViewById(R.id.hospital_and_department_show);
		amountView = (TextView) view.findViewById(R.id.amount_show);
		conditionsLayout = view.findViewById(R.id.conditions_ll);
		featureLayout = view.findViewById(R.id.feature_ll);
		bioLayout = view.findViewById(R.id.bio_ll);
		conditionsView = (TextView) view.findViewById(R.id.conditions_show);
		featureView = (TextView) view.findViewById(R.id.feature_show);
		bioView = (TextView) view.findViewById(R.id.bio_show);
		transferButton = (Button) view.findViewById(R.id.transfer_btn);
		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declared final so the confirm listener can read the typed note through
				// getTextEdit when the button is pressed.
				final KKHDialogEditTextFragment alert = new KKHDialogEditTextFragment();
				alert.setTitle(String.format("确定转诊给%s医生?", doctor.getName()));
				alert.setHintText("给转诊医生的留言");
				alert.setSupportNegativeBtn(true);
				alert.setPositiveBtnListener(
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// submit the transfer with the entered note
							postPatientTransfer(doctor.getPk(), alert.getTextEdit());
						}
					}
				);
				getFragmentManager().beginTransaction()
							.add(alert, "ALERT")
							.commit();
			}
		});		
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		getTransferDoctorDetail();
	}

	/**
	 * The doctorPk parameter shadows the field and receives doctor.getPk(). The POST goes to the
	 * current doctor's transfer endpoint and carries the patient key, the target key and the note.
	 */
	private void postPatientTransfer(long doctorPk, String noteMessage) {
		KKHVolleyClient.newConnection(
				String.format("doctors/%d/patient_transfer/", DoctorProfile.getPK())
			)
			.addParameter("patient_pk", patientPk)
			.addParameter("to_doctor_pk", doctorPk)
			.addParameter("note_message", noteMessage)
			.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
				@Override
				public void success(JSONObject json) {
					// optLong returns 0 when transfer_pk is missing, and that 0 is still passed on
					// to the next screen.
					long transferPk = json.optLong("transfer_pk");
					gotoTransferDetail(transferPk);
				}

				@Override
				public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					// The agent's own failure handling runs first, and the alert is shown after
					// it.
					super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

					String message;
					// A blank server message falls back to the generic failed_retry text.
					if (StringUtil.isBlank(errorMsgToUser)) {
						message = ResUtil.getStringRes(R.string.failed_retry);
					} else {
						message = errorMsgToUser;
					}

					KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
					alert.setMessage(message);
					alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
					alert.setPositiveButton(new DialogInterface.OnClickListener() {

						// The positive button has no action of its own here.
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}

					});
					alert.setSupportCancel(false);
					MyHandlerManager.showDialog(myHandler, alert);
				}
			});
	}

	private void gotoTransferDetail(long transferPk) {
		Bundle bundle = new Bundle();
		bundle.putLong("PARAMS_TRANSFER_PK", transferPk);
		bundle.putLong("PATIENT_PK", patientPk);
		bundle.putString("PARAMS_NAME", name);
		bundle.putString("PARAMS_HEADER_PIC", headerPic);
		bundle.putInt("PARAMS_AGE", age);
		bundle.putString("PARAMS_REGION", region);
		bundle.putString("PARAMS_SEX", sex);
		// Marks the next screen as showing a sent transfer; the patient fields received as
		// arguments are passed on unchanged.
		bundle.putString("PARAMS_TRANSFER_TYPE", "sent");

		// Navigation goes through a PauseData handed to MyHandlerManager rather than a direct
		// startActivity.
		PauseData pauseData = new PauseData();
		pauseData.setClassName(TransferSendActivity.class);
		pauseData.setBundle(bundle);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}

	private void getTransferDoctorDetail() {
		// For example, with a current doctor key of 5 and a doctorPk of 9 the path is
		// "doctors/5/patient_transfer/doctor_intro/9/".
		KKHVolleyClient.newConnection(String.format("doctors/%d/patient_transfer/doctor_intro/%d/", DoctorProfile.getPK(), doctorPk))
			.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
				@Override
				public void success(JSONObject json) {
					doctor = new DoctorDetail();
					doctor.setDoctor(json);
					bindData();
				}
			});
	}

	private void bindData() {
		// The avatar is loaded from the picture URL, and a circular image built from the doctor's
		// name is passed along with it.
		ImageManager
				.imageLoader(
						doctor.getPicUrl(),
						avatarView,
						BitmapUtil.createCircularImageByName(doctor.getName(),
								avatarView));
		nameView.setText(doctor.getName());
		titleView.setText(doctor.getTitle());
		hospitalAndDepartmentView.setText(doctor.getHospital() + "  "
				+ doctor.getDepartment());
		amountView.setText(String.format(ResUtil
				.getStringRes(R.string.apple_count),
				doctor.getTransferPrice()));
		// Optional sections are only made visible when their text is non-blank and are never
		// hidden here, so their starting visibility comes from the layout.
		if (StringUtil.isNotBlank(doctor.getTransferCondition())) {
			conditionsLayout.setVisibility(View.VISIBLE);
			conditionsView.setText(doctor.getTransferCondition());
		}
		if (StringUtil.isNotBlank(doctor.getFeature())) {
			featureLayout.setVisibility(View.VISIBLE);
			featureView.setText(doctor.getFeature());
		}
		if (StringUtil.isNotBlank(doctor.getBio())) {
			bioLayout.setVisibility(View.VISIBLE);
			bioView.setText(doctor.getBio());
		}
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.transfer_detail_info);
		// The back arrow finishes the whole activity instead of popping a fragment.
		ImageView left = (ImageView) getActivity().findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}
}
