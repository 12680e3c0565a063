/*
 * Carries an appointment price; mAptPrice stays -1 without one.
 */
package com.alvitra.event;

public class UpdateAppointServiceEvent {
	public int mAptPrice = -1;

	public UpdateAppointServiceEvent () {
	}
	
	public UpdateAppointServiceEvent (int price) {
        this.mAptPrice = price;
	}
}
