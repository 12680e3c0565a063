/*
 * Exposes a public mTemplate string, which stays null with the no-argument constructor.
 */
package com.alvitra.event;

public class UpdateConversationDetailEvent {
 
	public String mTemplate;

	public UpdateConversationDetailEvent(){
		
	}
	public UpdateConversationDetailEvent(String template){
		mTemplate = template;
	}

}
