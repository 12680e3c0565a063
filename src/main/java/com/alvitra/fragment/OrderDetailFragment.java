package com.alvitra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvitra.R;
import com.alvitra.dialog.AlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePrescribeListEvent;
import com.alvitra.http.DownloadBitmapTask;
import com.alvitra.http.KKHHttpClient;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.Message;
import com.alvitra.model.OrderDetail;
import com.alvitra.model.Patient;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends BaseFragment implements
		MenuItem.OnMenuItemClickListener {
	int mOrderPk;
	View mPrescribeView;
	View mUploadView;
	View mPrescribeUploadView;
	View mDrugLayoutView;
	ImageView mPrescribePic;

	ImageView mItemPic;
	Button mDisAgreeBtn;

	Button mUploadPrescibePicBtn;

	TextView mStatusDesc;
	TextView mItemName;
	TextView mItemQuantity;

	OrderDetail orderDetail;

	Button mCancelBtn;
	Button mSubmitPicBtn;

	String fileName;

	static final String TMP_FILE_PATH_SEED = "upload_prescribe_%d_%s.jpg";
	final static int TAKE_PHOTO_REQUEST = 100;
	final static int PICK_PHOTO_REQUEST = 101;

	Bitmap mTempBitmap;
	Uri mTempFileUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderPk = getArguments().getInt("order_pk");
		if (savedInstanceState != null) {
			mTempFileUri = savedInstanceState.getParcelable("temp_file_uri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("temp_file_uri", mTempFileUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_order_detail, null);
		mStatusDesc = (TextView) view.findViewById(R.id.status_desc);
		mItemPic = (ImageView) view.findViewById(R.id.item_pic);
		mItemName = (TextView) view.findViewById(R.id.item_name);
		mItemQuantity = (TextView) view.findViewById(R.id.item_quantity);
		mPrescribeView = view.findViewById(R.id.prescribe_view);
		mPrescribePic = (ImageView) view.findViewById(R.id.prescribe_pic);
		mUploadView = view.findViewById(R.id.upload_view);
		mDisAgreeBtn = (Button) view.findViewById(R.id.disagree);
		mUploadPrescibePicBtn = (Button) view
				.findViewById(R.id.upload_prescribe_pic);
		mCancelBtn = (Button) view.findViewById(R.id.cancel);
		mSubmitPicBtn = (Button) view.findViewById(R.id.submit_pic);
		mPrescribeUploadView = view.findViewById(R.id.prescribe_upload);

		mDrugLayoutView = view.findViewById(R.id.drug_layout);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(mPrescribeView);
		mDisAgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Order_Decline");
				DialogFragment alert = AlertDialogFragment.newInstance(ResUtil
						.getStringRes(R.string.confirm_refuse_order), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								postOrderDecline();
							}
						}, true);

				getFragmentManager().beginTransaction().add(alert, "ALERT")
						.commit();

			}
		});

		mUploadPrescibePicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Order_Upload_Prescription_Pic");
				getActivity().openContextMenu(v);
			}
		});

		mPrescribePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Order_Upload_Prescription_Pic");
				getActivity().openContextMenu(v);
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrescribePic.setVisibility(View.GONE);
				mUploadView.setVisibility(View.GONE);
				mPrescribeUploadView.setVisibility(View.VISIBLE);
				mDisAgreeBtn.setVisibility(View.VISIBLE);
			}
		});

		mSubmitPicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Order_Send_Prescription_Pic");
				FileInputStream fileInputStream = FileUtil
						.getFileInputStream(fileName);
				if (fileInputStream != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy_MM_dd_HH_mm_ss");
					String dateSeed = dateFormat.format(new Date());
					postOrderPrescribe(fileInputStream, dateSeed);
				}
			}
		});
		mDrugLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new DrugDetailFragment();
				Bundle args = new Bundle();
				args.putString("drug_pic", "");
				args.putString("drug_name", "");
				args.putString("drug_desc", "");
				if (!orderDetail.getOrderLines().getList().isEmpty()) {
					args.putString("drug_pic",
							orderDetail.getOrderLines().getList().get(0).getItemPic());
					args.putString("drug_name",
							orderDetail.getOrderLines().getList().get(0).getItemName());
					args.putString("drug_desc",
							orderDetail.getOrderLines().getList().get(0).getItemDesc());
				}
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});

		if (orderDetail == null) {
			getOrderDetail();
		} else {
			bindData();
		}
	}

	private void postOrderDecline() {
		KKHHttpClient
				.newConnection(
						String.format("orders/%d/decline/", mOrderPk))
				.doPost(
						new KKHIOAgent(getFragmentManager(),
								LoadingDialog.class) {
							@Override
							public void success(JSONObject json) {
								JSONObject msgObj = json
										.optJSONObject("message");
								if (msgObj != null) {
									Message message = new Message(msgObj);
									message.save();
								}
								String dataStr = msgObj != null ? msgObj.optString("data") : "";
								try {
									JSONObject orderJson = new JSONObject(
											dataStr);
									orderDetail.setStatus(Enum.valueOf(
											OrderDetail.OrderStatus.class,
											orderJson.optString("status")));
									orderDetail.setStatusDesc(orderJson
											.optString("status_desc"));
									bindData();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								eventBus.post(new UpdatePrescribeListEvent());
							}

							@Override
							public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
							}
						});
	}

	private void sendPic(String fileName) {
		orderDetail.setStatus(OrderDetail.OrderStatus.TBU);
		orderDetail.setPrescriptionPicUrl(fileName);
		bindData();
	}

	private void postOrderPrescribe(FileInputStream fileInputStream,
			String dateSeed) {
		KKHHttpClient
				.newConnection(String.format("orders/%d/prescribe/", mOrderPk))
				.addParameter("from_type", "DOC")
				.doUploadFile(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {
					@Override
					public void success(JSONObject json) {
						JSONObject msgObj = json.optJSONObject("message");
						if (msgObj != null) {
							Message message = new Message(msgObj);
							message.save();
						}
						String dataStr = msgObj != null ? msgObj.optString("data") : "";
						try {
							JSONObject orderJson = new JSONObject(dataStr);
							orderDetail.setStatus(Enum.valueOf(
									OrderDetail.OrderStatus.class,
									orderJson.optString("status")));
							orderDetail.setStatusDesc(orderJson
									.optString("status_desc"));
							bindData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						eventBus.post(new UpdatePrescribeListEvent());
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
						MLog.e(message);
						Toast.makeText(getActivity(), "上传处方失败",
								Toast.LENGTH_SHORT).show();
					}
				}, fileInputStream,
				String.format("upload_prescribe_%s.jpg", dateSeed));
	}

	private void getOrderDetail() {
		KKHHttpClient
				.newConnection(String.format("orders/%d/", mOrderPk))
				.addParameter("isfromdoctor", 1)
				.doGet(
						new KKHIOAgent(getFragmentManager(),
								LoadingDialog.class) {
							@Override
							public void success(JSONObject json) {
								orderDetail = new OrderDetail(json);
								bindData();
							}

							@Override
							public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
							}
						});
	}

	private void bindData() {
		mPrescribePic.setEnabled(false);
		mPrescribeView.setVisibility(View.GONE);
		mUploadView.setVisibility(View.GONE);
		mPrescribeUploadView.setVisibility(View.GONE);
		mPrescribePic.setVisibility(View.GONE);
		mDisAgreeBtn.setVisibility(View.GONE);

		if (OrderDetail.OrderStatus.NEW == orderDetail.getStatus()) {
			mPrescribeView.setVisibility(View.VISIBLE);
			mPrescribePic.setEnabled(true);
			mDisAgreeBtn.setVisibility(View.VISIBLE);
			mPrescribeUploadView.setVisibility(View.VISIBLE);
			mStatusDesc.setBackgroundResource(R.color.orange);
		}
		else if (OrderDetail.OrderStatus.DCL == orderDetail.getStatus()
				|| OrderDetail.OrderStatus.CAN == orderDetail.getStatus()) {
			mStatusDesc.setBackgroundResource(R.color.text_primary);
			mPrescribePic.setEnabled(false);
		} else if (OrderDetail.OrderStatus.TBU == orderDetail.getStatus()) {
			mPrescribeView.setVisibility(View.VISIBLE);
			mPrescribePic.setEnabled(true);
			mPrescribeUploadView.setVisibility(View.GONE);
			mPrescribePic.setVisibility(View.VISIBLE);
			mUploadView.setVisibility(View.VISIBLE);
			mStatusDesc.setBackgroundResource(R.color.orange);
			DownloadBitmapTask task = new DownloadBitmapTask(
					mPrescribePic, orderDetail.getPrescriptionPicUrl(), R.drawable.drug_img_placeholder_l);
			task.run();
		}
        else{
            mPrescribeView.setVisibility(View.VISIBLE);
            mPrescribePic.setVisibility(View.VISIBLE);
            mStatusDesc.setBackgroundResource(R.color.text_primary);
            DownloadBitmapTask task = new DownloadBitmapTask(
                    mPrescribePic, orderDetail.getPrescriptionPicUrl(), R.drawable.drug_img_placeholder_l);
            task.run();
        }
		mStatusDesc.setText(orderDetail.getStatusDesc());
		String itemPic = "";
		String itemName = "";
		int itemQuantity = 1;
		if (!orderDetail.getOrderLines().getList().isEmpty()) {
			itemPic = orderDetail.getOrderLines().getList().get(0).getItemPic();
			itemName = orderDetail.getOrderLines().getList().get(0).getItemName();
			itemQuantity = orderDetail.getOrderLines().getList().get(0).getQuantity();
		}
		DownloadBitmapTask task = new DownloadBitmapTask(mItemPic, itemPic,
				R.drawable.drug_img_placeholder);
		task.run();
		mItemName.setText(itemName);
		mItemQuantity.setText("x" + itemQuantity);

		Patient patient = Patient.getFollowerByPk(orderDetail.getPatientPk());
		if (patient != null) {
			if (StringUtil.isBlank(patient.mPatientAlias)) {
				getActivity().setTitle(orderDetail.getPatientName());
			} else {
				getActivity().setTitle(patient.mPatientAlias);
			}
		} else {
			patient = new Patient();
			getPatientDetail(orderDetail.getPatientPk());
		}
	}

	private void getPatientDetail(long patientPk) {
		KKHHttpClient
				.newConnection(
						String.format(
								"doctors/%d/followers/%d/",
								DoctorProfile.getPK(), patientPk))
				.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						Patient patient = new Patient(
								json.optJSONObject("follower"));
						patient.save();
						if (StringUtil.isBlank(patient.mPatientAlias)) {
							getActivity().setTitle(orderDetail.getPatientName());
						} else {
							getActivity().setTitle(patient.mPatientAlias);
						}
					}

					@Override
					public void failure(boolean isUnconnected, int errorCode, String message, JSONObject reponseObject) {
					}
				});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuItem item = menu.add(0, 1, 1, R.string.take_photo);
		item.setOnMenuItemClickListener(this);
		MenuItem item2 = menu.add(0, 2, 2, R.string.choose_album);
		item2.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent i = IntentUtil.createIntentCamera();
			String tmpFilePath = String.format(TMP_FILE_PATH_SEED,
					mOrderPk,
					DateTimeUtil.dateToString(
							DateTimeUtil.fullDateFormatNoConn, new Date()));
			mTempFileUri = Uri.fromFile(createCapturedTempBitmap(tmpFilePath));
			i.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
			try {
				startActivityForResult(i, TAKE_PHOTO_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			i = IntentUtil.createIntentPhotoPicker();
			startActivityForResult(i, PICK_PHOTO_REQUEST);
			break;
		}
		return false;
	}

	File createCapturedTempBitmap(String filePath) {
		return FileUtil.createTempFile(filePath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO_REQUEST:
				mTempBitmap = getScaledBitmap(mTempFileUri.getPath());
				String fileName = saveBitmapToSD();
				if (fileName != null) {
					sendPic(fileName);
				}
				new File(mTempFileUri.getPath()).delete();
				break;
			case PICK_PHOTO_REQUEST:
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				if (cursor == null) {
					break;
				}
				String filePath = null;
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
				if (filePath == null) {
					break;
				}
				mTempBitmap = getScaledBitmap(filePath);
				fileName = saveBitmapToSD();
				if (fileName != null) {
					sendPic(fileName);
				}
				break;
			}
		}
	}

	String saveBitmapToSD() {
		try {
			fileName = String.format(TMP_FILE_PATH_SEED, mOrderPk,
					DateTimeUtil.dateToString(
							DateTimeUtil.fullDateFormatNoConn, new Date()));
			FileOutputStream fileOutputStream = FileUtil.openFileOutputStream(
					fileName, false);
			mTempBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
		}
		return fileName;
	}

	private Bitmap getScaledBitmap(String filePath) {
		Display display = SystemServiceUtil.getDisplay();
		Point size = new Point();
		display.getSize(size);
		return BitmapUtil.getScaledBitmap(filePath, size);
	}
}
