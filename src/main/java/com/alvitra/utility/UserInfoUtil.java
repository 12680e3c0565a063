/*
 * Checks that the stored KKID and user token are both present; if either is null or empty, it
 * shows one alert that offers the user a fresh login.
 */
package com.alvitra.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.MyLoginActivity;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.manager.KKHNotificationManager;
import com.alvitra.model.DoctorProfile;

public class UserInfoUtil {

	public static void checkLogout(Activity context) {
		String kkid = DoctorProfile.getKKID();
		String user_token = DoctorProfile.getUserToken();

		if (TextUtils.isEmpty(kkid) || TextUtils.isEmpty(user_token)) {
			showNoKKidOrUserTokenDialog(context);
		}
	}

	private static void showNoKKidOrUserTokenDialog(final Activity context) {
		KKHAlertDialogFragment alert = KKHAlertDialogFragment.getInstance();
		alert.isVisible();
		alert.getShowsDialog();
		// The alert fragment comes from getInstance(), so if it is already attached it is not
		// added a second time.
		if (alert.isAdded()) {
			return;
		}
		DialogInterface.OnClickListener onPositiveClickListener = null;
		alert.setMessage(ResUtil.getStringRes(R.string.logout_gouqi));
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.logout_hulve));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.logout_login));
		// Clears all notifications, logs off, opens the login screen and then calls onTerminate,
		// in that order.
		onPositiveClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				KKHNotificationManager.getInstance().cancelAll();
				MyApplication.getInstance().logoff();
				context.startActivity(new Intent(context,MyLoginActivity.class));
				MyApplication.getInstance().onTerminate();				
			}
		};
		// Only the positive button gets a listener; the negative button has text only.
		alert.setPositiveButton(onPositiveClickListener);
		alert.setSupportCancel(true);
		// Added as a dialog fragment under the tag "ALERT" through the activity's FragmentManager.
		context.getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
	}
}
