/*
 * Empty marker; the constructor does nothing.
 */
package com.alvitra.event;

public class UpdateDutyroomEvent {

	public UpdateDutyroomEvent(){
		
	}


}
