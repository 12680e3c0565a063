/*
 * Carries a single integer price, set once in the constructor.
 */
package com.alvitra.event;

public class UpdateVirtualPatientPriceEvent {
    private int price;

    public UpdateVirtualPatientPriceEvent(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }
}
