/*
 * Lets a registering doctor supply a work-identification photo or move on to an office-phone step.
 * After the profile singleton is loaded (fetched from doctors/<pk>/ when no name is cached),
 * bindData shows either the stored picture or the picker row. Taking a camera photo or picking one
 * from the album scales the image, saves it, remembers its name in mFileName and switches the
 * commit button to its submit look. Pressing the button then uploads the file to
 * doctors/<pk>/addauthpic/. Once the profile holds a picture URL, or when no picture is shown, the
 * same button opens OfficePhoneFragment; mTempFileUri carries the camera target across recreation.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MyRegisterFragment2 extends BaseFragment implements
		View.OnClickListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Picker row and preview area; each path that changes them shows one and hides the other, and
	 * the commit handler reads the picker's visibility to choose its action.
	 */
	View mChooseCommitIdentificationPhoto, mShowIdentificationPic;
	static final int TAKE_PHOTO_REQUEST = 100;
	static final int PICK_PHOTO_REQUEST = 101;
	/**
	 * Name pattern for both the camera target and the saved copies: %d takes the doctor pk and %s
	 * the date string from DateTimeUtil.
	 */
	static final String TMP_FILE_PATH_SEED = "upload_identification_%d_%s.jpg";
	Uri mTempFileUri;
	/**
	 * Name of the last saved photo. It is read when submitting and, after a successful upload,
	 * stored as the profile's picture URL.
	 */
	String mFileName;
	Button mBtnCommit;
	/**
	 * Holds the last scaled bitmap between scaling and saving.
	 */
	Bitmap tempBitmap;
	ImageView show_pic_iv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the camera target, so a result delivered after recreation can still be
			// located.
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFileUri != null) {
			outState.putParcelable("mTempFileUri", mTempFileUri);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.commit_identification_photo,
				null);
		// The layout serves more than this screen; here the photo section is shown and the back
		// and skip entries are hidden.
		v.findViewById(R.id.commit_identification_photo).setVisibility(
				View.VISIBLE);
		v.findViewById(R.id.tv_back).setVisibility(View.GONE);
		v.findViewById(R.id.tv_jump).setVisibility(View.GONE);
		v.findViewById(R.id.bt_delete).setOnClickListener(this);
		mChooseCommitIdentificationPhoto = v
				.findViewById(R.id.choose_commit_identification_photo);
		mChooseCommitIdentificationPhoto.setOnClickListener(this);
		mShowIdentificationPic = v
				.findViewById(R.id.show_identification_pic);
		mBtnCommit = (Button) v.findViewById(R.id.bt_commit);
		mBtnCommit.setOnClickListener(this);
		show_pic_iv = (ImageView) v
				.findViewById(R.id.show_pic_iv);
		ThemeUtil.applyTheme(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();

		registerForContextMenu(mChooseCommitIdentificationPhoto);

		// A null name means the profile singleton is not loaded; the fetch path binds on success,
		// so both branches end in bindData.
		DoctorProfile dp = DoctorProfile.getInstance();
		if (dp.getName() == null) {
			getDoctorProfile();
		} else {
			bindData();
		}
	}

	/**
	 * Shows the stored identification picture when the profile has one, otherwise the picker row.
	 * The button always takes the alternative look here, because a stored picture needs no new
	 * upload.
	 */
	private void bindData() {
		mBtnCommit.setVisibility(View.VISIBLE);
		DoctorProfile dp = DoctorProfile.getInstance();
		if (StringUtil.isNotBlank(dp.getAuthPicUrl())) {
			mChooseCommitIdentificationPhoto.setVisibility(View.GONE);
			mShowIdentificationPic.setVisibility(View.VISIBLE);
			ImageManager.imageLoader(dp.getAuthPicUrl(), show_pic_iv);
		} else {
			mChooseCommitIdentificationPhoto.setVisibility(View.VISIBLE);
			mShowIdentificationPic.setVisibility(View.GONE);
		}

		setBtnAsOther();
	}

	/**
	 * Submit look, set by showPic while a freshly saved photo waits to be uploaded.
	 */
	private void setBtnAsSubmit() {
		mBtnCommit.setText("提交");
		mBtnCommit.setTextColor(ResUtil.getResources().getColor(
				R.color.text_white));
		mBtnCommit.setBackgroundResource(R.drawable.background_button_corners);
	}

	/**
	 * Alternative look, used when there is nothing new to upload: on bind, after delete and after
	 * a successful upload.
	 */
	private void setBtnAsOther() {
		mBtnCommit.setText("其他审核方式");
		mBtnCommit.setTextColor(ResUtil.getResources()
				.getColor(R.color.text_dark));
		mBtnCommit
				.setBackgroundResource(R.drawable.background_button_corners_dark);
	}

	private void getDoctorProfile() {
		KKHHttpClient conn = KKHHttpClient.newConnection(String.format(
				"doctors/%d/", DoctorProfile.getPK()));
		// This request shows no loading dialog; failures are ignored and the views stay as
		// inflated.
		conn.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				DoctorProfile dp = DoctorProfile.getInstance();
				dp.set(json);
				bindData();
			}

			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
			}
		});
	}

	/**
	 * Writes into views owned by the host activity, so its layout must contain R.id.left; that
	 * view pops this fragment off the back stack.
	 */
	private void initActionBar() {
		getActivity().setTitle("认证方式");
		TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
		mLeftView.setText(R.string.back);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.choose_commit_identification_photo:
				FlurryAgent.logEvent("Register_Upload_Pic_Select");
				getActivity().openContextMenu(v);
				break;
			case R.id.bt_delete:
				// Deleting only clears the picture URL in the local singleton and returns to the
				// picker; nothing is sent to the server.
				FlurryAgent.logEvent("Register_Upload_Pic_Delete");
				setBtnAsOther();
				DoctorProfile dp = DoctorProfile.getInstance();
				dp.setAuthPicUrl("");
				mShowIdentificationPic.setVisibility(View.GONE);
				mChooseCommitIdentificationPhoto.setVisibility(View.VISIBLE);
				break;
			case R.id.bt_commit:
				// 上传工作证件照
				if (mChooseCommitIdentificationPhoto.getVisibility() == View.GONE) {
					DoctorProfile dp2 = DoctorProfile.getInstance();
					if (StringUtil.isNotBlank(dp2.getAuthPicUrl())) {
						FlurryAgent.logEvent("Register_Upload_Department_Phone");
						Fragment fragment = new OfficePhoneFragment();
						Bundle bundle = new Bundle();
						bundle.putString("text", "");
						fragment.setArguments(bundle);
						getFragmentManager().beginTransaction()
								.replace(R.id.main, fragment).addToBackStack(null)
								.commit();
					} else {
						// 获取文件输入流，上传资源
						FlurryAgent.logEvent("Register_Upload_Pic_Submit");
						// If the saved file cannot be opened, the press does nothing.
						FileInputStream fis = FileUtil
								.getFileInputStream(mFileName);
						if (fis != null) {
							// Timestamp for the uploaded part name, giving
							// pic_<yyyy>_<MM>_<dd>_<HH>_<mm>_<ss>.jpg.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"yyyy_MM_dd_HH_mm_ss");
							String date = simpleDateFormat.format(new Date());

							updateDoctor_identification_photo(fis, date);
						}
					}
				} else {
					// No picture is shown, so the photo step is skipped and the office-phone step
					// opens with empty text.
					FlurryAgent.logEvent("Register_Upload_Department_Phone");
					Fragment fragment = new OfficePhoneFragment();
					Bundle bundle = new Bundle();
					bundle.putString("text", "");
					fragment.setArguments(bundle);
					getFragmentManager().beginTransaction()
							.replace(R.id.main, fragment).addToBackStack(null)
							.commit();
				}
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Ids 1 and 2 match the cases in onMenuItemClick.
		MenuItem m1 = menu.add(0, 1, 1, R.string.take_photo);
		m1.setOnMenuItemClickListener(this);
		MenuItem m2 = menu.add(0, 2, 2, R.string.choose_album);
		m2.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent intentCamera = IntentUtil.createIntentCamera();
				String fileName = String.format(TMP_FILE_PATH_SEED,
						DoctorProfile.getPK(), DateTimeUtil.dateToString(
								DateTimeUtil.fullDateFormatNoConn, new Date()));
				mTempFileUri = Uri.fromFile(createCapturedTempBitmap(fileName));
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
				// startActivityForResult throws ActivityNotFoundException when no app handles the
				// camera intent; the exception is printed and no photo is taken.
				try {
					startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				Intent intentAlbum = IntentUtil.createIntentPhotoPicker();
				startActivityForResult(intentAlbum, PICK_PHOTO_REQUEST);
				break;
		}
		// Returning false lets the menu framework continue its normal handling after this
		// listener.
		return false;
	}

	// 更新上传工作证件照
	void updateDoctor_identification_photo(final FileInputStream fis,
										   String date) {

		// Uploads the stream while a LoadingDialog is shown. Only on success does the profile
		// record mFileName as its picture URL and the button switch back, so the next commit press
		// advances. Failures are only logged.
		KKHHttpClient con = KKHHttpClient.newConnection(String.format(
				"doctors/%d/addauthpic/", DoctorProfile.getPK()));
		con.doUploadFile(new KKHIOAgent(getFragmentManager(),
						LoadingDialog.class) {
					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						MLog.e(errorMsgToUser);
					}

					@Override
					public void success(JSONObject json) {
						// 刷新界面
						setBtnAsOther();
						DoctorProfile dp = DoctorProfile.getInstance();
						dp.setAuthPicUrl(mFileName);

					}
				}, fis, String.format("pic_%s.jpg", date));

	}

	File createCapturedTempBitmap(String fileName) {
		return FileUtil.createTempFile(fileName);
	}

	/**
	 * Switches to preview mode for a just-saved file; mFileName is what the next submit press
	 * uploads.
	 */
	private void showPic(String fileName) {
		mFileName = fileName;
		setBtnAsSubmit();
		mChooseCommitIdentificationPhoto.setVisibility(View.GONE);
		mShowIdentificationPic.setVisibility(View.VISIBLE);
		ImageManager.imageLoader(fileName, show_pic_iv);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case TAKE_PHOTO_REQUEST:
					// Scales the full-size image the camera wrote to its target, saves it at
					// quality 70 under a new dated name, shows it, then deletes the temp file.
					tempBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
					String carmaFile = createFileName();
					BitmapUtil.saveBitmapToSD(tempBitmap, 70, carmaFile);
					showPic(carmaFile);
					new File(mTempFileUri.getPath()).delete();
					break;

				case PICK_PHOTO_REQUEST: {
					// The album result's content URI is queried for its DATA file path. A missing
					// cursor, row or column ends the case with nothing shown.
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					if (cursor == null) {
						break;
					}
					String imagePath = null;
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							imagePath = cursor.getString(columnIndex);
						}
					}
					cursor.close();
					if (imagePath == null) {
						break;
					}
					// Unlike the camera case, the picked original is left in place and only the
					// scaled copy is saved.
					tempBitmap = BitmapUtil.getScaledBitmap(imagePath);

					String picFile = createFileName();
					BitmapUtil.saveBitmapToSD(tempBitmap, 70, picFile);
					showPic(picFile);
				}
				break;
			}
		}
	}

	/**
	 * Builds a saved-file name from the doctor pk and the current date string, for example
	 * upload_identification_42_<date>.jpg for pk 42.
	 */
	private String createFileName() {
		return String.format(TMP_FILE_PATH_SEED, DoctorProfile.getPK(),
				DateTimeUtil.dateToString(DateTimeUtil.fullDateFormatNoConn,
						new Date()));
	}

}
