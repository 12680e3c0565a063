/*
 * Carries a long conversation pk, set by the constructor and changeable through setConversationPk.
 */
package com.alvitra.event;

public class UpdateDutyroomConversationEvent {

	private long conversationPk;
	
	public UpdateDutyroomConversationEvent(long conversationPk) {
		super();
		this.conversationPk = conversationPk;
	}

	public long getConversationPk() {
		return conversationPk;
	}

	public void setConversationPk(int conversationPk) {
		this.conversationPk = conversationPk;
	}
}
