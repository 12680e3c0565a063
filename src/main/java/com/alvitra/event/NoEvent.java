/*
 * Empty marker; the constructor just calls super().
 */
package com.alvitra.event;

public class NoEvent {

	public NoEvent() {
		super();
	}
 
}
