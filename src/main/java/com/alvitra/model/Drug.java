/*
 * Parses drugs from server JSON in three shapes: a list entry (pk, name, pic_url, is_common), a
 * detail object that adds the detail-screen fields, and a holder built from a JSONArray. A holder
 * has only drugList set and keeps its own fields at their defaults, while list entries have
 * drugList null.
 */
package com.alvitra.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A drug of the drug library. The JSONArray constructor builds a holder whose only content is the
 * drug list; the detail constructor also reads the detail fields and pictures.
 */
public class Drug {

    long pk;
    String name;
    String picUrl;
    boolean common;
    String genericName;
    String manufacturer;
    String drugPackage;
    String instructions;
    String unitPrice;
    /**
     * Never null; it stays empty unless a detail object had detail_pics.
     */
    ArrayList<String> detailDrugPics = new ArrayList<String>();
    /**
     * Null except in holders built from a JSONArray.
     */
    ArrayList<Drug> drugList;

    public Drug(JSONObject json) {
        pk = json.optLong("pk");
        name = json.optString("name");
        picUrl = json.optString("pic_url");
        common = json.optBoolean("is_common");
    }

    /**
     * isDetail reads the fields only drugs/%d/ returns.
     */
    public Drug(JSONObject json, boolean isDetail) {
        // The list fields are read first, so a detail Drug also has pk, name, pic_url and
        // is_common.
        this(json);
        if (isDetail) {
            genericName = json.optString("generic_name");
            manufacturer = json.optString("manufacturer");
            drugPackage = json.optString("package");
            instructions = json.optString("instructions");
            // Price in fen, as text.
            unitPrice = json.optString("unit_price");
            JSONArray pics = json.optJSONArray("detail_pics");
            if (pics != null) {
                for (int i = 0; i < pics.length(); i++) {
                    // Pictures keep the order of the server array, one entry per element.
                    detailDrugPics.add(pics.optString(i));
                }
            }
        }
    }

    /**
     * The same list object is handed out by getDrugList, so removing from it changes this holder.
     */
    public Drug(JSONArray array) {
        drugList = new ArrayList<Drug>();
        // A null array gives an empty list, never a null one.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each element becomes a list-shaped Drug without the detail fields.
                drugList.add(new Drug(array.optJSONObject(i)));
            }
        }
    }

    public long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDrugPackage() {
        return drugPackage;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public ArrayList<String> getDetailDrugPics() {
        return detailDrugPics;
    }

    public ArrayList<Drug> getDrugList() {
        return drugList;
    }
}
