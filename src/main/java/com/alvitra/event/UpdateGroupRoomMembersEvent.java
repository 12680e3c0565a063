/*
 * Stateless type with an empty constructor.
 */
package com.alvitra.event;

public class UpdateGroupRoomMembersEvent {

    public UpdateGroupRoomMembersEvent() {
    }

}
