/*
 * Adds or edits an Alipay account used as a payment method: "type" 1 edits payment "pk" and
 * prefills "account_id", and any other type adds one. The submit button is enabled only while the
 * text passes StringUtil's email or phone check. Pressing it disables the button, encrypts the
 * text with the application's public key, Base64-encodes it and posts it to the add or update
 * endpoint. Success pops the fragment, and an add also stores ALI as the default cash method and,
 * on status 200, posts the new payment to autocash. Request failures re-enable the button.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.EncryptUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class AddAlipayAutoFragment extends BaseFragment {
	/**
	 * In edit mode the prefilled account is cleared only the first time the field gains focus.
	 */
	boolean isFirst = true;
	EditText mAccountIdEdit;
	String mAccountId;
	long mPk;
	int mType;
	Button mAddBtn;
	String mPubKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Missing arguments are only logged; the fields then keep 0 or null, so type 0 means
			// adding.
			mPk = this.getArguments().getLong("pk");
			mType = this.getArguments().getInt("type");
			mAccountId = this.getArguments().getString("account_id");
		} catch (Exception e) {
			LogWrapper.getInstance().e("", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Exceptions are ignored, for example when the view was never created and
			// mAccountIdEdit is null.
			SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
					mAccountIdEdit.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_add_alipay, null);
		mAddBtn = (Button) view.findViewById(R.id.add);
		mAccountIdEdit = (EditText) view.findViewById(R.id.account_id);
		// 应用默认主题背景
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mAddBtn, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The text watcher is attached after the prefill, so in edit mode the button stays
		// disabled until the user changes the text.
		mAddBtn.setEnabled(false);
		if (1 == mType) {
			mAccountIdEdit.setText(mAccountId);
			// Places the cursor at the end; edit mode needs a non-null "account_id" here.
			mAccountIdEdit.setSelection(mAccountId.length());
			mAddBtn.setText("保存更改信息");
		}

		mAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(),
						"PayMent_Method_Submit_AliPay_Account");
				getPaymentsKey();
				// Disabled right after sending so the request isn't submitted twice; only the
				// failure callbacks enable it again.
				mAddBtn.setEnabled(false);
			}
		});
		mAccountIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (1 == mType && isFirst && hasFocus) {
					// isFirst is true in this branch, so it becomes false and later focus changes
					// keep the text.
					isFirst = isFirst ? false : true;
					mAccountIdEdit.setText("");
				}
			}
		});

		mAccountIdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Checked on every change, so the button follows the current text.
				if (StringUtil.isEmail(s.toString())
						|| StringUtil.isPhoneNum(s.toString())) {
					mAddBtn.setEnabled(true);
				} else {
					mAddBtn.setEnabled(false);
				}

			}

			

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initActionBar() {
		if (1 == mType) {
			getActivity().setTitle("支付宝详情");
		} else {
			getActivity().setTitle("添加支付宝");
		}

		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		// INVISIBLE hides the right action bar button but keeps its layout space.
		getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
	}

	private void getPaymentsKey() {
		mPubKey = MyApplication.getInstance().getPublicKey();
		if (1 == mType) {
			postUpdatePayments();
		} else {
			postAddPayments();
		}
	}

	private void postAddPayments() {
		try {
			// Encrypts the UTF-8 bytes with the public key, and Base64 turns the ciphertext into a
			// text form parameter.
			byte[] encrypId = EncryptUtil.encryptByPublicKey(mAccountIdEdit
					.getText().toString().getBytes(Charset.forName("UTF-8")),
					mPubKey);
			final String alipayId = new String(
					Base64.encodeBase64(encrypId), Charset.forName("UTF-8"));
			KKHVolleyClient
					.newConnection(
							String.format("doctors/%d/payments/add/",
									DoctorProfile.getPK()))
					.addParameter("alipay_id", alipayId)
					.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
						@Override
						public void success(JSONObject json) {
							// These two steps run on any success callback, before the status
							// check; autocash needs status 200 and a "data" object.
							Preference.putString("default_cash_method", "ALI");
							MyHandlerManager.fragmentPopBackStack(myHandler);
							if (json.optInt("status") == 200) {
								int paymentId = json.optJSONObject("data")
										.optInt("payment_id");
								postAutocash(paymentId);
							}
						}
						@Override
						public void failure(boolean isTimeout, int errorCode,
								String errorMsgToUser, JSONObject jsonObject) {
							super.failure(isTimeout, errorCode, errorMsgToUser,
									jsonObject);
							mAddBtn.setEnabled(true);
						}

					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void postUpdatePayments() {
		try {
			byte[] encrypId = EncryptUtil.encryptByPublicKey(mAccountIdEdit
					.getText().toString().getBytes(Charset.forName("UTF-8")),
					mPubKey);
			final String alipayId = new String(
					Base64.encodeBase64(encrypId), Charset.forName("UTF-8"));
			KKHVolleyClient
					.newConnection(
							String.format("payments/%d/update/", mPk))
					.addParameter("alipay_id", alipayId)
					.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
						@Override
						public void success(JSONObject json) {
							MyHandlerManager.fragmentPopBackStack(myHandler);
						}
						@Override
						public void failure(boolean isTimeout, int errorCode,
								String errorMsgToUser, JSONObject jsonObject) {
							super.failure(isTimeout, errorCode, errorMsgToUser,
									jsonObject);
							mAddBtn.setEnabled(true);
						}
					});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void postAutocash(int paymendId) {
		// Sends the doctor pk, the new payment id and status 1; the response is read but not acted
		// on, and failures get the default handling.
		KKHVolleyClient.newConnection("doctor/point/autocash/")
				.addParameter("doctor_id", DoctorProfile.getPK())
				.addParameter("payment_id", paymendId)
				.addParameter("status", 1)
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

					@Override
					public void success(JSONObject json) {
						json.toString();
						if (json.optInt("status") == 200) {
							json.optJSONObject("data").optInt("status");
						}

					}
					@Override
					public void failure(boolean isTimeout, int errorCode,
							String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser,
								jsonObject);
					}
				});
	}

}
