/*
 * Fieldless type; the constructor only calls Object's constructor.
 */
package com.alvitra.event;

public class ScrollTopChatsEvent {

	public ScrollTopChatsEvent() {
		super();
	}
 
}
