/*
 * Shows the signed-in doctor's avatar, name and department together with a QR code encoded from a
 * URL. The code is first drawn from the URL cached under "qr_code_image". A GET to
 * doctors/<pk>/wxqrpicurl/ then fetches the current URL, caches it and redraws, so the screen
 * shows a code before the request returns.
 */
package com.alvitra.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.Preference;

import org.json.JSONObject;

public class AddPatient4MDTActivity extends BaseActivity implements View.OnClickListener {

	TextView doctorNameShow;
	TextView doctorDepartmentShow;
	ImageView qrCodeImage;
	ImageView doctorAvatarImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_add_patient_4_mdt);
		initActionBar();
		initViews();
		// Runs after initViews because its callback draws into qrCodeImage.
		getWXQRPicUrl();
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("添加患者");
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		doctorNameShow = (TextView) findViewById(R.id.doctor_name_show);
		doctorDepartmentShow = (TextView) findViewById(R.id.doctor_department_show);
		qrCodeImage = (ImageView) findViewById(R.id.qr_code_image);
		doctorAvatarImage = (ImageView) findViewById(R.id.doctor_avatar_image);
		DoctorProfile doctor = DoctorProfile.getInstance();
		// The circular image built from the doctor's name is passed to the image loader as the
		// avatar's fallback.
		ImageManager.imageLoader(doctor.getPicUrl(), doctorAvatarImage, BitmapUtil.createCircularImageByName(doctor.getName(), doctorAvatarImage));
		doctorNameShow.setText(doctor.getName());
		doctorDepartmentShow.setText(doctor.getDepartment());
		setQrCodeUrlImage(Preference.getString("qr_code_image"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}

	private void getWXQRPicUrl() {		
	    KKHVolleyClient.newConnection(String.format("doctors/%d/wxqrpicurl/",
	    			DoctorProfile.getPK()))
				.doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
					@Override
					public void success(JSONObject json) {
						String qrCodeUrl = json.optString("qr_url");
						// Cached before drawing so the next visit starts from this URL.
						Preference.putString("qr_code_image", qrCodeUrl);
						setQrCodeUrlImage(qrCodeUrl);
					}
				});
	}

	/**
	 * Any exception while encoding or setting the bitmap is printed and swallowed, leaving the
	 * previous image in place.
	 */
	private void setQrCodeUrlImage(String QrCodeUrlString) {
		try {
			Bitmap qrCodeBitMap = BitmapUtil.create2DCode(QrCodeUrlString);
			qrCodeImage.setImageBitmap(qrCodeBitMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
