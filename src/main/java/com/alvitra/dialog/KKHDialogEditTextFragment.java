/*
 * Builds a configurable single-input dialog: the setters store the title, hint, initial text,
 * button labels and listeners, and onCreateDialog applies them. The positive button calls
 * positiveBtnListener before closing, so that listener can still read the input through
 * getTextEdit, which reads the live field. The negative button appears when
 * setSupportNegativeBtn(true) was called or a negative listener was set. With both, the listener
 * version wins because it is attached later.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

public class KKHDialogEditTextFragment extends DialogFragment {

    Button mPositiveBtn;
    EditText mEditText;
    Button mNegativeBtn;
    /**
     * Configuration fields are read once in onCreateDialog, so setters must be called before the
     * dialog is created.
     */
    private String title;
    private String hintText;
    private String positiveBtnText;
    private String negativeBtnText;
    private DialogInterface.OnClickListener positiveBtnListener;
    private DialogInterface.OnClickListener negativeBtnListener;
    private boolean isSupportNegativeBtn;
    private String textEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        mPositiveBtn = (Button) v.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) v.findViewById(R.id.negative_btn);
        mPositiveBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // positiveBtnListener must be set, or this call throws a NullPointerException;
                // mEditText is assigned further down but is set by the time a click arrives.
                positiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                dialog.cancel();
                dialog.dismiss();
            }
        });
        TextView textView = (TextView) v.findViewById(R.id.title_show);
        if (StringUtil.isNotBlank(title)) {
            textView.setText(title);
        }
        mEditText = (EditText) v.findViewById(R.id.text_edit);
        SystemServiceUtil.showKeyBoard(mEditText, 200);
        if (StringUtil.isNotBlank(hintText)) {
            mEditText.setHint(hintText);
        }
        // Preset text goes in with the cursor at its end; for "abc" the selection is 3.
        if (StringUtil.isNotBlank(textEdit)) {
            mEditText.setText(textEdit);
            mEditText.setSelection(textEdit.length());
        }
        mEditText.requestFocus();
        if (isSupportNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            v.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }

        // Calling setOnClickListener again replaces the plain closing listener attached above, so
        // a set listener takes over the button.
        if (negativeBtnListener != null) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            v.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.cancel();
                    dialog.dismiss();
                    // This path hides the keyboard after dismissing, while the other buttons hide
                    // it first.
                    SystemServiceUtil.hideKeyBoard(mEditText.getWindowToken());
                }
            });
        }
        // Blank labels fall back to the string resources for the sure and cancel texts.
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
        dialog.setContentView(v);
        return dialog;
    }

    /**
     * Decides from the stored textEdit, not from the live field: blank text disables the positive
     * button and greys it, and any other text enables it in green.
     */
    private void setBtnGrey() {
        boolean isEmptyTextEdit = StringUtil.isBlank(textEdit);
        if (isEmptyTextEdit) {
            mPositiveBtn.setEnabled(false);
            mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        } else {
            mPositiveBtn.setEnabled(true);
            mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        }
    }

    /**
     * Enables the positive button and colors it green without checking any text.
     */
    private void setBtnGreen() {
        mPositiveBtn.setEnabled(true);
        mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }

    public void setPositiveBtnListener(DialogInterface.OnClickListener positiveBtnListener) {
        this.positiveBtnListener = positiveBtnListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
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

    public void setSupportNegativeBtn(boolean isSupportNegativeBtn) {
        this.isSupportNegativeBtn = isSupportNegativeBtn;
    }

    public void setTextEdit(String textEdit) {
        this.textEdit = textEdit;
    }

    /**
     * Reads the current field contents, so it works only after onCreateDialog has assigned
     * mEditText.
     */
    public String getTextEdit() {
        return mEditText.getText().toString();
    }



}
