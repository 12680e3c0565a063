/*
 * Fieldless marker; the empty constructor only creates an instance.
 */
package com.alvitra.event;

public class UpdateLeaderBoardSwitchEvent {

    public UpdateLeaderBoardSwitchEvent(){

    }
}
