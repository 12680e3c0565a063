/*
 * Fieldless type; its identity is its only information.
 */
package com.alvitra.event;

public class GetNewAskQuestionEvent {

	public GetNewAskQuestionEvent() {
		super();
	}
 
}
