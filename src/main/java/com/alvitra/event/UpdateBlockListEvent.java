/*
 * Empty marker; constructing it only calls super().
 */
package com.alvitra.event;

public class UpdateBlockListEvent {

	public UpdateBlockListEvent() {
		super();
	}

}
