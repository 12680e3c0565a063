/*
 * Shows the limitation text given in the "normal_auth_limitations" argument, or an empty string if
 * that key is missing. The dialog closes on a tap on the outer layout or outside the window.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class AuthLimitsDialogFragment extends DialogFragment implements OnClickListener{
	Dialog dialog;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() is used without a null check, so the fragment must be given an arguments
		// bundle.
		String limitationTips = getArguments().getString("normal_auth_limitations","");
		dialog = new Dialog(getActivity(), R.style.Dialog);
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_auth_limitations, null);
		ThemeUtil.applyTheme(view);
		TextView infoLimitations = (TextView) view.findViewById(R.id.info_limitations);
		infoLimitations.setText(limitationTips);
		view.findViewById(R.id.whole_layout).setOnClickListener(this);
		// content_layout has no case in onClick, so taps on the content are consumed there and do
		// not close the dialog as they would on whole_layout.
		view.findViewById(R.id.content_layout).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		return dialog;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.whole_layout:
			dialog.cancel();
			dialog.dismiss();
			break;
		}
	}
	
}
