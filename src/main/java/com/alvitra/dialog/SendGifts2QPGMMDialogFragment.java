/*
 * Shows a gift-sending confirmation dialog with an optional title, an amount formatted through a
 * string resource, a positive button and an optional negative button. Callers configure it through
 * the setters before it is shown, because onCreateDialog reads the fields once while building the
 * view and nothing is written to saved state. The positive button calls the supplied listener with
 * BUTTON_POSITIVE and then closes the dialog. The negative button closes the dialog, calling its
 * listener first when one was set.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

public class SendGifts2QPGMMDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener negativeBtnListener;
    private DialogInterface.OnClickListener positiveBtnListener;
    private String title;
    private boolean isSupportNegativeBtn;
    private String positiveBtnText;
    private String negativeBtnText;
    private int amount;
    /**
     * Kept in a field so the anonymous click listeners can pass it to the callbacks and close it.
     */
    Dialog dialog;

    Button mPositiveBtn;
    Button mNegativeBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_send_gifts_2_qpgmm, null);

        mPositiveBtn = (Button) view.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) view.findViewById(R.id.negative_btn);

        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dialog is cancelled and dismissed, so the dialog is
                // still open when it runs.
                positiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.cancel();
                dialog.dismiss();
            }
        });

        TextView titleShow = (TextView) view.findViewById(R.id.title_show);

        // A blank or null title leaves whatever text the layout gives the title view.
        if (StringUtil.isNotBlank(title)) {
            titleShow.setText(title);
        }

        TextView amountShow = (TextView) view.findViewById(R.id.amount_show);
        amountShow.setText(String.format(ResUtil.getStringRes(R.string.apple_count_without_blank), amount));

        // Either this flag or a non-null negative listener makes the negative button and its
        // divider visible; with neither, their visibility stays as the layout sets it.
        if (isSupportNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }

        // This runs after the flag branch, so when both apply this handler replaces the close-only
        // one and the callback gets BUTTON_NEGATIVE before the dialog closes.
        if (negativeBtnListener != null) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }

        // Blank or null custom labels fall back to the sure and cancel string resources.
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

        // Only a button press closes the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        return dialog;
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
}
