/*
 * Lets the doctor edit the phone consultation fee and post it to the server. onCreate reads the
 * starting fee from the arguments. onCreateView shows the fee in a numeric field and raises the
 * soft keyboard after a delay. onActivityCreated wires up the action bar, a watcher that enables
 * saving only when the text differs from the starting fee, and the save click. Saving validates
 * the input with checkNum, then postPhonefee sends the value and, on success, updates the cached
 * DoctorProfile and pops this fragment off the back stack.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CallPricesFragment extends BaseFragment {

    /**
     * Holds the fee passed in under the "fee" argument, or 0 when it is absent. It is the baseline
     * the text watcher compares against, and saving does not update it.
     */
    int mFee;

    EditText mEditFee;

    Button mBtnSave;

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mFee = getArguments().getInt("fee", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_prices, null);
        mEditFee = (EditText) view.findViewById(R.id.fee);
        mBtnSave = (Button) view.findViewById(R.id.save);
        mEditFee.setText("" + mFee);
        mEditFee.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The keyboard request runs once on a Timer thread, 500 ms after the view is built.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mEditFee
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditFee, 0);
            }
        }, 500L);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        mEditFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String fee = s.toString();
                // The comparison is on strings, so "30" against a stored 30 disables the button
                // while "030" enables it, even though both parse to 30.
                mBtnSave.setEnabled(!fee.equals("" + mFee));
            }
        });
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input shows the update_fee_msg toast and sends nothing.
                if (checkNum()) {
                    postPhonefee();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.update_fee_msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the soft keyboard raised in onCreateView when the fragment is destroyed.
        SystemServiceUtil.hideKeyBoard(mEditFee.getWindowToken());
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.title_update_fee);
        ImageView leftView = (ImageView) getActivity().findViewById(
                R.id.left);

        TextView rightView = (TextView) getActivity().findViewById(
                R.id.right);

        leftView.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.GONE);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow discards the edit by popping this fragment without saving.
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is refreshed here so the success toast in postPhonefee uses the current host
        // activity.
        activity = getActivity();
        // Registers keyboard hiding for this activity and adds the save button as a clickable
        // view.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mBtnSave, true);
    }

    private void postPhonefee() {
        // The text is trimmed before parsing, after checkNum has already accepted it as an
        // integer.
        final int phoneFee = Integer.parseInt(mEditFee.getText().toString()
                .trim());

        KKHVolleyClient
                .newConnection(
                        String.format("doctors/%s/phonefee/",
                                DoctorProfile.getPK()))
                .addParameter("phone_fee", phoneFee)
                .doPost(
                        new KKHIOAgent(getFragmentManager(),
                                LoadingDialog.class) {
                            @Override
                            public void success(JSONObject json) {
                                DoctorProfile doctorProfile = DoctorProfile
                                        .getInstance();
                                // The local profile changes only after the server accepts the fee,
                                // so screens that read DoctorProfile then see the saved value.
                                doctorProfile.setPhoneFee(phoneFee);
                                ToastUtil.showShort(activity,
                                        R.string.save_success);
                                MyHandlerManager
                                        .fragmentPopBackStack(myHandler);
                            }
                        });
    }

    /**
     * Accepts integers from 1 to 9999. An empty field throws NumberFormatException and yields
     * false, and 0 or 10000 fail the range check.
     */
    private boolean checkNum() {
        boolean isCorrect = false;
        String phonefee = mEditFee.getText().toString();
        try {
            int fee = Integer.parseInt(phonefee);
            if (fee > 0 && fee < 10000) {
                isCorrect = true;
            }
        } catch (Exception e) {
            isCorrect = false;
        }
        return isCorrect;
    }
}
