package com.alvitra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.alvitra.R;

import java.util.Random;

/**
 * Login captcha: shows a random 4-digit code and asks the user to type it before an SMS code is
 * requested. The callback hears whether the typed code matched.
 */
public class LoginVerdifyDialogFragment extends DialogFragment {

    public interface ValidateCallBack {
        void onValidateSuccess();

        void onValidateFailue();
    }

    private Context mContext;
    private ValidateCallBack mCallBack;
    private String mCode;

    /**
     * Used by the framework when it recreates the dialog, e.g. on turning. The context, callback
     * and code are not kept, so onCreate closes such a dialog.
     */
    public LoginVerdifyDialogFragment() {
    }

    public LoginVerdifyDialogFragment(Context context, ValidateCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
        mCode = String.format("%04d", new Random().nextInt(10000));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallBack == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText codeEdit = new EditText(mContext);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请输入验证码：" + mCode);
        builder.setView(codeEdit);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mCode.equals(codeEdit.getText().toString().trim())) {
                    mCallBack.onValidateSuccess();
                } else {
                    mCallBack.onValidateFailue();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
