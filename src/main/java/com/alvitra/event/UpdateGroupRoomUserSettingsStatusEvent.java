/*
 * Holds nothing; only its class is meaningful.
 */
package com.alvitra.event;

/**
 * 有设置群聊回复模板或群聊拒绝时开启
 */

public class UpdateGroupRoomUserSettingsStatusEvent {

    public UpdateGroupRoomUserSettingsStatusEvent() {
    }
}
