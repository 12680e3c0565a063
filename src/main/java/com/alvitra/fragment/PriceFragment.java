/*
 * Edits a service fee passed in SERVICE_FEE. Save is enabled only while the text differs from the
 * original fee. On save the text is parsed (0 if it cannot be read). A non-custom service accepts
 * at most 500 and shows a toast otherwise. A custom service has no value check, only a
 * four-character input limit. An accepted fee hides the keyboard, is posted as an
 * UpdateServiceEvent, and pops the back stack.
 */
package com.alvitra.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import com.alvitra.event.UpdateServiceEvent;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class PriceFragment extends BaseFragment {

    Button mBtnSave;
    EditText mEditFee;
    /**
     * Original fee string, used both to prefill the field and as the baseline for enabling Save.
     */
    String mFee;
    boolean isCustomService;

    public PriceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFee = getArguments().getString("SERVICE_FEE");
        isCustomService = getArguments().getBoolean("IS_CUSTOM_SERVICE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_appoint_prices, null);
        mEditFee = (EditText) rootView.findViewById(R.id.fee);
        mBtnSave = (Button) rootView.findViewById(R.id.save);
        ThemeUtil.applyTheme(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keyboard-hide handling is registered on every resume, with the Save button added as a
        // clickable view.
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 12);
        KeyboardHideManager.addClickableView(mBtnSave, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.title_update_fee);
        TextView rightView = (TextView) getActivity().findViewById(R.id.right);
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
        }

        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // A null or "0" fee leaves the field blank. Otherwise the cursor is placed after the last
        // character; for example, "30" gives selection 2.
        if (mFee != null && !"0".equals(mFee)) {
            mEditFee.setText(mFee);
            mEditFee.setSelection(mFee.length());
        }

        if (isCustomService) {
            // Custom services allow at most four characters, and no other bound is applied to them
            // when saving.
            mEditFee.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        }
        mEditFee.requestFocus();
        // The soft keyboard is shown 200 ms after focus is requested, from a Timer task rather
        // than right away.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mEditFee.getContext().
                        getSystemService(getActivity().INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditFee, 0);
            }
        }, 200);

        mEditFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is disabled only when the text equals the original fee. For example, with
                // mFee "30", typing "30" disables it. If mFee is null, no text ever matches, so
                // Save stays enabled.
                mBtnSave.setEnabled(!s.toString().equals(mFee));
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.activity, "Appointment_Fee_Save_Button");
                // A blank or unreadable entry arrives here as 0 and is accepted as a fee.
                int fee = getFee();
                if (!isCustomService) {
                    // The 500 limit is inclusive; 500 saves and 501 shows the toast.
                    if (fee <= 500) {
                        goBack(fee);
                    } else {
                        Toast.makeText(getActivity(), R.string.update_apt_fee_msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    goBack(fee);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception while hiding the keyboard during teardown is ignored.
        try {
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mEditFee.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    private void goBack(int fee) {
        SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mEditFee.getWindowToken(), 0);
        // The event is posted before the pop so that listeners get the new fee while the back
        // stack changes.
        eventBus.post(new UpdateServiceEvent(fee));
        getFragmentManager().popBackStack();
    }

    /**
     * Parses the field as an int. Empty text, non-digits, or a value beyond int range such as
     * "99999999999" all give 0.
     */
    private int getFee() {
        int fee = 0;
        String phone_fee = mEditFee.getText().toString();
        try {
            fee = Integer.parseInt(phone_fee);
        } catch (Exception e) {
        }
        return fee;
    }

    /**
     * Returns true only for parseable values below 10000; negative numbers also pass, and
     * unparseable text gives false.
     */
    private boolean checkNum() {
        boolean isCorrect = false;
        String phonefee = mEditFee.getText().toString();
        try {
            int fee = Integer.parseInt(phonefee);
            if (fee < 10000) isCorrect = true;
        } catch (Exception e) {
        }
        return isCorrect;
    }
}
