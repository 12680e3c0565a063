/*
 * Holds one notice about an article, such as a vote or a comment, read from a JSON object: who
 * acted, their picture, the article's title, cover picture and URL, and the comment text. The
 * display time is computed from the timestamp once, in the constructor, by DateTimeUtil; later
 * changes to ts do not recompute it.
 */
package com.alvitra.model;

import com.alvitra.utility.DateTimeUtil;

import org.json.JSONObject;

public class ArticleNotification {

    /**
     * Two values of the type field as plain strings; nothing in this class compares type against
     * them.
     */
    public static final String VOT = "VOT";
    public static final String COM = "COM";

    long pk;
    String type;
    String userName;
    String userHeadPic;
    long ts;
    /**
     * Derived from ts at construction; setTs leaves it unchanged, so callers that change ts must
     * also call setTime to keep the two in step.
     */
    String time;
    String articleTitle;
    String articlePic;
    String comment;
    String articleUrl;



    public ArticleNotification(JSONObject jsonObject) {
        this.pk = jsonObject.optLong("pk");
        this.type = jsonObject.optString("type");
        this.userName = jsonObject.optString("user_name");
        this.userHeadPic = jsonObject.optString("user_head_pic");
        // A missing "ts" becomes 0, and that 0 is still passed to DateTimeUtil to build the time
        // text.
        this.ts = jsonObject.optLong("ts");
        this.time = DateTimeUtil.getDateTimeFromTs(ts);
        this.articleTitle = jsonObject.optString("article_title");
        // The picture is read from the "article_cover_pic" key.
        this.articlePic = jsonObject.optString("article_cover_pic");
        this.comment = jsonObject.optString("comment");
        this.articleUrl = jsonObject.optString("article_url");
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserHeadPic() {
        return userHeadPic;
    }

    public void setUserHeadPic(String userHeadPic) {
        this.userHeadPic = userHeadPic;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticlePic() {
        return articlePic;
    }

    public void setArticlePic(String articlePic) {
        this.articlePic = articlePic;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
