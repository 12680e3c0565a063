/*
 * Keeps the alert's texts, listeners, layout and image in plain fields and turns them into an
 * AlertDialog only inside onCreateDialog, so setters must run before show. Unset texts fall back
 * to the shared sure and cancel strings, and a zero layout or image id means none.
 */
package com.alvitra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;

/**
 * The app's alert: title, message, an optional custom layout (whose R.id.image shows the image
 * set by setImageId), a positive button and, when a negative listener is set or cancel is
 * supported, a negative button. Setters must be called before the dialog is shown.
 */
public class KKHAlertDialogFragment extends DialogFragment {

    /**
     * Created on the first getInstance call and reused by every later one, so fields set by one
     * caller stay for the next unless overwritten.
     */
    private static KKHAlertDialogFragment instance;

    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Protected so subclasses can run the listeners themselves, as the back-key subclass does with
     * the negative one.
     */
    protected DialogInterface.OnClickListener positiveButton;
    protected DialogInterface.OnClickListener negativeButton;
    private boolean supportCancel;
    private int layoutId;
    private int imageId;

    /**
     * One shared instance, so a caller can check isAdded() before showing it a second time.
     */
    public static KKHAlertDialogFragment getInstance() {
        if (instance == null) {
            instance = new KKHAlertDialogFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Null or blank title and message are skipped rather than shown as empty text.
        if (StringUtil.isNotBlank(title)) {
            builder.setTitle(title);
        }
        if (StringUtil.isNotBlank(message)) {
            builder.setMessage(message);
        }
        // A custom layout takes priority: imageId goes into its R.id.image when the layout has one
        // and is unused otherwise; only without a layout does imageId become the title icon.
        if (layoutId != 0) {
            View view = SystemServiceUtil.getLayoutInflater().inflate(layoutId, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (imageView != null && imageId != 0) {
                imageView.setImageResource(imageId);
            }
            builder.setView(view);
        } else if (imageId != 0) {
            builder.setIcon(imageId);
        }
        // A positive button is always added, labelled R.string.sure when no text was set; with a
        // null listener a click only closes the dialog.
        if (StringUtil.isNotBlank(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, positiveButton);
        } else {
            builder.setPositiveButton(R.string.sure, positiveButton);
        }
        // With neither a negative listener nor supportCancel the dialog has a single button.
        if (negativeButton != null || supportCancel) {
            if (StringUtil.isNotBlank(negativeButtonText)) {
                builder.setNegativeButton(negativeButtonText, negativeButton);
            } else {
                builder.setNegativeButton(R.string.cancel, negativeButton);
            }
        }
        Dialog dialog = builder.create();
        // Outside touches are ignored, but the back key still cancels the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setPositiveButton(DialogInterface.OnClickListener positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(DialogInterface.OnClickListener negativeButton) {
        this.negativeButton = negativeButton;
    }

    /**
     * true adds a negative button that only closes the dialog, when no negative listener is set.
     */
    public void setSupportCancel(boolean supportCancel) {
        this.supportCancel = supportCancel;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
