/*
 * Shows one prescription order, looked up by the "pk" argument, and lets the doctor attach a
 * prescription image, then either upload it or decline the order. onActivityCreated fetches the
 * order through getOrderDetail, which stores orderDetail and calls bindData to show or hide views
 * by order status. The upload image opens a context menu that starts the camera or gallery, after
 * a runtime permission check on newer API levels. onActivityResult scales the image, saves it
 * under a name from createFileName (kept in the fileName field), and sendPic switches the order to
 * TBU locally to show a preview. Accept uploads the file named by fileName; a successful upload or
 * decline stores the returned message, posts UpdatePrescribeListEvent, sets RESULT_OK and finishes
 * the activity.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.dialog.KKHAlertDialogFragment;
import com.alvitra.dialog.LoadingDialog;
import com.alvitra.event.UpdatePrescribeListEvent;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.OrderDetail;
import com.alvitra.model.OrderDetail.OrderStatus;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PrescribeDetailFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

	/**
	 * Order key from the arguments, used in every request path and in the generated image names.
	 */
	long mPk;
	TextView mStatusDesc;
	TextView mRealName;
	TextView mItemName;
	ImageView mItemPic;
	ImageView mImageView;
	ImageView mUploadImage;
    TextView mUploadTips;
	Button mAcceptBtn;
	Button mRejectBtn;
    Button mDeleteBtn;
	/**
	 * Scaled image last read from the camera or gallery, written to storage under fileName.
	 */
	Bitmap mTempBitmap;
	/**
	 * Null until getOrderDetail succeeds; bindData and the drug_layout click both read it without
	 * a null check.
	 */
	OrderDetail orderDetail;
	View mUploadedView;
	View mPrescribeUploadView;
	/**
	 * Set by createFileName each time an image is saved; the accept button opens this name for
	 * upload, so it links the chosen image to the request.
	 */
	String fileName;
    /**
     * Camera output target: the Uri is handed to the camera app, and the absolute path of the same
     * temp file is read back on newer API levels.
     */
    Uri mTempFileUri;
    String mTempFilePath;

    /**
     * First slot is the order key, second a timestamp, so order 42 yields names like
     * "upload_prescribe_42_<timestamp>.jpg".
     */
    static final String TMP_FILE_PATH_SEED = "upload_prescribe_%d_%s.jpg";

	/**
	 * Request codes that onActivityResult uses to tell gallery results from camera results.
	 */
	static final int PICK_PHOTO_REQUEST = 101;
    static final int TAKE_PHOTO_REQUEST = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		// Arguments must be present; if "pk" is missing, Bundle.getLong returns 0 and every
		// request targets order 0.
		mPk = extras.getLong("pk");
        if (savedInstanceState != null)
        {
            mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }
	}

    /**
     * The camera output Uri and path are kept across recreation, because the camera app may run
     * long enough for this fragment to be destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mTempFileUri != null)
        {
            outState.putParcelable("mTempFileUri", mTempFileUri);
        }
        if (mTempFilePath != null)
        {
            outState.putString("mTempFilePath", mTempFilePath);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_order_detail, null);

		mStatusDesc = (TextView)view.findViewById(R.id.status_desc);
		mRealName = (TextView)view.findViewById(R.id.real_name);
		mItemName = (TextView)view.findViewById(R.id.item_name);
		mItemPic = (ImageView)view.findViewById(R.id.item_pic);
		mUploadImage = (ImageView)view.findViewById(R.id.upload_img);
        mUploadTips = (TextView)view.findViewById(R.id.upload_tips_show);

		mUploadedView = view.findViewById(R.id.prescribe_pic_rl);
		mImageView = (ImageView)view.findViewById(R.id.prescribe_img);
        mDeleteBtn = (Button)view.findViewById(R.id.delete_btn);
		mAcceptBtn = (Button)view.findViewById(R.id.accept);
		mRejectBtn = (Button)view.findViewById(R.id.reject);

		mPrescribeUploadView = view.findViewById(R.id.prescribe_upload);
		
		// One listener handles all clicks; onClick dispatches on the view id.
		mAcceptBtn.setOnClickListener(this);
		mRejectBtn.setOnClickListener(this);
		mUploadImage.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

		// Tapping the drug row opens DrugDetailFragment for the first order line.
		view.findViewById(R.id.drug_layout).setOnClickListener(this);

		ThemeUtil.applyTheme(view);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBarView();
		// Long-press or openContextMenu on the upload image triggers onCreateContextMenu.
		registerForContextMenu(mUploadImage);
		// When the view is rebuilt for an instance that kept its fields, such as after returning
		// from the back stack, the loaded order is shown again without a new request.
		if(orderDetail == null){
			getOrderDetail();
		}else{
			bindData();
		}
	}

	/**
	 * The title and back arrow belong to the host activity, which must contain a view with id
	 * left.
	 */
	private void initActionBarView(){
		getActivity().setTitle(R.string.apply_for_prescribe);
        ImageView leftView = (ImageView)getActivity().findViewById(R.id.left);
        leftView.setVisibility(View.VISIBLE);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }

        });
	}
	
	/**
	 * Declines the order on the server; the loading dialog class is handed to KKHIOAgent along
	 * with the fragment manager.
	 */
	private void postOrderDecline(){
		KKHVolleyClient.newConnection(String.format("orders/%d/decline/",mPk))
            .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

                @Override
                public void success(JSONObject json)
                {
                    JSONObject msgObj = json.optJSONObject("message");
                    // The response may omit "message"; only a present object is saved to the local
                    // message store.
                    if (msgObj != null)
                    {
                        Message message = new Message(msgObj);
                        MessageRepository.insertOrUpdate(message);
                    }

                    eventBus.post(new UpdatePrescribeListEvent());
                    // RESULT_OK tells the caller the order changed, and the event lets any open
                    // prescription list refresh.
                    getActivity().setResult(Activity.RESULT_OK, new Intent());

                    MyHandlerManager.finishActivity(myHandler);
                }
            });
	}

    /**
     * Local only: no request is sent, the order is marked TBU and pointed at the saved image so
     * bindData shows the preview with accept enabled.
     */
    private void sendPic(String fileName) {
        orderDetail.setStatus(OrderStatus.TBU);
        orderDetail.setPrescriptionPicUrl(fileName);
        bindData();
    }

	/**
	 * Uploads the image named by fileName to the prescribe endpoint with from_type DOC; on success
	 * it follows the same steps as postOrderDecline.
	 */
	private void postOrderPrescribe(FileInputStream fileInputStream, String dateSeed){
		UploadFile uploadFile = new UploadFile(fileName);
		// The name sent with the upload is a fresh one from FileUtil, not the local fileName.
		uploadFile.setFileName(FileUtil.createFileName("upload_prescribe", "jpg"));

		KKHVolleyClient.newConnection(String.format("orders/%d/prescribe/",mPk))
			.addParameter("from_type", "DOC")
			.doUploadFile(new KKHIOAgent(getFragmentManager(), LoadingDialog.class) {

			@Override
			public void success(JSONObject json)
			{
				JSONObject msgObj = json.optJSONObject("message");

				if (msgObj != null)
				{
					Message message = new Message(msgObj);
					MessageRepository.insertOrUpdate(message);
				}

				eventBus.post(new UpdatePrescribeListEvent());
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				MyHandlerManager.finishActivity(myHandler);
			}

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Default failure handling runs first, then a toast reports that the picture
                // upload failed.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                ToastUtil.showShort(getActivity(), R.string.prescribe_detail_upload_pic_failed);
            }
        }, uploadFile);
	}
	
	private void getOrderDetail(){
		KKHVolleyClient.newConnection(String.format("orders/%d/",mPk))
            .addParameter("isfromdoctor", 1)
            .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialog.class)
        {
            @Override
            public void success(JSONObject json)
            {
                orderDetail = new OrderDetail(json);
                bindData();
            }
        });
	}
	
	/**
	 * Shows or hides views by status; NEW allows upload and both actions, DCL, CAN and PSB are
	 * read-only, TBU is the local preview state set by sendPic.
	 */
	private void bindData(){
		if(OrderStatus.NEW == orderDetail.getStatus())
		{
			mPrescribeUploadView.setVisibility(View.VISIBLE);
			mUploadImage.setVisibility(View.VISIBLE);
            mUploadTips.setVisibility(View.VISIBLE);
			mAcceptBtn.setVisibility(View.VISIBLE);
			mRejectBtn.setVisibility(View.VISIBLE);
			mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.orange));
		}
        else if (OrderStatus.DCL == orderDetail.getStatus() || OrderStatus.CAN == orderDetail.getStatus()
                        || OrderStatus.PSB == orderDetail.getStatus())
		{
            if (OrderStatus.PSB == orderDetail.getStatus())
            {
                mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                mUploadedView.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.GONE);
                ImageManager.imageLoader(orderDetail.getPrescriptionPicUrl(), mImageView, R.drawable.drug_img_placeholder_l);
            }
            else
            {
                mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
            }

			mPrescribeUploadView.setVisibility(View.GONE);
			mUploadImage.setVisibility(View.GONE);
            mUploadTips.setVisibility(View.GONE);
			mAcceptBtn.setVisibility(View.GONE);
			mRejectBtn.setVisibility(View.GONE);
            mUploadedView.setEnabled(false);
		}
        else if (OrderStatus.TBU == orderDetail.getStatus()) {
            mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            mUploadImage.setVisibility(View.GONE);
            mUploadTips.setVisibility(View.GONE);
            mUploadedView.setVisibility(View.VISIBLE);
            mAcceptBtn.setEnabled(true);
            ImageManager.imageLoader(orderDetail.getPrescriptionPicUrl(), mImageView, R.drawable.drug_img_placeholder_l);
        }
        else
        {
            mStatusDesc.setTextColor(ResUtil.getResources().getColor(R.color.text_primary));
            ImageManager.imageLoader(orderDetail.getPrescriptionPicUrl(), mImageView, R.drawable.drug_img_placeholder_l);
        }
		mStatusDesc.setText(orderDetail.getStatusDesc());
		String itemPic = "";
		String itemName = "";
		int quantity = 1;
		// Only the first order line is shown; with no lines the picture and name stay empty and
		// the quantity stays 1.
		if(!orderDetail.getOrderLines().getList().isEmpty()){
			itemPic = orderDetail.getOrderLines().getList().get(0).getItemPic();
			itemName = orderDetail.getOrderLines().getList().get(0).getItemName();
			quantity = orderDetail.getOrderLines().getList().get(0).getQuantity();
		}
		ImageManager.imageLoader(itemPic, mItemPic, R.drawable.drug_img_placeholder_l);
		// The med_name string takes the item name and the quantity, in that order.
		mItemName.setText(String.format(ResUtil.getStringRes(R.string.med_name), itemName, quantity));
		mRealName.setText("患者："+orderDetail.getPatientName());
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1 and 2 are the cases matched in onMenuItemClick.
        MenuItem takePhotoItem = menu.add(Menu.NONE, 1, 1, R.string.take_photo);
        takePhotoItem.setOnMenuItemClickListener(this);
        MenuItem chooseAlbumItem = menu.add(Menu.NONE, 2, 2, R.string.choose_album);
        chooseAlbumItem.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Delegates only; the photo actions are handled by onMenuItemClick.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
            {
                // Temp name for the camera output, built like createFileName from the order key
                // and the current time.
                String fileName = String.format(TMP_FILE_PATH_SEED, mPk, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
                final File file = createCapturedTempBitmap(fileName);
                // The path is stored before the permission answer arrives so that onGranted and
                // onActivityResult can both use it.
                mTempFilePath = file.getAbsolutePath();

                // On newer API levels the camera starts only from onGranted; a refusal shows a
                // toast naming the refused permission.
                if (SystemServiceUtil.isGreaterThanLevelM())
                {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction()
                            {
                                @Override
                                public void onGranted()
                                {
                                    try
                                    {
                                        Intent intent = IntentUtil.createIntentCamera();
                                        // The Uri is kept in a field and saved in
                                        // onSaveInstanceState, since onActivityResult needs it
                                        // after the camera returns.
                                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                                    }
                                    catch (Exception e)
                                    {
                                        // A failure to start the camera is only printed; the user
                                        // sees nothing.
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onDenied(String permission)
                                {
                                    String rejectPermissionMessage = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), rejectPermissionMessage);
                                }
                            });
                }
                else
                {
                    try
                    {
                        Intent intent = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                break;
            }
            case 2:
            {
                // Gallery path: only read access to storage is requested before the picker starts.
                if (SystemServiceUtil.isGreaterThanLevelM())
                {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction()
                            {
                                @Override
                                public void onGranted()
                                {
                                    Intent intent = IntentUtil.createIntentPhotoPicker();
                                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                                }

                                @Override
                                public void onDenied(String permission)
                                {
                                    String rejectPermissionMessage = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), rejectPermissionMessage);
                                }
                            });
                }
                else
                {
                    Intent intent = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                }
                break;
            }
        }

        // Returning false means the click is not consumed, so normal menu processing continues
        // after the activity was started.
        return false;
    }

    File createCapturedTempBitmap(String fileName)
    {
        return FileUtil.createTempFile(fileName);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case TAKE_PHOTO_REQUEST:
                {
                    // mTempFileUri is restored from saved state in onCreate, so this check still
                    // passes when the activity was recreated while the camera app ran;
                    // mTempFilePath is restored the same way for the API-level branch below.
                    if (StringUtil.isNotBlank(mTempFileUri))
                    {
                        // Both references name the temp file made in onMenuItemClick; the API
                        // level decides which one is read.
                        if (SystemServiceUtil.isGreaterThanLevelN())
                        {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                        }
                        else
                        {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
                        }

                        // createFileName also stores the name in fileName, which the accept button
                        // reads later.
                        String fileName = createFileName();
                        BitmapUtil.saveBitmapToSD(mTempBitmap, fileName);
                        if (fileName != null) {
                            sendPic(fileName);
                        }

                        // The camera temp file is deleted once its scaled copy has been saved.
                        if (SystemServiceUtil.isGreaterThanLevelN())
                        {
                            new File(mTempFilePath).delete();
                        }
                        else
                        {
                            new File(mTempFileUri.getPath()).delete();
                        }
                    }
                    break;
                }
                case PICK_PHOTO_REQUEST:
                {
                    // Picker result: the MediaStore DATA column is queried for a file path; when
                    // no cursor comes back, the Uri's own path is used.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    String picturePath = "";
                    try
                    {
                        if (cursor != null)
                        {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            cursor.close();
                        }
                        else
                        {
                            picturePath = selectedImage.getPath();
                        }

                        mTempBitmap = BitmapUtil.getScaledBitmap(picturePath);
                        String fileName = createFileName();
                        BitmapUtil.saveBitmapToSD(mTempBitmap,fileName);
                        if (fileName != null) {
                            sendPic(fileName);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure is only logged; fileName and the view keep their earlier
                        // state.
                        LogWrapper.getInstance().e("", e);
                    }
                    finally
                    {
                        // Closes the cursor when an exception was thrown before the close inside
                        // the try.
                        if (cursor != null && !cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                    break;
                }
            }
        }
    }

	/**
	 * Uses the same name pattern as the camera temp file; a new name is made on each call and
	 * stored in fileName.
	 */
	private String createFileName() {
		fileName = String.format(TMP_FILE_PATH_SEED, mPk, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
		return fileName;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.upload_img:
			MobclickAgent.onEvent(myHandler.activity, "Drug_Order_Upload_Prescription_Pic");
			// Shows the context menu registered in onActivityCreated, with camera and gallery
			// entries.
			getActivity().openContextMenu(v);
			break;
		case R.id.accept:
			MobclickAgent.onEvent(myHandler.activity, "Drug_Order_Send_Prescription_Pic");
			// Upload proceeds only when FileUtil returns a stream for the current fileName.
			FileInputStream fileInputStream = FileUtil.getFileInputStream(fileName);
			if(fileInputStream != null){
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				String dateSeed = formatter.format(new Date());
				postOrderPrescribe(fileInputStream, dateSeed);
			}
			break;
		case R.id.reject:
			MobclickAgent.onEvent(myHandler.activity, "Drug_Order_Decline");
			// Declining needs confirmation; postOrderDecline runs only from the positive button.
			KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
			alert.setMessage(ResUtil.getStringRes(R.string.confirm_refuse_order));
			alert.setPositiveButtonText("拒绝");
			alert.setPositiveButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					postOrderDecline();
				}
			});
			alert.setNegativeButtonText("取消");
			alert.setSupportCancel(true);
			MyHandlerManager.showDialog(myHandler, alert);
			break;
        // Only changes views: the preview is hidden, the upload controls return, and accept stays
        // disabled until a new image sets TBU again.
        case R.id.delete_btn:
            mUploadedView.setVisibility(View.GONE);
            mUploadImage.setVisibility(View.VISIBLE);
            mUploadTips.setVisibility(View.VISIBLE);
            mAcceptBtn.setEnabled(false);
            break;
		case R.id.drug_layout:
			Fragment fragment = new DrugDetailFragment();
			Bundle bundle = new Bundle();
			// Blank defaults are passed when the order has no lines.
			bundle.putString("drug_pic","");
			bundle.putString("drug_name","");
			bundle.putString("drug_desc","");
			
			if(!orderDetail.getOrderLines().getList().isEmpty()){
				bundle.putString("drug_pic", orderDetail.getOrderLines().getList().get(0).getItemPic());
				bundle.putString("drug_name", orderDetail.getOrderLines().getList().get(0).getItemName());
				bundle.putString("drug_desc", orderDetail.getOrderLines().getList().get(0).getItemDesc());
			}
			fragment.setArguments(bundle);
			// Replaces the main container and adds to the back stack, so back returns to this
			// order with its loaded data.
			getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
			break;
		}
		
	}

}
