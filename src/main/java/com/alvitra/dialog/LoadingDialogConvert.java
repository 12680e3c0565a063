/*
 * Shows a loading dialog that the user cannot cancel, whose image animates from the moment the
 * hosting activity is created until the dialog is dismissed. Both callbacks that start and stop
 * the animation read mLoadingImage, so they rely on onCreateDialog having set it first.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

public class LoadingDialogConvert extends DialogFragment {
	public static final String TAG = "loading";

	/**
	 * Its drawable must be an AnimationDrawable, or the casts in both callbacks throw
	 * ClassCastException.
	 */
	ImageView mLoadingImage;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

		LayoutInflater layoutInflater = SystemServiceUtil.getLayoutInflater();
		View dialogView = layoutInflater.inflate(
				R.layout.dialog_loading_convert, null);

		mLoadingImage = (ImageView) dialogView.findViewById(R.id.loadingImage);

		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		AnimationDrawable drawable = (AnimationDrawable) mLoadingImage
				.getDrawable();
		// Stops the animation so it does not keep cycling after the dialog closes.
		drawable.stop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes the dialog ignore the back press, alongside the outside-touch setting in
		// onCreateDialog.
		setCancelable(false);
		AnimationDrawable drawable = (AnimationDrawable) mLoadingImage
				.getDrawable();
		drawable.start();
	}
}
