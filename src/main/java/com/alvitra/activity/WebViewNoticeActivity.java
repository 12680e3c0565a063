/*
 * Shows a notice's link in the inherited web view and lets the user share it. The notice arrives
 * as a parcelable intent extra, and onCreate reads it before initData loads its link, so it must
 * be present. The right action-bar button builds a share from the notice's title, text, link and
 * an image, and opens the share manager with Sina Weibo hidden.
 */
package com.alvitra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.greenDao.Notice;
import com.alvitra.manager.ActionBarFactory;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.Share;
import com.alvitra.utility.CommonUtils;
import com.alvitra.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class WebViewNoticeActivity extends BaseWebViewActivity {

    Notice mNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mNotice must be set before initData and showShare, both of which dereference it.
        mNotice = getIntent().getParcelableExtra("NOTICE_OBJECT");
        initActionBar();
        initData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_notice);

        TextView mRightView = (TextView) findViewById(R.id.right);
        mRightView.setText(R.string.share);
        // Both action-bar buttons send their clicks to this activity's onClick.
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initData() {
        mWebView.loadUrl(mNotice.getLinkUrl());
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, so back or share cannot fire twice in a row.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                showShare();
                break;
            default:
                break;
        }
    }

    private void showShare() {
        // An analytics event is recorded before the share is built.
        MobclickAgent.onEvent(myHandler.getActivity(), "My_Notice_Web_Share");
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        // Sina Weibo is hidden, so it is not offered among the share targets.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle(mNotice.getTitle());
        // The notice link serves as both the title URL and the share URL.
        share.setTitleUrl(mNotice.getLinkUrl());
        share.setText(mNotice.getText());

        // Image preference: share picture, then cover picture, then a bundled placeholder. A
        // picture is passed as a URL: the share manager loads it off the UI thread and passes
        // the URL on when it fails to load, so the share library can fetch it.
        if (StringUtil.isNotBlank(mNotice.getSharePicUrl())) {
            share.setImageUrl(mNotice.getSharePicUrl());
        } else if (StringUtil.isNotBlank(mNotice.getCoverPicUrl())) {
            share.setImageUrl(mNotice.getCoverPicUrl());
        } else {
            // The bundled placeholder is decoded only when both picture URLs are blank, and it is
            // passed as a bitmap rather than a URL.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.article_nopic);
            share.setBitmap(bitmap);
        }

        share.setUrl(mNotice.getLinkUrl());
        shareSDKManager.show(share);
    }
}
