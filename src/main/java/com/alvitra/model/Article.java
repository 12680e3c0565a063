/*
 * Models articles read from server JSON and builds article links that carry the doctor's id. A
 * JSONArray constructor turns an array into a holder whose list has one Article per entry, using
 * list keys such as "bc_pk" and the sent tag fields; a JSONObject constructor reads one article
 * with "pk" and fewer fields. The picture list is always copied into a new list of strings, and
 * getPics never returns null.
 */
package com.alvitra.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article {
	private long pk;
	private String mTitle;
	private String mSummary;
	private String articleUrl;
	private boolean mIsComplete;
	private long ts;
	private List<String> mPics;
	private int browseCount;
	private int votedCount;
	private int commentCount;
	private String sourceUrl;
	private String tagName;

	private int tagCount;
	/**
	 * Set only by the JSONArray constructor; null on Articles built any other way.
	 */
	private List<Article> mList;

	public Article() {

	}

	public Article(JSONArray aJsonArray) {
		if (aJsonArray == null) {
			// A null array is treated as empty, giving an empty list instead of null.
			aJsonArray = new JSONArray();
		}

		List<Article> aList = new ArrayList<Article>();
		for (int i = 0; i < aJsonArray.length(); i++) {
			JSONObject aJsonObject = aJsonArray.optJSONObject(i);

			// In list JSON the key is "bc_pk" and the tag comes from "sent_tag_name" and
			// "sent_count"; each entry must be a JSON object, since its result is used without a
			// null check.
			aList.add(new Article(aJsonObject.optLong("bc_pk"), aJsonObject
					.optString("title"), aJsonObject.optString("summary"),
					aJsonObject.optBoolean("is_complete"), aJsonObject
							.optLong("ts"), aJsonObject.optJSONArray("pics"),
					aJsonObject.optString("sent_tag_name"), aJsonObject
					.optInt("sent_count"), aJsonObject
					.optString("article_url"), aJsonObject
					.optString("source_url"), aJsonObject
					.optInt("browse_count"), aJsonObject
					.optInt("voted_count"), aJsonObject
					.optInt("comment_count")));
		}

		mList = aList;
	}

	private Article(long aPK, String aTitle, String aSummary, boolean aIsComplete,
					long aTs, JSONArray aPicJsonArray, String aTagName, int aTagCount, String aUrl, String srcUrl,
					int browseCount, int votedCount, int commentCount) {
		super();
		pk = aPK;
		mTitle = aTitle;
		mSummary = aSummary;
		mIsComplete = aIsComplete;
		ts = aTs;
		articleUrl = aUrl;
		sourceUrl = srcUrl;

		List<String> aList = new ArrayList<String>();
		// A missing "pics" array gives an empty list; each entry is taken with optString, so a
		// non-string entry is stored as its string form.
		if (aPicJsonArray != null) {
			for (int i = 0; i < aPicJsonArray.length(); i++) {
				aList.add( aPicJsonArray.optString(i) );
			}
		}

		mPics = aList;
		tagName = aTagName;
		tagCount = aTagCount;
		this.browseCount = browseCount;
		this.votedCount = votedCount;
		this.commentCount = commentCount;
	}

	/**
	 * Reads only pk, title, summary, URL, time, flag, pictures and browse count; tag, source URL,
	 * vote and comment counts stay null or 0.
	 */
	public Article(JSONObject aJsonObject) {
		pk = aJsonObject.optLong("pk");
		mTitle = aJsonObject.optString("title");
		mSummary = aJsonObject.optString("summary");
		articleUrl = aJsonObject.optString("article_url");
		ts = aJsonObject.optLong("ts");
		mIsComplete = aJsonObject.optBoolean("is_complete");

		JSONArray aPictures = aJsonObject.optJSONArray("pics");
		List<String> aList = new ArrayList<String>();

		if (aPictures != null) {
			for (int i = 0; i < aPictures.length(); i++) {
				aList.add( aPictures.optString(i) );
			}
		}

		mPics = aList;
		browseCount = aJsonObject.optInt("browse_count");
	}

	/**
	 * Appends the doctor's key and the fixed type DOC as a query string, for example "article"
	 * with key 12 gives "article?uid=12&utype=DOC".
	 */
	public static String concatUidAndUType(final String url) {
		return String.format("%s?uid=%d&utype=%s", url, DoctorProfile.getPK(), "DOC");
	}

	public void setBrowseCount(int browseCount) {
		this.browseCount = browseCount;
	}

	public void setVotedCount(int votedCount) {
		this.votedCount = votedCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public long getPK() {
		return pk;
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
		return ts;
	}

	public List<String> getPics() {
		// Only the no-argument constructor leaves mPics null; a fresh empty list is returned then,
		// so adding to it does not change this Article.
		if (mPics == null)
			return new ArrayList<String>();

		return mPics;
	}

	public List<Article> getList() {
		return mList;
	}

	public String getTagName() {
		return tagName;
	}

	public int getTagCount() {
		return tagCount;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public int getBrowseCount() {
		return browseCount;
	}

	public int getVotedCount() {
		return votedCount;
	}

	public int getCommentCount() {
		return commentCount;
	}


	public void setPk(long pk) {
		this.pk = pk;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}
}
