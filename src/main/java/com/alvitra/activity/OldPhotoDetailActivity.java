/*
 * Displays one photo full screen from intent extras, given either a single URL or a URL list with
 * a position. Tapping the image closes the screen.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.R;
import com.alvitra.utility.ImageManager;

import java.util.ArrayList;

public class OldPhotoDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * ARG_IS_SINGLE defaults to true, so a caller that passes only ARG_URL gets single mode.
     */
    public static final String ARG_IS_SINGLE = "arg_is_single";
    public static final String ARG_URL = "arg_url";
    public static final String ARG_URL_LIST = "arg_url_list";
    public static final String ARG_CURRENT_POSITION ="arg_current_position";

    ImageView mPhotoImg;

    String mPhotoUrl;
    ArrayList<String> mPhotoUrlList;
    int mCurrentPosition = 0;
    boolean isSingle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_old_photo_detail);

        initViews();
        initData();
        bindData();
    }

    private void initViews() {
        mPhotoImg = (ImageView) findViewById(R.id.photo_img);
        mPhotoImg.setOnClickListener(this);
    }

    private void initData() {
        isSingle = getIntent().getBooleanExtra(ARG_IS_SINGLE, true);
        if (isSingle) {
            mPhotoUrl = getIntent().getStringExtra(ARG_URL);
        } else {
            mPhotoUrlList = getIntent().getStringArrayListExtra(ARG_URL_LIST);
            // Defaults to 0. bindData indexes the list directly, so the position must be within
            // the list's range.
            mCurrentPosition = getIntent().getIntExtra(ARG_CURRENT_POSITION, 0);
        }
    }

    private void bindData() {
        if (isSingle) {
            ImageManager.imageLoader(mPhotoUrl ,mPhotoImg);
        } else {
            // For example, with three URLs and position 2, the third URL is loaded; only that one
            // image is shown, with no paging.
            ImageManager.imageLoader(mPhotoUrlList.get(mCurrentPosition), mPhotoImg);
        }
    }

    @Override
    public void onClick(View v) {

        // The photo view is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.photo_img:
                finish();
                break;
        }

    }


}
