/*
 * Holds one Question from the constructor as the same instance, not a copy, so receivers see the
 * sender's object.
 */
package com.alvitra.event.askquestion;

import com.alvitra.model.askquestion.Question;

/**
 * A question that changed, so the ask-question list can update its row.
 */
public class UpdateAskItemEvent {
    private Question question;

    public UpdateAskItemEvent(Question question) {
        this.question = question;
    }

    public Question getQuestion() {
        return question;
    }
}
