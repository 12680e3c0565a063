/*
 * Marker with no fields; its constructor only calls Object's constructor.
 */
package com.alvitra.event;

public class FiveMinutesEndEvent {

	public FiveMinutesEndEvent() {
		super();
	}
 
}
