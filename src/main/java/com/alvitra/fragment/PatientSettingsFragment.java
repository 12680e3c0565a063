/*
 * Shows and edits one patient's settings for the current doctor: pin to top, block, virtual and
 * special message charge. onCreate loads the stored Follower for the PATIENT_PK argument and
 * derives the chat id. onActivityCreated calls bindData, which copies the Follower flags into the
 * switches and decides which rows are visible. Switch changes are posted to the server; on success
 * the shared follower field, the local repositories and the view are updated. When no local
 * Conversation exists for the chat id, postConversationAdd creates one first and then replays the
 * change. The charge choice stays in memory until the back button posts it and closes the
 * activity.
 */
package com.alvitra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.MessagePriceSpecialActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.event.UpdateBlockListEvent;
import com.alvitra.event.UpdatePatientDetailEvent;
import com.alvitra.event.UpdatePatientSettingsEvent;
import com.alvitra.greenDao.Conversation;
import com.alvitra.greenDao.Follower;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.ConversationRepository;
import com.alvitra.greenDao.repository.FollowerRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.alvitra.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PatientSettingsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Tell postConversationAdd which setting to apply once the conversation exists.
	 */
	private static final int TYPE_IS_TOP = 0;
	private static final int TYPE_IS_BLOCK = 1;
	private static final int TYPE_IS_VIRTUAL = 2;

	/**
	 * Primary key read from the PATIENT_PK argument; every request path and repository lookup uses
	 * it.
	 */
	long mPatientId;
	String mChatId;
	View mTopLayout, mBlockLayout, mVirtualLayout, mChargePriceLayout;
	SwitchButtonView mTopSBV, mBlockSBV, mVirtualSBV, mSpecialChargesSBV;
	TextView mChargePriceShow, tipsMessageSpecialSettingsShow;
	/**
	 * Shared by all handlers: each success callback mutates it, then bindData or
	 * setChargePriceShow re-renders from it.
	 */
	Follower follower;
	/**
	 * Pending special-charge choice, written into follower only when the back button is pressed.
	 */
	boolean isMsgPriceSpecial;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must carry PATIENT_PK, or the fragment has no patient to load.
		mPatientId = getArguments().getLong("PATIENT_PK");
		follower = FollowerRepository.getFollowerForId(mPatientId);
		mChatId = Message.combinationPatientType(mPatientId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_patient_settings, null);
		mTopLayout = view.findViewById(R.id.top_ll);
		mBlockLayout = view.findViewById(R.id.block_ll);
		mVirtualLayout = view.findViewById(R.id.virtual_ll);
		mChargePriceLayout = view.findViewById(R.id.charge_price_layout);
		mTopSBV = (SwitchButtonView) view.findViewById(R.id.top_sbv);
		mBlockSBV = (SwitchButtonView) view.findViewById(R.id.block_sbv);
		mVirtualSBV = (SwitchButtonView) view.findViewById(R.id.virtual_sbv);
		mSpecialChargesSBV = (SwitchButtonView) view.findViewById(R.id.special_charges_sbv);
		mChargePriceShow = (TextView) view.findViewById(R.id.charge_price_show);
		tipsMessageSpecialSettingsShow = (TextView) view.findViewById(R.id.tips_message_special_settings_show);

		// Only the price row is clicked here; the back arrow listener is attached later in
		// initActionBar.
		view.findViewById(R.id.charge_price_ll).setOnClickListener(this);

		initView();
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}

	private void initView() {
		// Each switch logs an analytics event with its new state before acting.
		mTopSBV.setOnChangeListener((sb, state) -> {
			Map<String, String> params = new HashMap<String, String>();
			params.put("top", state + "");
			MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Top_Setting", params);

			// A locally stored conversation lets pinning be applied at once; otherwise one is
			// created on the server first.
			Conversation conversation = ConversationRepository.getConversationByChatId(mChatId);
			if (conversation == null) {
				postConversationAdd(TYPE_IS_TOP, state);
			} else {
				ConversationRepository.setTop(mChatId, state);
				follower.setIsTop(state);
			}
		});
		mBlockSBV.setOnChangeListener((sb, state) -> {
			Map<String, String> params = new HashMap<String, String>();
			params.put("block", state + "");
			MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Block_Setting", params);

			Conversation conversation = ConversationRepository.getConversationByChatId(mChatId);
			// Blocking needs confirmation; unblocking is sent without a dialog.
			if (state) {
				KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
				alert.setMessage(ResUtil.getResources().getString(R.string.tips_4_add_2_black_list));
				alert.setNegativeButtonText(ResUtil.getResources().getString(R.string.cancel));
				alert.setPositiveButtonText(ResUtil.getResources().getString(R.string.sure));
				// Cancel moves the switch back to off through setCheckedOnlyChangeView, which this
				// listener's own reset relies on.
				alert.setNegativeButton((dialogInterface, i) -> mBlockSBV.setCheckedOnlyChangeView(false));
				alert.setPositiveButton((dialogInterface, i) -> {
					if (conversation == null) {
						postConversationAdd(TYPE_IS_BLOCK, true);
					} else {
						postBlockStatus(true);
					}
				});
				// With cancel disabled, the user must press one of the two buttons, so the switch
				// is never left on without either a request or a reset.
				alert.setSupportCancel(false);
				getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
			} else {
				if (conversation == null) {
					postConversationAdd(TYPE_IS_BLOCK, false);
				} else {
					postBlockStatus(false);
				}
			}
		});
		mVirtualSBV.setOnChangeListener((sb, state) -> {
			Map<String, String> params = new HashMap<String, String>();
			params.put("virtual", state + "");
			MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Virtual_Setting", params);

			Conversation conversation = ConversationRepository.getConversationByChatId(mChatId);
			if (conversation == null) {
				postConversationAdd(TYPE_IS_VIRTUAL, state);
			} else {
				postVirtualStatus(state);
			}
		});

		mSpecialChargesSBV.setOnChangeListener((sb, state) -> {
			// Only the local flag and view change here; nothing is sent until the back button.
			isMsgPriceSpecial = state;
			Map<String, String> params = new HashMap<String, String>();
			params.put("special", state ? "true" : "false");
			MobclickAgent.onEvent(getActivity(), "Patient_Detail_Special_Charge_Setting", params);
			setSpecialSettingsView(state);
		});
	}

	private void setSpecialSettingsView(boolean state){
		if(state){
			mChargePriceLayout.setVisibility(View.VISIBLE);
			tipsMessageSpecialSettingsShow.setText(R.string.tips_message_special_settings_enable);
		}else{
			mChargePriceLayout.setVisibility(View.GONE);
			tipsMessageSpecialSettingsShow.setText(R.string.tips_message_special_settings_disable);
		}
	}

	/**
	 * Rows follow priority: blocked hides top and virtual, virtual hides only top, otherwise all
	 * three show. Example: isBlock true and isVirtual true gives only the block row.
	 */
	private void bindData() {
		mBlockSBV.setCheckedOnlyChangeView(follower.getIsBlock());
		mVirtualSBV.setCheckedOnlyChangeView(follower.getIsVirtual());
		mTopSBV.setCheckedOnlyChangeView(follower.getIsTop());

		mSpecialChargesSBV.setCheckedOnlyChangeView(follower.getIsCharge());
		// Seeds the pending charge flag so leaving without touching the switch posts the stored
		// value.
		isMsgPriceSpecial = follower.getIsCharge();
		setSpecialSettingsView(follower.getIsCharge());

		if (follower.getIsBlock()) {
			mTopLayout.setVisibility(View.GONE);
			mVirtualLayout.setVisibility(View.GONE);
			mBlockLayout.setVisibility(View.VISIBLE);
		} else if (follower.getIsVirtual()) {
			mTopLayout.setVisibility(View.GONE);
			mVirtualLayout.setVisibility(View.VISIBLE);
			mBlockLayout.setVisibility(View.VISIBLE);
		} else {
			mTopLayout.setVisibility(View.VISIBLE);
			mVirtualLayout.setVisibility(View.VISIBLE);
			mBlockLayout.setVisibility(View.VISIBLE);
		}
		setChargePriceShow();
	}

	private void initActionBar() {
		TextView title = (TextView) getActivity().findViewById(R.id.title);
		title.setText(R.string.patient_settings);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		leftView.setOnClickListener(this);
	}

	/**
	 * Block and unblock are separate endpoints under the same doctor and patient path.
	 */
	private void postBlockStatus(final boolean isBlock) {
		String path;
		if (isBlock) {
			path = String.format("doctors/%d/followers/%d/doctorblock/", DoctorProfile.getPK(), mPatientId);
		} else {
			path = String.format("doctors/%d/followers/%d/doctorunblock/", DoctorProfile.getPK(), mPatientId);
		}
		KKHVolleyClient.newConnection(path).doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				follower.setIsBlock(isBlock);
				// Timestamp in seconds: 1700000000123 ms becomes 1700000000.
				follower.setTs(new Date().getTime() / 1000);
				// Re-rendering after the flag change hides or shows the top and virtual rows.
				bindData();
				FollowerRepository.update(mPatientId, FollowerRepository.convertFollowerForUpdateBlock(follower));
				eventBus.post(new UpdateBlockListEvent());
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				ToastUtil.showMidShort(getActivity(), ResUtil.getResources().getString(R.string.setting_failed));
				// Restores the switch to the opposite of what was requested, so blocking that
				// fails shows off again.
				if (isBlock) {
					mBlockSBV.setCheckedOnlyChangeView(false);
				} else {
					mBlockSBV.setCheckedOnlyChangeView(true);
				}
			}
		});
	}

	/**
	 * Mirrors postBlockStatus with the virtual and unvirtual endpoints.
	 */
	private void postVirtualStatus(final boolean isVirtual) {
		String path;
		if (isVirtual) {
			path = String.format("doctors/%d/followers/%d/virtual/", DoctorProfile.getPK(), mPatientId);
		} else {
			path = String.format("doctors/%d/followers/%d/unvirtual/", DoctorProfile.getPK(), mPatientId);
		}
		KKHVolleyClient.newConnection(path).doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				follower.setIsVirtual(isVirtual);
				follower.setTs(new Date().getTime() / 1000);
				bindData();
				FollowerRepository.update(mPatientId, FollowerRepository.convertFollowerForUpdateVirtual(follower));
				// Turning virtual on drops pinning; since isVirtual is true here, !isVirtual
				// passes false to setTop.
				if (isVirtual && follower.getIsTop()) {
					follower.setIsTop(false);
					ConversationRepository.setTop(mChatId, !isVirtual);
				}
			}
		});
	}

	// Creates the conversation first, then applies the pending setting of the given type
	private void postConversationAdd(final int type, final boolean state) {
		KKHVolleyClient.newConnection("conversations/add/")
				.addParameter("patient_pk", mPatientId)
				.addParameter("doctor_pk", DoctorProfile.getPK())
				.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Top is applied locally only, while block and virtual still need their
						// own server call after the conversation is created.
						if (type == TYPE_IS_TOP) {
							ConversationRepository.setTop(mChatId, state);
							follower.setIsTop(state);
						} else if (TYPE_IS_BLOCK == type) {
							postBlockStatus(state);
						} else if (TYPE_IS_VIRTUAL == type) {
							postVirtualStatus(state);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Ignores rapid repeat taps so the charge post and activity start are not fired twice.
		if (CommonUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.left:
				// Leaving the screen saves the special charge setting
				follower.setIsCharge(isMsgPriceSpecial);
				// The activity is finished from this request's callbacks, not here.
				postMessageCharge();
				break;
			case R.id.charge_price_ll:
				MobclickAgent.onEvent(myHandler.activity, "Patient_Detail_Special_Charge_Clicked");
				Intent intent = new Intent(getActivity(), MessagePriceSpecialActivity.class);
				intent.putExtra("PATIENT_PK", mPatientId);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Receives the chosen amount from the price screen and marks the follower as charged.
	 */
	public void onEvent(UpdatePatientSettingsEvent event) {
		follower.setChargeAmount(event.getGiftAmount());
		follower.setIsCharge(true);
		setChargePriceShow();
	}

	/**
	 * Sends the charge flag as 1 or 0 with the current amount; the activity closes whether the
	 * request succeeds or fails.
	 */
	private void postMessageCharge(){
		KKHVolleyClient.newConnection(String.format("doctors/%d/message_charge/settings/", DoctorProfile.getPK()))
				.addParameter("patient_pk", mPatientId)
				.addParameter("enable_specialty_charge", !follower.getIsCharge() ? 0 : 1)
				.addParameter("gift_amount", follower.getChargeAmount())
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						// The follower is saved locally only after the server accepts it, and the
						// detail screen is told to refresh.
						FollowerRepository.saveFollower(follower);
						eventBus.post(new UpdatePatientDetailEvent());
						getActivity().finish();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						// A toast appears only when the server gives a non-blank message.
						if(StringUtil.isNotBlank(errorMsgToUser)){
							ToastUtil.showShort(errorMsgToUser);
						}
						getActivity().finish();
					}
				});
	}

	private void setChargePriceShow(){
		// An amount of 0 shows the free label; any other value, such as 5, is formatted into the
		// price text.
		if (follower.getChargeAmount() == 0){
			mChargePriceShow.setText(R.string.free);
		}else {
			mChargePriceShow.setText(String.format("%d个/条", follower.getChargeAmount()));
		}
	}
}
