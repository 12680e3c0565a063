/*
 * Describes an outgoing send: a list of chosen images, or a sendMessageType paired with a gift
 * amount or with a JSONObject. Each constructor fills only its own fields and leaves the rest at
 * their defaults. For example, the image constructor leaves sendMessageType null and giftAmount 0,
 * so a reader should check which field is set.
 */
package com.alvitra.event;

import com.alvitra.fragment.ConversationDetailFragment;

import java.util.List;

import org.json.JSONObject;

public class SendMessagesEvent {

    private int giftAmount;
    private ConversationDetailFragment.sendMessageType sendMessageType;
    private List<String> choiceImages;
    private JSONObject jsonObject;

    /**
     * Leaves sendMessageType and jsonObject null and giftAmount 0.
     */
    public SendMessagesEvent(List<String> choiceImages) {
        this.choiceImages = choiceImages;
    }

    /**
     * Leaves choiceImages and jsonObject null.
     */
    public SendMessagesEvent(ConversationDetailFragment.sendMessageType sendMessageType, int giftAmount) {
        this.sendMessageType = sendMessageType;
        this.giftAmount = giftAmount;
    }

    /**
     * Leaves giftAmount at 0 and choiceImages null.
     */
    public SendMessagesEvent(ConversationDetailFragment.sendMessageType sendMessageType, JSONObject jsonObject) {

        this.sendMessageType = sendMessageType;
        this.jsonObject = jsonObject;
    }

    public List<String> getChoiceImages() {
        return choiceImages;
    }

    public ConversationDetailFragment.sendMessageType getSendMessageType() {
        return sendMessageType;
    }

    public int getGiftAmount() {
        return giftAmount;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
