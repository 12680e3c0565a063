/*
 * Stateless; its class name is its whole content.
 */
package com.alvitra.event;

public class ReceiveFastResponseEvent {

	public ReceiveFastResponseEvent() {
		super();
	}
 
}
