/*
 * Carries two flags, IsRated and isGoodRate, fixed at construction; there are no setters.
 */
package com.alvitra.event;

/**
 * 更新医生详细页
 */
public class UpdateDoctorDetailEvent {

    private boolean IsRated = false;
    private boolean isGoodRate = false;

    public UpdateDoctorDetailEvent(boolean IsRated, boolean isGoodRate){
        this.IsRated = IsRated;
        this.isGoodRate = isGoodRate;
    }

    /**
     * Leaves both flags at their false initial values.
     */
    public UpdateDoctorDetailEvent(){

    }

    public boolean isRated() {
        return IsRated;
    }

    public boolean isGoodRate() {
        return isGoodRate;
    }
}
