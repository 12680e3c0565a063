/*
 * Edits one Broadcast handed in through the fragment arguments. It handles three forms: a notice
 * that has only text, an article posted as a link through its source URL, and an article composed
 * from a title, content and an optional title picture. Text watchers copy each edit into
 * mBroadcast and switch the send button and the action-bar right view on or off. They also raise
 * mIsEdited once onResume has called setIsCreate(true). A picture goes from the placeholder's
 * context menu to the camera or album, then through onActivityResult, and then commitPic uploads
 * it and stores the returned pic id. Send, right-view and back clicks then create a draft, update
 * the broadcast, open its detail page, choose a tag, or offer to save.
 */
package com.alvitra.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.R;
import com.alvitra.activity.BroadcastArticleDetailActivity;
import com.alvitra.activity.BroadcastSelectTagActivity;
import com.alvitra.dialog.BroadcastSaveDialogFragment;
import com.alvitra.dialog.KKHAlertDialogFragment;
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
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.StringUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastNoticeAndArticleByEditFragment extends BackHandledFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Key string that is declared here but not read anywhere in this class.
     */
    public static final String BROADCAST_FRAGMENT = "BROADCAST_FRAGMENT";
    /**
     * Request code for the camera intent. onActivityResult matches on it to take the capture-file
     * path.
     */
    static final int TAKE_PHOTO_REQUEST = 100;
    /**
     * Request code for the album picker. onActivityResult matches on it to resolve the picked
     * image through the MediaStore.
     */
    final static int PICK_PHOTO_REQUEST = 101;
    /**
     * Format pattern used for both the camera capture file and the scaled copy; the %s is filled
     * with the current time from DateTimeUtil.getFullDateFormatNoConn().
     */
    final static String TMP_FILE_PATH_SEED = "title_pic_%s.jpg";
    EditText mTitleEdit;
    View mBroadcastLayout;
    ImageView mBroadcastImg;
    ImageButton mDeleteImg;
    EditText mBroadcastMsgEdit;
    Button mSentBtn;
    /**
     * The broadcast being edited. The watchers, click handlers and upload callbacks all change it
     * in place, and it is passed on in intents under "PARAMS_BROADCAST".
     */
    Broadcast mBroadcast;
    View mHowToCopyLayout;
    // for image
    ImageView mPlaceholderImg;
    // for image
    View rUploadImage;
    Bitmap mTempBitmap;  //底图
    /**
     * Absolute path of the camera output file, set before the camera starts. On Android N and
     * above, onActivityResult reads and deletes the photo from this path instead of from the URI.
     */
    String mTempFilePath;
    /**
     * Assigned only for articles in initActionBar. Notices never set it.
     */
    TextView mRightView;
    /**
     * URI handed to the camera as EXTRA_OUTPUT. When it is still null at result time, the newest
     * listing in FileUtil.getDir() is used instead.
     */
    Uri mTempFileUri;
    /**
     * Dirty flag. It decides whether leaving shows the save dialog, whether sending updates the
     * broadcast or only opens its detail, and whether the right view may be enabled.
     */
    boolean mIsEdited;

    /**
     * Always returns true, so the fragment takes over back handling and showBackDialog decides
     * whether to prompt or to finish.
     */
    @Override
    public boolean onBackPressed() {
        showBackDialog();
        return true;
    }

    public void showBackDialog() {
        // With unsaved edits, the save dialog gets the current broadcast and is shown through the
        // handler. Otherwise the activity closes at once.
        if (mIsEdited) {
            BroadcastSaveDialogFragment dialogFragment = new BroadcastSaveDialogFragment();
            dialogFragment.setBroadcast(mBroadcast);
            MyHandlerManager.showDialog(myHandler, dialogFragment);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply the broadcast under "PARAMS_BROADCAST". Nearly every method reads
        // mBroadcast without a null check.
        mBroadcast = (Broadcast) getArguments().getSerializable("PARAMS_BROADCAST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout is not attached here; the returned view
        // becomes the fragment's content.
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_edit_broadcast, null);
        mTitleEdit = (EditText) view.findViewById(R.id.title_edit);
        mBroadcastLayout = view.findViewById(R.id.article_layout);
        mBroadcastImg = (ImageView) view.findViewById(R.id.article_img);
        mDeleteImg = (ImageButton) view.findViewById(R.id.delete_pic);
        mBroadcastMsgEdit = (EditText) view.findViewById(R.id.article_msg_edit);
        mSentBtn = (Button) view.findViewById(R.id.sent_btn);
        mHowToCopyLayout = view.findViewById(R.id.how_to_copy_layout);
        mPlaceholderImg = (ImageView) view.findViewById(R.id.placeholder_img);
        rUploadImage = view.findViewById(R.id.r_upload_image);

        // Registering the placeholder lets openContextMenu in onClick build the photo-source menu
        // through onCreateContextMenu.
        registerForContextMenu(mPlaceholderImg);

        // All four views share this fragment's onClick, which switches on the view id.
        mHowToCopyLayout.setOnClickListener(this);
        mSentBtn.setOnClickListener(this);
        mDeleteImg.setOnClickListener(this);
        mPlaceholderImg.setOnClickListener(this);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActionBar must run first because initView may already enable mRightView, which
        // exists only after initActionBar has looked it up.
        initActionBar();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // From this point on, the text watchers count changes as user edits. Text that initView
        // puts in the fields earlier, from onActivityCreated, comes before this call in the
        // fragment lifecycle.
        setIsCreate(true);
        KeyboardHideManager.registerKeyboardHideEvent(getActivity(), 10);
        KeyboardHideManager.addClickableView(mSentBtn, true);
    }

    private void initActionBar() {
        // Right view is only shown for articles
        if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            getActivity().setTitle(R.string.edit_article);
            // The right view belongs to the activity's layout, not to this fragment's view, so it
            // is found through getActivity().
            mRightView = (TextView) getActivity().findViewById(R.id.right);
            mRightView.setVisibility(View.VISIBLE);
            // A draft can be previewed right away. A published article shows "save", which stays
            // disabled until a watcher sees an edit.
            if (mBroadcast.isDraft()) {
                mRightView.setEnabled(true);
                mRightView.setText(R.string.preview);
            } else {
                mRightView.setEnabled(false);
                mRightView.setText(R.string.save);
            }
            mRightView.setOnClickListener(this);
        } else {
            getActivity().setTitle(R.string.edit_notice);
        }

        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        // The action-bar back arrow takes the same save-or-finish path as the hardware back key.
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });
    }

    private void initView() {
        mTitleEdit.requestFocus();
        // Notice form: the title field holds the notice text, and send is enabled at once when
        // saved text exists. The watcher is added after the prefill, so the prefill does not fire
        // it.
        if (!Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            if (StringUtil.isNotBlank(mBroadcast.getText())) {
                mTitleEdit.setText(mBroadcast.getText());
                mTitleEdit.setSelection(mBroadcast.getText().length());
                mSentBtn.setEnabled(true);
            }
            titleTextChangedListener();
        } else {
            // For every article the bottom send button is hidden, so the action-bar right view
            // becomes the visible action. Its text and enabled state are still kept up to date.
            mSentBtn.setVisibility(View.GONE);
            // A non-blank source URL selects the link form, and the title field then takes the
            // article link.
            if (StringUtil.isNotBlank(mBroadcast.getSourceUrl())) {
                mSentBtn.setText(R.string.broadcast_convert_link_2_article);
                mTitleEdit.setHint(R.string.broadcast_input_article_link);
                mHowToCopyLayout.setVisibility(View.VISIBLE);
                // In this branch the watcher is attached before the URL is put into the field, so
                // the prefill passes through it and writes the same value back to sourceUrl.
                titleTextChangedListener();

                // Post Article Link
                if (StringUtil.isNotBlank(mBroadcast.getSourceUrl())) {
                    mTitleEdit.setText(mBroadcast.getSourceUrl());
                    mTitleEdit.setSelection(mBroadcast.getSourceUrl().length());
                    mSentBtn.setEnabled(true);
                    if (mIsEdited) {
                        mRightView.setEnabled(true);
                    }
                }
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // Only the first clip item is checked.
                        final String url = clipData.getItemAt(0).getText().toString();
                        if (url.startsWith("http")) {
                            KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                            dialogFragment.setTitle(ResUtil.getStringRes(R.string.broadcast_article_link_paste_title));
                            dialogFragment.setMessage(url);
                            dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.ok));
                            dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTitleEdit.setText(url);
                                    mTitleEdit.setSelection(url.length());
                                }
                            });
                            dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.do_not));
                            dialogFragment.setSupportCancel(true);
                            MyHandlerManager.showDialog(myHandler, dialogFragment);
                        }
                    }
                }
            } else {
                // Composed form: the placeholder for adding a picture and the content area are
                // shown, and the saved title and content are filled in before either watcher is
                // attached.
                mPlaceholderImg.setVisibility(View.VISIBLE);
                mSentBtn.setText(R.string.preview);
                mBroadcastLayout.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlank(mBroadcast.getTitle())) {
                    mTitleEdit.setText(mBroadcast.getTitle());
                    mTitleEdit.setSelection(mBroadcast.getTitle().length());
                }

                if (StringUtil.isNotBlank(mBroadcast.getContent())) {
                    mBroadcastMsgEdit.setText(mBroadcast.getContent());
                    mBroadcastMsgEdit.setSelection(mBroadcast.getContent().length());
                }

                titleTextChangedListener();

                mBroadcastMsgEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // As in the title watcher, a change counts as an edit only after onResume.
                        if (isCreate()) {
                            mIsEdited = true;
                        }
                        // Both title and content must be non-blank to send. The right view also
                        // needs an edit, so an unchanged broadcast cannot be saved again.
                        if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mTitleEdit.getText().toString())) {
                            mSentBtn.setEnabled(true);
                            if (mIsEdited) {
                                mRightView.setEnabled(true);
                            }
                        } else {
                            mSentBtn.setEnabled(false);
                            mRightView.setEnabled(false);
                        }
                        // The content is copied into the broadcast on every keystroke, so later
                        // posts read it from mBroadcast and not from the field.
                        mBroadcast.setContent(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // A non-zero pic id means a picture was uploaded before, so the placeholder gives
                // way to the saved image and its delete button.
                if (0 != mBroadcast.getPicId()) {
                    mPlaceholderImg.setVisibility(View.GONE);
                    // 上传图片成功才显示删除按钮（操作）
                    rUploadImage.setVisibility(View.VISIBLE);
                    ImageManager.imageLoader(mBroadcast.getPicUrl(), mBroadcastImg);
                }
                // Sets the starting button state from the saved title and content. With either one
                // blank, both actions begin disabled.
                if (StringUtil.isNotBlank(mBroadcast.getTitle()) && StringUtil.isNotBlank(mBroadcast.getContent())) {
                    mSentBtn.setEnabled(true);
                    if (mIsEdited) {
                        mRightView.setEnabled(true);
                    }
                } else {
                    mSentBtn.setEnabled(false);
                    mRightView.setEnabled(false);
                }

            }
        }
    }

    private void titleTextChangedListener() {
        // Captured once when the watcher is added. Clearing the link later does not switch the
        // field back to title mode, even though sourceUrl becomes blank.
        final boolean isLinkForm = StringUtil.isNotBlank(mBroadcast.getSourceUrl());
        // One watcher serves all three forms. The title field's text goes into sourceUrl, title or
        // text depending on the broadcast type and isLinkForm.
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isCreate()) {
                    mIsEdited = true;
                }

                if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                    // Post Article Link
                    if (isLinkForm) {
                        // Link form: a non-blank URL is enough to send, and no content is needed.
                        if (StringUtil.isNotBlank(s)) {
                            mSentBtn.setEnabled(true);
                            if (mIsEdited) {
                                mRightView.setEnabled(true);
                            }
                        } else {
                            mSentBtn.setEnabled(false);
                            mRightView.setEnabled(false);
                        }
                        mBroadcast.setSourceUrl(s.toString());
                    } else {
                        // Composed form: sending also needs non-blank content, matching the
                        // content watcher.
                        if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                            mSentBtn.setEnabled(true);
                            if (mIsEdited) {
                                mRightView.setEnabled(true);
                            }
                        } else {
                            mSentBtn.setEnabled(false);
                            mRightView.setEnabled(false);
                        }
                        mBroadcast.setTitle(s.toString());
                    }
                } else {
                    // Notices only toggle the send button. The right view is never touched here
                    // because notices never assign it.
                    if (StringUtil.isNotBlank(s)) {
                        mSentBtn.setEnabled(true);
                    } else {
                        mSentBtn.setEnabled(false);
                    }
                    mBroadcast.setText(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The send button and the right view run the same branches, so either one starts the same
        // action.
        switch (v.getId()) {
            case R.id.sent_btn:
                if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                    // A non-zero pk means the article already exists on the server. It is updated
                    // if edited and only opened for preview if not. A pk of 0 creates a new draft.
                    if (0 != mBroadcast.getPk()) {
                        if (mIsEdited) {
                            postBroadcastUpdate();
                        } else {
                            gotoArticleDetail();
                        }
                    } else {
                        postBroadcastDraftAdd();
                    }
                } else {
                    // Notices are not posted from here. The broadcast goes on to tag selection,
                    // which is left to finish the flow.
                    Intent intent = new Intent(getActivity(), BroadcastSelectTagActivity.class);
                    intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                    startActivity(intent);
                }
            break;
            case R.id.right:
                if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
                    if (0 != mBroadcast.getPk()) {
                        if (mIsEdited) {
                            postBroadcastUpdate();
                        } else {
                            gotoArticleDetail();
                        }
                    } else {
                        postBroadcastDraftAdd();
                    }
                } else {
                    Intent intent = new Intent(getActivity(), BroadcastSelectTagActivity.class);
                    intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                    startActivity(intent);
                }
            break;
            case R.id.delete_pic:
                // Removing the picture counts as an edit. A pic id of 0 makes both post methods
                // leave out pic_ids.
                mIsEdited = true;
                mBroadcast.setPicId(0);
                mBroadcast.setPicUrl("");
                rUploadImage.setVisibility(View.GONE);
                mPlaceholderImg.setVisibility(View.VISIBLE);
            break;
            case R.id.placeholder_img:
                // Opens the menu registered in onCreateView, which onCreateContextMenu fills with
                // the two photo sources.
                getActivity().openContextMenu(v);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1 and 2 are the ones onMenuItemClick switches on. Each item's listener is this
        // fragment, so the choice is handled there.
        MenuItem menuItem1 = menu.add(0, 1, 1, R.string.take_photo);
        menuItem1.setOnMenuItemClickListener(this);
        MenuItem menuItem2 = menu.add(0, 2, 2, R.string.choose_album);
        menuItem2.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Adds nothing: menu choices go through onMenuItemClick.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Starts the camera or the album picker for the title picture. On Android M and above the
        // runtime permissions come first, and the intent is sent only from onGranted.
        switch (item.getItemId()) {
            case 1:
                //take photo
                String fileName = String.format(TMP_FILE_PATH_SEED, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
                final File file = createCapturedTempBitmap(fileName);
                // Kept so onActivityResult can find the photo on Android N and above, where the
                // file path is used instead of the URI.
                mTempFilePath = file.getAbsolutePath();

                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    // Asks for camera and storage read access together. A denial shows a toast
                    // naming the refused permission, and no camera is started.
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                            getActivity(),
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    try {
                                        Intent intent = IntentUtil.createIntentCamera();
                                        // The URI is stored in the field before launch because
                                        // onActivityResult needs it, and its being null there
                                        // chooses the fallback path.
                                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                                    } catch (Exception e) {
                                        // Any failure building or starting the camera intent is
                                        // only printed, so the user sees nothing happen.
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
                    // Below Android M, permissions are granted at install, so the camera starts
                    // directly.
                    try {
                        Intent intent = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                break;
            case 2:
                // choose from album
                if (SystemServiceUtil.isGreaterThanLevelM()) {
                    // The album needs only storage read access.
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                            getActivity(),
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    Intent intent = IntentUtil.createIntentPhotoPicker();
                                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(getActivity(), message);
                                }
                            });
                } else {
                    Intent intent = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                }
                break;
            default:
                break;
        }
        // Returns false, so the item click is not reported as consumed by this listener.
        return false;
    }

    /**
     * Creates the empty file the camera writes into, named by the given string.
     */
    File createCapturedTempBitmap(String filePath) {
        return FileUtil.createTempFile(filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String filePath = "";
        // Canceled or failed results are ignored. Any accepted picture counts as an edit and is
        // reported to the analytics event.
        if (resultCode == Activity.RESULT_OK) {

            mIsEdited = true;
            MobclickAgent.onEvent(myHandler.activity, "Group_Article_Upload_Pic");
            switch (requestCode) {
                // take photo
                case TAKE_PHOTO_REQUEST:
                    // Without a stored output URI, the photo is taken to be the last name listed
                    // in FileUtil.getDir(). If that directory is missing, filePath stays empty.
                    if (null == mTempFileUri) {
                        File dir = FileUtil.getDir();
                        if (dir.exists()) {
                            String fileNames[] = dir.list();
                            String lastFileName = fileNames[dir.list().length - 1];
                            filePath = FileUtil.getLocalFilePath(lastFileName);
                        }
                        // The photo is scaled and saved under a new timestamped name, which
                        // becomes picUrl. The raw capture is then deleted, keeping only the scaled
                        // copy.
                        mTempBitmap = BitmapUtil.getScaledBitmap(filePath);
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());
                        new File(filePath).delete();
                    }else {
                        // On Android N and above the camera was given a URI from
                        // FileUtil.getUriFromFile, so the photo is read through the absolute path
                        // saved at launch. Earlier versions use the URI's own path.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                        } else {
                            mTempBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
                        }
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());
                        // Deletes the raw capture from the same place it was read, leaving only
                        // the scaled copy saved under picUrl.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            new File(mTempFilePath).delete();
                        } else {
                            new File(mTempFileUri.getPath()).delete();
                        }
                    }
                    break;
                // choose in album
                case PICK_PHOTO_REQUEST:
                    // Resolves the picked URI to a file path through the MediaStore DATA column.
                    // When the query returns no cursor, the URI's own path is used.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                            cursor.close();
                        } else {
                            filePath = selectedImage.getPath();
                        }
                        // As with the camera, the picked image is scaled and saved as a new local
                        // file, and the original is left in place.
                        mTempBitmap = BitmapUtil.getScaledBitmap(filePath);
                        mBroadcast.setPicUrl(createFileName());
                        BitmapUtil.saveBitmapToSD(mTempBitmap, mBroadcast.getPicUrl());
                        commitPic(mBroadcast.getPicUrl());
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    } finally {
                        // The finally block closes the cursor when an exception skipped the close
                        // inside the try.
                        if (cursor != null) {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void commitPic(String fileName) {
        // Shows the local file at once and then uploads it, so the preview appears before the
        // server has answered.
        rUploadImage.setVisibility(View.VISIBLE);
        mPlaceholderImg.setVisibility(View.GONE);
        ImageManager.imageLoader(fileName, mBroadcastImg);

        postTitlePic(fileName);
    }

    private String createFileName() {
        // Uses the same pattern and clock as the capture name.
        return String.format(TMP_FILE_PATH_SEED, DateTimeUtil.dateToString(DateTimeUtil.getFullDateFormatNoConn(), new Date()));
    }

    private void postTitlePic(final String fileName) {
        // Both actions are disabled during the upload so a post cannot go out before the new pic
        // id arrives.
        mSentBtn.setEnabled(false);
        mRightView.setEnabled(false);
        UploadFile uploadFile = new UploadFile(fileName);
        // The upload's file name comes from FileUtil.createFileName and is separate from the local
        // picUrl. The form field is "pictures".
        uploadFile.setFileName(FileUtil.createFileName("title_pic", "jpg"));
        uploadFile.setName("pictures");
        KKHVolleyClient.newConnection("articles/addpics/").doUploadFile(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The server returns a "pic_ids" array, and only its first entry is kept. If the
                // array is missing, picId keeps its earlier value.
                JSONArray picIdArray = json.optJSONArray("pic_ids");
                if (null != picIdArray) {
                    mBroadcast.setPicId(picIdArray.optInt(0));
                }
                if (StringUtil.isNotBlank(mTitleEdit.getText().toString()) && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                    mSentBtn.setEnabled(true);
                    if (mIsEdited) {
                        mRightView.setEnabled(true);
                    }
                } else {
                    mSentBtn.setEnabled(false);
                    mRightView.setEnabled(false);
                }
            }
            @Override
            public void failure(boolean isFailByNetwork, int httpStatusCode, String message, JSONObject json) {
                super.failure(isFailByNetwork, httpStatusCode, message, json);
                // Restores the buttons by the same rule as on success. The pic id stays unchanged,
                // but picUrl already points at the new local file.
                if (StringUtil.isNotBlank(mTitleEdit.getText().toString()) && StringUtil.isNotBlank(mBroadcastMsgEdit.getText().toString())) {
                    mSentBtn.setEnabled(true);
                    if (mIsEdited) {
                        mRightView.setEnabled(true);
                    }
                } else {
                    mSentBtn.setEnabled(false);
                    mRightView.setEnabled(false);
                }
            }
        }, uploadFile);
    }

    private void postBroadcastDraftAdd() {
        // The path carries the doctor's PK; for example, PK 7 gives
        // "doctors/7/broadcastsdraft/add/". Category is the broadcast type, and the author is sent
        // as utype DOC with the same id.
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctors/%d/broadcastsdraft/add/", DoctorProfile.getPK()));
        client.addParameter("category", mBroadcast.getType());
        client.addParameter("utype", "DOC");
        client.addParameter("uid", DoctorProfile.getPK());
        if (Message.MessageType.ART.name().equals(mBroadcast.getType())) {
            // A link article sends only source_url. A composed article sends title, content and,
            // if present, its picture id.
            if (StringUtil.isNotBlank(mBroadcast.getSourceUrl())) {
                client.addParameter("source_url", mBroadcast.getSourceUrl());
            } else {
                client.addParameter("title", mBroadcast.getTitle());
                client.addParameter("content", mBroadcast.getContent());
                if (0 != mBroadcast.getPicId()) {
                    List<Long> list = new ArrayList<Long>();
                    list.add(mBroadcast.getPicId());
                    // The id list is sent as its string form, so pic id 42 becomes "[42]".
                    client.addParameter("pic_ids", list.toString());
                }
            }
        } else {
            client.addParameter("text", mBroadcast.getText());
        }
        // A tag is sent only when one is set, that is, when the id is non-zero.
        if (0 != mBroadcast.getTagId()) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The returned draft pk and article URL are saved in the broadcast before the
                // detail page opens. From then on a non-zero pk makes send update this draft
                // instead of adding another. Only success is handled here, so failures use
                // KKHIOAgent's default.
                mBroadcast.setPk(json.optLong("draft_pk"));
                mBroadcast.setArticleUrl(json.optString("article_url"));
                Intent intent = new Intent(myHandler.activity, BroadcastArticleDetailActivity.class);
                intent.putExtra("PARAMS_BROADCAST", mBroadcast);
                startActivity(intent);
            }
        });
    }

    private void postBroadcastUpdate() {
        String urlStr;
        // Drafts and published broadcasts use different edit endpoints, both keyed by the doctor's
        // PK and the broadcast pk.
        if (mBroadcast.isDraft()) {
            urlStr = String.format("doctors/%d/broadcastsdraft/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        } else {
            urlStr = String.format("doctors/%d/broadcasts/%d/edit/", DoctorProfile.getPK(), mBroadcast.getPk());
        }

        KKHVolleyClient client = KKHVolleyClient.newConnection(urlStr);
        client.addParameter("category", mBroadcast.getType());
        // Like the draft add, except that pic_ids is sent whenever a picture id is set, even for a
        // link article.
        if (StringUtil.isNotBlank(mBroadcast.getSourceUrl())) {
            client.addParameter("source_url", mBroadcast.getSourceUrl());
        } else {
            client.addParameter("title", mBroadcast.getTitle());
            client.addParameter("content", mBroadcast.getContent());
        }
        if (0 != mBroadcast.getTagId()) {
            client.addParameter("tag_pk", mBroadcast.getTagId());
        }
        if (0 != mBroadcast.getPicId()) {
            List<Long> list = new ArrayList<Long>();
            list.add(mBroadcast.getPicId());
            client.addParameter("pic_ids", list.toString());
        }

        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // A draft opens its detail page before the activity closes. In every case the
                // broadcast list is told to refresh, and this editor finishes.
                if (mBroadcast.isDraft()) {
                    gotoArticleDetail();
                }

                eventBus.post(new UpdateBroadcastListEvent());
                MyHandlerManager.finishActivity(myHandler);
            }
        });
    }

    private void gotoArticleDetail() {
        // Opens the detail page with the current broadcast but keeps this editor open, so the user
        // can return to it. The list refresh is posted only when something changed.
        Intent intent = new Intent(myHandler.activity, BroadcastArticleDetailActivity.class);
        intent.putExtra("PARAMS_BROADCAST", mBroadcast);
        startActivity(intent);
        if (mIsEdited) {
            eventBus.post(new UpdateBroadcastListEvent());
        }
    }
}
