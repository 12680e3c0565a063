/*
 * Pairs a Drug with an isFromDetail flag; both can be replaced through setters.
 */
package com.alvitra.event;

import com.alvitra.model.Drug;

public class UpdateDrugStatusEvent {
 
	Drug drug;
	boolean isFromDetail;
	
    /**
     * Leaves drug null and isFromDetail false.
     */
    public UpdateDrugStatusEvent(){
    	
    }
    public UpdateDrugStatusEvent(Drug drug,	boolean isFromDetail){
    	this.drug = drug;
    	this.isFromDetail = isFromDetail;
    }
	public boolean isFromDetail() {
		return isFromDetail;
	}
	public void setFromDetail(boolean isFromDetail) {
		this.isFromDetail = isFromDetail;
	}
	public Drug getDrug() {
		return drug;
	}
	public void setDrug(Drug drug) {
		this.drug = drug;
	}
	
}
