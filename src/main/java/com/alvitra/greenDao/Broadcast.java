/*
 * Holds one broadcast item parsed from server JSON or, when built from a JSON array, a wrapper
 * whose only populated field is a list of such items. Two JSON shapes are read. The full form is
 * keyed by pk and carries a raw data string, which is parsed a second time for ART items. The
 * summary form is keyed by bc_pk and has title, summary and a pics array of URL strings. The other
 * constructors and setters fill fields directly.
 */
package com.alvitra.greenDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Broadcast implements Serializable{
    private Long id;
    /**
     * Server key, read from pk in the full form and from bc_pk in the summary form; it is 0 when
     * the key is missing.
     */
    private long pk;
    /**
     * Boxed, but the JSON constructors always fill it, because optLong yields 0 for a missing key.
     */
    private Long ts;
    private String type;
    private String status;
    private long tagId;
    private String sentTagName;
    private Integer sentCount;
    private String text;
    /**
     * Raw data string from the full form; for ART items it holds a JSON object with title, content
     * and pics.
     */
    private String data;
    private String picUrl;
    private long picId;
    private String title;

    private String content;

    /**
     * Filled only by the array constructors or setList, and null on single items.
     */
    private List<Broadcast> mList;

    private String articleUrl;
    private String sourceUrl;
    private boolean isDraft;

    private int browseCount;
    private int votedCount;
    private int commentCount;

    public Broadcast(){
        pk = 0;
    }

    public Broadcast(Long id){
        this.id = id;
    }

    /**
     * Field-by-field constructor for the basic columns; it leaves the article fields, picture and
     * counters at their defaults.
     */
    public Broadcast(Long id, long pk, Long ts, String type, String status, long tagId, String sentTagName, Integer sentCount, String text, String data){
        this.id = id;
        this.pk = pk;
        this.ts = ts;
        this.type = type;
        this.status = status;
        this.tagId = tagId;
        this.sentTagName = sentTagName;
        this.sentCount = sentCount;
        this.text = text;
        this.data = data;

    }

    /**
     * Refreshes only the seven basic fields from a full-form object. Unlike the JSONObject
     * constructor, it reads no article, draft or counter keys and does not parse data, so title,
     * content and picture keep their previous values.
     */
    public void setBroadcast(JSONObject object){
        data = object.optString("data");
        pk = object.optLong("pk");
        sentCount = object.optInt("sent_count");
        sentTagName = object.optString("sent_tag_name");
        type = object.optString("category");
        ts = object.optLong("ts");
        text = object.optString("text");

    }

    /**
     * Full-form parser. Missing keys yield optString's empty string, 0 or false rather than null,
     * so an object without sent_count gives sentCount 0.
     */
    public Broadcast(JSONObject object) {
        data = object.optString("data");
        pk = object.optLong("pk");
        sentCount = object.optInt("sent_count");
        sentTagName = object.optString("sent_tag_name");
        type = object.optString("category");
        ts = object.optLong("ts");
        text = object.optString("text");
        articleUrl = object.optString("article_url");
        sourceUrl = object.optString("source_url");
        isDraft = object.optBoolean("is_draft");
        browseCount = object.optInt("browse_count");
        votedCount = object.optInt("voted_count");
        commentCount = object.optInt("comment_count");

        try {
            // Only ART items carry a nested JSON object in data, and the first entry of its pics,
            // if any, supplies picId and picUrl. Any exception here, such as data not being valid
            // JSON, leaves title, content and the picture fields at their defaults.
            if (Message.MessageType.ART.name().equals(type)){
                JSONObject artObj = new JSONObject(data);
                title = artObj.optString("title");
                content = artObj.optString("content");
                JSONArray pics = artObj.optJSONArray("pics");
                if (pics == null) pics = new JSONArray();
                if (pics.length() > 0){
                    JSONObject mPicObj = pics.getJSONObject(0);
                    picId = mPicObj.optLong("id");
                    picUrl = mPicObj.optString("url");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a list wrapper in which each element is parsed with the full-form constructor; a null
     * array yields an empty list.
     */
    public Broadcast(JSONArray array) {
        if (array == null) array = new JSONArray();
        List<Broadcast> broadcastList = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            Broadcast broadcast = new Broadcast(array.optJSONObject(i));
            broadcastList.add(broadcast);
        }

        mList = broadcastList;
    }

    /**
     * Builds the same wrapper, but each element goes through the summary-form constructor, which
     * the String overload selects.
     */
    public Broadcast(JSONArray array, String type) {
        if (array == null) array = new JSONArray();
        List<Broadcast> broadcastList = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            Broadcast broadcast = new Broadcast(array.optJSONObject(i), type);
            broadcastList.add(broadcast);
        }

        mList = broadcastList;
    }

    /**
     * Summary-form parser. Here pics is an array of URL strings, so for ["a.jpg","b.jpg"] picUrl
     * becomes "a.jpg", and a missing or empty pics leaves picUrl null. The item's type is set to
     * the name of Message.MessageType.ART.
     */
    public Broadcast(JSONObject object, String type) {
        pk = object.optLong("bc_pk");
        title = object.optString("title");
        content = object.optString("summary");
        ts = object.optLong("ts");
        sentTagName = object.optString("sent_tag_name");
        sentCount = object.optInt("sent_count");
        articleUrl = object.optString("article_url");
        JSONArray picArray = object.optJSONArray("pics");
        if (picArray != null && picArray.length() != 0){
            picUrl = picArray.optString(0);
        }
        this.type = Message.MessageType.ART.name();
        browseCount = object.optInt("browse_count");
        votedCount = object.optInt("voted_count");
        commentCount = object.optInt("comment_count");
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPk() {
        return this.pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public Long getTs() {
        return this.ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTagId() {
        return this.tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getSentTagName() {
        return this.sentTagName;
    }

    public void setSentTagName(String sentTagName) {
        this.sentTagName = sentTagName;
    }

    public Integer getSentCount() {
        return this.sentCount;
    }

    public void setSentCount(Integer sentCount) {
        this.sentCount = sentCount;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getPicId() {
        return picId;
    }

    public void setPicId(long picId) {
        this.picId = picId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    public List<Broadcast> getList() {
        return mList;
    }

    public void setList(List<Broadcast> mList) {
        this.mList = mList;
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

    public boolean isDraft() {
        return isDraft;
    }

    public void setIsDraft(boolean isDraft) {
        this.isDraft = isDraft;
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

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public void setVotedCount(int votedCount) {
        this.votedCount = votedCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
