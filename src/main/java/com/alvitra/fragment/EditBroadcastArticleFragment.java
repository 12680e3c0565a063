/*
 * Edits an article broadcast made of a title, body text and one title picture, then saves it on
 * the server and opens a preview screen. All state lives in mBroadcast. onCreate seeds it from the
 * application session under "BROADCAST_OBJECT", and the text watchers and the picture upload write
 * it back there. A picture comes from the placeholder's context menu, which launches the camera or
 * the gallery after permission checks. onActivityResult then scales and saves the image, and
 * commitPic shows and uploads it. The send button adds a draft, posts an update or only opens the
 * detail screen, depending on the server key and the edit flag.
 */
package com.alvitra.fragment;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.dialog.BroadcastSaveDialogFragment;
import com.alvitra.event.UpdateBroadcastListEvent;
import com.alvitra.fragment.common.BackHandledFragment;
import com.alvitra.greenDao.Broadcast;
import com.alvitra.greenDao.Message;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.LogWrapper;
import com.alvitra.manager.KeyboardHideManager;
import com.alvitra.model.DoctorProfile;
import com.alvitra.model.UploadFile;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.FileUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.IntentUtil;
import com.alvitra.utility.MyHandlerManager;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBroadcastArticleFragment extends BackHandledFragment implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener {
    /**
     * Name pattern whose %s is filled with the current time formatted by DateTimeUtil; it names
     * both the camera's temporary file and each scaled copy made by createFileName.
     */
    static final String TMP_FILE_PATH_SEED = "title_pic_%s.jpg";
    /**
     * Request codes that onActivityResult switches on to tell a camera result from a gallery
     * result.
     */
    static final int TAKE_PHOTO_REQUEST = 100;
    static final int PICK_PHOTO_REQUEST = 101;
    View mBroadcastLayout;
    EditText mTitleEdit;
    EditText mBroadcastMsgEdit;
    ImageButton mDeleteImg;
    Button mSentBtn;
    ImageView mBroadcastImg;
    ImageView mPlaceholderImg;
    /**
     * Working copy of the article; a pk of 0 means it is not yet stored on the server, and a picId
     * of 0 means no picture is attached, which is how every visibility and request branch here
     * tests for a picture.
     */
    Broadcast mBroadcast = new Broadcast();
    /**
     * Set by either text watcher (only while isCreate() is true), by deleting the picture and by
     * any successful picture result; cleared only after a draft is added, and read by the back
     * logic, the send button and gotoArticleDetail.
     */
    boolean mIsEdited;
    /**
     * mTempFilePath is the absolute path of the file the camera is told to write, and mTempFileUri
     * is the uri handed to the camera; onActivityResult reads one or the other depending on the
     * platform level.
     */
    String mTempFilePath;
    Uri mTempFileUri;
    Bitmap mTempBitmap;
    /**
     * Container for the chosen picture and its delete button; it is shown whenever the placeholder
     * is hidden and vice versa, except while the body field has focus, when both are hidden.
     */
    View rUploadImage;

    /**
     * Three outcomes: nothing edited finishes the activity; edited but with title and content both
     * blank also finishes without asking, e.g. a title typed and then erased; otherwise the save
     * dialog gets mBroadcast so the user can decide. The keyboard is hidden in every case.
     */
    public void showBackDialog() {
        if (mIsEdited) {
            if (!StringUtil.isNotBlank(mBroadcast.getTitle()) && !StringUtil.isNotBlank(mBroadcast.getContent())) {
                getActivity().finish();
            } else {
                BroadcastSaveDialogFragment broadcastSaveDialogFragment = new BroadcastSaveDialogFragment();
                broadcastSaveDialogFragment.setBroadcast(mBroadcast);
                MyHandlerManager.showDialog(myHandler, broadcastSaveDialogFragment);
            }
        } else {
            getActivity().finish();
        }

        SystemServiceUtil.hideKeyBoard(mTitleEdit.getWindowToken());
    }

    @Override
    public boolean onBackPressed() {
        showBackDialog();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Type and draft flag are set first and the session copy below never touches them, nor pk
        // or tag, so the restored fields are only text, title, content, picture and source url.
        mBroadcast.setType(Message.MessageType.ART.name());
        mBroadcast.setIsDraft(true);

        // Only non-blank strings and a nonzero picture id are copied; picId and picUrl are copied
        // together so a restored picture keeps its url.
        if (MyApplication.getInstance().session.get("BROADCAST_OBJECT") != null) {
            Broadcast broadcast = (Broadcast) MyApplication.getInstance().session.get("BROADCAST_OBJECT");

            if (StringUtil.isNotBlank(broadcast.getText())) {
                mBroadcast.setText(broadcast.getText());
            }

            if (StringUtil.isNotBlank(broadcast.getTitle())) {
                mBroadcast.setTitle(broadcast.getTitle());
            }

            if (StringUtil.isNotBlank(broadcast.getContent())) {
                mBroadcast.setContent(broadcast.getContent());
            }

            if (0L != broadcast.getPicId()) {
                mBroadcast.setPicId(broadcast.getPicId());
                mBroadcast.setPicUrl(broadcast.getPicUrl());
            }

            if (StringUtil.isNotBlank(broadcast.getSourceUrl())) {
                mBroadcast.setSourceUrl(broadcast.getSourceUrl());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_edit_broadcast_article, null);

        // A touch on the background restores the normal layout through clearMessageEditFocus;
        // returning false leaves the touch unconsumed so child views still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                clearMessageEditFocus();

                return false;
            }
        });

        mTitleEdit = (EditText) view.findViewById(R.id.title_edit);
        mBroadcastLayout = view.findViewById(R.id.article_layout);
        mBroadcastImg = (ImageView) view.findViewById(R.id.article_img);
        mDeleteImg = (ImageButton) view.findViewById(R.id.delete_pic);
        mBroadcastMsgEdit = (EditText) view.findViewById(R.id.article_msg_edit);
        mSentBtn = (Button) view.findViewById(R.id.sent_btn);
        mPlaceholderImg = (ImageView) view.findViewById(R.id.placeholder_img);
        rUploadImage = view.findViewById(R.id.r_upload_image);

        // Registering the placeholder lets onClick open the context menu that onCreateContextMenu
        // fills with the camera and album items.
        registerForContextMenu(mPlaceholderImg);

        mSentBtn.setOnClickListener(this);
        mDeleteImg.setOnClickListener(this);
        mPlaceholderImg.setOnClickListener(this);

        ThemeUtil.applyTheme(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The text watchers mark the article as edited only while isCreate() is true; this runs
        // after initView restored the saved title and content in onActivityCreated.
        setIsCreate(true);
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mSentBtn, true);
    }

    /**
     * Undoes the layout that the body field's focus listener sets: picks the picture container or
     * the placeholder from picId, shows the title again, hides the keyboard and drops body focus.
     * Called on background touches and before sending.
     */
    private void clearMessageEditFocus() {
        if (0L != mBroadcast.getPicId()) {
            mPlaceholderImg.setVisibility(View.GONE);
            rUploadImage.setVisibility(View.VISIBLE);
        } else {
            mPlaceholderImg.setVisibility(View.VISIBLE);
            rUploadImage.setVisibility(View.GONE);
        }

        mTitleEdit.setVisibility(View.VISIBLE);
        SystemServiceUtil.hideKeyBoard(mBroadcastMsgEdit.getWindowToken());
        mBroadcastMsgEdit.clearFocus();
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.broadcast_add_title);

        // The activity's left action bar icon runs the same back logic as the hardware back key.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBackDialog();
            }
        });
    }

    /**
     * Both watchers are added before the saved title and content are put back, so restoring fires
     * them. Example: restoring the title runs the title watcher while the body is still empty,
     * which disables the button; restoring the body then finds a non-blank title and enables it.
     */
    private void initView() {
        mTitleEdit.requestFocus();
        mTitleEdit.setHint(R.string.broadcast_input_article_title);
        mPlaceholderImg.setVisibility(View.VISIBLE);
        mSentBtn.setText(R.string.save_preview);
        mBroadcastLayout.setVisibility(View.VISIBLE);

        titleTextChangedListener();

        mBroadcastMsgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke updates the button and writes the content into mBroadcast and the
            // session, so a recreated fragment restores it in onCreate.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isCreate()) {
                    mIsEdited = true;
                }

                // Sending is possible only when both title and body are non-blank; the title
                // watcher applies the same rule from its side.
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mTitleEdit.getText().toString())) {
                    mSentBtn.setEnabled(true);
                } else {
                    mSentBtn.setEnabled(false);
                }

                mBroadcast.setContent(s.toString());
                MyApplication.getInstance().session.put("BROADCAST_OBJECT", mBroadcast);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (StringUtil.isNotBlank(mBroadcast.getTitle())) {
            mTitleEdit.setText(mBroadcast.getTitle());
            mTitleEdit.setSelection(mBroadcast.getTitle().length());
        }

        // A saved picture is shown from its url, and the placeholder is swapped for the picture
        // container.
        if (0L != mBroadcast.getPicId()) {
            mPlaceholderImg.setVisibility(View.GONE);
            rUploadImage.setVisibility(View.VISIBLE);
            ImageManager.imageLoader(mBroadcast.getPicUrl(), mBroadcastImg);
        }

        if (StringUtil.isNotBlank(mBroadcast.getContent())) {
            mBroadcastMsgEdit.setText(mBroadcast.getContent());
            mBroadcastMsgEdit.setSelection(mBroadcast.getContent().length());
        }

        if (StringUtil.isNotBlank(mBroadcast.getText()) && StringUtil.isNotBlank(mBroadcast.getContent())) {
            mSentBtn.setEnabled(true);
        }

        // While the body has focus, title, placeholder and picture are hidden to leave it the
        // screen; losing focus only shows the title again, and the picture area is restored by
        // clearMessageEditFocus.
        mBroadcastMsgEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mTitleEdit.setVisibility(View.GONE);
                    mPlaceholderImg.setVisibility(View.GONE);
                    rUploadImage.setVisibility(View.GONE);
                } else {
                    mTitleEdit.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void titleTextChangedListener() {
        // Titles are capped at 30 characters by the length filter; longer input or pasted text is
        // cut off.
        mTitleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isCreate()) {
                    mIsEdited = true;
                }

                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                    mSentBtn.setEnabled(true);
                } else {
                    mSentBtn.setEnabled(false);
                }

                // The title is stored and the session updated on every change, matching the body
                // watcher.
                mBroadcast.setTitle(s.toString());
                MyApplication.getInstance().session.put("BROADCAST_OBJECT", mBroadcast);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.placeholder_img:
                // A plain click opens the same menu a long press would, since the placeholder is
                // registered for context menus.
                getActivity().openContextMenu(view);
                break;
            // Removing the picture only resets the local fields to the no-picture marker and marks
            // the article edited; nothing is sent until the next save, which then leaves out
            // pic_ids.
            case R.id.delete_pic:
                mIsEdited = true;
                mBroadcast.setPicId(0L);
                mBroadcast.setPicUrl("");
                rUploadImage.setVisibility(View.GONE);
                mPlaceholderImg.setVisibility(View.VISIBLE);
                break;
            case R.id.sent_btn:
                // Focus is cleared first so the keyboard is hidden and the layout restored before
                // a request starts.
                clearMessageEditFocus();
                MobclickAgent.onEvent(myHandler.activity, "Group_Message_Article_Preview");

                // Example: a new article has pk 0, so the first send adds a draft; its success
                // stores the pk and clears mIsEdited, so a second send without changes only opens
                // the detail screen, while any edit in between sends an update instead.
                if (0L != mBroadcast.getPk()) {
                    if (mIsEdited) {
                        postBroadcastUpdate();
                    } else {
                        gotoArticleDetail();
                    }
                } else {
                    postBroadcastDraftAdd();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 1 and 2 are what onMenuItemClick switches on; both items use this fragment as
        // listener, so onContextItemSelected just defers to the superclass.
        MenuItem takePhotoItem = menu.add(0, 1, 1, R.string.take_photo);
        takePhotoItem.setOnMenuItemClickListener(this);
        MenuItem pickPhotoItem = menu.add(0, 2, 2, R.string.choose_album);
        pickPhotoItem.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The temporary file is created before any permission request, and its absolute
                // path is stored now so onActivityResult can read it after the camera returns.
                final String filePath = String.format(TMP_FILE_PATH_SEED,
                        DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
                final File file = createCapturedTempBitmap(filePath);
                mTempFilePath = file.getAbsolutePath();

                // On M and above the camera is launched only from onGranted, after camera and
                // storage read permission; a denial shows a toast with the denied permission put
                // into the message. Below that level the launch is direct.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{permission.CAMERA, permission.READ_EXTERNAL_STORAGE},
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    try {
                                        Intent takePhotoIntent = IntentUtil.createIntentCamera();
                                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);

                                        // The camera writes the full image to the uri given as
                                        // EXTRA_OUTPUT instead of returning a thumbnail in the
                                        // result intent.
                                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                        startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), message);
                                }
                            });
                } else {
                    try {
                        Intent takePhotoIntent = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);

                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 2:
                // Picking from the gallery needs only storage read permission, with the same grant
                // and deny handling as the camera.
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
                            new String[]{permission.READ_EXTERNAL_STORAGE},
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    Intent pickPhotoIntent = IntentUtil.createIntentPhotoPicker();
                                    startActivityForResult(pickPhotoIntent, PICK_PHOTO_REQUEST);
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), message);
                                }
                            });
                } else {
                    Intent pickPhotoIntent = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(pickPhotoIntent, PICK_PHOTO_REQUEST);
                }
                break;
            default:
                break;
        }
        // Returning false leaves the menu item unhandled here, so the system may still route it on
        // to onContextItemSelected.
        return false;
    }

    File createCapturedTempBitmap(String fileName) {
        return FileUtil.createTempFile(fileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored and leave the article untouched. Every success
        // path scales the image, saves it under a fresh timestamped name stored as picUrl, then
        // calls commitPic with that name.
        if (resultCode == Activity.RESULT_OK) {
            mIsEdited = true;
            MobclickAgent.onEvent(myHandler.activity, "Group_Article_Upload_Pic");

            switch (requestCode) {
                case PICK_PHOTO_REQUEST:
                    // The picked uri is resolved to a file path through the DATA column; when the
                    // resolver gives no cursor, the uri's own path is used.
                    final Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor imagePathCursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null,
                            null, null);
                    String picturePath;
                    try {
                        if (imagePathCursor != null) {
                            imagePathCursor.moveToFirst();

                            int columnIndex = imagePathCursor.getColumnIndex(filePathColumn[0]);
                            picturePath = imagePathCursor.getString(columnIndex);
                            imagePathCursor.close();
                        } else {
                            picturePath = selectedImage.getPath();
                        }

                        mTempBitmap = BitmapUtil.getScaledBitmap(picturePath);
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    } finally {
                        // Closes the cursor when an exception struck before the close inside the
                        // try block.
                        if (null != imagePathCursor && !imagePathCursor.isClosed()) {
                            imagePathCursor.close();
                        }
                    }

                    break;
                case TAKE_PHOTO_REQUEST:
                    String cameraFile = "";

                    if (null == mTempFileUri) {
                        // Without an output uri, take the last file listed in the temp directory
                        File currentFiles = FileUtil.getDir();
                        if (currentFiles.exists()) {
                            String[] mFileNameArray = currentFiles.list();
                            String mNewestFileName = FileUtil.getLocalFilePath(mFileNameArray[currentFiles.list().length - 1]);
                            cameraFile = mNewestFileName;
                        }

                        mTempBitmap = BitmapUtil.getScaledBitmap(cameraFile);
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());

                        // The camera's own file is removed once its scaled copy has been saved.
                        new File(cameraFile).delete();
                    } else {
                        // On N and above the image is read from the path stored when the camera
                        // was launched, below that from the uri's path; the delete below uses the
                        // same source.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                        } else {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
                        }
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());

                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            new File(mTempFilePath).delete();
                        } else {
                            new File(mTempFileUri.getPath()).delete();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the saved picture at once, then uploads it only if an input stream opens; if it does
     * not, the picture stays visible but picId keeps its old value, so saves send the previous
     * picture or none.
     */
    private void commitPic(String url) {
        rUploadImage.setVisibility(View.VISIBLE);
        mPlaceholderImg.setVisibility(View.GONE);
        ImageManager.imageLoader(url, mBroadcastImg);

        FileInputStream fileInputStream = FileUtil.getFileInputStream(url);
        if (fileInputStream != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String dateStr = df.format(new Date());
            postTitlePic(url, fileInputStream, dateStr);
        }
    }

    /**
     * Builds the same timestamped pattern as the camera's temporary name, so two images saved
     * within one tick of that format would share a name.
     */
    private String createFileName() {
        return String.format(TMP_FILE_PATH_SEED, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
    }

    /**
     * Sending is disabled while the upload runs. On success the first entry of pic_ids becomes
     * picId, e.g. {"pic_ids":[42]} gives 42, and the session is updated; without that array the
     * old picId stays. On success or failure the button is enabled again only if title and body
     * are both non-blank.
     */
    private void postTitlePic(String url, FileInputStream fileInputStream, String fileName) {
        List<FileInputStream> fileInputStreamList = new ArrayList<>();
        fileInputStreamList.add(fileInputStream);

        mSentBtn.setEnabled(false);

        UploadFile uploadFile = new UploadFile(url);
        // The upload goes out as form field "pictures" with a file name made by FileUtil from the
        // prefix "title_pic" and extension "jpg".
        uploadFile.setName("pictures");
        uploadFile.setFileName(FileUtil.createFileName("title_pic", "jpg"));

        KKHVolleyClient client = KKHVolleyClient.newConnection("articles/addpics/");
        client.doUploadFile(new KKHIOAgent() {
                                @Override
                                public void success(JSONObject json) {
                                    JSONArray picIDArray = json.optJSONArray("pic_ids");
                                    if (null != picIDArray) {
                                        mBroadcast.setPicId(picIDArray.optLong(0));
                                        MyApplication.getInstance().session.put("BROADCAST_OBJECT", mBroadcast);
                                    }

                                    if (StringUtil.isNotBlank(mTitleEdit.getText().toString())
                                            && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                                        mSentBtn.setEnabled(true);
                                    }
                                }

                                @Override
                                public void failure(boolean timeout, int errorCode,
                                                    String errorMsgToUser, JSONObject errorJson) {
                                    super.failure(timeout, errorCode, errorMsgToUser, errorJson);

                                    if (StringUtil.isNotBlank(mTitleEdit.getText().toString())
                                            && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                                        mSentBtn.setEnabled(true);
                                    }
                                }
                            }
                ,
                uploadFile
        );
    }

    /**
     * Adds a draft for the current doctor with category, title, content and the uploader's type
     * and id. pic_ids is sent as the list's string form, e.g. "[42]", and only when a picture is
     * set; a tag is sent only when nonzero.
     */
    private void postBroadcastDraftAdd() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/broadcastsdraft/add/", DoctorProfile.getPK()));
        client.addParameter("category", mBroadcast.getType());
        client.addParameter("title", mBroadcast.getTitle());
        client.addParameter("content", mBroadcast.getContent());
        client.addParameter("utype", "DOC");
        client.addParameter("uid", DoctorProfile.getPK());

        if (mBroadcast.getPicId() != 0L) {
            List<Long> pictureIDsList = new ArrayList<>();
            pictureIDsList.add(mBroadcast.getPicId());

            client.addParameter("pic_ids", pictureIDsList.toString());
        }

        if (mBroadcast.getTagId() != 0L) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }

        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The returned draft key becomes pk, which sends later saves down the update path;
                // the article url is kept for the detail screen.
                mBroadcast.setPk(json.optLong("draft_pk"));
                mBroadcast.setArticleUrl(json.optString("article_url"));

                Intent intent = new Intent(myHandler.activity, BroadcastArticleDetailActivity.class);
                intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                startActivity(intent);

                // The broadcast list is asked to refresh, and the edit flag is cleared so an
                // unchanged resend only previews.
                eventBus.post(new UpdateBroadcastListEvent());
                mIsEdited = false;
            }
        });
    }

    /**
     * Updates the stored article, picking the draft or published endpoint from isDraft, e.g.
     * doctor 7 and pk 15 as a draft give "doctors/7/broadcastsdraft/15/edit/". Unlike the add
     * request it sends no uploader type or id, and on success it opens the detail screen.
     */
    private void postBroadcastUpdate() {
        String url;

        if (mBroadcast.isDraft()) {
            url = String.format("doctors/%d/broadcastsdraft/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        } else {
            url = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        }

        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        client.addParameter("category", mBroadcast.getType());
        client.addParameter("title", mBroadcast.getTitle());
        client.addParameter("content", mBroadcast.getContent());

        if (mBroadcast.getTagId() != 0L) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }

        if (mBroadcast.getPicId() != 0L) {
            List<Long> pictureIDsList = new ArrayList<>();
            pictureIDsList.add(mBroadcast.getPicId());

            client.addParameter("pic_ids", pictureIDsList.toString());
        }

        KKHIOAgent agent = new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                gotoArticleDetail();
            }
        };
        client.doPost(agent);
    }

    /**
     * Opens the preview with the current mBroadcast. The list refresh event is posted only when
     * mIsEdited is true; the update path does not clear that flag, so it always triggers a
     * refresh, while a plain preview with no changes does not.
     */
    private void gotoArticleDetail() {
        Intent intent = new Intent(myHandler.activity, BroadcastArticleDetailActivity.class);
        intent.putExtra("PARAMS_BROADCAST", mBroadcast);
        startActivity(intent);

        if (mIsEdited) {
            eventBus.post(new UpdateBroadcastListEvent());
        }
    }
}
