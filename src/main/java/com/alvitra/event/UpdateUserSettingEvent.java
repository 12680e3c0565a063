/*
 * Holds one GroupRoom, set at construction and readable through a getter.
 */
package com.alvitra.event;

import com.alvitra.greenDao.GroupRoom;

public class UpdateUserSettingEvent {

	GroupRoom room;

	public GroupRoom getRoom() {
		return room;
	}

	public UpdateUserSettingEvent(GroupRoom room) {
		this.room = room;
	}
}
