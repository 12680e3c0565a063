/*
 * Holds a patient id and name; the constructor takes a boxed Long and unboxes it, so passing null
 * throws a NullPointerException.
 */
package com.alvitra.event;

/**
 * The patient picked for an MDT: id and name.
 */
public class SelectedPatientNameEvent {
    private long pk;
    private String name;

    public SelectedPatientNameEvent(Long pk, String name) {
        this.pk = pk;
        this.name = name;
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }
}
