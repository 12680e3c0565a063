package com.alvitra.event;

public class UpdateMessageTabRedEvent {

    private boolean hasNewQuestion;

    public UpdateMessageTabRedEvent(boolean isNew) {
        this.hasNewQuestion = isNew;
    }

    /**
     * The no-argument form leaves hasNewQuestion false.
     */
    public UpdateMessageTabRedEvent() {
    }

    /**
     * Despite the commodity wording, this accessor and its setter read and write hasNewQuestion.
     */
    public boolean isHasNewCommodity() {
        return hasNewQuestion;
    }

    public void setHasNewCommodity(boolean hasNewCommodity) {
        this.hasNewQuestion = hasNewCommodity;
    }
}
