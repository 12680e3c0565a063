/*
 * Mostly read-only data holder for a question. Only answer_num has a setter, so the shown count
 * can be changed locally without parsing the question again, while every other field comes from
 * JSON alone.
 */
package com.alvitra.model.askquestion;

import java.io.Serializable;
import java.util.List;

/**
 * A patient question on the ask host (qa/*); field names are the JSON keys, filled by GsonUtils.
 * status is "open", "closed" or "correct"; is_answer tells whether this doctor answered it.
 */
public class Question implements Serializable {

    /**
     * A long, unlike Answer's int id, so the two kinds of id are not interchangeable in code.
     */
    private long id;
    private String content;
    private String real_name;
    private String header_pic;
    private long create_time;
    private int amount;
    /**
     * The one mutable field; its value is whatever was parsed until setAnswer_num replaces it.
     */
    private int answer_num;
    private String status;
    /**
     * Read through is_answer(), which keeps the JSON key's name; false when the key is absent.
     */
    private boolean is_answer;
    /**
     * Picture addresses as strings; null, not empty, when the JSON has no pics key.
     */
    private List<String> pics;

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getHeader_pic() {
        return header_pic;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getAmount() {
        return amount;
    }

    public int getAnswer_num() {
        return answer_num;
    }

    public void setAnswer_num(int answer_num) {
        this.answer_num = answer_num;
    }

    public String getStatus() {
        return status;
    }

    public boolean is_answer() {
        return is_answer;
    }

    public List<String> getPics() {
        return pics;
    }
}
