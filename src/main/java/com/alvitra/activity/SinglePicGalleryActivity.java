/*
 * Shows a single picture under a back action bar by passing the picture URL and a download flag
 * from the intent to a SinglePicGallery fragment. setTitle is overridden so that titles set on the
 * activity also appear in the action bar's title view.
 */
package com.alvitra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.fragment.SinglePicGallery;
import com.alvitra.manager.ActionBarFactory;

public class SinglePicGalleryActivity extends BaseActivity {

    TextView mTitleTextView;
    boolean doNotNeedToDownload;
    String picUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application's activity list.
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        picUrl = getIntent().getStringExtra("PATIENT_DETAIL_PIC");
        doNotNeedToDownload = getIntent().getBooleanExtra("DO_NOT_NEED_TO_DOWNLOAD", false);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        initData();
    }

    private void initData() {
        Fragment singlePicGallery = new SinglePicGallery();
        Bundle args = new Bundle();
        args.putString("PATIENT_DETAIL_PIC", picUrl);
        args.putBoolean("DO_NOT_NEED_TO_DOWNLOAD", doNotNeedToDownload);
        singlePicGallery.setArguments(args);

        // replace swaps out any fragment already in R.id.main instead of stacking the gallery on
        // top of it.
        getFragmentManager().beginTransaction()
                .replace(R.id.main, singlePicGallery)
                .commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Guards calls made before onCreate has looked up the title view.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }
}
