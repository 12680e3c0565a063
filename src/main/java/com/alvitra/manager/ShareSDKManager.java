/*
 * Configures one OnekeyShare panel from a Share object and opens it in three ways: a standard
 * panel, a panel with one extra custom entry whose tap goes to a ShareListener, and a WeChat mini
 * program share. The constructor initialises MobSDK and creates the single panel that every show
 * method reuses, filling it through setters that are mostly called only when a value is present.
 * Each show method stores its Share in mShare, which ShareContentCustomizeDemo reads when the user
 * picks a platform, not when the panel opens. Image URLs become 100x100 bitmaps when loading
 * succeeds and are passed as URLs otherwise.
 */
package com.alvitra.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.model.Share;
import com.alvitra.model.SharedLog;
import com.alvitra.utility.ImageManager;
import com.alvitra.utility.MLog;
import com.alvitra.utility.StringUtil;
import com.mob.MobSDK;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;

public class ShareSDKManager {
    /**
     * Created once in the constructor and shared by every show call; fields that a call skips are
     * not reset here.
     */
    private OnekeyShare oks = null;
    /**
     * Latest Share passed to any show method; the customize callbacks read it at share time.
     */
    private Share mShare;

    public ShareSDKManager() {
        // Initialises MobSDK with the application context and the app's ShareSDK key before the
        // panel object is created.
        MobSDK.init(MyApplication.getInstance(),
                MyApplication.getInstance().getShareSDKKey());
        oks = new OnekeyShare();
    }


