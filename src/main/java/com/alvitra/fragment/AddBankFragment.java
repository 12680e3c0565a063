/*
 * Lets the user add a bank account or, when the "type" argument is 1, edit an existing one, then
 * posts it to the server. Arguments are read in onCreate and views are bound in onCreateView.
 * onActivityCreated then fills the fields and wires the listeners, so these steps must run in that
 * order. Text watchers keep the submit button enabled only while account number, bank name and
 * holder name are filled and the number checks out, and another watcher groups the digits in
 * fours. Submitting encrypts the digits-only number with the application's public key,
 * Base64-encodes it and posts it.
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

public class AddBankFragment extends BaseFragment {

    Button mAddBtn;
    EditText mBankNameEdit;
    EditText mAccountIdEdit;
    EditText mHolderNameEdit;
    EditText mBranchNameEdit;
    View mSelectionBankLayout;

    // passed in the arguments
    long mPk;
    /**
     * A value of 1 selects edit mode, which sets the title, the button text, the prefilled fields
     * and the update request; any other value means add.
     */
    int mType;

    // for edit ; should be passed in the arguments
    String mAccountId;
    /**
     * Bank code sent to the server and used to look up the shown bank name; onEvent replaces it
     * when an UpdateBankInfoEvent arrives.
     */
    String mBankCode;
    String mHolderName;
    String mBranchName;

    /**
     * Read from the application just before each submit and used to encrypt the account number.
     */
    String mPubKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If reading the arguments throws, for example when there is no Bundle, the error is
            // logged and the fields keep their defaults: 0 for mPk and mType, null for the
            // strings.
            mPk = getArguments().getLong("pk");
            mType = getArguments().getInt("type");
            mAccountId = getArguments().getString("account_id");
            this.mBankCode = getArguments().getString("bank_code");
            mHolderName = getArguments().getString("holder_name");
            mBranchName = getArguments().getString("branch_name");
        } catch (Exception e) {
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
        mAddBtn = (Button) view.findViewById(R.id.add);
        mSelectionBankLayout = view.findViewById(R.id.selection_bank_layout);
        mAccountIdEdit = (EditText) view.findViewById(R.id.account_id);
        mBankNameEdit = (EditText) view.findViewById(R.id.bank_name);
        mHolderNameEdit = (EditText) view.findViewById(R.id.holder_name);
        mBranchNameEdit = (EditText) view.findViewById(R.id.branch_name);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mSelectionBankLayout, true);
        KeyboardHideManager.addClickableView(mAddBtn, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initView();
        if (1 == mType) {
            mAddBtn.setText("保存更改信息");
        }
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "PayMent_Method_Submit_Bank_Account");

                // Disabled so that repeated taps cannot submit twice while the request runs; the
                // failure callbacks and the encryption error paths turn it back on.
                mAddBtn.setEnabled(false);
                getPaymentsKey();
            }
        });

        mSelectionBankLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens BankListFragment in the main container and adds it to the back stack, so
                // going back returns to this form.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new BankListFragment())
                        .addToBackStack(null).commit();

            }
        });

        // The bank name field opens the same bank list on click.
        mBankNameEdit.requestFocus();
        mBankNameEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new BankListFragment())
                        .addToBackStack(null).commit();
            }
        });

        mAccountIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Warns only when focus leaves the field, the number fails validation, its length
                // with spaces is 19 or 23 and it holds no '*'. With the grouping in fours, 16
                // digits plus 3 spaces give 19 and 19 digits plus 4 spaces give 23, so partial
                // input and numbers with '*' raise no toast.
                if (!hasFocus) {
                    if (!CreditValidator.isValid(mAccountIdEdit.getText().toString())
                            && (mAccountIdEdit.getText().length() == 19 || 23 == mAccountIdEdit.getText().length())
                            && !mAccountIdEdit.getText().toString().contains("*")) {
                        ToastUtil.showMidShort(getActivity(), "卡号输入不正确,请检查");
                    }
                }
            }
        });

        mAccountIdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button needs a holder name, a bank name and a non-blank number that passes
                // CreditValidator; unlike the other two watchers, this one has no exception for a
                // number containing '*'.
                if (StringUtil.isBlank(mHolderNameEdit.getText())
                        || StringUtil.isBlank(mBankNameEdit.getText())
                        || StringUtil.isBlank(s)) {
                    mAddBtn.setEnabled(false);
                } else {
                    if (CreditValidator.isValid(s.toString())) {
                        mAddBtn.setEnabled(true);
                    } else {
                        mAddBtn.setEnabled(false);
                    }
                }//为了判断文本是否为空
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
                if (StringUtil.isBlank(mAccountIdEdit.getText())
                        || StringUtil.isBlank(mBankNameEdit.getText())
                        || StringUtil.isBlank(s)) {
                    mAddBtn.setEnabled(false);
                } else {
                    // A number containing '*' is accepted without running CreditValidator.
                    if (mAccountIdEdit.getText().toString().contains("*")) {
                        mAddBtn.setEnabled(true);
                    } else {
                        if (CreditValidator.isValid(mAccountIdEdit.getText().toString())) {
                            mAddBtn.setEnabled(true);
                        } else {
                            mAddBtn.setEnabled(false);
                        }
                    }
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
                // The branch text itself is not required. Editing it only re-checks the other
                // three fields, with the same '*' rule as the holder watcher.
                if (StringUtil.isBlank(mAccountIdEdit.getText())
                        || StringUtil.isBlank(mBankNameEdit.getText())
                        || StringUtil.isBlank(mHolderNameEdit.getText())) {
                    mAddBtn.setEnabled(false);
                } else {
                    if (mAccountIdEdit.getText().toString().contains("*")) {
                        mAddBtn.setEnabled(true);
                    } else {
                        if (CreditValidator.isValid(mAccountIdEdit.getText().toString())) {
                            mAddBtn.setEnabled(true);
                        } else {
                            mAddBtn.setEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Added after the validation watchers, so on each edit those run before this one rewrites
        // the text.
        bankCardNumAddSpace(mAccountIdEdit);
    }

    private void initView() {
        // In edit mode all four fields come from the arguments and each cursor goes to the end of
        // its text; the length calls need non-null argument strings.
        if (1 == mType) {
            mAccountIdEdit.setText(mAccountId);
            mAccountIdEdit.setSelection(mAccountId.length());
            mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
            mHolderNameEdit.setText(mHolderName);
            mHolderNameEdit.setSelection(mHolderName.length());
            mBranchNameEdit.setText(mBranchName);
            mBranchNameEdit.setSelection(mBranchName.length());
        } else {
            mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
        }
        // Uses the same enable rule as the watchers, so a form opened with valid prefilled data is
        // ready to submit.
        if (StringUtil.isBlank(mAccountIdEdit.getText())
                || StringUtil.isBlank(mBankNameEdit.getText())
                || StringUtil.isBlank(mHolderNameEdit.getText())) {
            mAddBtn.setEnabled(false);
        } else {
            if (CreditValidator.isValid(mAccountIdEdit.getText().toString())) {
                mAddBtn.setEnabled(true);
            } else {
                mAddBtn.setEnabled(false);
            }
        }
        // Sets the bank name again when the view's message queue reaches this Runnable, after the
        // calls above.
        mBankNameEdit.post(new Runnable() {
            @Override
            public void run() {
                mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
            }
        });
    }

    private void initActionBar() {
        if (1 == mType) {
            getActivity().setTitle("银行卡详情");
        } else {
            getActivity().setTitle("添加银行卡");
        }
        // The back arrow and the right icon belong to the activity's layout; the arrow pops this
        // fragment and the right icon is hidden.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }


    /**
     * Reads the key again at each submit, then sends an update when mType is 1 and an add
     * otherwise.
     */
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
            // Only digits are encrypted, so the grouping spaces never reach the server. The
            // encrypted bytes are Base64-encoded into the account_id parameter.
            byte[] encrypId = EncryptUtil.encryptByPublicKey(CreditValidator.getDigitsOnly(mAccountIdEdit.getText().
                    toString()).getBytes(Charset.forName("UTF-8")), mPubKey);
            KKHVolleyClient.newConnection(String.format("doctors/%d/payments/add/", DoctorProfile.getPK())).
                    addParameter("bank_code", mBankCode).
                    addParameter("branch_name", mBranchNameEdit.getText().toString()).
                    addParameter("holder_name", mHolderNameEdit.getText().toString()).
                    addParameter("account_id", new String(Base64.encodeBase64(encrypId), Charset.forName("UTF-8"))).
                    doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                        @Override
                        public void success(JSONObject json) {
                            // On success, bank transfer is stored as the default cash method
                            // before the form closes.
                            Preference.putString("default_cash_method", "BANK");
                            MyHandlerManager.fragmentPopBackStack(myHandler);
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                            mAddBtn.setEnabled(true);
                        }
                    });
        } catch (Exception e) {
            // Any exception while encrypting or building the request skips the post, re-enables
            // the button and shows a retry toast.
            e.printStackTrace();
            mAddBtn.setEnabled(true);
            ToastUtil.showMidShort(getActivity(), "提交失败,请重试");
        }
    }

    /**
     * Formats the number into groups of four separated by spaces. beforeTextChanged records the
     * old length and the space count and clears the buffer. onTextChanged copies the new text and
     * flags a change. afterTextChanged rebuilds the text and moves the cursor.
     */
    protected void bankCardNumAddSpace(final EditText mEditText) {
        mEditText.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;

            int location = 0;//记录光标的位置
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // No reformat happens when the length is unchanged or is 3 or fewer. The isChanged
                // check also catches the nested call from setText in afterTextChanged: the flag is
                // still true then, so it is only reset and that nested pass does nothing.
                if (onTextLength == beforeTextLength || onTextLength <= 3
                        || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        konggeNumberB++;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    location = mEditText.getSelectionEnd();
                    int index = 0;
                    // Removes every space so the grouping starts from bare digits.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // Inserting at 4, 9, 14 and 19 of the growing buffer gives groups of four.
                        // For example, "123456789" becomes "1234 5678 9": the first insert moves
                        // the digits right, so the second space lands at 9.
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // The cursor moves forward by the number of spaces added. Typing a 5th digit
                    // after "1234" leaves the cursor at 5; the result "1234 5" has one space where
                    // there were none, so the cursor moves to 6.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Kept within 0 and the new text length so setSelection gets a position inside
                    // the text.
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
        // account_id is sent only when the number text differs from the one passed in; a number
        // left as it was is not part of the request.
        if (!mAccountId.equals(mAccountIdEdit.getText().toString())) {
            // If encryption fails, nothing is sent and the button is enabled again.
            byte[] encrypId = new byte[0];
            try {
                encrypId = EncryptUtil.encryptByPublicKey(CreditValidator.getDigitsOnly(mAccountIdEdit.getText().
                        toString()).getBytes(Charset.forName("UTF-8")), mPubKey);
            } catch (Exception e) {
                e.printStackTrace();
                mAddBtn.setEnabled(true);
                ToastUtil.showMidShort(getActivity(), "提交失败,请重试");
                return;
            }
            client.addParameter("account_id", new String(Base64.encodeBase64(encrypId), Charset.forName("UTF-8")));
        }

        client.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                // Unlike the add path, success here does not change the stored default cash
                // method.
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
     * Records the chosen bank code and posts the name update to the field, so the text is set on
     * the UI thread.
     */
    public void onEvent(UpdateBankInfoEvent event) {
        this.mBankCode = event.getBankCode();
        mBankNameEdit.post(new Runnable() {
            @Override
            public void run() {
                mBankNameEdit.setText(Banks.EBanks.getName(mBankCode));
            }
        });
    }
}
