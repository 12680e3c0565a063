/*
 * Shows a form for adding a bank account or, when the "type" argument is 1, editing an existing
 * one, and submits it to the server. onCreate reads the arguments, onCreateView binds the views,
 * and onActivityCreated sets the title, pre-fills the fields and adds watchers that enable the
 * submit button only while account, bank name and holder are non-blank and the account passes
 * CreditValidator. onEvent takes an UpdateBankInfoEvent, stores its bank code and shows the
 * matching bank name. On submit the digits-only account number is encrypted with the application
 * public key and Base64-encoded. Add mode then posts an add request and, on status 200, an
 * autocash request for the returned payment id; edit mode posts an update for mPk.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.UpdateBankInfoEvent;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.Banks;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.CreditValidator;
import com.alvitra.utility.EncryptUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class AddBankAutoFragment extends BaseFragment{
	
	EditText mAccountIdEdit;
	EditText mBankNameEdit;
	EditText mHolderNameEdit;
	EditText mBranchNameEdit;
	Button mAddBtn;
	View mSelectionBankLayout;
	
	/**
	 * Server key of the payment record; used only in the update URL.
	 */
	long mPk;
	/**
	 * 1 selects edit mode; any other value, including the default 0, selects add mode.
	 */
	int mType;
	/**
	 * Original account value; postUpdatePayments compares it with the current text to decide
	 * whether to send account_id.
	 */
	String mAccountId;
	/**
	 * Sent as bank_code and mapped to a display name by Banks.EBanks.getName; onEvent replaces it.
	 */
	String mBankCode;
	String mHolderName;
	String mBranchName;
	/**
	 * Read again on every submit by getPaymentsKey.
	 */
	String mPubKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key yields 0 or null; a null arguments bundle throws, is logged, and leaves
		// the defaults, so mType stays 0 and the form opens in add mode.
		try{
			mPk = getArguments().getLong("pk");
			mType = getArguments().getInt("type");
			mAccountId = getArguments().getString("account_id");
			mBankCode = getArguments().getString("bank_code");
			mHolderName = getArguments().getString("holder_name");
			mBranchName = getArguments().getString("branch_name");
		}catch(Exception e){
			LogWrapper.getInstance().e("", e);
		}		
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		SystemServiceUtil.hideKeyBoard(mAccountIdEdit.getWindowToken());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_add_bank, null);
		mAddBtn=(Button)view.findViewById(R.id.add);
		mSelectionBankLayout=view.findViewById(R.id.selection_bank_layout);
		mAccountIdEdit = (EditText)view.findViewById(R.id.account_id);
		mBankNameEdit = (EditText)view.findViewById(R.id.bank_name);
		mHolderNameEdit = (EditText)view.findViewById(R.id.holder_name);
		mBranchNameEdit = (EditText)view.findViewById(R.id.branch_name);
		ThemeUtil.applyTheme(view);
		
		return view;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including when this fragment comes back from BankListFragment
		// through the back stack.
		KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
		KeyboardHideManager.addClickableView(mSelectionBankLayout, true);
		KeyboardHideManager.addClickableView(mAddBtn, true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both need the views bound in onCreateView and the host activity, so they run here rather
		// than in onCreate.
		initActionBar();
		initView();
		
		if (1 == mType){
			mAddBtn.setText("保存更改信息");
		}
		
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**umeng统计添加bank account**/
				MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Submit_Bank_Account");
				// Disabled so repeated taps send one request; the failure callbacks, and a failed
				// encryption during update, enable it again.
				mAddBtn.setEnabled(false);
				getPaymentsKey();
			}
		});
		
		mSelectionBankLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Added to the back stack so pressing back returns to this form.
				getFragmentManager().beginTransaction().replace(R.id.main, new BankListFragment()).addToBackStack(null).commit();
			}
		});
		
		mBankNameEdit.requestFocus();
		mBankNameEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.main, new BankListFragment()).addToBackStack(null).commit();
			}
		});
		
		mAccountIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) { 
		        if(!hasFocus){
		        	// Warns only at lengths 19 or 23, the spaced forms of 16 and 19 digits, and
		        	// never for a masked number containing '*'. For example, an invalid "1234 5678
		        	// 1234 5678" (length 19) shows the toast, while a shorter partial entry shows
		        	// nothing.
		        	if(!CreditValidator.isValid(mAccountIdEdit.getText().toString()) && (mAccountIdEdit.getText().length() == 19 || mAccountIdEdit.getText().length() == 23) 
		        			&& !mAccountIdEdit.getText().toString().contains("*")){
		        		ToastUtil.showMidShort(getActivity(), "卡号输入不正确,请检查");
		        	}
		        }
		    } 
		});
		
		mAccountIdEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				// Unlike the holder and branch watchers, this one has no '*' exemption, so any
				// edit to the account requires CreditValidator to accept the new text.
				if (!StringUtil.isBlank(mHolderNameEdit.getText()) && !StringUtil.isBlank(mBankNameEdit.getText()) && !StringUtil.isBlank(s)){
					if (CreditValidator.isValid(s.toString())){
						mAddBtn.setEnabled(true);
					} else{
						mAddBtn.setEnabled(false);
					}
				} else{
					mAddBtn.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		mHolderNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				if (!StringUtil.isBlank(mAccountIdEdit.getText()) && !StringUtil.isBlank(mBankNameEdit.getText()) && !StringUtil.isBlank(s)){
					// A '*' marks a masked number pre-filled in edit mode; it skips validation so
					// the other fields can still be changed and saved.
					if (!mAccountIdEdit.getText().toString().contains("*")){
						if (CreditValidator.isValid(mAccountIdEdit.getText().toString())){
							mAddBtn.setEnabled(true);
						} else{
							mAddBtn.setEnabled(false);
						}
					}else{
						mAddBtn.setEnabled(true);
					}
				} else{
					mAddBtn.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		mBranchNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks the same three required fields; the branch name itself is never required.
				if (!StringUtil.isBlank(mAccountIdEdit.getText()) && !StringUtil.isBlank(mBankNameEdit.getText()) && !StringUtil.isBlank(mHolderNameEdit.getText())){
			    	if (!mAccountIdEdit.getText().toString().contains("*")){
						if (CreditValidator.isValid(mAccountIdEdit.getText().toString())){
							mAddBtn.setEnabled(true);
						} else{
							mAddBtn.setEnabled(false);
						}
					}else{
						mAddBtn.setEnabled(true);
					}
				} else{
					mAddBtn.setEnabled(false);
				}			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
    	// Registered after the validation watcher; its setText fires all watchers again, so
    	// validation also sees the spaced text.
    	bankCardNumAddSpace(mAccountIdEdit);
	}
	
	private void initView(){
		if (1 == mType){
			mAccountIdEdit.setText(mAccountId);
			// Puts the cursor at the end of each pre-filled field; this needs the argument strings
			// to be non-null.
			mAccountIdEdit.setSelection(mAccountId.length());
			mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
			mHolderNameEdit.setText(mHolderName);
			mHolderNameEdit.setSelection(mHolderName.length());
			mBranchNameEdit.setText(mBranchName);
			mBranchNameEdit.setSelection(mBranchName.length());
		}else{
			mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
		}
		
		// Sets the starting button state with CreditValidator alone, with no '*' exemption, before
		// any watcher has run.
		if (!StringUtil.isBlank(mAccountIdEdit.getText()) && !StringUtil.isBlank(mBankNameEdit.getText()) && !StringUtil.isBlank(mHolderNameEdit.getText())){
			if (CreditValidator.isValid(mAccountIdEdit.getText().toString())){
				mAddBtn.setEnabled(true);
			} else{
				mAddBtn.setEnabled(false);
			}
		} else{
			mAddBtn.setEnabled(false);
		}
		
		// Sets the name again on a later pass of the UI thread, after the synchronous setup above;
		// onEvent uses the same pattern.
		mBankNameEdit.post(new Runnable() {
			
			@Override
			public void run() {
				mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
				
			}
		});
		
	}
	
	private void initActionBar() {
		if (1 == mType){
			getActivity().setTitle("银行卡详情");
		}else{
			getActivity().setTitle("添加银行卡");
		}
		// These views belong to the activity's layout, so the fragment rewires the back arrow to
		// pop itself and hides the right button.
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		View rightButton = getActivity().findViewById(R.id.right);
		rightButton.setVisibility(View.INVISIBLE);
	}
	
	private void getPaymentsKey(){
		mPubKey=MyApplication.getInstance().getPublicKey();
		if (1 == mType){
			postUpdatePayments();
		}else{
			postAddPayments();
		}
	}
	
	private void postAddPayments(){
		try {
			// The spaces added by bankCardNumAddSpace are removed via getDigitsOnly before
			// encryption; the ciphertext is Base64-encoded so it can travel as a text parameter.
			byte[] encrypId = EncryptUtil.encryptByPublicKey(CreditValidator.getDigitsOnly(mAccountIdEdit.getText().toString())
					.getBytes(Charset.forName("UTF-8")),mPubKey);	
			
			KKHVolleyClient.newConnection(String.format("doctors/%d/payments/add/", DoctorProfile.getPK()))
				.addParameter("bank_code", mBankCode)
				.addParameter("branch_name", mBranchNameEdit.getText().toString())
				.addParameter("holder_name", mHolderNameEdit.getText().toString())
				.addParameter("account_id", new String(Base64.encodeBase64(encrypId),Charset.forName("UTF-8")))
				.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING){
						@Override
						public void success(JSONObject json) {							
							// Saves the default cash method and pops the fragment whatever the
							// status; autocash is requested only when status is 200.
							Preference.putString("default_cash_method", "BANK");
							MyHandlerManager.fragmentPopBackStack(myHandler);
							if (json.optInt("status") == 200) {
								int paymentId = json.optJSONObject("data").optInt("payment_id");
								postAutocash(paymentId);
							}
						}
						@Override
						public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
							super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
							mAddBtn.setEnabled(true);
						}
			 		});
		} catch (Exception e) {
			// Exceptions from encryption or request setup are only printed here.
			e.printStackTrace();
		} 
	}
	
	private void postAutocash(int paymendId) {
		// Sets autocash status 1 for the newly added payment; the success callback changes no
		// fragment state.
		KKHVolleyClient.newConnection("doctor/point/autocash/")
			.addParameter("doctor_id",DoctorProfile.getPK())
			.addParameter("payment_id",paymendId)
			.addParameter("status", 1)
			.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING){
					@Override
					public void success(JSONObject json) {
						json.toString();							
						if (json.optInt("status") == 200) {
							json.optJSONObject("data");
						}
					}
					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					}
		 		});		
	}
	
	/** Formats the card number in groups of four digits separated by spaces while typing. */
	protected void bankCardNumAddSpace(EditText mEditText) {
		mEditText.addTextChangedListener(new TextWatcher() {
			// Per-watcher state: buffer holds a copy of the text, konggeNumberB counts spaces
			// before the change, and isChanged marks that this watcher is rewriting the text
			// itself.
			private StringBuffer buffer = new StringBuffer();
			int konggeNumberB = 0;
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;
			private char[] tempChar;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ')
						konggeNumberB++;
				}
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();
				buffer.append(s.toString());
				// Skips a change that keeps the length, leaves 3 or fewer characters, or is the
				// echo of this watcher's own setText. In that echo isChanged is true, so it is
				// cleared here, and the nested afterTextChanged does nothing.
				if (onTextLength == beforeTextLength || onTextLength <= 3
						|| isChanged) {
					isChanged = false;
					return;
				}
				isChanged = true;	

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = mEditText.getSelectionEnd();
					int index = 0;
					// Removes every space so the groups can be rebuilt from digits alone.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ')
							buffer.deleteCharAt(index);
						else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					while (index < buffer.length()) {
						// Inserting at 4, 9, 14 and 19 of the growing buffer makes groups of four,
						// e.g. "12345678" becomes "1234 5678". There are at most four spaces, so
						// characters past the twentieth stay in the fifth group.
						if (index == 4 || index == 9 || index == 14 || index == 19) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// Moves the cursor past newly inserted spaces. Typing a fifth digit into
					// "1234" makes "1234 5": spaces go from 0 to 1, so selection end 5 becomes 6.
					// A drop in spaces never moves the cursor back.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Keeps the cursor within the rewritten text before it is applied.
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}					
				  mEditText.setText(str);
					Editable etable = mEditText.getText();
					Selection.setSelection(etable, location);					
					isChanged = false;					
				}
			}
		});
	}
	
	private void postUpdatePayments() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("payments/%d/update/", mPk));
		client.addParameter("bank_code", mBankCode);
		client.addParameter("branch_name", mBranchNameEdit.getText().toString());
		client.addParameter("holder_name", mHolderNameEdit.getText().toString());
		// account_id is sent only when the text differs from the original argument; an untouched
		// masked number is left out of the request.
		if (!mAccountId.equals(mAccountIdEdit.getText().toString())) {
			// If encryption throws, the update is not sent and the button is enabled again.
			byte[] encrypId = new byte[0];
			try {
				encrypId = EncryptUtil.encryptByPublicKey(CreditValidator.getDigitsOnly(mAccountIdEdit.getText().toString()).getBytes(Charset.forName("UTF-8")),mPubKey);
			} catch (Exception e) {
				e.printStackTrace();
				mAddBtn.setEnabled(true);
				return;
			}
			client.addParameter("account_id", new String(Base64.encodeBase64(encrypId),Charset.forName("UTF-8")));
		}
		client.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING){
			@Override
			public void success(JSONObject json) {
				// Pops the fragment on any successful response without checking the status field.
				MyHandlerManager.fragmentPopBackStack(myHandler);
			}
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				mAddBtn.setEnabled(true);
			}
		});
	}
		
	/**
	 * Stores the new code for the next submit and posts the name change so it runs on the UI
	 * thread.
	 */
	public void onEvent(UpdateBankInfoEvent event) {
		mBankCode = event.getBankCode();
		mBankNameEdit.post(new Runnable() {
			
			@Override
			public void run() {
				mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
				
			}
		});
	}
	
}
