/*
 * Shows a themed guide page pinned to the top of the screen in a dialog that closes only through
 * its confirm button, because closing on an outside touch is disabled.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class CommodityFragmentSetmealRemindDialog extends DialogFragment implements android.view.View.OnClickListener{

    Dialog dialog;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog);
        // TOP gravity places the guide at the top of the window rather than the default center.
        dialog.getWindow().setGravity(Gravity.TOP);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.commodity_setmeal_guide_page, null);
        ThemeUtil.applyTheme(v);
        TextView iKnow=(TextView) v.findViewById(R.id.remind_confirm);
        iKnow.setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.remind_confirm:
            // Cancelling fires any cancel listener, and dismiss then makes sure the dialog is
            // gone.
            dialog.cancel();
            dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
