/*
 * Serves as both a list of article summaries and one summary in that list: the JSONArray
 * constructor fills only mList with item objects, and the other constructors fill only the item
 * fields. Picture arrays become lists of strings, with an empty list when absent.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleList {

    private int mPK;
    private String mTitle;
    private String mSummary;
    private boolean mIsComplete;
    private long mTs;
    private List<String> mPics;
    private List<ArticleList> mList;

    /**
     * Each array element becomes one item; an element that is not an object makes optJSONObject
     * return null, and reading its fields throws. On this container object all item fields stay at
     * their defaults.
     */
    public ArticleList(JSONArray array) {
        List<ArticleList> articles = new ArrayList<ArticleList>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject articleObj = array.optJSONObject(i);
            articles.add(new ArticleList(
                    articleObj.optInt("bc_pk"),
                    articleObj.optString("title"),
                    articleObj.optString("summary"),
                    articleObj.optBoolean("is_complete"),
                    articleObj.optLong("ts"),
                    articleObj.optJSONArray("pics")));
        }
        mList = articles;
    }

    /**
     * Builds one list item; mList stays null, so getList is only meaningful on the container.
     */
    private ArticleList(int pk, String title, String summary, boolean isComplete, long ts, JSONArray array) {
        mPK = pk;
        mTitle = title;
        mSummary = summary;
        mIsComplete = isComplete;
        mTs = ts;
        List<String> pics = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                pics.add(array.optString(i));
            }
        }
        mPics = pics;
    }

    /**
     * Reads title, summary, is_complete and pics but not bc_pk or ts, so getPK and getTs return 0
     * for objects built here.
     */
    public ArticleList(JSONObject obj) {
        mTitle = obj.optString("title");
        mSummary = obj.optString("summary");
        mIsComplete = obj.optBoolean("is_complete");
        JSONArray array = obj.optJSONArray("pics");
        List<String> pics = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                pics.add(array.optString(i));
            }
        }
        mPics = pics;
    }

    public int getPK() {
        return mPK;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public long getTs() {
        return mTs;
    }

    public List<String> getPics() {
        return mPics;
    }

    /**
     * Null unless this object was built from a JSONArray.
     */
    public List<ArticleList> getList() {
        return mList;
    }
}
