/*
 * Shows the doctor's card with avatar, name, department and a QR code, and lets the card be shared
 * or saved as an image. The QR bitmap is drawn from a URL. initViews first draws the URL cached
 * under the "qr_code_image" preference, while the request started in onCreate fetches the current
 * URL, stores it in that preference and redraws the code. The shared right-hand action bar view
 * becomes a share button, and a context menu on the QR image saves a snapshot of mLayout to the
 * gallery.
 */
package com.alvitra.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.Preference;
import com.alvitra.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class AddPatientByScanFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener{

	ImageView doctorAvatarImage;
	TextView doctorNameShow;
	TextView doctorDepartmentShow;
	ImageView qrCodeImage;
	/**
	 * Root of the card area. Both saving and sharing render this view, so whatever it contains
	 * ends up in the image.
	 */
	private View mLayout;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		initDatas();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.frag_add_patient_by_scan, null);
		initActionBarView();
		initViews(mainView);
		return mainView;
    }

	private void initDatas(){
		// Starts in onCreate with a KKHIOAgent built with a loading title. Its success callback
		// writes to qrCodeImage, which initViews assigns.
		getWXQRPicUrl();
	}

	private void initActionBarView(){
		TextView rightView = (TextView) getActivity().findViewById(R.id.right);
		rightView.setVisibility(View.VISIBLE);
		rightView.setOnClickListener(this);
	}
    
    private void initViews(View v){
    	doctorNameShow = (TextView) v.findViewById(R.id.doctor_name_show);
    	doctorDepartmentShow = (TextView) v.findViewById(R.id.doctor_department_show);
    	qrCodeImage = (ImageView) v.findViewById(R.id.qr_code_image);
    	doctorAvatarImage = (ImageView) v.findViewById(R.id.doctor_avatar_image);
    	mLayout = v.findViewById(R.id.layout);
    	registerForContextMenu(qrCodeImage);
    	DoctorProfile doctor = DoctorProfile.getInstance();
    	ImageManager.imageLoader(doctor.getPicUrl(), doctorAvatarImage, BitmapUtil.createCircularImageByName(doctor.getName(), doctorAvatarImage));
    	doctorNameShow.setText(doctor.getName());
    	doctorDepartmentShow.setText(doctor.getDepartment());
    	// Draws the last cached URL at once, so a code is shown before the fetch returns.
    	setQrCodeUrlImage(Preference.getString("qr_code_image"));
    }

	private void getWXQRPicUrl(){
		String url = String.format("doctors/%d/wxqrpicurl/", DoctorProfile.getPK());
		KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

			@Override
			public void success(JSONObject json) {
				String qrCodeUrl = json.optString("qr_url");
				// Caching the URL here lets the next visit draw the code straight away in
				// initViews.
				Preference.putString("qr_code_image", qrCodeUrl);
				setQrCodeUrlImage(qrCodeUrl);
			}
		});
	}
	
	private void setQrCodeUrlImage(String url){
		// Any failure while building or setting the bitmap is only printed, and the image keeps
		// whatever it showed before.
		try {
			Bitmap bitmap = BitmapUtil.create2DCode(url);
			qrCodeImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.right:
                MobclickAgent.onEvent(getActivity(), "AddPatient_My_QR_Share");
				showShare();
				break;
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
		// Adds a single save item (group 0, id 1, order 1), which onMenuItemClick below handles.
		MenuItem item = menu.add(0,1,1,R.string.save);
		item.setOnMenuItemClickListener(this);
    }
    
	@Override
	public boolean onMenuItemClick(MenuItem item) {
        MobclickAgent.onEvent(getActivity(), "My_Card_Save_QR_Code");
		Bitmap bitmap = BitmapUtil.convertViewToBitmap(mLayout);
		if(bitmap != null){
			BitmapUtil.saveImageToGallery(getActivity(), bitmap);
		}else{
			Toast.makeText(getActivity(), "保存图片失败", Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the click unconsumed, so normal context-menu item handling still
		// follows.
		return false;
	}

	/**
	 * 显示分享
	 */
	private void showShare() {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		// SinaWeibo.NAME goes to addHiddenPlatform before the panel is shown.
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle(ResUtil.getStringRes(R.string.share_title_qrcode));
		share.setTitleUrl(ResUtil.getStringRes(R.string.site_url));
		share.setText(ResUtil.getStringRes(R.string.share_content_qrcode));
		share.setView(mLayout);
		SharedLog sharedLog = new SharedLog();
		// Tags the share with the qr_code type so the log records what kind of content was shared.
		sharedLog.setSharedType(SharedLog.SharedType.qr_code.name());
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}

}
