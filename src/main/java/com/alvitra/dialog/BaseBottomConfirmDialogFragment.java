/*
 * Shows a confirmation dialog anchored to the bottom of the screen, configured through chained
 * setters before it is shown. The tip, confirm and cancel texts replace the layout's defaults only
 * when they are not blank. Each button calls its listener if one is set; with no listener, it
 * closes the dialog.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

public class BaseBottomConfirmDialogFragment extends DialogFragment implements OnClickListener{
	Dialog dialog;
	TextView mTips4Confirm;
	TextView mConfirmBtn, mCancleBtn;
	ConfirmListener mConfirmListener;
	CancleListener mCancleListener;
	String mTips4ConfirmStr;
	String mCancelStr;
	String mConfirmStr;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog);
		Window window = dialog.getWindow();
		// Bottom gravity and the mystyle window animation make the dialog slide in as a bottom
		// panel.
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle); 
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_base_bottom_confirm, null);
		ThemeUtil.applyTheme(view);
		mTips4Confirm = (TextView) view.findViewById(R.id.tips_4_confirm);
		mConfirmBtn = (TextView) view.findViewById(R.id.confirm_txt);
		mCancleBtn = (TextView) view.findViewById(R.id.cancle_txt);
		mConfirmBtn.setOnClickListener(this);
		mCancleBtn.setOnClickListener(this);
		
		// A null or blank value keeps the text defined in the layout.
		if(StringUtil.isNotBlank(mTips4ConfirmStr)){
			mTips4Confirm.setText(mTips4ConfirmStr);
		}
		if(StringUtil.isNotBlank(mCancelStr)){
			mCancleBtn.setText(mCancelStr);
		}
		if(StringUtil.isNotBlank(mConfirmStr)){
			mConfirmBtn.setText(mConfirmStr);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.confirm_txt:
				// When a listener is set the dialog is not closed here, so the listener must
				// dismiss it if that is wanted.
				if(mConfirmListener != null){
					mConfirmListener.callback();
				}
				else{
					dialog.cancel();
					dialog.dismiss();
				}
				break;
			case R.id.cancle_txt:
				if(mCancleListener != null){
					mCancleListener.callback();
				}
				else{
					dialog.cancel();
					dialog.dismiss();
				}
				break;
		}
	}
	/**
	 * Each setter returns this for chaining; the values are read only in onCreateDialog, so they
	 * must be set before the dialog is created.
	 */
	public BaseBottomConfirmDialogFragment setTips4Confirm(String tips4ConfirmStr) {
			mTips4ConfirmStr = tips4ConfirmStr;
			return this;
	}
	public BaseBottomConfirmDialogFragment setConfirmText(String confirmStr) {
		mConfirmStr = confirmStr;
		return this;
	}
	public BaseBottomConfirmDialogFragment setCancleText(String cancleStr) {
		mCancelStr = cancleStr;
		return this;
	}
	/**
	 * Confirm and cancel callbacks are separate interfaces with identical no-argument shapes.
	 */
	public static interface ConfirmListener{
		public void callback();
	}
	public static interface CancleListener{
		public void callback();
	}
	public BaseBottomConfirmDialogFragment setConfirmListener(ConfirmListener confirmListener) {
		mConfirmListener = confirmListener;
		return this;
	}
	public BaseBottomConfirmDialogFragment setCancleListener(CancleListener confirmListener) {
		mCancleListener = confirmListener;
		return this;
	}
}
