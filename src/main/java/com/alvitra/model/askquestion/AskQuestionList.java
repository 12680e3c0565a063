/*
 * Read-only page of parsed questions. is_next_page() keeps the JSON key's name as its accessor and
 * is false when the key is absent.
 */
package com.alvitra.model.askquestion;

import java.util.List;

/**
 * The "data" of qa/%d/assign_list: one page of questions and whether another page follows.
 */
public class AskQuestionList {

    private List<Question> list;
    private boolean is_next_page;

    public List<Question> getList() {
        return list;
    }

    public boolean is_next_page() {
        return is_next_page;
    }
}
