/*
 * Empty marker; the constructor only calls super().
 */
package com.alvitra.event;

public class UpdateConversationListToDocEvent {

	public UpdateConversationListToDocEvent() {
		super();
	}

}
