// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no Maven repository serves.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Collects what to share, then shares it. There is no share panel and no platform behind it:
 * show takes the first platform not hidden, in the order WeChat, WeChat Moments, Weibo, and on
 * the main thread passes the title and URL to the customize callback, then reports onComplete to
 * the callback. What the other setters take no share here uses, so they keep nothing.
 */
public class OnekeyShare {

    /** The action reported to PlatformActionListener for a share. */
    private static final int ACTION_SHARE = 9;

    private final List<String> mHiddenPlatforms = new ArrayList<>();
    private String mTitle;
    private String mUrl;
    private ShareContentCustomizeCallback mCustomizeCallback;
    private PlatformActionListener mCallback;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setImagePath(String imagePath) {
    }

    public void setViewToShare(Bitmap bitmap) {
    }

    public void setViewToShare(View view) {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        mCustomizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        mCallback = callback;
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
    }

    public void addHiddenPlatform(String name) {
        mHiddenPlatforms.add(name);
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setNotification(int icon, String title) {
    }

    /**
     * Shares to the first platform not hidden; nothing happens when all are hidden.
     */
    public void show(Context context) {
        Platform chosen = null;
        for (Platform platform : new Platform[]{new Wechat(), new WechatMoments(), new SinaWeibo()}) {
            if (!mHiddenPlatforms.contains(platform.getName())) {
                chosen = platform;
                break;
            }
        }
        if (chosen == null) {
            return;
        }
        final Platform platform = chosen;
        final Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(mTitle);
        params.setUrl(mUrl);
        final ShareContentCustomizeCallback customizeCallback = mCustomizeCallback;
        final PlatformActionListener callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (customizeCallback != null) {
                    customizeCallback.onShare(platform, params);
                }
                // This stub only ever reports onComplete, with an empty result map, because no
                // platform app is opened. ShareSDK reports onError or onCancel when the real share
                // fails or is cancelled.
                if (callback != null) {
                    callback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }
}
