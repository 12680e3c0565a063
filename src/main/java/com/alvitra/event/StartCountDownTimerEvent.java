/*
 * No fields; the constructor only calls super().
 */
package com.alvitra.event;

public class StartCountDownTimerEvent {

	public StartCountDownTimerEvent() {
		super();
	}
 
}
