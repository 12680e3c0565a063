/*
 * Lets the user bind a new phone number to the current doctor's account in two requests. A valid
 * number enables the send-code button, which posts the number to the verification-code endpoint.
 * On success, an SMS content observer is registered to fill the code field, and a 30-second
 * countdown blocks resending. Four characters in the code field enable the action bar's save view,
 * which posts the number and code to the verify endpoint and pops the back stack on success.
 * mIsCountingDown is shared between the countdown, the request callbacks and the phone watcher.
 * onActivityCreated must set mRightView before the code watcher or onResume use it.
 */
package com.alvitra.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SmsContent;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BindNewPhoneNumFragment extends BaseFragment {

	EditText mPhoneNumEditText;
	EditText mIdentifyingCodeEditText;
	Button mGetIdentifyingCodeBtn;
	TextView mRightView;
	View mTipsView;
	int mGetPasswordCount;
	/**
	 * SMS observer registered on the activity's content resolver; it is kept so it can be
	 * unregistered before a replacement is registered and again in onDestroy.
	 */
	SmsContent content;
	CountDownTimer mCountDownTimer;
	/**
	 * True while the resend countdown runs; the phone watcher then leaves the button disabled
	 * whatever is typed.
	 */
	boolean mIsCountingDown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_bind_new_phone_num, null);
		mPhoneNumEditText = (EditText) view.findViewById(R.id.phone_num_edit);
		mIdentifyingCodeEditText = (EditText) view
				.findViewById(R.id.password_edit);
		mGetIdentifyingCodeBtn = (Button) view
				.findViewById(R.id.get_identifying_code_btn);
		mTipsView = view.findViewById(R.id.tips_ll);

		mPhoneNumEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skipping validation during the countdown stops an edit from re-enabling the
				// button before the 30 seconds end.
				if (!mIsCountingDown) {
					// A 1, one character from the bracket class, then exactly nine digits, so 11
					// characters in all; for example "13812345678" passes, while "12345678901"
					// fails on its second character.
					String tel = "^([1][3,4,5,7,8])([0-9]{9})$";
					Pattern p = Pattern.compile(tel);

					Matcher m = p.matcher(s);

					if (m.matches()) {
						mGetIdentifyingCodeBtn.setEnabled(true);
					} else {
						mGetIdentifyingCodeBtn.setEnabled(false);
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// The text size switches to 23 when typing starts in an empty field and back to 18
				// when the field is emptied again.
				if (s.length() == 0) {
					mPhoneNumEditText.setTextSize(23);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mPhoneNumEditText.setTextSize(18);
				}
			}
		});

		mIdentifyingCodeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Save is enabled only at exactly four characters, so "123" or "12345" keeps it
				// disabled.
				mRightView.setEnabled(s.toString().length() == 4);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s.length() == 0) {
					mIdentifyingCodeEditText.setTextSize(23);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mIdentifyingCodeEditText.setTextSize(18);
				}
			}
		});

		mGetIdentifyingCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity,
						"Account_Num_New_Get_Password");
				// Disabling before the request prevents a second tap from sending a duplicate
				// request while the first is in flight.
				mGetIdentifyingCodeBtn.setEnabled(false);
				mGetPasswordCount++;
				askForPassword();
			}
		});
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// Starts disabled because the phone field is empty and its watcher has not run yet.
		mGetIdentifyingCodeBtn.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mRightView, true);
	}

	@Override
	public void onDestroy() {
		// The observer is registered on the activity's resolver, so it must be removed here or it
		// keeps the code field reachable after the fragment is gone.
		if (content != null && getActivity() != null) {
			getActivity().getContentResolver().unregisterContentObserver(content);
			content = null;
		}
		super.onDestroy();
	}
	
	private void askForPassword() {
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_bound_info/verification_code/",DoctorProfile.getPK())).addParameter("account_num", mPhoneNumEditText.getText().toString())
				.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class){
					@Override
					public void success(JSONObject json) {
						ToastUtil.showMidLong(myHandler.activity, ResUtil.getStringRes(R.string.sms_has_been_sent));
						if (getActivity() != null)
						{
							// Unregistering the previous observer means a repeated request never
							// leaves two observers writing into the code field.
							if (content != null) {
								getActivity().getContentResolver().unregisterContentObserver(content);
							}
							content = new SmsContent(getActivity(),
									new Handler(),
									mIdentifyingCodeEditText);
							getActivity().getContentResolver().registerContentObserver(
									Uri.parse("content://sms/"), true, content);
						}
						mTipsView.setVisibility(View.GONE);
						launchCountdown();
						mIdentifyingCodeEditText.requestFocus();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
										String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						mTipsView.setVisibility(View.GONE);
						// Code 4001 shows the tips view and skips the alert dialog. Code 4002 only
						// resets the button. Any other code shows a generic toast.
						if (4001 == errorCode) {
							mTipsView.setVisibility(View.VISIBLE);
							mGetIdentifyingCodeBtn.setText(R.string.send_validation_code);
							mGetIdentifyingCodeBtn.setEnabled(true);
							mIsCountingDown = false;
						} else if (4002 == errorCode) {
							mGetIdentifyingCodeBtn.setText(R.string.send_validation_code);
							mGetIdentifyingCodeBtn.setEnabled(true);
							mIsCountingDown = false;
						} else {
							ToastUtil.showShort(myHandler.activity,
									"总有几次获取验证码失败，请重新获取吧");
						}
						// The server's message is shown in a non-cancelable dialog for every
						// failure except 4001, and only when that message is not blank.
						if (StringUtil.isNotBlank(errorMsgToUser) && 4001 != errorCode) {
							KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
							alert.setMessage(errorMsgToUser);
							alert.setNegativeButtonText(ResUtil
									.getStringRes(R.string.i_know));
							alert.setNegativeButton(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
								}
							});
							alert.setSupportCancel(false);
							MyHandlerManager.showDialog(myHandler, alert);
						}
						// Runs for every failure code, so the user can always request again after
						// an error.
						mGetIdentifyingCodeBtn.setEnabled(true);
					}
				});
	}
	
	private void launchCountdown() {
		// A 30000 ms total with 1000 ms ticks gives about 30 label updates. With 29500 ms left,
		// integer division shows 29.
		mCountDownTimer = new CountDownTimer(30000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				long nSec = millisUntilFinished / 1000;
				mGetIdentifyingCodeBtn
						.setText(String
								.format(ResUtil
										.getStringRes(R.string.verification_countdown),
										millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				mGetIdentifyingCodeBtn
						.setText(R.string.send_validation_code);
				mGetIdentifyingCodeBtn.setEnabled(true);
				mIsCountingDown = false;
			}
		};
		mGetIdentifyingCodeBtn.setEnabled(false);
		// This is set before start() so the phone watcher stops touching the button from the first
		// tick onward.
		mIsCountingDown = true;
		mCountDownTimer.start();
	}
	
	private void initActionBar() {
		getActivity().setTitle(R.string.bind_phone_num);
		ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
		// The save view belongs to the activity's action bar, not to this fragment's layout. It is
		// disabled until the code watcher sees four characters.
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity,
						"Account_Num_New_Cancel");
				getFragmentManager().popBackStack();
			}
		});
		mRightView.setText(R.string.save);
		mRightView.setEnabled(false);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(myHandler.activity,
						"Account_Num_New_Save");
				savePhoneNum();
			}
		});
	}

	private void savePhoneNum() {
		// The number and code are read from the fields at tap time, so editing the number after
		// receiving a code sends the edited number.
		KKHVolleyClient.newConnection(String.format("doctors/%d/doctor_bound_info/verify_password/",DoctorProfile.getPK())).addParameter("account_num", mPhoneNumEditText.getText().toString())
				.addParameter("password", mIdentifyingCodeEditText.getText().toString())
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject json) {
						// Success only pops the back stack; no local profile field is updated
						// here.
						getFragmentManager().popBackStack();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode,
										String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
						KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
						alert.setMessage(errorMsgToUser);
						alert.setNegativeButtonText(ResUtil
								.getStringRes(R.string.i_know));
						alert.setNegativeButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						});
						alert.setSupportCancel(false);
						MyHandlerManager.showDialog(myHandler, alert);
					}
				});
	}

}
