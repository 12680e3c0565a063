/*
 * Lets the user enter an Alipay account (an email or phone number) and send it to the server,
 * either as a new payment method or as a change to an existing one. The arguments read in onCreate
 * pick the mode: type 1 pre-fills the stored account and posts to the update endpoint for pk, and
 * any other value posts to the add endpoint for the current doctor. The submit button is enabled
 * only while the text is a valid email or phone number, is disabled on click, and is turned back
 * on only by a failure callback. The account id is encrypted with the application's public key and
 * Base64-encoded before posting, and on success the fragment leaves the back stack.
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

public class AddAlipayFragment extends BaseFragment {
    Button mAddBtn;
    EditText mAccountIdEdit;
    /**
     * Filled from MyApplication on each click in getPaymentsKey and read by both post methods.
     */
    String mPubKey;

    /**
     * In edit mode, the pre-filled text is cleared only on the first focus gain, so later focus
     * changes keep what the user typed.
     */
    boolean isFirst = true;
    // Option
    long mPk;
    int mType; // 1 编辑 0 添加
    String mAccountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments bundle is missing, the exception is logged and the defaults stay: mType
        // 0 (add mode), mPk 0 and mAccountId null.
        try {
            mPk = getArguments().getLong("pk");
            mType = getArguments().getInt("type");
            mAccountId = getArguments().getString("account_id");
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The exception is swallowed, which covers the case where onCreateView never ran and
            // mAccountIdEdit is still null.
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(
                    mAccountIdEdit.getWindowToken(), 0);
        } catch (Exception ex) {

        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_add_alipay, null);
        mAddBtn = (Button) view.findViewById(R.id.add);
        mAccountIdEdit = (EditText) view.findViewById(R.id.account_id);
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
        // The text watcher is attached after setText below, so pre-filling in edit mode does not
        // enable the button; it stays off until the user edits the text.
        mAddBtn.setEnabled(false);
        if (1 == mType) {
            mAccountIdEdit.setText(mAccountId);
            // Puts the cursor at the end of the text; edit mode needs an account_id argument,
            // since a null value throws here.
            mAccountIdEdit.setSelection(mAccountId.length());
            mAddBtn.setText("保存更改信息");
        }
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "PayMent_Method_Submit_AliPay_Account");
                getPaymentsKey();
                // Disabling after starting the request blocks double submits; only the failure
                // callbacks enable it again.
                mAddBtn.setEnabled(false);
            }
        });
        mAccountIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (1 == mType) {
                    if (isFirst && focus) {
                        // isFirst is always true at this point, so this sets it to false.
                        isFirst = isFirst ? false : true;
                        // Clearing the text fires the watcher with an empty string, which disables
                        // the button.
                        mAccountIdEdit.setText("");
                    }
                }
            }
        });
        mAccountIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isEmail(s.toString()) || StringUtil.isPhoneNum(s.toString())) {
                    mAddBtn.setEnabled(true);
                } else {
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
    }

    private void initActionBar() {
        if (1 == mType) {
            getActivity().setTitle("支付宝详情");
        } else {
            getActivity().setTitle("添加支付宝");
        }
        // Depends on the host activity's layout providing the views R.id.left and R.id.right; the
        // left view pops this fragment.
        ImageView mLeftView = (ImageView)getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        getActivity().findViewById(R.id.right).setVisibility(View.INVISIBLE);
    }

    private void getPaymentsKey() {
        // The key is read at click time, not once at creation.
        mPubKey = MyApplication.getInstance().getPublicKey();
        if (1 == mType) {
            postUpdatePayments();
        } else {
            postAddPayments();
        }
    }

    private void postAddPayments() {
        try {
            // The account id is encrypted with the public key and sent Base64-encoded
            byte[] encryptId = EncryptUtil.encryptByPublicKey(mAccountIdEdit.getText().toString()
                    .getBytes(Charset.forName("UTF-8")), mPubKey);
            // Base64 turns the binary ciphertext into a string so it can be sent as the alipay_id
            // form parameter.
            String encryptedAlipayId = new String(Base64.encodeBase64(encryptId), Charset.forName("UTF-8"));
            
            // The add endpoint is keyed by DoctorProfile.getPK(), not by mPk.
            KKHVolleyClient
                    .newConnection(
                            String.format("doctors/%d/payments/add/", DoctorProfile.getPK()))
                    .addParameter("alipay_id", encryptedAlipayId).doPost(new KKHIOAgent(this.getActivity(), KKHIOAgent.CENTER_LOADING) {
                        @Override
                        public void success(JSONObject json) {
                            // Only the add path records ALI as the default cash method; the update
                            // path leaves it as it is.
                            Preference.putString("default_cash_method", "ALI");
                            // The pop goes through myHandler, inherited from BaseFragment, instead
                            // of calling the FragmentManager directly.
                            MyHandlerManager.fragmentPopBackStack(myHandler);
                        }

                        // 返回错误
                        @Override
                        public void failure(boolean isSocketError, int code, String errormsg,
                                JSONObject resBodyJson) {
                            super.failure(isSocketError, code, errormsg, resBodyJson);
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
            byte[] encryptId = EncryptUtil.encryptByPublicKey(mAccountIdEdit.getText().toString()
                    .getBytes(Charset.forName("UTF-8")), mPubKey);
            String encryptedAlipayId = new String(Base64.encodeBase64(encryptId), Charset.forName("UTF-8"));
            
            KKHVolleyClient
                    .newConnection(
                            String.format("payments/%d/update/", mPk)).addParameter(
                            "alipay_id", encryptedAlipayId).doPost(new KKHIOAgent(this.getActivity(), KKHIOAgent.CENTER_LOADING) {
                        @Override
                        public void success(JSONObject json) {
                            // Success only leaves this screen; no preference is written.
                            MyHandlerManager.fragmentPopBackStack(myHandler);
                        }

                        // 返回错误
                        @Override
                        public void failure(boolean isSocketError, int code, String errormsg,
                                JSONObject resBodyJson) {
                            super.failure(isSocketError, code, errormsg, resBodyJson);
                            mAddBtn.setEnabled(true);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
