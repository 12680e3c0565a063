/*
 * Data holder for one answer. It can be filled from JSON or built locally through its setters, for
 * example when an answer is shown before the server has returned one.
 */
package com.alvitra.model.askquestion;

import java.io.Serializable;

/**
 * A doctor's answer on the ask host (qa/*); field names are the JSON keys, filled by GsonUtils.
 * status is "open", "correct" or "incorrect"; a locally made answer starts "open".
 */
public class Answer implements Serializable {

    private int id;
    private String content;
    private String real_name;
    private String header_pic;
    /**
     * A number, unlike the text create_time of RecommendBean, so callers format it themselves.
     */
    private long create_time;
    /**
     * Set by the field initialiser, so it applies whenever the implicit no-arg constructor runs.
     * That covers a new Answer() and a parser that calls this constructor and finds no status key.
     */
    private String status = "open";

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getHeader_pic() {
        return header_pic;
    }

    public void setHeader_pic(String header_pic) {
        this.header_pic = header_pic;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
