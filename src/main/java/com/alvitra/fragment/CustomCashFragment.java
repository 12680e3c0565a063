/*
 * Lets a doctor turn gift balance into cash. Once the activity exists it fetches the cash-out
 * state from doctors/{pk}/cash_out_gift/ and shows the payment method, the balance and the limits.
 * On every change to the amount field it then recomputes the tip and enables or disables the cash
 * button. The GET response fills giftBalance, minCashAmount and maxCashAmount, which the amount
 * checks read, so any input typed before that response is judged against zeros. Submitting posts
 * the typed text to the same path, and an UpdatePaymentMethodEvent runs the fetch again to refresh
 * the screen.
 */
package com.alvitra.fragment;

import android.app.Fragment;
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

import com.alvitra.R;
import com.alvitra.event.CashFinishedEvent;
import com.alvitra.event.UpdatePaymentMethodEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.Banks;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Payment;
import com.alvitra.utility.MathUtil;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class CustomCashFragment extends BaseFragment{
	TextView mCurrentCashMethodTextView;
	TextView mCashMethodDetailTextView;
	EditText mCashAmountEditView;
	TextView mCashValueTextView;
	TextView mTipsView;
	View mCashMethodView;
	Button mCashBtn;
	
	/**
	 * Balance in gift units as the server returns it; typed amounts are compared to it directly,
	 * before any conversion to currency.
	 */
	int giftBalance;
	/**
	 * Withdrawal limits in currency, set in bindData from the server values divided by 100. A
	 * maximum of 0.0 disables submission for every entry instead of meaning no limit.
	 */
	double minCashAmount;
	double maxCashAmount;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_custom_cash, null);
		
		mCashMethodView = view.findViewById(R.id.cash_method_rl);
		mCurrentCashMethodTextView = (TextView) view.findViewById(R.id.current_cash_method_show);
		mCashMethodDetailTextView = (TextView) view.findViewById(R.id.cash_method_detail_show);
		mCashAmountEditView = (EditText) view.findViewById(R.id.cash_amount_edit);
		mCashValueTextView = (TextView) view.findViewById(R.id.cash_value_show);
		mTipsView = (TextView) view.findViewById(R.id.tips);
		mCashBtn = (Button) view.findViewById(R.id.cash_btn);
		
		// Swaps the payment method picker into the main container with IS_CUSTOMIZED set to true.
		// The back stack entry lets back return here.
		mCashMethodView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Fragment fragment = new CashMethodFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("IS_CUSTOMIZED", true);
				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
			}
		});
		
		mCashAmountEditView.addTextChangedListener(new TextWatcher() {
			
			// Each gift unit is worth a tenth of a currency unit: typing 25 shows 2.5 and passes
			// cashAmount 25 and cashValue 2.5 to the checks. Blank input passes 0 and 0.0 and
			// shows 0.0.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int cashAmount = 0;
				double cashValue = 0.0;
				if (StringUtil.isNotBlank(s.toString())) {
					// Input that is not a plain integer, or exceeds int range, is treated as
					// more than any balance.
					try {
						cashAmount = Integer.parseInt(s.toString().trim());
					} catch (NumberFormatException e) {
						cashAmount = Integer.MAX_VALUE;
					}
					DecimalFormat df = new DecimalFormat("0.0");
					mCashValueTextView.setText(String.format(ResUtil.getStringRes(R.string.price), df.format(cashAmount * 0.1)));
					cashValue = cashAmount / 10.0;
				}
				else
					mCashValueTextView.setText(String.format(ResUtil.getStringRes(R.string.price), "0.0"));
				// Runs on every change, clearing the field included, so the button state follows
				// the current text.
				setTipsAndSubmitBtn(cashAmount, cashValue);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mCashBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cash();
			}
		});
		
		ThemeUtil.applyTheme(view);
		
		return view;
	}
	
	/**
	 * Posts the field's raw text as gift_amount, not the parsed number. Success only shows a
	 * toast, so the balance on screen is not refreshed until the data is fetched again.
	 */
	private void cash() {
		KKHVolleyClient.newConnection(String.format(
				"doctors/%d/cash_out_gift/", DoctorProfile.getPK()))
				.addParameter("gift_amount", mCashAmountEditView.getText().toString())
				.doPost(new KKHIOAgent() {
					
					@Override
					public void success(JSONObject jsonObject) {
						ToastUtil.showMidLong(getActivity(), "success");
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		
		getCashOutData();
	}
	
	/**
	 * Loads the cash-out state behind a centered loading indicator and hands the response to
	 * bindData. It runs on start and again after a payment method update.
	 */
	private void getCashOutData() {
		KKHVolleyClient.newConnection(String.format(
				"doctors/%d/cash_out_gift/", DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					
					@Override
					public void success(JSONObject jsonObject) {
						bindData(jsonObject);
					}
				});
	}
	
	/**
	 * Payment type BAK shows the bank name and card id, ALI the account id and WX the wallet name.
	 * Any other type, or no payment object, shows the select prompt and leaves the detail line as
	 * it was.
	 */
	private void bindData(JSONObject jsonObject) {
		JSONObject paymentObj = jsonObject.optJSONObject("payment_method");
		if (paymentObj != null) {
			if ("BAK".equals(paymentObj.optString("payment_type"))) {
				mCurrentCashMethodTextView.setText(R.string.deposit_card);
				mCashMethodDetailTextView.setText(Banks.EBanks.getName(paymentObj.optString("bank_name")) + "  " + paymentObj.optString("card_id"));
			}
			else if ("ALI".equals(paymentObj.optString("payment_type"))) {
				mCurrentCashMethodTextView.setText(R.string.alipay_account);
				mCashMethodDetailTextView.setText(paymentObj.optString("alipay_id"));
			}
			else if ("WX".equals(paymentObj.optString("payment_type"))) {
				mCurrentCashMethodTextView.setText(R.string.wechat_wallet);
				mCashMethodDetailTextView.setText(paymentObj.optString("weixin_name"));
			}
			else {
				mCurrentCashMethodTextView.setText(R.string.select_cash_method);
			}
		}
		else {
			mCurrentCashMethodTextView.setText(R.string.select_cash_method);
		}
		
		giftBalance = jsonObject.optInt("gift_amount");
		// Limits arrive in hundredths, so a server value of 5000 becomes 50.0 here.
		minCashAmount = MathUtil.dDiv(jsonObject.optDouble("gift_cash_out_min_income_amount"), 100d, 2);
		maxCashAmount = MathUtil.dDiv(jsonObject.optDouble("gift_cash_out_max_income_amount"), 100d, 2);
		mCashAmountEditView.setHint(String.format(ResUtil.getStringRes(R.string.current_gift_amount), giftBalance));
		// The value line is reset, but the button state is not re-evaluated here; it changes only
		// on the next text edit.
		mCashValueTextView.setText(String.format(ResUtil.getStringRes(R.string.price), "0.0"));
		
		// With a zero maximum the tip is left as it is. When the maximum is below the minimum no
		// amount can fit, so the tip turns red and states the minimum.
		if (0.0 != maxCashAmount) {
			if (maxCashAmount >= minCashAmount) {
				mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				StringUtil.highLight(mTipsView, String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit), maxCashAmount), new DecimalFormat("0.0").format(maxCashAmount));
			}
			else {
				mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
				mTipsView.setText(String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit_min), minCashAmount));
			}
		}
		
	}

	/**
	 * Sets the tip text, its colour and the button state, checked in this order: over balance,
	 * above the maximum, below the minimum. For example, with balance 30, minimum 1.0 and maximum
	 * 5.0: 25 gives 2.5 and enables the button, 40 exceeds the balance, and 8 gives 0.8, which is
	 * below the minimum. Unparsable text arrives as Integer.MAX_VALUE and so always fails the
	 * balance check.
	 */
	private void setTipsAndSubmitBtn(int cashAmount, double cashValue) {
		if (0.0 != maxCashAmount) {
			if (cashAmount > giftBalance) {
				mCashBtn.setEnabled(false);
				mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
				mTipsView.setText(R.string.beyond_the_balance);
			}
			else {
				if (maxCashAmount >= minCashAmount) {
					if (cashValue > maxCashAmount) {
						mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
						mTipsView.setText(R.string.beyond_the_limit);
						mCashBtn.setEnabled(false);
					}
					else {
						if (cashValue < minCashAmount) {
							mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
							mTipsView.setText(String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit_min), minCashAmount));
							mCashBtn.setEnabled(false);
						}
						else {
							if (cashValue > maxCashAmount) {
								mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
								mTipsView.setText(R.string.beyond_the_balance);
								mCashBtn.setEnabled(false);
							}
							else {
								mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
								StringUtil.highLight(mTipsView, String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit), maxCashAmount), new DecimalFormat("0.0").format(maxCashAmount));
								mCashBtn.setEnabled(true);
							}
						}
					}
				}
				else {
					// A maximum below the minimum means nothing can be withdrawn, so the button
					// stays disabled. Only an empty or zero entry keeps the neutral limit tip.
					if (0.0 == cashValue) {
						mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
						StringUtil.highLight(mTipsView, String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit), maxCashAmount), new DecimalFormat("0.0").format(maxCashAmount));
					}
					else {
						mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
						mTipsView.setText(String.format(ResUtil.getStringRes(R.string.balance_less_than_limit), minCashAmount));
					}
					mCashBtn.setEnabled(false);
				}
			}
		}
		else {
			// A zero maximum is also the state before the fetch returns; any nonzero entry is
			// reported as beyond the balance.
			mCashBtn.setEnabled(false);
			if (0.0 != cashValue) {
				mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.red));
				mTipsView.setText(R.string.beyond_the_balance);
			}
			else {
				mTipsView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
				StringUtil.highLight(mTipsView, String.format(ResUtil.getStringRes(R.string.withdrawable_cash_limit), maxCashAmount), new DecimalFormat("0.0").format(maxCashAmount));
			}
		}
	}

	private void bindPaymentData() {
		Payment paymentObj = DoctorProfile.getInstance().getPayment();
		if (paymentObj != null) {
			if ("BAK".equals(paymentObj.getType())) {
				mCurrentCashMethodTextView.setText(R.string.deposit_card);
				mCashMethodDetailTextView.setText(paymentObj.getBankCode() + "  " + paymentObj.getCardId());
			}
			else if ("ALI".equals(paymentObj.getType())) {
				mCurrentCashMethodTextView.setText(R.string.alipay_account);
				mCashMethodDetailTextView.setText(paymentObj.getAlipayId());
			}
			else if ("WX".equals(paymentObj.getType())) {
				mCurrentCashMethodTextView.setText(R.string.wechat_wallet);
				mCashMethodDetailTextView.setText(paymentObj.getWechatWalletId());
			}
			else {
				mCurrentCashMethodTextView.setText(R.string.select_cash_method);
			}
		}
		else {
			mCurrentCashMethodTextView.setText(R.string.select_cash_method);
		}
	}
	
	/**
	 * Sets the title and makes the activity's left header image pop this fragment off the back
	 * stack.
	 */
	private void initActionBar() {
		getActivity().setTitle(R.string.cash_apple);

		ImageView leftImageView = (ImageView) getActivity().findViewById(
				R.id.left);
		leftImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}
	
	public void onEvent(CashFinishedEvent event){
		
	}
	
	/**
	 * Reloads the whole cash-out state so that a method chosen in the picker is shown.
	 */
	public void onEvent(UpdatePaymentMethodEvent event){
		getCashOutData();
	}
	
}
