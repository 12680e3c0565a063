/*
 * Carries a chat id string that is fixed at construction; it may be null, because nothing checks
 * it.
 */
package com.alvitra.event;

public class DeleteConversationItemEvent {

    private String chatId;

    public DeleteConversationItemEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
