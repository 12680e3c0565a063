/*
 * Holds no state; the empty public constructor only creates an instance.
 */
package com.alvitra.event;

public class BackFromAddAddressEvent {
    public BackFromAddAddressEvent() {
    }
}
