/*
 * Immutable pair of an int status and a doctor id, fixed in the constructor, which takes the
 * status first and then the id.
 */
package com.alvitra.event;

/**
 * The new endorse status of one doctor, so lists can update that row.
 */
public class UpdateDoctorListEndorserStatusEvent {
    private int status;
    private long doctorId;

    public UpdateDoctorListEndorserStatusEvent(int status, long doctorId) {
        this.status = status;
        this.doctorId = doctorId;
    }

    public int getStatus() {
        return status;
    }

    public long getDoctorId() {
        return doctorId;
    }
}
