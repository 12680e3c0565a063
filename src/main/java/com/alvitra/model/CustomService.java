/*
 * Describes a custom service, either a patient's service record parsed from JSON or a built-in
 * template entry made from string resources. Each source fills a different subset: the JSON
 * constructors never set price or condition, and the resource constructor sets only name, price
 * and condition. customServiceTemplate builds its two entries when the class is first initialized,
 * calling ResUtil.getStringRes at that point.
 */
package com.alvitra.model;

import com.alvitra.R;
import com.alvitra.utility.ResUtil;

import org.json.JSONObject;

public class CustomService {
    private long pk;
    private long recordPk;
    private String name;
    private int price;
    private String condition;
    private long patientPk;
    private String patientName;
    private String patientMessage;
    private String status;
    private String statusDesc;
    
    public CustomService(){
        
    }
    
    public CustomService(JSONObject json) {
        this(json, false);
    }
    
    /**
     * fromInternet picks the key for the name: true reads name, false reads service_name, and the
     * one-argument constructor passes false. The parameter is a boxed Boolean, so passing null
     * throws NullPointerException when the if unboxes it.
     */
    public CustomService(JSONObject json, Boolean fromInternet) {
        pk = json.optLong("pk");
        recordPk = json.optLong("custom_service_record_pk");
        if(fromInternet)
            name = json.optString("name");
        else
            name = json.optString("service_name");
        patientPk = json.optLong("patient_pk");
        patientName = json.optString("patient_name");
        patientMessage = json.optString("patient_message");
        status = json.optString("status");
        statusDesc = json.optString("status_desc");
    }
    
    /**
     * Resolves both resource ids to text at construction and stores price as given, for example
     * 100000 or 1000 in the template entries.
     */
    public CustomService(int nameResId, int price, int conditionResId) {
        name = ResUtil.getStringRes(nameResId);
        this.price = price;
        condition = ResUtil.getStringRes(conditionResId);
    }
    
    public long getPk() {
        return pk;
    }
    
    public long getRecordPk() {
        return recordPk;
    }
    
    public String getName() {
        return name;
    }
    
    public int getPrice() {
        return price;
    }
    
    public String getCondition() {
        return condition;
    }
    
    public long getPatientPk() {
        return patientPk;
    }
    
    public String getPatientName() {
        return patientName;
    }
    
    public String getPatientMessage() {
        return patientMessage;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getStatusDesc() {
        return statusDesc;
    }
    
    // 以下为没有http数据时的模板数据
    public final static CustomService[] customServiceTemplate = new CustomService[] {
            new CustomService(R.string.custom_service_template_name_1, 100000,
                    R.string.custom_service_template_condition_1),
            new CustomService(R.string.custom_service_template_name_2, 1000,
                    R.string.custom_service_template_condition_2) };
}
