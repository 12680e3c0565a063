/*
 * Collects everything one share needs into a plain mutable bean with no behaviour: text fields,
 * links, three alternative image sources (URL, bitmap, view), a log object and two ShareSDK
 * callbacks. Callers fill it through setters and hand it on; nothing here checks which fields are
 * set or that only one image source is used.
 */
package com.alvitra.model;

import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * What one share shows, handed to ShareSDKManager: texts, links, the image (URL, bitmap or view),
 * the log to write and the callbacks.
 */
public class Share {

    /**
     * Every field starts null or false; there is no constructor besides the default one, so a
     * field holds a value only after its setter runs.
     */
    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private String imageUrl;
    private String imageUrlMomnet;
    /**
     * bitmap and view are stored by reference, as given, alongside imageUrl; which of them is used
     * is left to the code that reads this object.
     */
    private Bitmap bitmap;
    private View view;
    private String comment;
    private String site;
    private String siteUrl;
    private String usp;
    /**
     * Starts false and changes only through setNeedShareWeibo.
     */
    private boolean needShareWeibo;
    private SharedLog sharedLog;
    /**
     * ShareSDK's hook for changing the content per platform; null unless set.
     */
    private ShareContentCustomizeCallback shareContentCustomizeCallback;
    /**
     * ShareSDK listener for the result of the share; null unless set.
     */
    private PlatformActionListener oneKeyShareCallback;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Image for the WeChat moments / mini-program share.
     */
    public String getImageUrlMomnet() {
        return imageUrlMomnet;
    }

    public void setImageUrlMomnet(String imageUrlMomnet) {
        this.imageUrlMomnet = imageUrlMomnet;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getComment() {
        return comment;
    }

    public String getSite() {
        return site;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getUsp() {
        return usp;
    }

    public void setUsp(String usp) {
        this.usp = usp;
    }

    public boolean isNeedShareWeibo() {
        return needShareWeibo;
    }

    public void setNeedShareWeibo(boolean needShareWeibo) {
        this.needShareWeibo = needShareWeibo;
    }

    public SharedLog getSharedLog() {
        return sharedLog;
    }

    public void setSharedLog(SharedLog sharedLog) {
        this.sharedLog = sharedLog;
    }

    public ShareContentCustomizeCallback getShareContentCustomizeCallback() {
        return shareContentCustomizeCallback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback shareContentCustomizeCallback) {
        this.shareContentCustomizeCallback = shareContentCustomizeCallback;
    }

    public PlatformActionListener getOneKeyShareCallback() {
        return oneKeyShareCallback;
    }

    public void setOneKeyShareCallback(PlatformActionListener oneKeyShareCallback) {
        this.oneKeyShareCallback = oneKeyShareCallback;
    }
}
