/*
 * A web view screen that loads url and adds a right-side action bar button that opens a share
 * panel for the page.
 */
package com.alvitra.activity;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.R;
import com.alvitra.manager.ShareSDKManager;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ResUtil;

public class CommodityCollectionQrCodeShareActivity extends BaseWebViewActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });
        mRightView.setText("分享");
        mRightView.setVisibility(View.VISIBLE);
        // The url field comes from BaseWebViewActivity.
        mWebView.loadUrl(url);
    }

    /**
     * Builds a share with title, link and text from string resources and the web view as content,
     * hides the Sina Weibo platform and records the share type as qr_code in the share log before
     * showing the panel.
     */
    private void showShare(){
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle(ResUtil.getStringRes(R.string.share_title_qrcode));
        share.setTitleUrl(ResUtil.getStringRes(R.string.site_url));
        share.setText(ResUtil.getStringRes(R.string.share_content_qrcode));

        share.setView(mWebView);
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.qr_code.name());
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }
}
