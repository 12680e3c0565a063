/*
 * Holds one time slot's description, category and selection flag, with an optional record key plus
 * hospital and department names. Every field can be changed after construction through its setter.
 */
package com.alvitra.model;

public class TimesLot {

    /**
     * This shorter form leaves pk at 0 and the hospital and department names null.
     */
    public TimesLot(String desc, boolean selected, String category) {
        mTimesLotDesc = desc;
        mCategoryDesc = category;
        mSelected = selected;
    }
    
    public TimesLot(long pk, String desc, boolean selected, String category,String hospitalName,String departmentName){
    	this.pk = pk;
    	mTimesLotDesc = desc;
        mCategoryDesc = category;
        mSelected = selected;
        this.hospitalName=hospitalName;
        this.departmentName=departmentName;
    }

    public String getTimesLotDesc() {
        return mTimesLotDesc;
    }

    public String getCategoryDesc() {
        return mCategoryDesc;
    }

    public boolean isSelected() {
        return mSelected;
    }
    
    public void setTimesLotDesc(String timeDesc){
    	mTimesLotDesc=timeDesc;
    }
    
    public void setCategoryDesc(String categoryDesc){
    	mCategoryDesc=categoryDesc;
    }
    
    /**
     * The parameter has the same name as the field, so the assignment needs the this qualifier to
     * reach the field.
     */
    public void setSelected(boolean mSelected){
    	this.mSelected=mSelected;
    }
    
    public long getPk() {
		return pk;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	private long pk;
    private String mTimesLotDesc;
    private String mCategoryDesc;
    private String hospitalName;
    private String departmentName;
    private boolean mSelected;
}
