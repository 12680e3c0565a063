/*
 * Wraps one TimesLot in a public field set by the constructor.
 */
package com.alvitra.event;

import com.alvitra.model.TimesLot;

public class UpdateTimesLotEvent {

    public TimesLot mTimesLot;

    public UpdateTimesLotEvent(TimesLot timesLot) {
        mTimesLot = timesLot;
    }
}
