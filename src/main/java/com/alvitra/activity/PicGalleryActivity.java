/*
 * Shows one picture at a time from a URL list passed in the intent, with a "n/total张" title and an
 * optional date. onCreate wraps each URL in an Album, builds the action bar and views, then
 * selects the picture whose URL matches TAG_PIC. When the picture is near its minimum zoom, a
 * horizontal swipe of more than 100 pixels steps backward or forward and wraps around the ends,
 * while a short tap closes the screen. A long press opens a context menu whose single item saves
 * the current picture to the gallery. The mLongTouch flag links that menu to the tap handler, so
 * the finger lift that ends a long press does not close the activity.
 */
package com.alvitra.activity;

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
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.model.Album;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.ToastUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

public class PicGalleryActivity extends BaseActivity implements View.OnTouchListener, MenuItem.OnMenuItemClickListener {

    /**
     * URL from TAG_PIC; it picks the first picture shown and only matches by exact string.
     */
    String mPic;
    /**
     * Album list built from mPics; stays null when TAG_PICS is absent.
     */
    List<Album> pics;
    ArrayList<String> mPics;
    /**
     * Timestamp from TAG_TS; 0 means the date text is not set on startup.
     */
    long mTs;
    ImageViewTouch mImageSwitcher;

    /**
     * Index into pics of the picture on screen; swipes move it and setInitialSelectedIndex(int)
     * writes it.
     */
    int mInitalSelectedIndex = 0;
    /**
     * Down and up x positions of a single-finger gesture; their difference decides swipe left,
     * swipe right or tap.
     */
    int mDownX;
    int mUpX;
    TextView mDateText;
    /**
     * Set by any multi-pointer event so the next ACTION_UP ends a pinch instead of counting as a
     * swipe or tap.
     */
    boolean isScaling = false;

    TextView mTitleTextView;// Custom Title View

    /**
     * Recomputed on every touch event: true while scale is at most 1.2, so swipes and taps only
     * act when the picture is not zoomed in.
     */
    boolean isMinZoom;

    /**
     * URL of the picture now shown, handed to the save task.
     */
    String currentUrlString;
    /**
     * Set just before finish() so a late long click cannot open a menu on a closing activity.
     */
    boolean mIsFinish;
    /**
     * True from menu creation until the save item is chosen; while true, a tap does not close the
     * screen.
     */
    boolean mLongTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.frag_conversation_zoom_pic);
        mPic = getIntent().getStringExtra("TAG_PIC");
        mTs = getIntent().getLongExtra("TAG_TS", 0);

        // Each URL becomes an Album built from the URL alone.
        mPics = getIntent().getStringArrayListExtra("TAG_PICS");
        if (mPics != null) {
            pics = new ArrayList<Album>();
            for (String pic : mPics) {
                Album album = new Album(pic);
                pics.add(album);
            }
        }


        // initView must run before initData, because initData writes into mDateText and
        // mImageSwitcher.
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {

        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicGalleryActivity.this.finish();
            }
        });

    }

    /**
     * Mirrors the title into the custom action bar text; the null check covers calls made before
     * initActionBar finds the view.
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

        // The shared layout's pictures button has no use here, so it is removed from layout.
        findViewById(R.id.pics_btn).setVisibility(View.GONE);

        mImageSwitcher
                .setBackgroundColor(ResUtil.getResources().getColor(
                        R.color.background_main));
        mDateText
                .setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
    }

    private void initData() {
        // With mTs 0 the date text is left unchanged here; the selected Album may still set it.
        if (0 != mTs)
            mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(mTs));

        setInitialSelectedIndex(mPic);
    }

    /**
     * Shows picture i: stores the index, sets the date when the Album has a nonzero ts, remembers
     * the URL, loads it into the zoom view and sets the title; e.g. i=2 of 5 gives "3/5张".
     */
    public void setInitialSelectedIndex(final int i) {

        mInitalSelectedIndex = i;

        if (0 != pics.get(i).getTs())
            mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(pics.get(i)
                    .getTs()));

        currentUrlString = pics.get(i).getPicUrl();
        ImageManager.imageLoader(pics.get(i).getPicUrl(), mImageSwitcher);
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
        // Scale above 1.2 counts as zoomed in, where touches are left to the zoom view for
        // panning.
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
            if (isScaling) {
                isScaling = false;
            } else if (isMinZoom) {
                // Example: down at x=300, up at x=450 gives 150 > 100, so it moves to the previous
                // picture; from index 0 it wraps to the last.
                mUpX = (int) event.getX();
                if (mUpX - mDownX > 100) {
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
                    // Unregistered and flagged before finish() so no context menu appears while
                    // the activity closes.
                    unregisterForContextMenu(mImageSwitcher);
                    mIsFinish = true;
                    finish();
                    return true;
                }
            }
        }
        // Returning false lets ImageViewTouch handle the event itself, which keeps pinch zoom and
        // panning working.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the id that onMenuItemClick switches on.
        MenuItem item = menu.add(0, 1, 1, R.string.save_pic);
        item.setOnMenuItemClickListener(this);
        mLongTouch = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        // params[0] is the URL captured at execute time, so a swipe during the
                        // load does not change which picture is saved.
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
                // Loads the bitmap off the UI thread, then saves it. On failure a toast is shown
                // instead of saving.
                mLongTouch = false;
        }
        // Returning false leaves the menu item unconsumed, so the normal menu callbacks still run.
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
