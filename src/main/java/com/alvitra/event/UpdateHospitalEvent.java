/*
 * Exposes a public map, stored by reference, so changes the caller makes later remain visible.
 */
package com.alvitra.event;

import java.util.Map;

public class UpdateHospitalEvent {

    public Map<String, Object> mParams;

    public UpdateHospitalEvent(Map<String, Object> params){
        this.mParams = params;
    }

}
