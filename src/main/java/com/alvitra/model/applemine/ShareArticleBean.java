/*
 * Holds six string values for sharing an article, including a url, a share title and a share
 * image, each null until its setter runs. The class is Serializable, so instances can be written
 * with Java serialization.
 */
package com.alvitra.model.applemine;

import java.io.Serializable;

public class ShareArticleBean implements Serializable {

    private String mp;
    private String pub;
    private String url;
    /**
     * The underscore in the name carries into the accessors getMp_path and setMp_path.
     */
    private String mp_path;
    private String share_title;
    private String share_img;

    public String getMp() {
        return mp;
    }

    public void setMp(String mp) {
        this.mp = mp;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMp_path() {
        return mp_path;
    }

    public void setMp_path(String mp_path) {
        this.mp_path = mp_path;
    }

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_img() {
        return share_img;
    }

    public void setShare_img(String share_img) {
        this.share_img = share_img;
    }
}
