/*
 * Groups one chat's search results: the patient fields identify the chat's row, and messages holds
 * the matching greenDAO Message entities. clone lets a caller copy the patient details and then
 * give the copy a different message list.
 */
package com.alvitra.model;

import com.alvitra.greenDao.Message;

import java.util.List;

/**
 * One chat's hits of a message search: the patient shown for the chat and the matching messages.
 */
public class ChatsHistory implements Cloneable {

    private long patientId;
    private String chatId;
    private String patientName;
    private String patientAlias;
    private String patientAvatar;
    private List<Message> messages;

    /**
     * Shallow copy: the copy shares the message list until setMessages gives it its own.
     */
    @Override
    public ChatsHistory clone() {
        try {
            // Object.clone copies every field as it is, so the strings and the list reference are
            // shared. Implementing Cloneable is what makes this call legal.
            return (ChatsHistory) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable, so the checked exception
            // becomes an error instead of being declared.
            throw new AssertionError(e);
        }
    }

    public long getPatientId() {
        return patientId;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientAlias() {
        return patientAlias;
    }

    public void setPatientAlias(String patientAlias) {
        this.patientAlias = patientAlias;
    }

    public String getPatientAvatar() {
        return patientAvatar;
    }

    public void setPatientAvatar(String patientAvatar) {
        this.patientAvatar = patientAvatar;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }
}
