/*
 * Fieldless type; the empty constructor creates an instance with no data.
 */
package com.alvitra.event;

/**
 * 更新论坛和发现界面，共用一套UI
 */

public class UpdateDoctorCircleEvent {

    public UpdateDoctorCircleEvent() {
    }

}
