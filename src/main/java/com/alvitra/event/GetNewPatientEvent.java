/*
 * No state is stored; constructing it just calls super().
 */
package com.alvitra.event;

public class GetNewPatientEvent {

	public GetNewPatientEvent() {
		super();
	}

}
