/*
 * Shows a guide dialog whose only control is an acknowledgment image that closes it, and which
 * ignores taps outside its window. However the dialog ends, onDismiss posts two GlobalEvents on
 * the default EventBus so that listeners elsewhere can continue their flow.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.event.GlobalEvent;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import de.greenrobot.event.EventBus;

public class AddPatientGuideDialogFragment extends DialogFragment implements OnClickListener{
	Dialog dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept in a field so that onClick closes the same dialog this method returns.
		dialog = new Dialog(getActivity(), R.style.Dialog);
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_add_patient_guide, null);
		ThemeUtil.applyTheme(view);
		ImageView iKnow = (ImageView) view.findViewById(R.id.i_know_btn);
		iKnow.setOnClickListener(this);
		// An outside tap does nothing; the acknowledgment button is the on-screen way to close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.i_know_btn:
			dialog.cancel();
			dialog.dismiss();
			break;
		}
	}
	
	 @Override
     public void onDismiss( DialogInterface dialog )
     {
          super.onDismiss( dialog );
          // Posted after super.onDismiss, with the running-state reset always sent before the
          // global-event launch.
          EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
          EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
     }
}
