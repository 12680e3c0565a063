/*
 * Carries a hasNewQuestion flag, from the constructor argument or setHasNewQuestion.
 */
package com.alvitra.event;

public class UpdateMessageTabRedEvent {

    private boolean hasNewQuestion;

    public UpdateMessageTabRedEvent(boolean isNew) {
        this.hasNewQuestion = isNew;
    }

    /**
     * Leaves hasNewQuestion false.
     */
    public UpdateMessageTabRedEvent() {
    }

    /**
     * This accessor and its setter read and write hasNewQuestion.
     */
    public boolean isHasNewQuestion() {
        return hasNewQuestion;
    }

    public void setHasNewQuestion(boolean hasNewQuestion) {
        this.hasNewQuestion = hasNewQuestion;
    }
}
