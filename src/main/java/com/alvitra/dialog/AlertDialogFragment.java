/*
 * Builds an AlertDialog from texts and flags kept in the fragment's arguments Bundle and from
 * click listeners kept in fields of the instance. A caller picks a newInstance overload, which
 * fills both and returns the fragment, then adds it through a FragmentManager. onCreateDialog
 * later reads the Bundle back and adds only the parts that are present. Title and message appear
 * only when not blank, and a button appears only when its listener or the supportCancel flag asks
 * for it.
 */
package com.alvitra.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.StringUtil;

/**
 * Shows an alert whose click listeners are kept in fields of each instance, so every dialog
 * is built with the listeners given when its own instance was created.
 */
public class AlertDialogFragment extends DialogFragment {
	/**
	 * Set only by the newInstance methods; when it is null, onCreateDialog adds no positive
	 * button.
	 */
	private DialogInterface.OnClickListener positiveButton;
	/**
	 * Set only by the overloads that take two listeners, and cleared by onCreateDialog once its
	 * button is added.
	 */
	private DialogInterface.OnClickListener negativeButton;

	private static boolean isSetView = false;

	/**
	 * Delegates with supportCancel false, so the only negative button comes from negativeButtonP.
	 */
	public static DialogFragment newInstance(String title, String message,
			String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveButtonP, DialogInterface.OnClickListener negativeButtonP) {
		return newInstance(title, message, positiveText, negativeText,
				positiveButtonP, negativeButtonP, false);
	}

	/**
	 * Example: newInstance("", "Sure?", "Yes", "No", yes, no, true) stores both listeners on the
	 * instance and puts an empty title, "Sure?", both labels and supportCancel true in the Bundle.
	 */
	public static DialogFragment newInstance(String title, String message,
			String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveButtonP, DialogInterface.OnClickListener negativeButtonP,
			boolean bSupportCancel) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		// Stored on this instance only, so other instances keep their own listeners.
		alertDialogFragment.positiveButton = positiveButtonP;
		alertDialogFragment.negativeButton = negativeButtonP;

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveText", positiveText);
		args.putString("negativeText", negativeText);
		args.putBoolean("supportCancel", bSupportCancel);
		alertDialogFragment.setArguments(args);
		return alertDialogFragment;
	}

	public static DialogFragment newInstance(String title, String content,
			DialogInterface.OnClickListener onClickListener) {
		return newInstance(title, content, onClickListener, false);
	}

	/**
	 * No button labels go into the Bundle, so getString returns null for them in onCreateDialog
	 * and the positive button takes android.R.string.ok as its label.
	 */
	public static DialogFragment newInstance(String title, String message,
			DialogInterface.OnClickListener onClickListener,
			boolean bSupportCancel) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		// No negative listener is set on this instance.
		alertDialogFragment.positiveButton = onClickListener;

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("supportCancel", bSupportCancel);

		isSetView = true;
		alertDialogFragment.setArguments(args);
		return alertDialogFragment;
	}

	/**
	 * Reads everything from getArguments(), so it needs the Bundle that a newInstance overload
	 * sets.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		String title = args.getString("title");
		String message = args.getString("message");
		String positiveText = args.getString("positiveText");
		String negativeText = args.getString("negativeText");
		boolean supportCancel = args.getBoolean("supportCancel");

		TextView textView = new TextView(getActivity());
		textView.setText(message);
		textView.setPadding(10, 10, 10, 10);
		textView.setTextAppearance(getActivity(), R.style.TextView_Primary);
		textView.setGravity(Gravity.CENTER);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (StringUtil.isNotBlank(title))
			builder.setTitle(title);
		if (StringUtil.isNotBlank(message)) {
			builder.setMessage(message);
		}
		if (positiveButton != null) {
			if (StringUtil.isNotBlank(positiveText))
				builder.setPositiveButton(positiveText, positiveButton);
			else
				builder.setPositiveButton(android.R.string.ok, positiveButton);
		}
		if (negativeButton != null) {
			if (StringUtil.isNotBlank(negativeText))
				builder.setNegativeButton(negativeText, negativeButton);
			else
				builder.setNegativeButton(R.string.cancel, negativeButton);
			negativeButton = null;
		}
		// Adds a negative button labelled R.string.cancel when negativeText is blank; its click
		// calls this fragment's onCancel and then onDismiss with the dialog.
		if (supportCancel) {
			if (StringUtil.isBlank(negativeText))
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								onCancel(dialogInterface);
								onDismiss(dialogInterface);
							}
						});
			else
				builder.setNegativeButton(negativeText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								onCancel(dialogInterface);
								onDismiss(dialogInterface);
							}
						});
		}
		builder.setCancelable(false);
		return builder.create();
	}
}
