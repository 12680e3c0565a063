/*
 * Shows the text passed as the "content" argument in a themed dialog that closes on a touch
 * outside its window.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class DoctorShowInfoDialogFragment extends DialogFragment implements android.view.View.OnClickListener {

	Dialog dialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog);
		View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_doctor_show_info, null);
		ThemeUtil.applyTheme(v);
		// The arguments must contain "content"; without it, get returns null and the toString call
		// throws a NullPointerException.
		String content = getArguments().get("content").toString();
		TextView contentTv = (TextView)v.findViewById(R.id.info_content_tv);
		contentTv.setText(content);
		// Registers content_layout as a click target, but onClick takes no action for it.
		v.findViewById(R.id.content_layout).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(v);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
         case R.id.content_layout:
        	 break;
		default:
			break;
		}
	}


}
