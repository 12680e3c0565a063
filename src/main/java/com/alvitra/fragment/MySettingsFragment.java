/*
 * Shows a doctor's settings screen: it fetches the doctor's service list and group-chat room
 * status from the server, writes each service's fee or on/off state into its row, and opens the
 * matching editor when a row is tapped. onActivityCreated starts both requests; getServices locks
 * the five service rows and spins their arrow icons until the reply arrives, then bindData fills
 * the rows and servicesMap, which onClick reads by service code. bindData reads the profile's
 * phone fee, so when the doctor's name is not yet loaded the profile is fetched first and bindData
 * runs after it. Editors that return RESULT_OK, and UpdateSettingEvent, trigger a reload;
 * UpdateGroupchatStatusEvent changes only the group-chat label.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.AppointServiceActivity;
import com.alvitra.activity.BaseWebViewActivity;
import com.alvitra.activity.CustomServiceActivity;
import com.alvitra.activity.GroupchatSettingActivity;
import com.alvitra.activity.MessageServiceActivity;
import com.alvitra.activity.MoreActivity;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.activity.MyPatientTagsActivity;
import com.alvitra.activity.PrescribeServiceActivity;
import com.alvitra.activity.ServicePhoneSettingActivity;
import com.alvitra.activity.ServiceVideoSettingActivity;
import com.alvitra.activity.UFHSettingActivity;
import com.alvitra.activity.VisitTemplatesActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.SupportServiceFragment;
import com.alvitra.event.SettingRedDot4GroupchatEvent;
import com.alvitra.event.UpdateGroupchatStatusEvent;
import com.alvitra.event.UpdateSettingEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Services;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySettingsFragment extends BaseFragmentV4 implements View.OnClickListener {

	/**
	 * Request codes for the editor activities. onActivityResult does not check which code came
	 * back: any RESULT_OK reloads the services.
	 */
	static final int MESSAGE_REQUEST_CODE = 101;
	static final int PHONE_REQUEST_CODE = 102;
	static final int PRESCRIBE_REQUEST_CODE = 103;
	static final int APPOINT_REQUEST_CODE = 104;
	static final int PATIENT_TRANSFER_CODE = 105;
	static final int CUSTOME_SERVICE = 106;
	static final int SERVICE_VIDEO = 107; // 视频信问

	View mMessageView;
	View mPhoneView;
	View mAppointmentView;
	View mPrescribeView;
	View mCustomServiceView;
	View mPatientsGroupchatView;
	TextView mChargeForMessage;
	TextView mChargeForPhone;
	TextView mChargeForPrescribe;
	TextView mChargeForAppointment;
	TextView mStatusOfCustomService;
	TextView mGroupchatStatus;
	TextView mServiceVideoStatusView; // 视频信问的设置

	ImageView mMessageNavigation;
	ImageView mPhoneNavigation;
	ImageView mAppointmentNavigation;
	ImageView mPrescribeNavigation;
	ImageView mCustomServiceNavigation;
	View mGroupchatNewFeatureImg;


	/**
	 * Latest parsed services response. It is null until the first successful load, which the
	 * custom-service tap checks for. A failed reload leaves the previous value in place.
	 */
	Services services;
	/**
	 * Keyed by service code (MSG, PHN, VDO, DRG, APT, UFH and others). It is filled only in
	 * bindData and never cleared, so a reload overwrites entries that have the same code. Until
	 * the first bind it is empty, and tapping a service row then shows the connect-failed toast.
	 */
	Map<String, Services> servicesMap = new HashMap<String, Services>();

	// 开关群聊的标记
	private boolean mIsOpenGroupchat = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The UFH row is made visible only in bindData, once a UFH service is present in the response.
	 */
	View mUFHFeatureView;
	TextView mUFHStatusView;
	View mUFHLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings, null);

		mChargeForMessage = (TextView) view.findViewById(R.id.charge_for_message);
		mChargeForPhone = (TextView) view.findViewById(R.id.charge_for_phone);
		mChargeForAppointment = (TextView) view.findViewById(R.id.charge_for_appoint);
		mChargeForPrescribe = (TextView) view.findViewById(R.id.charge_for_prescribe);
		mStatusOfCustomService = (TextView) view.findViewById(R.id.status_of_custom_service_show);
		mUFHStatusView = (TextView) view.findViewById(R.id.status_of_ufh_tv);


		mMessageNavigation = (ImageView) view.findViewById(R.id.message_navigation);
		mPhoneNavigation = (ImageView) view.findViewById(R.id.phone_navigation);
		mAppointmentNavigation = (ImageView) view.findViewById(R.id.appointment_navigation);
		mPrescribeNavigation = (ImageView) view.findViewById(R.id.prescribe_navigation);
		mCustomServiceNavigation = (ImageView) view.findViewById(R.id.custom_service_navigation);
		mGroupchatStatus = (TextView) view.findViewById(R.id.groupchat_status);

		mServiceVideoStatusView = (TextView) view.findViewById(R.id.service_video_status_tv);

		mMessageView = view.findViewById(R.id.consult_by_message_layout);
		mPhoneView = view.findViewById(R.id.consult_by_phone_layout);
		mAppointmentView = view.findViewById(R.id.appointment_layout);
		mPrescribeView = view.findViewById(R.id.consult_by_prescribe_layout);
		mCustomServiceView = view.findViewById(R.id.custom_service_layout);
		mPatientsGroupchatView = view.findViewById(R.id.patients_groupchat_layout);

		mGroupchatNewFeatureImg = view.findViewById(R.id.groupchat_new_feature_img);
		mUFHLayout = view.findViewById(R.id.ufh_layout);
		mUFHFeatureView = view.findViewById(R.id.ufh_new_feature_img);




		// Only the first five of these rows are locked by setServicesStatus while loading. The
		// group-chat and UFH rows stay clickable throughout.
		mMessageView.setOnClickListener(this);
		mPhoneView.setOnClickListener(this);
		mAppointmentView.setOnClickListener(this);
		mPrescribeView.setOnClickListener(this);
		mCustomServiceView.setOnClickListener(this);
		mPatientsGroupchatView.setOnClickListener(this);
		mUFHLayout.setOnClickListener(this);
		

		view.findViewById(R.id.contact_cc_layout).setOnClickListener(this);
		view.findViewById(R.id.more_layout).setOnClickListener(this);
		view.findViewById(R.id.patient_tags_ll).setOnClickListener(this);
		view.findViewById(R.id.visit_layout).setOnClickListener(this);
        view.findViewById(R.id.service_video_layout).setOnClickListener(this);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The two requests are independent and update different views, so their replies may arrive
		// in either order.
		initActionBarView();
		getServices();
		getSettingStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Locks the rows, then requests doctors/{pk}/services/ with a loading agent. On success it
	 * parses the reply into services and binds it, either at once or after the profile request. On
	 * failure the agent's default handling runs and the rows keep their previous text. The rows
	 * are unlocked in both cases.
	 */
	private void getServices() {
		setServicesStatus(false);
		Long pk = DoctorProfile.getPK();
		String url = String.format("doctors/%d/services/", pk);
		KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent(this.getActivity(), KKHIOAgent.TITLE_LOADING) {
			@Override
			public void success(JSONObject json) {
				services = new Services(json);
				DoctorProfile doctor = DoctorProfile.getInstance();
				if (doctor.getName() == null) {
					getDoctorProfile();
				} else {
					bindData();
				}
				// Rows are unlocked here whether bindData has already run or was deferred to the
				// profile request.
				setServicesStatus(true);
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				setServicesStatus(true);
			}
		});
	}

	/**
	 * Requests the doctor's group chat rooms. Only success is handled here, so on failure the
	 * label and mIsOpenGroupchat keep their previous values, which start out as open. Example:
	 * objects [{"enable":true}] shows open, and objects [] shows closed.
	 */
	private void getSettingStatus() {
		String url = String.format("doctors/%d/group_chat_rooms/", DoctorProfile.getPK());
		KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				// 解析json数据
				JSONObject meta = json.optJSONObject("meta");
				JSONArray jsonArray = json.optJSONArray("objects");
				// Only the first room's "enable" flag is read. An empty or missing "objects" array
				// gives no room, which reads as closed.
				JSONObject jsonObject = jsonArray == null ? null : jsonArray.optJSONObject(0);
				// optBoolean returns false when the key is absent, so a room with no "enable"
				// field also reads as closed.
				mIsOpenGroupchat = jsonObject != null && jsonObject.optBoolean("enable");
				bindGroupchatStatus();
			}
		});
	}

	/**
	 * With false, the rows stop taking clicks, each arrow is replaced by the loading drawable, and
	 * one shared rotation animation starts on all five, so they spin in step. With true, the
	 * animations are cleared and the gray arrows restored.
	 */
	private void setServicesStatus(boolean clickable) {
		mMessageView.setClickable(clickable);
		mPhoneView.setClickable(clickable);
		mAppointmentView.setClickable(clickable);
		mPrescribeView.setClickable(clickable);
		mCustomServiceView.setClickable(clickable);

		if (!clickable) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
			
			mMessageNavigation.setImageResource(R.drawable.loading_sm_outer_black);
			mPhoneNavigation.setImageResource(R.drawable.loading_sm_outer_black);
			mAppointmentNavigation.setImageResource(R.drawable.loading_sm_outer_black);
			mPrescribeNavigation.setImageResource(R.drawable.loading_sm_outer_black);
			mCustomServiceNavigation.setImageResource(R.drawable.loading_sm_outer_black);
			
			mMessageNavigation.startAnimation(anim);
			mPhoneNavigation.startAnimation(anim);
			mAppointmentNavigation.startAnimation(anim);
			mPrescribeNavigation.startAnimation(anim);
			mCustomServiceNavigation.startAnimation(anim);
		} else {
			mMessageNavigation.clearAnimation();
			mPhoneNavigation.clearAnimation();
			mAppointmentNavigation.clearAnimation();
			mPrescribeNavigation.clearAnimation();
			mCustomServiceNavigation.clearAnimation();
			
			mMessageNavigation.setImageResource(R.drawable.arrow_2_right_gray_width);
			mPhoneNavigation.setImageResource(R.drawable.arrow_2_right_gray_width);
			mAppointmentNavigation.setImageResource(R.drawable.arrow_2_right_gray_width);
			mPrescribeNavigation.setImageResource(R.drawable.arrow_2_right_gray_width);
			mCustomServiceNavigation.setImageResource(R.drawable.arrow_2_right_gray_width);
		}
	}

	private void bindGroupchatStatus() {
		mGroupchatStatus.setText(mIsOpenGroupchat ? "开启" : "关闭");
	}

	/**
	 * Walks the service list, stores each entry in servicesMap, and writes each known code's state
	 * into its row. TSF is stored but shown nowhere. The custom-service label is reset to closed
	 * first and switched to open by any unmatched code that is enabled; disabled ones never switch
	 * it back. Example: codes X disabled and Y enabled give open, and with no other codes it stays
	 * closed.
	 */
	private void bindData() {
		mStatusOfCustomService.setText(ResUtil.getStringRes(R.string.close));
		for (Services service : services.getList()) {
			servicesMap.put(service.getCode(), service);
			boolean isEnable = service.ismEnable();

			if ("DRG".equals(service.getCode())) {
				// The prescribe row shows only no-fee or closed; the service's fee is not read.
				mChargeForPrescribe.setText(isEnable ? R.string.no_service_fee : R.string.close);
			} else if ("MSG".equals(service.getCode())) {
				if (service.ismEnable()) {
					// A gift amount of 0 shows the free label. Otherwise the amount is formatted,
					// for example 3 gives "3个/条".
					if (service.getGiftAmount() == 0) {
						mChargeForMessage.setText(R.string.free);
					} else {
						mChargeForMessage.setText(String.format("%d个/条", service.getGiftAmount()));
					}
				} else {
					mChargeForMessage.setText(R.string.closed);
				}
			} else if ("PHN".equals(service.getCode())) {
				// The phone fee comes from DoctorProfile, not from the service entry, which is why
				// the profile must be loaded first. Example: a fee of 20 gives "20元/10分钟".
				mChargeForPhone.setText(isEnable ? DoctorProfile.getInstance().getPhoneFee() + "元/10分钟" : ResUtil
						.getStringRes(R.string.close));
			} else if ("VDO".equals(service.getCode())) {
				// The video row uses the service's own fee, for example 30 gives "30元/15分钟".
				mServiceVideoStatusView.setText(isEnable ? service.getFee() + "元/15分钟" : ResUtil
                        .getStringRes(R.string.close));
            } else if ("APT".equals(service.getCode())) {
				if (service.ismEnable()){
					// A nonzero fee is formatted, for example 50 gives "50元"; a zero fee shows the
					// free label.
					if(service.getFee() != 0){
						mChargeForAppointment.setText(String.format("%d元", service.getFee()));
					}else {
						mChargeForAppointment.setText(R.string.free);
					}
				} else {
					mChargeForAppointment.setText(R.string.close);
				}
				
			} else if ("TSF".equals(service.getCode())) {
				// the transfer service has no entry on this screen
			} else if ("UFH".equals(service.getCode())) {
				// Once a UFH service arrives the row becomes visible, and nothing here hides it
				// again.
				mUFHLayout.setVisibility(View.VISIBLE);
				if (service.ismEnable()) {
					mUFHStatusView.setText("开启");
				} else {
					mUFHStatusView.setText("关闭");
				}
			} else {
				if (service.ismEnable()) {
					mStatusOfCustomService.setText(ResUtil.getStringRes(R.string.open));
				}
			}
		}
		if (!Preference.isFlag("group_chat_new_feature_image_status")) {
			mGroupchatNewFeatureImg.setVisibility(View.GONE);
		} else {
			mGroupchatNewFeatureImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the host activity's action-bar widgets and sets the title. Each lookup is dereferenced
	 * directly, so the host layout must contain every one of these ids. UpdateSettingEvent runs
	 * this again.
	 */
	private void initActionBarView() {
		getActivity().findViewById(R.id.search_btn).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right).setVisibility(View.GONE);
		getActivity().findViewById(R.id.left).setVisibility(View.GONE);
		getActivity().findViewById(R.id.right_img).setVisibility(View.GONE);
		getActivity().findViewById(R.id.lucky_money_img).setVisibility(View.GONE);
		getActivity().findViewById(R.id.myprofileFragment_add_symbol).setVisibility(View.GONE);
		getActivity().findViewById(R.id.main_badge_dot).setVisibility(View.GONE);
		getActivity().findViewById(R.id.conversataionFragment_add_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.remind_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.actionbar_main_commodityfragment).setVisibility(View.GONE);
		getActivity().setTitle(R.string.settings);
	}

	/**
	 * Loads the profile into the DoctorProfile singleton and then binds the services. Only success
	 * is handled, so if this request fails bindData is not run and the rows keep their earlier
	 * text.
	 */
	void getDoctorProfile() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/", DoctorProfile.getPK())).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				DoctorProfile doctor = DoctorProfile.getInstance();
				doctor.set(json);
				bindData();
			}

		});
	}

	@Override
	public void onClick(View view) {
		// Each service row looks up its entry by code and shows the connect-failed toast when it
		// is missing. Otherwise it passes the current status and fee as extras and starts the
		// editor for a result, so that a save reloads this screen.
		switch (view.getId()) {

		case R.id.consult_by_message_layout:
			MobclickAgent.onEvent(myHandler.activity,"Services_Chat_Clicked");
			Services messageService = servicesMap.get("MSG");
			if (null == messageService) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
			} else {
				Intent message = new Intent(getActivity(), MessageServiceActivity.class);
				message.putExtra("SERVICE", messageService);
				startActivityForResult(message, MESSAGE_REQUEST_CODE);
			}
			break;

		case R.id.consult_by_phone_layout:
			MobclickAgent.onEvent(myHandler.activity,"Services_Call_Clicked");
			Services phoneService = servicesMap.get("PHN");
			if (null == phoneService) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
			} else {
				Intent phone = new Intent(getActivity(), ServicePhoneSettingActivity.class);
				phone.putExtra("arg_service_phone_status", phoneService.ismEnable());
				// As on the row, the phone fee is taken from the profile, while video and
				// appointment use the service entry's fee.
				phone.putExtra("fee", DoctorProfile.getInstance().getPhoneFee());
				phone.putExtra("is_editable", phoneService.isFeeEditable());
				startActivityForResult(phone, PHONE_REQUEST_CODE);
			}
			break;
		case R.id.service_video_layout:
			Services serviceVideoService = servicesMap.get("VDO");
			if (null == serviceVideoService) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
			} else {
				Intent intent = new Intent(getActivity(), ServiceVideoSettingActivity.class);
				intent.putExtra("arg_service_video_status", serviceVideoService.ismEnable());
				intent.putExtra("fee", serviceVideoService.getFee());
				intent.putExtra("is_editable", serviceVideoService.isFeeEditable());
				startActivityForResult(intent, SERVICE_VIDEO);
            }
            break;
		case R.id.consult_by_prescribe_layout:
			MobclickAgent.onEvent(myHandler.activity,"Services_Drug_Clicked");
			Services medicineService = servicesMap.get("DRG");
			if (null == medicineService) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
			} else {
				Intent drug = new Intent(getActivity(), PrescribeServiceActivity.class);
				drug.putExtra("SERVICE_CODE", medicineService.getCode());
				drug.putExtra("SERVICE_IS_ENABLE", medicineService.ismEnable());
				startActivityForResult(drug, PRESCRIBE_REQUEST_CODE);
			}
			break;
		case R.id.appointment_layout:
			MobclickAgent.onEvent(myHandler.activity,"Services_Appointment_Clicked");
			Services serviceAppoint = servicesMap.get("APT");
			if (null == serviceAppoint) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
			} else {
				Intent appoint = new Intent(getActivity(), AppointServiceActivity.class);
				appoint.putExtra("SERVICE_CODE", serviceAppoint.getCode());
				appoint.putExtra("SERVICE_IS_ENABLE", serviceAppoint.ismEnable());
				appoint.putExtra("SERVICE_APPOINT_CONDITION", serviceAppoint.getCondition());
				appoint.putExtra("fee", serviceAppoint.getFee());
				appoint.putExtra("is_editable", serviceAppoint.isFeeEditable());
				appoint.putExtra("SERVICE_APPOINT_TEMPLATE", serviceAppoint.getMessageTemplate());
				startActivityForResult(appoint, APPOINT_REQUEST_CODE);
			}
			break;
		case R.id.custom_service_layout:
			MobclickAgent.onEvent(myHandler.activity,"Services_Custom_Service_Clicked");
			// The flag is set before the services check, so a tap marks this feature as seen even
			// when the list has not loaded.
			Preference.setFlag("NEW_FEATREU_CUSTOM_SERVICE");
			// As on the other rows, a service list that never loaded shows the connect-failed toast.
			if (null == services) {
				ToastUtil.showShort(getActivity(), R.string.error_connect_failed);
				break;
			}
			Intent customService = new Intent(getActivity(), CustomServiceActivity.class);
			// The editor receives the custom services as a JSON array string, built from the last
			// loaded response.
			customService.putExtra("SERVICES", services.getCustomServiceJSONArray().toString());
			startActivityForResult(customService, CUSTOME_SERVICE);
			break;
		case R.id.ufh_layout:
			Services ufhService = servicesMap.get("UFH");
			// A contracted doctor opens the UFH settings screen; otherwise the service's own page
			// opens in a web view with an empty title.
			if (ufhService.isContracted()) {
				Intent ufhIntent = new Intent(getActivity(), UFHSettingActivity.class);
				startActivity(ufhIntent);
			} else {
				Intent webIntent = new Intent(getActivity(), BaseWebViewActivity.class);
				webIntent.putExtra("arg_url", ufhService.getUfhUrl());
				webIntent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "");
				startActivity(webIntent);
			}
			// The flag is set only once, so only the first tap hides the new-feature marker.
			if (!Preference.isFlag("tag_ufh_new_feature")) {
				Preference.setFlag("tag_ufh_new_feature");
				mUFHFeatureView.setVisibility(View.GONE);
			}
			break;
		case R.id.contact_cc_layout:
			MobclickAgent.onEvent(myHandler.activity,"Profile_Contact_Service_Click");
			SupportServiceFragment dialogFragment = new SupportServiceFragment();
			MyHandlerManager.showDialog(myHandler, dialogFragment);

			break;
		case R.id.more_layout:
			MobclickAgent.onEvent(myHandler.activity,"Setting_More_Settings");
			Intent more = new Intent(getActivity(), MoreActivity.class);
			startActivity(more);
			break;
		case R.id.btnLogoff:
			// Asks for confirmation before logging off. The positive button clears the session,
			// opens the login screen and finishes the host activity; the dialog can be cancelled.
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			alert.setMessage("是否确定退出");
			alert.setNegativeButtonText("返回");
			alert.setPositiveButtonText("确定");
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MobclickAgent.onEvent(myHandler.activity,"Settings_Exit_Button");
					// The logoff runs before the login screen is started.
					MyApplication.getInstance().logoff();
					Intent intent = new Intent(getActivity(), MyLoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			});
			alert.setSupportCancel(true);
			getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
			break;
		case R.id.patient_tags_ll:
			MobclickAgent.onEvent(myHandler.activity,"Settings_Tags");
			Intent tag = new Intent(getActivity(), MyPatientTagsActivity.class);
			startActivity(tag);
			break;

		case R.id.visit_layout:
			Intent vIntent = new Intent(getActivity(), VisitTemplatesActivity.class);
			startActivity(vIntent);
			break;
		case R.id.patients_groupchat_layout:

			MobclickAgent.onEvent(myHandler.activity,"Services_Patient_Group_Chat_Clicked");
			Intent patientsGroupchat = new Intent(getActivity(), GroupchatSettingActivity.class);
			startActivity(patientsGroupchat);
			// Only on the first visit: the flag is set, the marker hidden, and
			// SettingRedDot4GroupchatEvent(false) is posted on the event bus so subscribers can
			// clear their own dot. After this the flag blocks any further post.
			if (!Preference.isFlag("group_chat_new_feature_image_status")) {
				Preference.setFlag("group_chat_new_feature_image_status");
				mGroupchatNewFeatureImg.setVisibility(View.GONE);
				eventBus.post(new SettingRedDot4GroupchatEvent(false));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any editor returning RESULT_OK triggers a full reload; a cancelled editor changes
		// nothing.
		if (resultCode == Activity.RESULT_OK) {
			getServices();
		}
	}

	/**
	 * Event-bus handler that repeats the setup from onActivityCreated: action bar, services and
	 * group-chat status.
	 */
	public void onEvent(UpdateSettingEvent event) {
		initActionBarView();
		getServices();
		getSettingStatus();
	}

	/**
	 * Takes the new state straight from the event, with no network request.
	 */
	public void onEvent(UpdateGroupchatStatusEvent event) {
		mIsOpenGroupchat = event.isOpen();
		bindGroupchatStatus();
	}

}
