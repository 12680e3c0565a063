/*
 * Shows the signed-in doctor's profile summary and lets the user replace the avatar. Once the
 * activity exists, the fragment binds views from the shared DoctorProfile singleton, first
 * fetching doctors/<pk>/ when no name is cached. Tapping a row pushes an edit fragment onto the
 * back stack. Tapping the avatar opens a context menu whose items launch the camera or a photo
 * picker. onActivityResult scales the returned image to the avatar size, saves it under a dated
 * name, records that name as the picture URL and uploads it; mTempFileUri links the camera launch
 * to its result and survives recreation through the saved state.
 */
package com.alvitra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.json.JSONObject;

public class MyProfile2Fragment extends BaseFragment implements
		MenuItem.OnMenuItemClickListener {
	/**
	 * Request codes that tell camera and picker results apart in onActivityResult; 100 and 101
	 * only need to differ from each other.
	 */
	static final int TAKE_PHOTO_REQUEST = 100;
	static final int PICK_PHOTO_REQUEST = 101;
	View mAvatarLayout, mPersonalLayout, mHospitalLayout, mFeatureLayout,
			mBioLayout, mApplyLayout;
	ImageView mAvatar;
	TextView mNameAndTitle, mHospitalAndDepartment, mFeature, mBio,
			mMasterName, mBindTitle;
	/**
	 * Last scaled avatar, kept so the upload success callback can show it without decoding the
	 * saved file again.
	 */
	Bitmap mLoadBitmap = null;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; it is set only when the camera item is chosen
	 * and is read back in onActivityResult.
	 */
	Uri mTempFileUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target, so a fragment recreated while the camera was in front can
		// still find the photo it wrote.
		if (savedInstanceState != null) {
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
		// Views are cached in fields because onActivityCreated, bindData and the upload callback
		// all write to them later.
		View view = inflater.inflate(R.layout.frag_edit_profile, null);
		mAvatarLayout = view.findViewById(R.id.avatar_layout);
		mPersonalLayout = view.findViewById(R.id.personal_layout);
		mHospitalLayout = view.findViewById(R.id.hospital_layout);
		mFeatureLayout = view.findViewById(R.id.feature_layout);
		mBioLayout = view.findViewById(R.id.bio_layout);
		mApplyLayout = view.findViewById(R.id.apply_layout);

		mAvatar = (ImageView) view.findViewById(R.id.avatar);
		mNameAndTitle = (TextView) view.findViewById(R.id.name_and_title);
		mHospitalAndDepartment = (TextView) view
				.findViewById(R.id.hospital_and_department);
		mFeature = (TextView) view.findViewById(R.id.feature);
		mBio = (TextView) view.findViewById(R.id.bio);
		mMasterName = (TextView) view.findViewById(R.id.master_name);
		mBindTitle = (TextView) view.findViewById(R.id.bind_title);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.profile_more);
		// Registers the avatar row so its click listener below can open the take-photo /
		// choose-album menu built in onCreateContextMenu.
		registerForContextMenu(mAvatarLayout);
		DoctorProfile dp = DoctorProfile.getInstance();
		// A null name is treated as a profile that is not loaded yet. The network path calls
		// bindData itself once the JSON arrives, so both branches end in the same binding.
		if (dp.getName() == null) {
			getDoctorProfile();
		} else {
			bindData();
		}

		mAvatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(v);
			}
		});

		mPersonalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new MyProfile_UpdatePersonal())
						.addToBackStack(null).commit();
			}
		});

		// The hospital row opens the same personal-info editor as the personal row.
		mHospitalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new MyProfile_UpdatePersonal())
						.addToBackStack(null).commit();
			}
		});

		mFeatureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new MyProfile_UpdateFeature())
						.addToBackStack(null).commit();
			}
		});

		mBioLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new MyProfile_UpdateBio())
						.addToBackStack(null).commit();
			}
		});

		mApplyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
						.replace(R.id.main, new MyProfile_BindMaster())
						.addToBackStack(null).commit();
			}
		});

	}

	/**
	 * Fetches doctors/<pk>/, fills the singleton with the response and rebinds. On failure nothing
	 * is shown and the views keep their inflated content.
	 */
	void getDoctorProfile() {
		KKHHttpClient conn = KKHHttpClient.newConnection(String.format(
				"doctors/%d/", DoctorProfile.getPK()));
		conn.doGet(new KKHIOAgent(getFragmentManager(), null) {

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
	 * Copies singleton fields into the views, so onCreateView must already have run. The bind
	 * title is reset on every call, so only a BND status leaves the bound-doctor title in place.
	 */
	void bindData() {
		DoctorProfile dp = DoctorProfile.getInstance();
		ImageManager.imageLoader(dp.getPicUrl(), mAvatar);
		mNameAndTitle.setText(String.format("%s %s", dp.getName(),
				dp.getTitle()));
		mHospitalAndDepartment.setText(String.format("%s %s",
				dp.getHospital(), dp.getDepartment()));
		mFeature.setText(dp.getFeature());
		mBio.setText(dp.getBio());
		mBindTitle.setText(R.string.account_apply);
		// INP puts a pending description in the master line and BND shows the master's name. Any
		// other non-blank status, or a blank one, leaves the master line as it was.
		if (StringUtil.isNotBlank(dp.getMasterStatus())) {
			if ("INP".equals(dp.getMasterStatus())) {
				mMasterName.setText(R.string.inp_master_status_desc);
			} else if ("BND".equals(dp.getMasterStatus())) {
				mBindTitle.setText(R.string.bound_doctor);
				mMasterName.setText(dp.getMasterName());
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 and 2 are the cases switched on in onMenuItemClick; both items reach it
		// because this fragment is their listener.
		MenuItem m1 = menu.add(0, 1, 1, R.string.take_photo);
		m1.setOnMenuItemClickListener(this);
		MenuItem m2 = menu.add(0, 2, 2, R.string.choose_album);
		m2.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				Intent intentCamera = IntentUtil.createIntentCamera();
				// The target file is created before launch so the camera writes its full-size
				// image there rather than returning only a thumbnail.
				mTempFileUri = Uri.fromFile(createCapturedTempBitmap());
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
				startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
				break;
			case 2:
				Intent intentAlbum = IntentUtil.createIntentPhotoPicker();
				startActivityForResult(intentAlbum, PICK_PHOTO_REQUEST);
				break;
		}
		// Returning false lets the menu event continue to onContextItemSelected, which only
		// delegates to the superclass.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the avatar and the profile untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case TAKE_PHOTO_REQUEST:
					if (mTempFileUri == null) {
						// no saved target: fall back to the newest file in the app directory
						String path = "";
						File dir = FileUtil.getDir();
						if (dir.exists()) {
							String[] filenames = dir.list();
							path = FileUtil.getLocalFilePath(filenames[dir
									.list().length - 1]);
						}
						// Every branch ends the same way: scale to the avatar view, save at
						// quality 70 under a dated name, store that name as the picture URL, then
						// upload the saved file.
						mLoadBitmap = getScaledBitmap(path);
						String fileName = createFileName();
						BitmapUtil.saveBitmapToSD(mLoadBitmap, 70, fileName);
						DoctorProfile dp = DoctorProfile.getInstance();
						dp.setPicUrl(fileName);
						uploadFile(fileName);
						new File(path).delete();
					} else if (mTempFileUri != null) {
						mLoadBitmap = getScaledBitmap(mTempFileUri.getPath());
						String fileName = createFileName();
						BitmapUtil.saveBitmapToSD(mLoadBitmap, 70, fileName);
						DoctorProfile dp = DoctorProfile.getInstance();
						dp.setPicUrl(fileName);
						uploadFile(fileName);
						// The camera's full-size temp file is removed once the scaled copy has
						// been saved.
						new File(mTempFileUri.getPath()).delete();
					}
					break;
				case PICK_PHOTO_REQUEST:
					// The picker returns a content URI whose DATA column gives a file path. If
					// there is no cursor, no DATA column or no row, the case ends here with
					// nothing changed.
					Uri selectedImage = data.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					if (cursor == null) {
						break;
					}
					String imagePath = null;
					try {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0 && cursor.moveToFirst()) {
							imagePath = cursor.getString(columnIndex);
						}
					} finally {
						// Closed in finally so the cursor is released even if reading the column
						// throws.
						cursor.close();
					}
					if (imagePath == null) {
						break;
					}
					mLoadBitmap = getScaledBitmap(imagePath);
					String fileName = createFileName();
					BitmapUtil.saveBitmapToSD(mLoadBitmap, 70, fileName);
					DoctorProfile dp = DoctorProfile.getInstance();
					dp.setPicUrl(fileName);
					uploadFile(fileName);
					break;
			}
		}
	}

	/**
	 * Sends a file saved by BitmapUtil to doctors/<pk>/uploadheaderpic/ as avatar.png while a
	 * LoadingDialog shows. The avatar view changes only on success; the caller has already set the
	 * picture URL by then. If no stream can be opened, nothing is sent.
	 */
	public void uploadFile(String fileName) {
		FileInputStream fis = FileUtil.getFileInputStream(fileName);
		if (fis != null) {
			KKHHttpClient conn = KKHHttpClient.newConnection(String.format(
					"doctors/%d/uploadheaderpic/", DoctorProfile.getPK()));
			conn.doUploadFile(new KKHIOAgent(getFragmentManager(),
							LoadingDialog.class) {
						@Override
						public void success(JSONObject json) {
							mAvatar.setImageBitmap(mLoadBitmap);
						}

						@Override
						public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						}
					}, fis, "avatar.png");
		}
	}

	/**
	 * Builds avatar_<pk>_<yyyy-MM-dd>.png, because %tF formats the date as ISO year-month-day. For
	 * pk 42, every photo saved on the same day gets the same name.
	 */
	private String createFileName() {
		DoctorProfile dp = DoctorProfile.getInstance();
		return String.format("avatar_%d_%tF.png", dp.mPk, new Date());
	}

	/**
	 * Uses the same dated pattern as createFileName and passes it to FileUtil.createTempFile to
	 * make the camera target.
	 */
	File createCapturedTempBitmap() {
		DoctorProfile dp = DoctorProfile.getInstance();
		File dir = FileUtil.createTempFile(String.format("avatar_%d_%tF.png",
				dp.mPk, new Date()));
		return dir;
	}

	/**
	 * Scales to the avatar view's current size, or to 200 by 200 when the view reference is still
	 * null (before onCreateView).
	 */
	private Bitmap getScaledBitmap(String path) {
		Point targetSize = null;
		if (mAvatar == null)
			targetSize = new Point(200, 200);
		else
			targetSize = new Point(mAvatar.getWidth(), mAvatar.getHeight());

		return BitmapUtil.getScaledBitmap(path, targetSize);
	}
}
