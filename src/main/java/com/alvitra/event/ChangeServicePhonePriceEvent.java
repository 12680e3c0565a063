/*
 * Immutable holder of one whole-number price, fixed in the constructor; fractional amounts cannot
 * be carried.
 */
package com.alvitra.event;

/**
 * The new phone or video service price entered on the change-price screen.
 */
public class ChangeServicePhonePriceEvent {
    private int price;

    public ChangeServicePhonePriceEvent(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }
}
