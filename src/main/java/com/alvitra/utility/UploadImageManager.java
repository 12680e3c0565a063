/*
 * Uploads a local image file as the current doctor's avatar; the success callback ignores the
 * response.
 */
package com.alvitra.utility;

import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UploadFile;

import org.json.JSONObject;

public class UploadImageManager {

	public static void uploadAvatar(String imagePath) {
		UploadFile uploadFile = new UploadFile(imagePath);
		// A PK of 42 gives "doctors/42/uploadheaderpic/".
		String path = String.format("doctors/%d/uploadheaderpic/", DoctorProfile.getPK());
		KKHVolleyClient.newConnection(path).doUploadFile(new KKHIOAgent() {

			@Override
			public void success(JSONObject jsonObject) {
			}
			
		}, uploadFile);
	}

}
