/*
 * A dialog fragment with no behaviour of its own: onCreateDialog returns the default dialog built
 * by DialogFragment.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ChooseHospitalDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

}
