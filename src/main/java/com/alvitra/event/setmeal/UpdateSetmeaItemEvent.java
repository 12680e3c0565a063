/*
 * Wraps one Commodity. The package-private no-argument constructor leaves it null until
 * setCommodity is called, while the public constructor sets it directly.
 */
package com.alvitra.event.setmeal;

import com.alvitra.model.Commodity;

public class UpdateSetmeaItemEvent {

    private Commodity commodity;

    UpdateSetmeaItemEvent() {

    }

    public UpdateSetmeaItemEvent(Commodity commodity) {
        this.commodity = commodity;
    }


    public Commodity getCommodity() {
        return commodity;
    }

    public void setCommodity(Commodity commodity) {
        this.commodity = commodity;
    }
}
