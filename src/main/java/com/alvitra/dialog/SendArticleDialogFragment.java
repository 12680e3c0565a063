/*
 * Asks the user to confirm sending an article, showing its title, picture and message set through
 * setters before display. Each of the two buttons forwards to a caller-supplied listener and then
 * cancels the dialog.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.SystemServiceUtil;

public class SendArticleDialogFragment extends DialogFragment implements
		View.OnClickListener {
	Dialog dialog;
	private String title;
	private String message;
	private String picUrl;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private DialogInterface.OnClickListener negativeButtonClickListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog);

		View layout = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.dialog_send_article, null);

		TextView titleShow = (TextView) layout.findViewById(R.id.title);
		ImageView articleImg = (ImageView) layout.findViewById(R.id.article_img);
		TextView messageShow = (TextView) layout.findViewById(R.id.message);

		titleShow.setText(title);
		// The no-picture drawable is passed to imageLoader along with picUrl.
		ImageManager.imageLoader(picUrl,
				articleImg, R.drawable.article_nopic);
		messageShow.setText(message);

		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(false);

		layout.findViewById(R.id.negativeButton).setOnClickListener(this);
		layout.findViewById(R.id.positiveButton).setOnClickListener(this);

		return dialog;
	}

	/**
	 * These setters must run before onCreateDialog, which copies title, picture and message into
	 * the views only once.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void onClick(View v) {
		// Taps that CommonUtils judges too soon after the previous one are ignored, so a double
		// tap cannot call a listener twice.
		if (!CommonUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.negativeButton:
				// Both listeners must be set before a tap, since each is called without a check;
				// the listener runs before the dialog is cancelled.
				negativeButtonClickListener.onClick(dialog,
						DialogInterface.BUTTON_NEGATIVE);
				dialog.cancel();
				break;
			case R.id.positiveButton:
				positiveButtonClickListener.onClick(dialog,
						DialogInterface.BUTTON_POSITIVE);
				dialog.cancel();
				break;
			}
		}

	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setPositiveButtonClickListener(
			DialogInterface.OnClickListener positiveButtonClickListener) {
		this.positiveButtonClickListener = positiveButtonClickListener;
	}

	public void setNegativeButtonClickListener(
			DialogInterface.OnClickListener negativeButtonClickListener) {
		this.negativeButtonClickListener = negativeButtonClickListener;
	}

}
