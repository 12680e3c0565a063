/*
 * Shows a medal-earned popup for a level set before display and lets the user share it. The
 * dialog's picture follows medalLevel, while the shared content reads the doctor's current medal
 * level from DoctorProfile. Any close, whether by the outer layout, an outside touch or the
 * system, reaches onDismiss, which posts the same two global events as the lucky-money dialog.
 */
package com.alvitra.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.event.GlobalEvent;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class MedalShareDialogFragment extends DialogFragment{
	
	private int medalLevel;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
		
		View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_medal_share, null);
		ImageView medalImage = (ImageView) layout.findViewById(R.id.medal_img);
		Button shareBtn = (Button) layout.findViewById(R.id.share_btn);
		
		// Levels 1, 2 and 3 map to copper, silver and gold; any other value leaves whatever image
		// the layout defines.
		if(medalLevel == 1) {
			medalImage.setImageResource(R.drawable.copper_medal_get);
		} else if(medalLevel == 2) {
			medalImage.setImageResource(R.drawable.silver_medal_get);
		} else if(medalLevel == 3) {
			medalImage.setImageResource(R.drawable.gold_medal_get);
		}
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "Medal_Active_Share");
				showShare();
			}
		});
		// Tapping the outer layout closes the dialog, and dismiss still runs onDismiss.
		layout.findViewById(R.id.out_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		EventBus.getDefault().post(
				new GlobalEvent("reset_running_state"));

		EventBus.getDefault().post(
				new GlobalEvent("launch_a_global_event"));
	}
	
	private void showShare() {
		DoctorProfile doctor = DoctorProfile.getInstance();

		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();

		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);

		share.setTitle(ResUtil.getStringRes(R.string.medal_share_title));
		// Title URL and link are built from one format with host, port, the doctor pk and the
		// profile's medal level.
		share.setTitleUrl(String.format(
				ResUtil.getStringRes(R.string.share_medal_url), MyApplication
						.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort(), DoctorProfile.getPK(), doctor
						.getMedalLevel()));
		share.setText(ResUtil.getStringRes(R.string.medal_share_content));

		// The shared picture is chosen from the profile's level, not from medalLevel, so the two
		// can differ if the caller passes another level.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DoctorProfile.getMedalLevelImageIdToShare(doctor
				.getMedalLevel()));
		share.setBitmap(bitmap);
		share.setUrl(String.format(
				ResUtil.getStringRes(R.string.share_medal_url), MyApplication
						.getInstance().getUrlhost(), MyApplication
						.getInstance().getUrlPort(), DoctorProfile.getPK(), doctor
						.getMedalLevel()));
		
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.medal.name());
		// The share log records the medal share against the doctor's pk.
		sharedLog.setSharedTypeId(String.valueOf(DoctorProfile.getPK()));
		share.setSharedLog(sharedLog);

		shareSDKManager.show(share);
	}
	
	/**
	 * Must be called before the dialog is created, since the level is read only in onCreateDialog.
	 */
	public void setMedalLevel(int medalLevel) {
		this.medalLevel = medalLevel;
	}
	
	
}