    /**
     * Fills the panel from share and opens it on the application context. A blank title, titleUrl,
     * url, comment or site is not set, while a blank text is set to an empty string.
     */
    public void show( Share share) {
        mShare = share;

        // title标题
        if (StringUtil.isNotBlank(share.getTitle())) {
            oks.setTitle(share.getTitle());
        }
        // titleUrl 标题链接
        if (StringUtil.isNotBlank(share.getTitleUrl())) {
            oks.setTitleUrl(share.getTitleUrl());
        }
        // text是分享文本
        if (StringUtil.isNotBlank(share.getText())) {
            oks.setText(share.getText());
        } else {
            oks.setText("");
        }
        // 有图片链接时先加载为位图，加载失败则直接使用链接
        if (StringUtil.isNotBlank(share.getImageUrl())) {
            // The load is synchronous at 100x100, so it runs on a worker thread just before the
            // panel is shown; see the end of this method.
        } else {
            // With no image URL, a bitmap from the Share takes priority over the view, and the
            // view is passed even when it is null.
            if (share.getBitmap() == null) {
                oks.setViewToShare(share.getView());
            }else {
                oks.setViewToShare(share.getBitmap());
            }
        }
        // url是分享内容的链接
        if (StringUtil.isNotBlank(share.getUrl())) {
            oks.setUrl(share.getUrl());
        }
        // 我对这条分享的评论
        if (StringUtil.isNotBlank(share.getComment())) {
            oks.setComment(share.getComment());
        }
        // site是分享此内容的网站名称
        if (StringUtil.isNotBlank(share.getSite())) {
            oks.setSite(share.getSite());
        }
        // siteUrl是分享此内容的网站地址，未设置时使用url
        if (StringUtil.isBlank(share.getSiteUrl())) {
            if (StringUtil.isNotBlank(share.getUrl())) {
                oks.setSiteUrl(share.getUrl());
            }
        } else {
            oks.setSiteUrl(share.getSiteUrl());
        }

        // The caller's callback, or else the share log, runs before the Weibo text rewrite below.
        ShareContentCustomizeCallback customizeCallback;
        if (share.getShareContentCustomizeCallback() != null) {
            customizeCallback = share
                    .getShareContentCustomizeCallback();
        } else {
            // Default callback: copies the title and url that the panel is about to share and the
            // chosen platform's name into the share log, then records it. Without a share log it
            // does nothing.
            customizeCallback = (platform, paramsToShare) -> {
                if (share.getSharedLog() != null) {
                    SharedLog sharedLog = share.getSharedLog();
                    sharedLog.setTitle(paramsToShare.getTitle());
                    sharedLog.setUrl(paramsToShare.getUrl());
                    sharedLog.setSharedPlatform(platform.getName());
                    sharedLog.sharedLog();
                }
            };
        }
        // Installed only when the Share provides one.
        if (share.getOneKeyShareCallback() != null) {
            oks.setCallback(share.getOneKeyShareCallback());
        }
        // Wraps the chosen callback so the Weibo rewrite in ShareContentCustomizeDemo runs after
        // it.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(customizeCallback));
        if (StringUtil.isNotBlank(share.getImageUrl())) {
            // The result goes to the main looper. That step sets either the bitmap or, when
            // loading returned null, the URL, and only then opens the panel, so show returns
            // before the panel appears.
            new Thread(() -> {
                Bitmap bitmap = ImageManager.loadImageSync(share.getImageUrl(),
                        new ImageSize(100, 100));
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (bitmap == null) {
                        oks.setImageUrl(share.getImageUrl());
                    }else {
                        oks.setViewToShare(bitmap);
                    }
                    oks.show(MyApplication.getInstance());
                });
            }).start();
        } else {
            oks.show(MyApplication.getInstance());
        }
    }

    /**
     * Same content setup as show, but the image loads synchronously on the calling thread and the
     * panel gains an extra entry with the ssdk_share_group logo and a label; tapping it calls
     * shareListener.OnClickDefinePlant.
     */
    public void showDefine( Share share,Context context, boolean isShowGroup,final ShareListener shareListener) {
        mShare = share;

        // title标题
        if (StringUtil.isNotBlank(share.getTitle())) {
            oks.setTitle(share.getTitle());
        }
        // titleUrl 标题链接
        if (StringUtil.isNotBlank(share.getTitleUrl())) {
            oks.setTitleUrl(share.getTitleUrl());
        }
        // text是分享文本
        if (StringUtil.isNotBlank(share.getText())) {
            oks.setText(share.getText());
        } else {
            oks.setText("");
        }
        // 有图片链接时先加载为位图，加载失败则直接使用链接
        if (StringUtil.isNotBlank(share.getImageUrl())) {
            // Blocks until the 100x100 load finishes; a null result falls back to passing the URL.
            Bitmap bitmap = ImageManager.loadImageSync(share.getImageUrl(),
                    new ImageSize(100, 100));
            if (bitmap == null) {
                oks.setImageUrl(share.getImageUrl());
            }else {
                oks.setViewToShare(bitmap);
            }
        } else {
            if (share.getBitmap() == null) {
                oks.setViewToShare(share.getView());
            }else {
                oks.setViewToShare(share.getBitmap());
            }
        }
        // url是分享内容的链接
        if (StringUtil.isNotBlank(share.getUrl())) {
            oks.setUrl(share.getUrl());
        }
        // 我对这条分享的评论
        if (StringUtil.isNotBlank(share.getComment())) {
            oks.setComment(share.getComment());
        }
        // site是分享此内容的网站名称
        if (StringUtil.isNotBlank(share.getSite())) {
            oks.setSite(share.getSite());
        }
        // siteUrl是分享此内容的网站地址，未设置时使用url
        if (StringUtil.isBlank(share.getSiteUrl())) {
            if (StringUtil.isNotBlank(share.getUrl())) {
                oks.setSiteUrl(share.getUrl());
            }
        } else {
            oks.setSiteUrl(share.getSiteUrl());
        }

        ShareContentCustomizeCallback customizeCallback;
        if (share.getShareContentCustomizeCallback() != null) {
            customizeCallback = share
                    .getShareContentCustomizeCallback();
        } else {
            customizeCallback = (platform, paramsToShare) -> {
                if (share.getSharedLog() != null) {
                    SharedLog sharedLog = share.getSharedLog();
                    sharedLog.setTitle(paramsToShare.getTitle());
                    sharedLog.setUrl(paramsToShare.getUrl());
                    sharedLog.setSharedPlatform(platform.getName());
                    sharedLog.sharedLog();
                }
            };
        }
        if (share.getOneKeyShareCallback() != null) {
            oks.setCallback(share.getOneKeyShareCallback());
        }
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(customizeCallback));

        // 自定义的“患者群”分享入口
        Bitmap enableLogo = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(),
                R.drawable.ssdk_share_group);

        String label = "患者群";
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareListener.OnClickDefinePlant();
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);
        oks.show(MyApplication.getInstance());
    }


    /**
     * Shares a WeChat mini program page at mpPath. Title, text and url are cleared on the panel,
     * and the callback installed below sets the real content for each platform; a completed share
     * calls shareListener.onSuccesss.
     */
    public void showMinProgram(Share share,String mpPath,final ShareListener shareListener) {
        mShare = share;

        // title标题
        oks.setTitle("");

        // titleUrl 标题链接
        oks.setTitleUrl(share.getTitleUrl());
        // text是分享文本
        oks.setText("");
        // Prefers the moments image URL; otherwise the Share's bitmap is passed, even when it is
        // null.
        if (StringUtil.isNotBlank(share.getImageUrlMomnet())) {
            oks.setImageUrl(share.getImageUrlMomnet());
        } else {
            oks.setViewToShare(share.getBitmap());
        }

        oks.setUrl("");
        // 我对这条分享的评论
        oks.setComment(share.getComment());

        // site是分享此内容的网站名称
        oks.setSite(share.getSite());
        // siteUrl是分享此内容的网站地址，未设置时使用url
        if (StringUtil.isBlank(share.getSiteUrl())) {
                oks.setSiteUrl(share.getUrl());
        } else {
            oks.setSiteUrl(share.getSiteUrl());
        }

        if (share.getShareContentCustomizeCallback() != null) {
            oks.setShareContentCustomizeCallback(share
                    .getShareContentCustomizeCallback());
        } else {
            oks.setShareContentCustomizeCallback((platform, paramsToShare) -> {
                if (share.getSharedLog() != null) {
                    SharedLog sharedLog = share.getSharedLog();
                    sharedLog.setTitle(paramsToShare.getTitle());
                    sharedLog.setUrl(paramsToShare.getUrl());
                    sharedLog.setSharedPlatform(platform.getName());
                    sharedLog.sharedLog();
                }
            });
        }

        // 小程序页面路径及小程序ID
        HashMap miniProgramInfo = new HashMap();
        miniProgramInfo.put("path", mpPath);
        miniProgramInfo.put("userName", MyApplication.getInstance().appIdMinProgram);
        ShareSDK.setPlatformDevInfo(Wechat.NAME, miniProgramInfo);

        // Runs when the user picks a platform. Weibo gets the concatenated text, WeChat gets share
        // type 11 with the Share's title, text, url and image, and other platforms keep the panel
        // values. Every platform's name is then passed to shareListener.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(final Platform platform, final Platform.ShareParams paramsToShare) {

                if (SinaWeibo.NAME.equals(platform.getName())) {
                    if (mShare != null) {
                        // Example: title "T", usp "U" and url "L" give "TU", then the fixed
                        // mention, a space and "L".
                        String text = mShare.getTitle()
                                + mShare.getUsp() + "@示例诊所 "
                                + mShare.getUrl();
                        paramsToShare.setText(text);
                        // The link then appears only inside the text, because the url parameter is
                        // cleared.
                        paramsToShare.setUrl(null);
                        // Title, title link and image come from the share argument, while the text
                        // above uses mShare.
                        paramsToShare.setTitle(share.getTitle());
                        paramsToShare.setTitleUrl(share.getTitleUrl());
                        paramsToShare.setImageUrl(share.getImageUrl());
                    }
                } else if (Wechat.NAME.equals(platform.getName())) {
                    if (mShare != null) {
                        // 微信小程序分享类型
                        paramsToShare.setShareType(11);
                        paramsToShare.setTitle(share.getTitle());
                        paramsToShare.setTitleUrl(share.getTitleUrl());
                        paramsToShare.setText(share.getText());
                        paramsToShare.setUrl(share.getUrl());
                        paramsToShare.setImageUrl(share.getImageUrl());
                    }
                } else if (WechatMoments.NAME.equals(platform.getName())) {
                }
                // Runs for every platform, including those with no branch above.
                shareListener.OnSharePlantform(platform.getName());
            }
        });

        // Only completion is forwarded, to shareListener.onSuccesss.
        oks.setCallback(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {

            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> result) {
                shareListener.onSuccesss();
            }

            @Override
            public void onCancel(Platform platform, int action) {
            }
        });
        oks.show(MyApplication.getInstance());
    }


    /**
     * Forwards to the shared panel, so the change applies to later show calls on this manager.
     */
    public void addHiddenPlatform(String name) {
        oks.addHiddenPlatform(name);
    }

    /**
     * Callbacks for showDefine (custom entry tapped) and for showMinProgram (platform chosen,
     * share completed).
     */
    public interface ShareListener {
        public void OnClickDefinePlant();

        public void onSuccesss();

        public void OnSharePlantform(String plantformName);
    }

    /**
     * Logs an error's message through MLog; completion and cancellation are ignored.
     */
    private class oneKeyCallBack implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> result) {

        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            MLog.e(throwable.getMessage());
        }

        @Override
        public void onCancel(Platform platform, int action) {

        }

    }

    /**
     * Runs the callback it is given (the caller's, or the share log), then rewrites Weibo content
     * from mShare, the share from the latest show call; other platforms keep their parameters.
     */
    public class ShareContentCustomizeDemo implements
            ShareContentCustomizeCallback {
        /**
         * Wrapped callback, run first on every share.
         */
        private final ShareContentCustomizeCallback mCallback;

        ShareContentCustomizeDemo(ShareContentCustomizeCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onShare(Platform platform,
                            Platform.ShareParams paramsToShare) {
            // Runs before the rewrite, so the share log records the panel's own title and url
            // rather than the Weibo text and cleared url.
            mCallback.onShare(platform, paramsToShare);

            if (SinaWeibo.NAME.equals(platform.getName())) {
                if (mShare != null) {
                    String text = mShare.getTitle()
                            + mShare.getUsp() + "@示例诊所 "
                            + mShare.getUrl();
                    paramsToShare.setText(text);
                    paramsToShare.setUrl(null);
                }
            }

        }

    }

}
