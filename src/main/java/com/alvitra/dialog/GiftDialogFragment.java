/*
 * Configures the shared alert with the image layout and adds setters for the button text from a
 * string or a string resource. Any dismissal posts two global events.
 */
package com.alvitra.dialog;

import android.content.DialogInterface;

import com.alvitra.R;
import com.alvitra.event.GlobalEvent;
import com.alvitra.utility.ResUtil;

import de.greenrobot.event.EventBus;

/**
 * Alert with the image of a received gift and one button. As a queued global dialog it releases
 * the next global event when it is dismissed.
 */
public class GiftDialogFragment extends KKHAlertDialogFragment {

    public GiftDialogFragment() {
        setLayoutId(R.layout.frag_alert_custom_image);
    }

    public void setPositiveText(String positiveText) {
        setPositiveButtonText(positiveText);
    }

    public void setPositiveText(int positiveTextId) {
        setPositiveButtonText(ResUtil.getStringRes(positiveTextId));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The posts follow super.onDismiss and run however the dialog closed, by button, back key
        // or code.
        super.onDismiss(dialog);
        EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
        EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
    }
}
