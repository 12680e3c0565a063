/*
 * Full-screen picture viewer whose picture list depends on the WHERE_DO_YOU_COME_FROM extra.
 * Depending on that extra, the list comes from MessageRepository for a patient's or group's chat,
 * from an Album list kept in the app session under TAG_PICTURE_ALBUM, or from a URL list in the
 * intent. After loading, it selects the picture matching TAG_PIC, and touches drive it the same
 * way: a swipe of more than 100 pixels at low zoom steps with wraparound, a short tap closes, and
 * a long press offers saving to the gallery. For a conversation detail source, a button opens
 * PictureAlbumActivity for the same patient.
 */
package com.alvitra.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.greenDao.Message;
import com.alvitra.greenDao.repository.MessageRepository;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Album;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MLog;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

public class PictureAlbumZoomActivity extends BaseActivity implements
        View.OnTouchListener, MenuItem.OnMenuItemClickListener {

    /**
     * Intent extra key whose value is a FromWhere constant's name() string.
     */
    public final static String WHERE_DO_YOU_COME_FROM = "where_do_you_come_from";

    /**
     * Compared against FromWhere names in onCreate and initView; a missing extra matches no
     * branch.
     */
    public String mFromWhere;

    public enum FromWhere {
        CONVERSATION_DETAIL, GROUPCHAT, DUTYROOM, HISTORY_ALBUM, ASK_QUESTION_DETAI
    }

    /**
     * URL from TAG_PIC used to find the starting picture in pics.
     */
    String mPic;
    List<Album> pics;
    /**
     * Patient key from PATIENT_PK; set only for CONVERSATION_DETAIL, where it builds the chat id
     * and is passed to the album screen.
     */
    long mPatientId;
    long mTs;
    ImageViewTouch mImageSwitcher;

    /**
     * Index into pics of the picture on screen, moved by swipes.
     */
    int mInitalSelectedIndex = 0;
    int mDownX;
    int mUpX;
    TextView mDateText;
    ImageView mPicsBtn;
    /**
     * GROUPCHAT only: when true, the session list is used instead of a repository query.
     */
    boolean mIsInHistory;
    boolean mIsFromAlbum;
    /**
     * Chat id used to query message pictures; derived from the patient for conversation detail,
     * read from CHAT_ID for group chat.
     */
    String mChatId;
    /**
     * Set by any multi-pointer event so the following ACTION_UP ends a pinch instead of counting
     * as a swipe or tap.
     */
    boolean isScaling = false;

    TextView mTitleTextView;// Custom Title View

    /**
     * True while scale is at most 1.2; recomputed on each touch.
     */
    boolean isMinZoom;

    String currentUrlString;
    boolean mIsFinish;
    /**
     * True from context menu creation until the save item is chosen; while true, a tap does not
     * close the screen.
     */
    boolean mLongTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.frag_conversation_zoom_pic);
        mFromWhere = this.getIntent().getStringExtra(WHERE_DO_YOU_COME_FROM);

        // The constant name is compared with mFromWhere, so a null extra falls through every
        // branch without throwing.
        if (FromWhere.CONVERSATION_DETAIL.name().equals(mFromWhere)) {
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs = getIntent().getLongExtra("TAG_TS", 0);
            mPatientId = getIntent().getLongExtra("PATIENT_PK", 0);

            // The patient key is turned into a chat id, then that chat's message pictures form the
            // list.
            mChatId = Message.combinationPatientType(mPatientId);
            pics = MessageRepository.getMessagePics(mChatId);
        } else if (FromWhere.GROUPCHAT.name().equals(mFromWhere)) {
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs = getIntent().getLongExtra("TAG_TS", 0);
            mChatId = getIntent().getStringExtra("CHAT_ID");
            mIsInHistory = getIntent().getBooleanExtra("is_in_history", false);
            if (mIsInHistory) {
                // An Album list left in the session by another screen is reused; without it the
                // list is empty, which onTouch guards against.
                if (MyApplication.getInstance().session.get("TAG_PICTURE_ALBUM") != null)
                    pics = (List<Album>) MyApplication.getInstance().session.get("TAG_PICTURE_ALBUM");
                else
                    pics = new ArrayList<Album>();
            } else {
                pics = MessageRepository.getMessagePics(mChatId);
            }
        } else if (FromWhere.HISTORY_ALBUM.name().equals(mFromWhere)) {
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs = getIntent().getLongExtra("TAG_TS", 0);
            if (MyApplication.getInstance().session.get("TAG_PICTURE_ALBUM") != null)
                pics = (List<Album>) MyApplication.getInstance().session.get("TAG_PICTURE_ALBUM");
            else
                pics = new ArrayList<Album>();
        } else if (FromWhere.ASK_QUESTION_DETAI.name().equals(mFromWhere)) {
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs = getIntent().getLongExtra("TAG_TS", 0);
            // Each URL is paired with the same mTs, so every picture in this list shows the same
            // date.
            List<String> listPics = getIntent().getStringArrayListExtra("TAG_PIC_LIST");

            if (listPics != null) {
                pics = new ArrayList<Album>();
                for (String pic : listPics) {
                    Album album = new Album(pic,mTs);
                    pics.add(album);
                }
            }


        }

        // initView must run before initData, because initData writes into views that initView
        // looks up.
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        // When mIsFromAlbum is false, the support action bar is hidden and mTitleTextView stays
        // null, so setTitle only updates the window title.
        if (mIsFromAlbum) {
            ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

            mTitleTextView = (TextView) findViewById(R.id.title);
            ImageView mLeftView = (ImageView) findViewById(R.id.left);
            mLeftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PictureAlbumZoomActivity.this.finish();
                }
            });
        } else {
            getSupportActionBar().hide();
        }
    }

    /**
     * Mirrors the title into the custom action bar text when that view exists.
     */
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null)
            mTitleTextView.setText(title);
    }

    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null)
            mTitleTextView.setText(titleId);
    }

    private void initView() {
        mImageSwitcher = (ImageViewTouch) findViewById(R.id.imageswitch);
        // FIT_TO_SCREEN makes each newly loaded picture start scaled to the view, which is the
        // scale the 1.2 swipe threshold is measured against.
        mImageSwitcher
                .setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mPicsBtn = (ImageView) findViewById(R.id.pics_btn);
        mDateText = (TextView) findViewById(R.id.date);
        mImageSwitcher.setOnTouchListener(this);
        mImageSwitcher.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!mIsFinish) {
                    registerForContextMenu(mImageSwitcher);
                    openContextMenu(v);
                }
                return false;
            }
        });

        // Opens the album screen for mPatientId and records an analytics event first.
        mPicsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Chat_Album_Click");
                Intent intent = new Intent(getApplicationContext(), PictureAlbumActivity.class);
                intent.putExtra("PATIENT_PK", mPatientId);
                startActivity(intent);
            }
        });
        // The button shows only for CONVERSATION_DETAIL, the one source that sets mPatientId.
        if (FromWhere.CONVERSATION_DETAIL.name().equals(mFromWhere))
            mPicsBtn.setVisibility(View.VISIBLE);
        else
            mPicsBtn.setVisibility(View.GONE);

        // The history album source gets the main background and gray date text instead of the
        // layout defaults.
        if (FromWhere.HISTORY_ALBUM.name().equals(mFromWhere)) {
            mImageSwitcher
                    .setBackgroundColor(ResUtil.getResources().getColor(
                            R.color.background_main));
            mDateText
                    .setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }
    }

    private void initData() {
        setInitialSelectedIndex(mPic);
    }

    /**
     * Shows picture i: stores the index, rewrites the date from the Album's ts even when it is 0,
     * remembers the URL for saving and loads the image. The title counter is set only when
     * mIsFromAlbum is true.
     */
    public void setInitialSelectedIndex(final int i) {

        mInitalSelectedIndex = i;
        mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(pics.get(i).getTs()));
        currentUrlString = pics.get(i).getPicUrl();
        ImageManager.imageLoader(pics.get(i).getPicUrl(), mImageSwitcher);
        if (mIsFromAlbum)
            setTitle(String.format("%d/%d张", i + 1, pics.size()));

    }

    /**
     * Linear search; the first matching URL wins. A null pic or no match loads nothing and leaves
     * the index at 0.
     */
    public void setInitialSelectedIndex(String pic) {
        for (int i = 0; i < pics.size(); i++) {
            if (pic != null && pic.equals(pics.get(i).getPicUrl())) {
                setInitialSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mImageSwitcher.getScale() > 1.2) {
            isMinZoom = false;
        } else {
            isMinZoom = true;
        }

        // 多点触屏
        if (event.getPointerCount() >= 2) {
            isScaling = true;
        }
        // 手指落下屏幕
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
        }
        // 手指离开屏幕
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            MLog.d(String.format("Point Count: %d",
                    event.getPointerCount()));
            if (isScaling) {
                isScaling = false;
            } else if (isMinZoom) {
                mUpX = (int) event.getX();
                // Guards the empty list: without it a right swipe from index 0 would call
                // setInitialSelectedIndex(-1). The swipe is consumed but a short tap still closes.
                if (pics.isEmpty() && Math.abs(mUpX - mDownX) > 100) {
                    return true;
                } else if (mUpX - mDownX > 100) {
                    if (mInitalSelectedIndex == 0) {
                        setInitialSelectedIndex(pics.size() - 1);
                    } else {
                        setInitialSelectedIndex(mInitalSelectedIndex - 1);
                    }
                    return true;
                } else if (mDownX - mUpX > 100) {
                    if (mInitalSelectedIndex == pics.size() - 1) {
                        setInitialSelectedIndex(0);
                    } else {
                        setInitialSelectedIndex(mInitalSelectedIndex + 1);
                    }
                    return true;
                } else if (!mLongTouch) {
                    // Unregistered and flagged before finish() so the long-click listener cannot
                    // open a menu on a closing activity.
                    unregisterForContextMenu(mImageSwitcher);
                    mIsFinish = true;
                    finish();
                    return true;
                }
            }
        }
        // Returning false lets ImageViewTouch handle pinch and pan itself.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds the save item with id 1, matching case 1 in onMenuItemClick; mLongTouch keeps this
        // press's finger lift from closing the screen.
        MenuItem item = menu.add(0, 1, 1, R.string.save_pic);
        item.setOnMenuItemClickListener(this);
        mLongTouch = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Loads the current URL off the UI thread, then saves to the gallery or shows a
                // failure toast. It resets mLongTouch so later taps can close again.
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return ImageManager.loadImageSync(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            BitmapUtil.saveImageToGallery(getApplicationContext(),
                                    bitmap);
                        } else {
                            ToastUtil.showShort(getApplicationContext(),
                                    R.string.loading_pic_fail);
                        }
                    }
                }.execute(currentUrlString);
                mLongTouch = false;
        }
        // Returning false leaves the item unconsumed, so normal menu dispatch continues.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment back stack entry if there is one; otherwise back closes the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
