/*
 * Holds one article read from the "article" object of a JSON reply: id, title, content, timestamp,
 * browse count and picture strings.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleDetail {

    private int mPK;
    private String mTitle;
    private String mContent;
    private long mTs;
    private int mBrowseCount;
    private List<String> mPics;

    /**
     * obj must contain an "article" object; otherwise ArticleObj is null and the next line throws
     * NullPointerException. Missing keys inside it give 0 or "".
     */
    public ArticleDetail(JSONObject obj) {
        JSONObject ArticleObj = obj.optJSONObject("article");
        mPK = ArticleObj.optInt("bc_pk");
        mTitle = ArticleObj.optString("title");
        mContent = ArticleObj.optString("content");
        mTs = ArticleObj.optLong("ts");
        mBrowseCount = ArticleObj.optInt("browse_count");
        List<String> pics = new ArrayList<String>();
        JSONArray array = ArticleObj.optJSONArray("pics");
        // A missing "pics" array leaves an empty list, so this constructor never leaves mPics
        // null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                pics.add(array.optString(i));
            }
        }
        mPics = pics;
    }

    /**
     * Leaves every field at its default, so getPics returns null for objects built this way.
     */
    public ArticleDetail() {
    }

    public int getPK() {
        return mPK;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public long getTs() {
        return mTs;
    }

    public int getBrowseCount() {
        return mBrowseCount;
    }

    public List<String> getPics() {
        return mPics;
    }

}
