/*
 * Takes the dialog built by the parent and adds a key listener, so releasing back runs the
 * negative action instead of a plain cancel.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * An alert on which the back key does what the negative button does: it runs the negative
 * listener and closes the dialog.
 */
public class KeyCodeBackListenerExecuteNavigationButtonDialogFragment extends KKHAlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    // Other keys fall through to the dialog's normal handling.
                    return false;
                }
                // Returning true for the down event too keeps the default cancel from starting;
                // only the up event acts. Without a negative listener back just dismisses.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (negativeButton != null) {
                        negativeButton.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dismiss();
                }
                return true;
            }
        });
        return dialog;
    }
}
