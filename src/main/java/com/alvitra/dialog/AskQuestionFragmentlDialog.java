/*
 * Shows a full-width input dialog pinned to the bottom of the screen with a transparent window
 * background. Tapping the add view passes the typed text to the registered DialogListener and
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.utility.SystemServiceUtil;

public class AskQuestionFragmentlDialog extends DialogFragment implements OnClickListener {
	Dialog dialog;
	TextView mImgView;
	EditText mEditText;
	/**
	 * Must be set through setDialogListener before the add view is tapped, because onClick calls
	 * it with no null check.
	 */
	DialogListener mListener;
	
	public void setDialogListener(DialogListener mListener) {
		this.mListener = mListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog =  new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//使用该方法后，需要放在设置对话框内容前，否则出问题
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.ask_question_fragment_page, null);
		dialog.setContentView(view);
		//设置对话框出现的位置
		Window dialogWindow=dialog.getWindow();
		// The transparent window background leaves only the inflated layout's own background
		// visible.
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// Full width together with bottom gravity makes the panel span the screen's lower edge.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;  
		dialogWindow.setAttributes(lp);
		mEditText = (EditText)view.findViewById(R.id.question_detail_answer_edt);
		mImgView = (TextView)view.findViewById(R.id.question_detail_answer_add);
		mImgView.setOnClickListener(this);
		mEditText.setFocusable(true);
		dialog.setCanceledOnTouchOutside(false);
		// onClick matches only the add view's id, so a tap on the root view is received and
		// ignored.
		view.setOnClickListener(this);
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.question_detail_answer_add:
				// Passed as typed, with no trimming or empty check, so an empty string can reach
				// the listener.
				String s = mEditText.getText().toString();
				mListener.onClickDialog(s);
				dialog.cancel();
				dialog.dismiss();
				break;
		}
	}
	
	public interface DialogListener {
        void onClickDialog(String s);
    }


}
