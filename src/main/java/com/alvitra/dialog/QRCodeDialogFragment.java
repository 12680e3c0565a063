/*
 * Shows a full-screen business card with the doctor's avatar, name, department and a QR code drawn
 * from a URL set before display. The card view, kept in mLayout, serves three uses. Tapping it
 * closes the dialog, the share action sends it as the shared view, and a long press on the QR code
 * offers a save that draws it into a bitmap for the gallery. Destroying the fragment posts an
 * event to refresh recruiting status.
 */
package com.alvitra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.event.UpdateRecruitingStatusEvent;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;

public class QRCodeDialogFragment extends DialogFragment implements
		android.view.MenuItem.OnMenuItemClickListener {
	Dialog dialog;
	Activity mActivity;
	TextView tipsQrSaveShow;
	ImageView shareImg;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().post(new UpdateRecruitingStatusEvent());
	}

	View mLayout;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		View layout = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.dialog_qrcode, null);
		ThemeUtil.applyTheme(layout);
		// Card area that is captured for sharing and saving; it is also the tap target that closes
		// the dialog.
		mLayout = layout.findViewById(R.id.layout);
		tipsQrSaveShow = (TextView) layout.findViewById(R.id.tips_qr_save);
		ImageView qrCodeImage = (ImageView) layout
				.findViewById(R.id.qr_code_image);
		ImageView doctorAvatarImage = (ImageView) layout
				.findViewById(R.id.doctor_avatar_image);
		TextView doctorNameShow = (TextView) layout
				.findViewById(R.id.doctor_name_show);
		TextView doctorDepartmentShow = (TextView) layout
				.findViewById(R.id.doctor_department_show);
		shareImg = (ImageView) layout
				.findViewById(R.id.share_img);

		
		shareImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing goes through getDynamicText, which ends by calling showShare.
				getDynamicText();
				
			}
		});

		// A long press on the QR code opens the menu built in onCreateContextMenu.
		registerForContextMenu(qrCodeImage);

		DoctorProfile doctor = DoctorProfile.getInstance();
		// The circular image made from the doctor's name is given to imageLoader together with the
		// avatar URL.
		ImageManager.imageLoader(doctor.getPicUrl(), doctorAvatarImage,
				BitmapUtil.createCircularImageByName(doctor.getName(),
						doctorAvatarImage));
		doctorNameShow.setText(doctor.getName());
		doctorDepartmentShow.setText(doctor.getDepartment());

		// setQrCodeUrl must run first; any failure while building the code is printed and leaves
		// the QR view empty.
		try {
			Bitmap qrCodeBitmap = BitmapUtil.create2DCode(qrCodeUrl);

			qrCodeImage.setImageBitmap(qrCodeBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		return dialog;
	}

	private String qrCodeUrl;

	public void setQrCodeUrl(String qrCodeUrl) {
		this.qrCodeUrl = qrCodeUrl;
	}

	private void getDynamicText() {
		JSONArray dynamicText = new JSONArray();
		dynamicText.put(ResUtil
				.getStringRes(R.string.doctor_share_profile_email_text));
		dynamicText.put(ResUtil
				.getStringRes(R.string.doctor_share_profile_sns_title));
		showShare();
	}

	private void showShare() {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();

		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle(ResUtil.getStringRes(R.string.share_title_qrcode));
		share.setTitleUrl(ResUtil.getStringRes(R.string.site_url));
		share.setText(ResUtil.getStringRes(R.string.share_content_qrcode));
		// The card view itself is handed to the share, along with fixed resource title, text and
		// site URL.
		share.setView(mLayout);
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.qr_code.name());
		share.setSharedLog(sharedLog);

		shareSDKManager.show(share);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Single save entry with group 0, id 1 and order 1; this fragment handles its click.
		android.view.MenuItem item = menu.add(0, 1, 1, R.string.save);
		item.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(android.view.MenuItem item) {
		MobclickAgent.onEvent(getActivity(), "My_Card_Save_QR_Code");

		// The save tip is hidden before the card is drawn into a bitmap, so the capture is taken
		// without it.
		tipsQrSaveShow.setVisibility(View.GONE);
		// save image
		Bitmap doctorCardBitmap = BitmapUtil.convertViewToBitmap(mLayout);
		// On success the image goes to the gallery, the back stack is popped and the dialog
		// closes; a null bitmap only shows a failure toast and leaves the dialog open.
		if (null != doctorCardBitmap) {
			BitmapUtil.saveImageToGallery(getActivity(), doctorCardBitmap);
			getFragmentManager().popBackStack();
			dialog.cancel();
			dialog.dismiss();

		} else {
			Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
		}
		// Returning false reports the click as not consumed.
		return false;
	}
}
