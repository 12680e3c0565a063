/*
 * Carries the id of a conversation, read back through getConversationId.
 */
package com.alvitra.event;

public class DeleteConversationEvent {
	private int conversationId;
	public DeleteConversationEvent (int conversationId) {
		this.conversationId = conversationId;
	}
	
	public int getConversationId () {
		return conversationId;
	}
}
