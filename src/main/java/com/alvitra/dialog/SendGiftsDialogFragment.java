/*
 * Shows a gift-sending dialog with a title, an amount, a text field and confirm and optional
 * cancel buttons; the text field takes focus and the soft keyboard is requested when the dialog is
 * built. Callers set the title, amount, labels and listeners before showing it. Only title and
 * amount are written to saved state and read back in onCreateDialog, so a recreated dialog has no
 * listeners, custom labels or negative-button flag. Every button hides the keyboard through the
 * text field's window token as it closes the dialog. getTextEdit lets the caller read the typed
 * text, for example inside the positive listener, which runs before the dialog closes.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

public class SendGiftsDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener negativeBtnListener;
    private DialogInterface.OnClickListener positiveBtnListener;
    private String title;
    private boolean isSupportNegativeBtn;
    private String positiveBtnText;
    private String negativeBtnText;
    EditText mEditText;
    private int amount;

    Button mPositiveBtn;
    Button mNegativeBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only the two values onSaveInstanceState writes; on first creation the values
        // from the setters are used as they are.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            amount = savedInstanceState.getInt("amount");
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_send_gifts, null);

        mPositiveBtn = (Button) view.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) view.findViewById(R.id.negative_btn);

        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not kept when the fragment is recreated, so it may be null here.
                if (positiveBtnListener != null) {
                    positiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                // mEditText is assigned further down in this method, but a click can only happen
                // after the view is built, so it is set by then.
                SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                dialog.cancel();
                dialog.dismiss();
            }
        });

        TextView titleShow = (TextView) view.findViewById(R.id.title_show);

        if (StringUtil.isNotBlank(title)) {
            titleShow.setText(title);
        }

        TextView amountShow = (TextView) view.findViewById(R.id.amount_show);
        amountShow.setText(String.format(ResUtil.getStringRes(R.string.apple_count_without_blank), amount));

        mEditText = (EditText) view.findViewById(R.id.text_edit);
        // Opens the keyboard for the text field as the dialog appears, so the user can type at
        // once.
        SystemServiceUtil.showKeyBoard(mEditText, 200);
        mEditText.requestFocus();

        // When both this flag and a negative listener are set, the later branch replaces this
        // close-only handler.
        if (isSupportNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }

        if (negativeBtnListener != null) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.cancel();
                    dialog.dismiss();
                    // Here the keyboard is hidden after the dismiss, while the other two handlers
                    // hide it before closing.
                    SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                }
            });
        }

        // Blank or null labels fall back to the sure and cancel string resources.
        if (StringUtil.isNotBlank(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        } else {
            mPositiveBtn.setText(R.string.sure);
        }

        if (StringUtil.isNotBlank(negativeBtnText)) {
            mNegativeBtn.setText(negativeBtnText);
        } else {
            mNegativeBtn.setText(R.string.cancel);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones read in onCreateDialog; no other field is saved.
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("amount", amount);
    }

    public void setPositiveBtnListener(DialogInterface.OnClickListener positiveBtnListener) {
        this.positiveBtnListener = positiveBtnListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setNegativeBtnListener(DialogInterface.OnClickListener negativeBtnListener) {
        this.negativeBtnListener = negativeBtnListener;
    }

    public void setPositiveBtnText(String positiveBtnText) {
        this.positiveBtnText = positiveBtnText;
    }

    public void setNegativeBtnText(String negativeBtnText) {
        this.negativeBtnText = negativeBtnText;
    }

    public void setSupportNegativeBtn(boolean supportNegativeBtn) {
        isSupportNegativeBtn = supportNegativeBtn;
    }

    /**
     * Returns the current contents of the text field; mEditText is set only once onCreateDialog
     * has run, so call this while the dialog exists.
     */
    public String getTextEdit() {
        return mEditText.getText().toString();
    }
}
