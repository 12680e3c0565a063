/*
 * Shows a full-screen verification-success dialog that offers to complete the upload now or skip
 * it. A first-time flag from the arguments clears a stored preference flag and is forwarded to the
 * upload activity. Both buttons log an analytics event, close the dialog, and post
 * request_lucky_money. Every dismissal also posts the two events shared by the other dialogs.
 */
package com.alvitra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.UploadVerifyDataActivity;
import com.alvitra.event.GlobalEvent;
import com.alvitra.utility.Preference;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class AuthSuccessDialogFragment extends DialogFragment implements OnClickListener{
	public static final String AUTH_MEMBERSHIP_LEVEL = "membership_level";
	/**
	 * Argument key read in onCreateDialog; it defaults to false when absent.
	 */
	public static final String AUTH_TIME_IS_FIRST = "is_first";
	Dialog dialog;
	boolean mIsFirst;
	/**
	 * Captured in onAttach and used as the Intent context when the upload activity is started.
	 */
	Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() must be non-null here, because it is read without a check.
		mIsFirst = getArguments().getBoolean(AuthSuccessDialogFragment.AUTH_TIME_IS_FIRST ,false);
		if(mIsFirst){
        	// The preference flag is cleared only on the first-time path; on later displays it is
        	// left alone.
        	Preference.clearFlag("antu_pic_dialog_should_show_is_first");
		}
		dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen_With_Window_Title);
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_doctor_approved, null);
		ThemeUtil.applyTheme(view);
		TextView approvedSuccessMessageView = (TextView) view.findViewById(R.id.register_msg_show);
		TextView titleView = (TextView) view.findViewById(R.id.register_title);
		Button tryBtn = (Button) view.findViewById(R.id.try_btn);
		Button jumpOverBtn = (Button) view.findViewById(R.id.jump_over_btn);

		titleView.setText(getResources().getString(R.string.tips_normal_verify_success_1));
		approvedSuccessMessageView.setText(getResources().getString(R.string.tips_normal_verify_success_2));
		tryBtn.setText(getResources().getString(R.string.complete_at_once));
		// The skip button is made visible explicitly, so it shows whatever its visibility is in
		// the layout.
		jumpOverBtn.setVisibility(View.VISIBLE);
		
		tryBtn.setOnClickListener(this);
		jumpOverBtn.setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.try_btn:
                MobclickAgent.onEvent(getActivity(), "Register_General_Success_Update");
				Intent intent = new Intent(mActivity, UploadVerifyDataActivity.class);
				// Forwards the same first-time flag under the "is_first" extra.
				intent.putExtra("is_first", mIsFirst);
				startActivity(intent);
				dialog.cancel();
				dialog.dismiss();
				// The upload screen is started first, then the dialog is closed, then
				// request_lucky_money is posted; the skip branch posts the same event.
				EventBus.getDefault().post(new GlobalEvent("request_lucky_money"));
			break;
		case R.id.jump_over_btn:
                MobclickAgent.onEvent(getActivity(), "Register_General_Success_Skip");
				dialog.cancel();
				dialog.dismiss();
				EventBus.getDefault().post(new GlobalEvent("request_lucky_money"));
			break;
		}
	}
	
	 @Override
     public void onDismiss( DialogInterface dialog )
     {
          super.onDismiss( dialog );
          // These follow super.onDismiss, so they run for the button paths and for any other
          // dismissal.
          EventBus.getDefault().post(new GlobalEvent("reset_running_state"));
          EventBus.getDefault().post(new GlobalEvent("launch_a_global_event"));
     }
	
}
