/*
 * No fields; constructing it only calls super().
 */
package com.alvitra.event;

public class UpdateFollowerEvent {

	public UpdateFollowerEvent() {
		super();
	}
 
}
