/*
 * Shows the rank explanation layout as a plain dialog that closes on an outside touch; unlike the
 * other dialogs here, it extends the support-library DialogFragment.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

public class RankInfoDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

		View view = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.rank_info, null);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);

		return dialog;
	}
}
