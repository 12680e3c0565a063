/*
 * Empty event object; receivers can only act on its class.
 */
package com.alvitra.event;

public class GetNewNoticeEvent {

	public GetNewNoticeEvent() {
		super();
	}
 
}
