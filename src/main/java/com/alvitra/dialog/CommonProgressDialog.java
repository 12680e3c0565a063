/*
 * A ProgressDialog locked to the bar style that can drop its percent label.
 */
package com.alvitra.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Horizontal progress dialog (e.g. message download pages).
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
        // Set in the constructor so the style is in place before the dialog is first shown.
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * Hides the percent text, leaving the bar and the message.
     */
    public void hideProgressPercent() {
        setProgressPercentFormat(null);
    }
}
