/*
 * Holds no state; only the class identifies it.
 */
package com.alvitra.event;

public class UpdateConversationVirtualListEvent {
	
	public UpdateConversationVirtualListEvent() {
		super();
	}

}
