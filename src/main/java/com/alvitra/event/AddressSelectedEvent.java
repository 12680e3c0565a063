/*
 * Immutable holder of one address, set only in the constructor and never changed afterwards.
 */
package com.alvitra.event;

import com.alvitra.model.Address;

/**
 * The address chosen in the address list; null when the list was left without a choice.
 */
public class AddressSelectedEvent {
    private Address address;

    public AddressSelectedEvent(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }
}
