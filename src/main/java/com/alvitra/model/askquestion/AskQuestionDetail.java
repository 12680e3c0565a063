/*
 * Read-only holder for a parsed question and its answers. With no setters, both fields are filled
 * only by the JSON parser and stay null when the response lacks them.
 */
package com.alvitra.model.askquestion;

import java.util.List;

/**
 * The "data" of qa/%d/view/%d: the question and its answers.
 */
public class AskQuestionDetail {

    private Question question;
    private List<Answer> answers;

    public Question getQuestion() {
        return question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }
}
