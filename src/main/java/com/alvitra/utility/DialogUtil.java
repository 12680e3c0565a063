/*
 * Shows a tip alert from a message and a positive-button text. The three overloads that take
 * resource ids resolve them through ResUtil and all pass into the String, String version. That
 * version adds a KKHAlertDialogFragment tagged ALERT in a fragment transaction.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.alvitra.dialog.KKHAlertDialogFragment;

public class DialogUtil {

	public static void showTipAlertDialog(Activity activity, int tipsId,
			String str) {
		showTipAlertDialog(activity, ResUtil.getStringRes(tipsId), str);
	}

	public static void showTipAlertDialog(Activity activity, String tips,
			int strId) {
		showTipAlertDialog(activity, tips, ResUtil.getStringRes(strId));
	}

	public static void showTipAlertDialog(Activity activity, int tipsId,
			int strId) {
		showTipAlertDialog(activity, ResUtil.getStringRes(tipsId),
				ResUtil.getStringRes(strId));
	}

	public static void showTipAlertDialog(Activity activity, String tips,
			String str) {
		KKHAlertDialogFragment tipAlert = new KKHAlertDialogFragment();
		tipAlert.setMessage(tips);
		tipAlert.setPositiveButtonText(str);
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		// commit is asynchronous, so the dialog appears after the current message finishes. It
		// throws IllegalStateException if the activity has already saved its state.
		ft.add(tipAlert, "ALERT").commit();
	}
}
