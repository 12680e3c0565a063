/*
 * Public type string, which stays null when the no-argument constructor is used.
 */
package com.alvitra.event;

public class UpdateConversationListEvent {
 
	public String type;
	
	public UpdateConversationListEvent(String type){
		this.type=type;
	}

	public UpdateConversationListEvent(){
		
	}
}
