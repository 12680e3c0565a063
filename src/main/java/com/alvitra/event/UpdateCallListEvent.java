/*
 * Holds no data; its class is the sole information.
 */
package com.alvitra.event;

public class UpdateCallListEvent {
	
	public UpdateCallListEvent() {
		super();
	}

}
