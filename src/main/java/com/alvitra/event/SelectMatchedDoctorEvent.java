/*
 * Carries one MatchedDoctor reference, set only by the constructor and returned as is.
 */
package com.alvitra.event;

import com.alvitra.model.MatchedDoctor;

/**
 * 选择复诊请求医生
 */

public class SelectMatchedDoctorEvent {

    public SelectMatchedDoctorEvent(MatchedDoctor doctor) {
        this.doctor = doctor;
    }

    private MatchedDoctor doctor;

    public MatchedDoctor getDoctor() {
        return doctor;
    }
}
