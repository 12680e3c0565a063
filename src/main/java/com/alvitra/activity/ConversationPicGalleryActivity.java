/*
 * Shows a full-screen, zoomable gallery of the pictures that MessageServer returns for messages.
 * It opens on the picture whose URL matches the "pic" extra. Previous and next buttons, or a
 * horizontal swipe when the picture is not zoomed in, move through the list and wrap around at
 * both ends. Each move runs through setInitialSelectedIndex(int), which updates the counter, the
 * date, the image and the URL used by the download button. The download button fetches the current
 * URL off the UI thread and saves the bitmap to the gallery.
 */
package com.alvitra.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.db.MessageServer;
import com.alvitra.model.Pic;
import com.alvitra.utility.BitmapUtil;
import com.alvitra.utility.DateTimeUtil;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MLog;
import com.alvitra.utility.SystemServiceUtil;
import com.alvitra.utility.ThemeUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

public class ConversationPicGalleryActivity extends BaseActivity implements View.OnTouchListener,
        View.OnClickListener {

    ImageViewTouch mImageSwitcher;

    TextView mSelection;
    TextView mDate;
    TextView mTitleView;
    TextView mLeftView;
    TextView mRightView;
    /**
     * X coordinates of the last touch down and touch up, compared to detect a swipe.
     */
    int mDownX;
    int mUpX;

    long mTs;
    String mPic;

    String mDoctorName;
    List<Pic> pics;
    /**
     * Index into pics of the picture on screen; it is updated on every move, not only at start.
     */
    int mInitalSelectedIndex = 0;

    /**
     * URL of the picture on screen; the download button loads this value when tapped.
     */
    String currentUrlString;
    /**
     * True while the view scale is at most 1.2; swipes change pictures only in that state.
     */
    boolean isMinZoom;
    /**
     * Set by any multi-touch event, so the ACTION_UP that ends a pinch clears it instead of
     * counting as a swipe.
     */
    boolean isScaling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.conversation_pics_gallery);
        ThemeUtil.applyTheme(SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.conversation_pics_gallery, null));

        // URL of the picture to open first; mTs falls back to 0 when the extra is absent.
        mPic = getIntent().getStringExtra("pic");
        mTs = getIntent().getLongExtra("ts", 0);

        initView();
        initData();
    }

    private void initView() {
        mImageSwitcher = (ImageViewTouch) findViewById(R.id.imageswitch);
        mSelection = (TextView) findViewById(R.id.selection);
        mDate = (TextView) findViewById(R.id.date);
        mTitleView = (TextView) findViewById(R.id.title);
        mLeftView = (TextView) findViewById(R.id.left);
        mRightView = (TextView) findViewById(R.id.right);

        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
    }

    private void initData() {
        MessageServer msgServer = new MessageServer();
        pics = msgServer.getMessagePics();
        // Shows the intent timestamp until setInitialSelectedIndex replaces it with the matched
        // picture's own time.
        mDate.setText(DateTimeUtil.convertTsToString(mTs));
        mTitleView.setText(mDoctorName);
        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setText(R.string.back);
        mLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setText("下载");
        mRightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picture shown at the tap is loaded off the UI thread; a null bitmap is
                // reported as a failed download.
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return ImageManager.loadImageSync(params[0]);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        if (bm != null) {
                            BitmapUtil.saveImageToGallery(getApplicationContext(), bm);
                            Toast.makeText(getApplicationContext(), "下载图片成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "下载图片失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(currentUrlString);
            }
        });
        mImageSwitcher.setOnTouchListener(this);
        // If no picture URL matches (or mPic is null), the index stays 0 and the counter and image
        // are not set.
        setInitialSelectedIndex(mPic);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recomputed on every touch event, so a zoom change takes effect on the next gesture.
        if (mImageSwitcher.getScale() > 1.2) {
            isMinZoom = false;
        } else {
            isMinZoom = true;
        }
        if (event.getPointerCount() >= 2) {
            isScaling = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            MLog.d(String.format("Point Count: %d", event.getPointerCount()));
            if (isScaling) {
                isScaling = false;
            } else if (isMinZoom) {
                mUpX = (int) event.getX();
                // More than 100 px to the right goes back. For example, down at x=300 and up at
                // x=450 gives 150, so index 0 wraps to pics.size() - 1.
                if (mUpX - mDownX > 100) {
                    if (mInitalSelectedIndex == 0) {
                        setInitialSelectedIndex(pics.size() - 1);
                    } else {
                        setInitialSelectedIndex(mInitalSelectedIndex - 1);
                    }
                    // Returning true consumes the swipe's ACTION_UP, so the view does not also
                    // handle it.
                    return true;
                } else if (mDownX - mUpX > 100) {
                    if (mInitalSelectedIndex == pics.size() - 1) {
                        setInitialSelectedIndex(0);
                    } else {
                        setInitialSelectedIndex(mInitalSelectedIndex + 1);
                    }
                    return true;
                }
            }
        }

        // Unconsumed events go on to ImageViewTouch for its own zoom and pan handling.
        return false;
    }

    /**
     * i must be a valid index into pics; pics.get throws otherwise, which includes the -1 a wrap
     * gives on an empty list.
     */
    public void setInitialSelectedIndex(int i) {
        mInitalSelectedIndex = i;
        mSelection.setText((i + 1) + " / " + pics.size());
        mDate.setText(DateTimeUtil.convertTsToString(pics.get(i).getTs()));
        currentUrlString = pics.get(i).getPicUrl();
        ImageManager.imageLoader(pics.get(i).getPicUrl(), mImageSwitcher);
    }

    @Override
    public void onClick(View v) {
        // The buttons use the same wrap-around rules as the swipe in onTouch.
        switch (v.getId()) {
            case R.id.previous:
                int preIndex;
                if (mInitalSelectedIndex == 0) {
                    preIndex = pics.size() - 1;
                } else {
                    preIndex = mInitalSelectedIndex - 1;
                }
                setInitialSelectedIndex(preIndex);
                break;
            case R.id.next:
                int nxtIndex;
                if (mInitalSelectedIndex == pics.size() - 1) {
                    nxtIndex = 0;
                } else {
                    nxtIndex = mInitalSelectedIndex + 1;
                }
                setInitialSelectedIndex(nxtIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search by URL; only the first matching picture is selected.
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
	public void onBackPressed() {
		// Pops a fragment back-stack entry if one exists; otherwise normal back handling finishes
		// the activity.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}
}
