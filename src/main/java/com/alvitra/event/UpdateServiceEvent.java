/*
 * Price stays -1 when the no-argument constructor is used.
 */
package com.alvitra.event;

public class UpdateServiceEvent {

    public int price = -1;

    public UpdateServiceEvent() {
    }

    public UpdateServiceEvent(int price) {
        this.price = price;
    }
}
